/*
 * Stand-in for androidx.sqlite's BundledSQLiteDriver, which no registry here serves. It implements
 * the served androidx.sqlite interfaces and hands each call on to sqlite-jdbc, whose SQLite has
 * FTS5: open(path) gives a connection whose statements really prepare, bind, step and read.
 */
package androidx.sqlite.driver.bundled;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteDriver;
import androidx.sqlite.SQLiteStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

public final class BundledSQLiteDriver implements SQLiteDriver {
    @Override public SQLiteConnection open(String fileName) {
        try {
            // Each Robolectric sandbox has its own org.sqlite, so DriverManager is not asked.
            Connection db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + fileName, new Properties());
            return new SQLiteConnection() {
                @Override public SQLiteStatement prepare(String sql) {
                    try { return new Statement(db.prepareStatement(sql)); } catch (SQLException e) { throw fail(e); }
                }
                @Override public void close() {
                    try { db.close(); } catch (SQLException e) { throw fail(e); }
                }
            };
        } catch (SQLException e) { throw fail(e); }
    }

    static RuntimeException fail(SQLException e) { return new IllegalStateException(e.getMessage(), e); }

    /** Columns are numbered from 0 here and from 1 in JDBC; parameters from 1 in both. */
    private static final class Statement implements SQLiteStatement {
        private final PreparedStatement st;
        private ResultSet rows;
        private boolean ran;

        Statement(PreparedStatement st) { this.st = st; }

        private interface Bind { void run() throws SQLException; }
        private void bind(Bind b) {
            try { b.run(); } catch (SQLException e) { throw fail(e); }
        }

        @Override public void bindLong(int i, long v) { bind(() -> st.setLong(i, v)); }
        @Override public void bindText(int i, String v) { bind(() -> st.setString(i, v)); }
        @Override public void bindNull(int i) { bind(() -> st.setNull(i, Types.NULL)); }

        @Override public boolean step() {
            try {
                if (!ran) {
                    ran = true;
                    if (st.execute()) rows = st.getResultSet();
                }
                return rows != null && rows.next();
            } catch (SQLException e) { throw fail(e); }
        }

        private interface Read<T> { T get() throws SQLException; }
        private <T> T read(Read<T> r) {
            try { return r.get(); } catch (SQLException e) { throw fail(e); }
        }

        @Override public long getLong(int c) { return read(() -> rows.getLong(c + 1)); }
        @Override public String getText(int c) { return read(() -> rows.getString(c + 1)); }
        @Override public boolean isNull(int c) { return read(() -> rows.getObject(c + 1) == null); }
        @Override public void close() { bind(st::close); }

        // Not called by the app.
        @Override public void bindBlob(int i, byte[] v) { throw new UnsupportedOperationException(); }
        @Override public void bindDouble(int i, double v) { throw new UnsupportedOperationException(); }
        @Override public byte[] getBlob(int c) { throw new UnsupportedOperationException(); }
        @Override public double getDouble(int c) { throw new UnsupportedOperationException(); }
        @Override public int getColumnCount() { throw new UnsupportedOperationException(); }
        @Override public String getColumnName(int c) { throw new UnsupportedOperationException(); }
        @Override public int getColumnType(int c) { throw new UnsupportedOperationException(); }
        @Override public void reset() { throw new UnsupportedOperationException(); }
        @Override public void clearBindings() { throw new UnsupportedOperationException(); }
    }
}
