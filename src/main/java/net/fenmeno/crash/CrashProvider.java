package net.fenmeno.crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Exposes captured crash text to other processes. A cursor carries the
 * text, delete(uri) removes one report, and insert/update do nothing.
 */
public class CrashProvider extends ContentProvider {
    private UriMatcher m;

    @Override
    public boolean onCreate() {
        // Providers can come up before Application has run on some launch
        // paths; install is idempotent and field-based.
        CrashCapture.install(getContext());
        m = new UriMatcher(UriMatcher.NO_MATCH);
        String a = getContext().getPackageName() + ".crashreports";
        // Authority is the package name plus ".crashreports"; the manifest's declared authority
        // has to match or nothing resolves.
        m.addURI(a, "reports", 1);      // query: every report, newest first
        m.addURI(a, "reports/*", 2);    // query/delete: one by id
        return true;
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] sa, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{"id", "kind", "title", "time", "text"});
        int which = m.match(u);
        // Code 1 lists every report with its full text; code 2 returns at most one row. Any other
        // URI yields an empty cursor, not null.
        if (which == 1) {
            for (CrashCapture.Report r : CrashCapture.list(true)) {
                c.addRow(new Object[]{r.id, r.kind, r.title, r.time, r.text});
            }
        } else if (which == 2) {
            // The last path segment is passed straight to read(), whose id check rejects anything
            // path-like and returns null, so no row is added.
            CrashCapture.Report r = CrashCapture.read(u.getLastPathSegment(), true);
            if (r != null) c.addRow(new Object[]{r.id, r.kind, r.title, r.time, r.text});
        }
        return c;
    }

    @Override
    public int delete(Uri u, String s, String[] sa) {
        // Only the single-report URI deletes; the list URI always returns 0.
        return m.match(u) == 2 && CrashCapture.delete(u.getLastPathSegment()) ? 1 : 0;
    }

    @Override
    public String getType(Uri u) {
        return m.match(u) == 2 ? "vnd.android.cursor.item/vnd.fenmeno.crash" : "vnd.android.cursor.dir/vnd.fenmeno.crash";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
}
