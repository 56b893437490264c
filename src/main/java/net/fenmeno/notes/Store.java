/*
 * Keeps the notes in one SQLite file, with one instance per path handed out by open. Every write
 * runs in order on a single writer thread that owns writeConn. Reads run on a single reader thread
 * whose query-only readConn opens lazily, once the writer-thread open has released the ready
 * latch. Asynchronous calls hand results to Cb or Runnable callbacks posted to the main looper,
 * while the blocking helpers wait on onWriter or onReader. A file that fails its check or cannot
 * be opened is copied into recovery/ and flagged damaged, and writes are refused until startFresh
 * replaces it. Triggers keep a full-text index current, and saves, deletes and sync calls also
 * maintain history, trash, sync ids and outgoing deletions.
 */
package net.fenmeno.notes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The note database: SQLite with one writer thread and a separate read-only
 *  connection on its own reader thread. */
final class Store {

    /** History versions kept per note. */
    static final int KEEP_VERSIONS = 3;
    /** Notes at or above this size show their stored preview instead of a search snippet. */
    static final int BIG = 200_000;

    /**
     * Every callback below is posted through this handler, so it runs on the main thread after the
     * database work has finished.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * One Store per path string, guarded by the synchronized open. Two calls with the same path
     * share threads and connections. The key is the raw getPath text, so two differently spelled
     * paths to one file get separate instances.
     */
    private static final Map<String, Store> ALL = new HashMap<>();
    /**
     * One bundled driver serves every Store in the process.
     */
    private static final BundledSQLiteDriver DRIVER = new BundledSQLiteDriver();

    /**
     * The first call for a path builds the Store, and the constructor starts the asynchronous
     * open. Later calls return the cached instance even if it is damaged.
     */
    static synchronized Store open(File file) {
        Store s = ALL.get(file.getPath());
        if (s == null) { s = new Store(file); ALL.put(file.getPath(), s); }
        return s;
    }

    /**
     * Process-wide revision counter shared by all stores; the first nextRev returns 1 and each
     * later call returns one more.
     */
    private static final AtomicLong REV = new AtomicLong();

    /**
     * Opened by readConnection on first use, closed and set to null by startFresh on the reader
     * thread, and reopened lazily after that.
     */
    private SQLiteConnection readConn;
    /**
     * Set by the open task, closed and cleared by markDamaged, and replaced by startFresh. Writer
     * tasks use it without locking because only one writer thread exists.
     */
    private SQLiteConnection writeConn;
    /**
     * A single thread, so queued writes run strictly in submission order and never overlap.
     */
    private final ExecutorService writeThread = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "notes-write"));
    /** Records rev for the note and returns true if it is newer than the last
     *  one recorded for it. */
    static boolean newer(Map<Long, Long> revs, long id, long rev) {
        // Equal or older revisions lose. For example, with revs holding 7→5, newer(revs, 7, 5)
        // returns false, while newer(revs, 7, 6) records 6 and returns true.
        Long at = revs.get(id);
        if (at != null && rev <= at) return false;
        revs.put(id, rev);
        return true;
    }

    /** Runs writes on the writer thread, and refuses them while the store is damaged. */
    final ExecutorService writer = new AbstractExecutorService() {
        // damaged is read on every submission, so writes start being refused the moment
        // markDamaged sets it and are accepted again once startFresh clears it.
        @Override public void execute(Runnable r) {
            if (damaged != null) {
                // submit() from AbstractExecutorService wraps work in a FutureTask, which is a
                // Future. Cancelling it makes a later get() throw CancellationException instead of
                // waiting forever on a task that will never run.
                if (r instanceof Future<?>) ((Future<?>) r).cancel(false);
                Log.w("Notes", "write refused: store damaged"); return;
            }
            writeThread.execute(r);
        }
        // Lifecycle calls go straight to the underlying thread pool.
        @Override public void shutdown() { writeThread.shutdown(); }
        @Override public List<Runnable> shutdownNow() { return writeThread.shutdownNow(); }
        @Override public boolean isShutdown() { return writeThread.isShutdown(); }
        @Override public boolean isTerminated() { return writeThread.isTerminated(); }
        @Override public boolean awaitTermination(long t, TimeUnit u)
                throws InterruptedException { return writeThread.awaitTermination(t, u); }
    };
    /** Runs reads; while the store is damaged a read that fails is logged and its callback not called. */
    final ExecutorService reader = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
        // Only exceptions from tasks passed to execute() reach here; submitted tasks keep theirs
        // inside their Future. While the store is healthy the exception is rethrown to the
        // thread's uncaught-exception handler. While it is damaged, RuntimeExceptions are only
        // logged, but Errors still propagate.
        try { r.run(); }
        catch (RuntimeException e) { if (this.damaged == null) throw e; Log.w("Notes", "read failed: store damaged", e); }
    }, "notes-read"));

    /** The database file. */
    final File file;

    /** Why the store is damaged; writes are refused while this is set. */
    volatile String damaged;
    /** Path of the copy made when the store was found damaged. */
    volatile String kept;
    /** Why the initial open failed, if it did. */
    volatile String initError;

    /**
     * Released once the open attempt ends. Every path through the open task counts it down,
     * including the damaged return and a failing markDamaged, so waiters in readConnection and
     * onWriter do not block forever.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Each folder list and each search takes the next number. A queued task whose number is no
     * longer current skips its query or drops its result. For example, if a search takes 4 and a
     * later search takes 5, the first task sees 5 and returns without querying.
     */
    private final AtomicLong querySeq = new AtomicLong();
    /**
     * Newest written revision per note id. It is touched only inside save's writer task, so a
     * plain HashMap needs no lock.
     */
    private final Map<Long, Long> writtenRev = new HashMap<>();

    private Store(File file) {
        this.file = file;
        // Creates the folder so the driver can create the file there; the return value is ignored.
        file.getParentFile().mkdirs();
        // Open on the writer thread so nothing waits on it.
        writeThread.execute(() -> {
            try {
            writeConn = DRIVER.open(file.getPath());
            // An existing file is checked for damage before use; a new, empty one is not.
            if (file.length() > 0) {
                // quick_check returns the row "ok" when the file is sound. No row at all is also
                // treated as ok, and a failure to run the check turns its message into the
                // verdict.
                String verdict;
                try (SQLiteStatement st = writeConn.prepare("PRAGMA quick_check")) {
                    verdict = st.step() ? st.getText(0) : "ok";
                } catch (Throwable e) { verdict = String.valueOf(e.getMessage()); }
                // Any verdict other than "ok", in any letter case, copies the file aside and stops
                // before schema runs, leaving the store damaged.
                if (!"ok".equalsIgnoreCase(verdict)) {
                    markDamaged("the notes file failed its check (" + verdict + ")");
                    // Released before the early return so that blocked readers and onWriter
                    // callers resume and see the damaged flag.
                    ready.countDown();
                    return;
                }
            }
            // Creates any missing tables, indexes and triggers and purges old trash. It is reached
            // only for a new file or one that passed its check.
            schema(writeConn);
            } catch (Throwable e) {
                try {
                    // A missing or zero-length file that fails to open records only initError.
                    // damaged stays null, so writes are still queued.
                    initError = String.valueOf(e);
                    if (file.length() > 0)
                        markDamaged("the notes file couldn't be opened (" + e.getMessage() + ")");
                } catch (Throwable e1) { ready.countDown(); throw e1; }
            }
            ready.countDown();
        });
    }

    /** Closes the writer, copies the database files into recovery/ and marks
     *  the store damaged. */
    private void markDamaged(String cause) {
        // Runs only on the writer thread, from the open task. The connection is closed before
        // copying so that the copies are taken from closed files.
        try { if (writeConn != null) writeConn.close(); } catch (Throwable ignored) { }
        writeConn = null;
        File to = new File(file.getParentFile(), "recovery");
        to.mkdirs();
        // Second-resolution stamp, so two damage events within the same second write to the same
        // names and REPLACE_EXISTING overwrites the first copy.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File keep = new File(to, "notes-" + stamp + ".db");
        // The -wal and -shm siblings are copied too, because in WAL mode committed pages can still
        // sit in the -wal file. A failed copy skips that file only.
        for (String ext : new String[]{"", "-wal", "-shm"}) {
            File f = new File(file.getPath() + ext);
            if (f.exists()) try { Files.copy(f.toPath(),
                    new File(keep.getPath() + ext).toPath(),
                    StandardCopyOption.REPLACE_EXISTING); } catch (Throwable ignored) { }
        }
        // Set even if every copy failed; it is the base name that startFresh later uses for its
        // ".moved" files.
        kept = keep.getPath();

        // Written after kept. Because both are volatile, any thread that sees damaged set also
        // sees the kept path.
        damaged = cause;
        Log.e("Notes", "store damaged: " + cause + "; copy kept at " + kept);
    }

    /** Closes both connections, moves the old files aside and opens a new,
     *  empty database. */
    void startFresh(Runnable done) {
        // The reader connection is closed on its own thread first, and only then is the writer
        // task queued, so neither connection is open on the files while they are renamed. The
        // reader waits for that task, so a read queued meanwhile opens the new file, not the old.
        reader.execute(() -> {
            // Step one runs on the reader thread, so no read is using readConn while it closes.
            // Nulling it makes the next readConnection open the new file.
            try { if (readConn != null) readConn.close(); } catch (Throwable ignored) { }
            readConn = null;
            // Uses writeThread directly, so the damaged check in writer does not refuse it. get()
            // holds the reader thread until the new file exists, and any exception from that wait
            // is dropped.
            try { writeThread.submit(() -> {
                try { if (writeConn != null) writeConn.close(); } catch (Throwable ignored) { }
                // Moved aside rather than deleted, unless the move fails.
                for (String ext : new String[]{"", "-wal", "-shm"}) {
                    File f = new File(file.getPath() + ext);
                    if (f.exists()) {
                        // Each file is renamed beside the recovery copy as its path plus the
                        // suffix plus ".moved", for example the copy path + "-wal.moved".
                        File p = new File(kept + ext + ".moved");
                        if (!f.renameTo(p)) f.delete();
                    }
                }
                // damaged is cleared only after the new file opens and its schema is created. From
                // then on writer accepts writes again. If this fails, a new reason is stored and
                // writes stay refused.
                try { writeConn = DRIVER.open(file.getPath()); schema(writeConn); damaged = null; }
                catch (Throwable e) { damaged = "a new notes file couldn't be made (" + e.getMessage() + ")"; }
                // done is posted whether the new file was made or not, so callers check damaged
                // afterwards.
                if (done != null) UI.post(done);
            }).get(); } catch (Exception ignored) { }
        });
    }

    /** Waits for the open to finish, then opens the read-only connection on first use. */
    private SQLiteConnection readConnection() {
        // Blocks until the writer-thread open has finished. An interrupt ends the wait early and
        // is not re-raised.
        try { ready.await(); } catch (InterruptedException e) { }
        if (readConn == null) {
            readConn = DRIVER.open(file.getPath());
            // Reads wait up to 5 seconds for a lock instead of failing at once, and query_only
            // makes SQLite reject any write on this connection.
            exec(readConn, "PRAGMA busy_timeout=5000");
            exec(readConn, "PRAGMA query_only=1");
        }
        return readConn;
    }

    private static void schema(SQLiteConnection db) {
        // WAL lets the reader connection read a committed snapshot while the writer holds a write
        // transaction.
        exec(db, "PRAGMA journal_mode=WAL");
        exec(db, "PRAGMA synchronous=NORMAL");
        exec(db, "PRAGMA busy_timeout=5000");
        exec(db, "CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY, v TEXT)");
        exec(db, "CREATE TABLE IF NOT EXISTS folders(id INTEGER PRIMARY KEY, name TEXT NOT NULL, pos INTEGER NOT NULL DEFAULT 0)");
        exec(db, "CREATE TABLE IF NOT EXISTS notes(" +
                "id INTEGER PRIMARY KEY, folder INTEGER NOT NULL DEFAULT 0, " +
                "title TEXT NOT NULL DEFAULT '', preview TEXT NOT NULL DEFAULT '', " +
                "body TEXT NOT NULL DEFAULT '', color INTEGER NOT NULL DEFAULT 0, " +
                "pinned INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, updated INTEGER NOT NULL, " +
                "size INTEGER NOT NULL DEFAULT 0)");
        // Matches the ORDER BY pinned DESC, updated DESC used by the list queries.
        exec(db, "CREATE INDEX IF NOT EXISTS notes_order ON notes(pinned DESC, updated DESC)");
        exec(db, "CREATE INDEX IF NOT EXISTS notes_folder ON notes(folder)");
        exec(db, "CREATE TABLE IF NOT EXISTS history(" +
                "id INTEGER PRIMARY KEY, note INTEGER NOT NULL, body TEXT NOT NULL, saved INTEGER NOT NULL)");
        exec(db, "CREATE INDEX IF NOT EXISTS history_note ON history(note, saved DESC)");
        // External-content FTS5 index over notes.body, keyed by notes.id. It stores no copy of the
        // text, so the triggers below must feed it every change. remove_diacritics 2 makes
        // accented and plain letters match.
        exec(db, "CREATE VIRTUAL TABLE IF NOT EXISTS notes_fts USING fts5(body, content='notes', content_rowid='id', tokenize='unicode61 remove_diacritics 2')");
        exec(db, "CREATE TRIGGER IF NOT EXISTS notes_ai AFTER INSERT ON notes BEGIN INSERT INTO notes_fts(rowid, body) VALUES (new.id, new.body); END");
        // An external-content index is updated on delete through the special 'delete' command,
        // which needs the old row's body.
        exec(db, "CREATE TRIGGER IF NOT EXISTS notes_ad AFTER DELETE ON notes BEGIN INSERT INTO notes_fts(notes_fts, rowid, body) VALUES ('delete', old.id, old.body); END");
        // Fires only when body changes, so color, pinned, folder or title updates never touch the
        // index.
        exec(db, "CREATE TRIGGER IF NOT EXISTS notes_au AFTER UPDATE OF body ON notes BEGIN " +
                "INSERT INTO notes_fts(notes_fts, rowid, body) VALUES ('delete', old.id, old.body); " +
                "INSERT INTO notes_fts(rowid, body) VALUES (new.id, new.body); END");
        // Sync ids and state per note, plus deletions seen and deletions still to send.
        exec(db, "CREATE TABLE IF NOT EXISTS note_sync(" +
                "id INTEGER PRIMARY KEY, sid TEXT NOT NULL UNIQUE, state TEXT NOT NULL, " +
                "synced_updated INTEGER NOT NULL DEFAULT 0)");
        exec(db, "CREATE TABLE IF NOT EXISTS sync_deleted(sid TEXT PRIMARY KEY)");
        exec(db, "CREATE TABLE IF NOT EXISTS sync_delete_out(sid TEXT PRIMARY KEY)");
        // Deleted notes are kept in the trash for 30 days.
        exec(db, "CREATE TABLE IF NOT EXISTS trash(" +
                "id INTEGER PRIMARY KEY, folder INTEGER NOT NULL DEFAULT 0, " +
                "body TEXT NOT NULL, color INTEGER NOT NULL DEFAULT 0, " +
                "pinned INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, " +
                "updated INTEGER NOT NULL, deleted INTEGER NOT NULL, sid TEXT)");
        // Runs on every open and every startFresh. The cut-off is 30 days of milliseconds,
        // 2,592,000,000, computed as a long because of the 30L.
        exec(db, "DELETE FROM trash WHERE deleted < " + (System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000));
        // OR IGNORE keeps any schema value that is already stored.
        exec(db, "INSERT OR IGNORE INTO meta(k, v) VALUES ('schema', '1')");
    }

    /**
     * Steps once for statements whose result is not needed. The statement is closed even if step
     * throws.
     */
    static void exec(SQLiteConnection db, String sql) {
        SQLiteStatement st = db.prepare(sql);
        try { st.step(); } finally { st.close(); }
    }

    /**
     * Returns the first column of the first row, or -1 when there is no row or the value is NULL,
     * so callers test for a negative result to mean absent.
     */
    private static long scalar(SQLiteConnection db, String sql, Object... args) {
        SQLiteStatement st = db.prepare(sql);
        try {
            bind(st, args);
            return st.step() && !st.isNull(0) ? st.getLong(0) : -1;
        } finally { st.close(); }
    }

    private static void run(SQLiteConnection db, String sql, Object... args) {
        SQLiteStatement st = db.prepare(sql);
        try { bind(st, args); st.step(); } finally { st.close(); }
    }

    /**
     * Parameters are 1-based. null binds NULL, Boolean binds 0 or 1, and any other non-String
     * value must be a Number and is bound as a long, for example an int color.
     */
    private static void bind(SQLiteStatement st, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a == null) st.bindNull(i + 1);
            else if (a instanceof String) st.bindText(i + 1, (String) a);
            else if (a instanceof Boolean) st.bindLong(i + 1, (Boolean) a ? 1 : 0);
            else st.bindLong(i + 1, ((Number) a).longValue());
        }
    }

    /**
     * Result callback; the methods below invoke it on the main thread.
     */
    interface Cb<T> { void done(T value); }

    /**
     * A null cb is allowed and simply skipped.
     */
    private <T> void post(Cb<T> cb, T value) {
        if (cb != null) UI.post(() -> cb.done(value));
    }

    // ---------------------------------------------------------------------
    // Writing.
    // ---------------------------------------------------------------------

    /** The title: line of a note's frontmatter. */
    private static final Pattern FIELD = Pattern.compile("(?m)^title:\\s*(.+)$");

    /** Title and preview for the list. The title comes from the frontmatter's
     *  title: line if there is one, else from the first non-blank line. */
    static String[] titleAndPreview(String body) {
        // Only the first 4000 characters are examined, which bounds the work for very large bodies
        // and also limits the preview to text from that range.
        String head = body.substring(0, Math.min(body.length(), 4000));
        // from is used as the index just past the frontmatter; only a positive value makes a
        // title: line count, and the line scan below starts there.
        int from = Md.frontmatterEnd(head);
        String title = "", rest = "";
        if (from > 0) {
            Matcher m = FIELD.matcher(head.substring(0, from));
            if (m.find()) {
                // Strips one leading and one trailing quote, so a line title: "Trip plan" gives
                // Trip plan.
                String name = m.group(1).trim().replaceAll("^[\"']|[\"']$", "");
                if (!name.isEmpty()) {
                    if (name.length() > 120) name = name.substring(0, 120);
                    // With a frontmatter title, the preview is everything after the frontmatter
                    // with whitespace collapsed, cut to 180 characters.
                    String flat = head.substring(from).replaceAll("\\s+", " ").trim();
                    return new String[]{name, flat.length() > 180 ? flat.substring(0, 180) : flat};
                }
            }
        }
        // Finds the first non-blank line. For example, "\n\n  Groceries\nmilk  eggs" gives the
        // title "Groceries" and the preview "milk eggs".
        for (int i = from; i < head.length(); ) {
            int nl = head.indexOf('\n', i);
            if (nl < 0) nl = head.length();
            String line = head.substring(i, nl).trim();
            if (line.isEmpty()) { i = nl + 1; continue; }
            title = line;
            rest = nl < head.length() ? head.substring(nl + 1) : "";
            break;
        }
        // A first line longer than 120 characters is split. For a 150-character line, the title
        // keeps the first 120 and the other 30 start the preview.
        if (title.length() > 120) { rest = title.substring(120) + " " + rest; title = title.substring(0, 120); }
        String flat = rest.replaceAll("\\s+", " ").trim();
        return new String[]{ title, flat.length() > 180 ? flat.substring(0, 180) : flat };
    }

    /**
     * The note starts with created and updated both set to now, pinned 0, and size equal to the
     * body's length in UTF-16 chars; cb receives the new id.
     */
    void create(long folder, String body, int color, Cb<Long> cb) {
        writer.execute(() -> {
                long now = System.currentTimeMillis();
                String[] tp = titleAndPreview(body);
                run(writeConn, "INSERT INTO notes(folder, title, preview, body, color, created, updated, size) VALUES (?,?,?,?,?,?,?,?)",
                        folder, tp[0], tp[1], body, color, now, now, body.length());
                // last_insert_rowid is per connection. The insert and this query run back to back
                // in one writer task, so no other insert can come between them.
                post(cb, scalar(writeConn, "SELECT last_insert_rowid()"));
       });
    }

    /**
     * Callers can take a revision when an edit happens and pass it to save, so the order in which
     * edits happened decides which save survives.
     */
    static long nextRev() { return REV.incrementAndGet(); }

    /**
     * The revision is taken at call time, so between two calls the later one wins.
     */
    void save(long noteId, String body, Cb<Long> cb) { save(noteId, body, nextRev(), cb); }

    /** {@code cb} receives the write time in ms, or 0 if a newer save of the note was already written. */
    void save(long noteId, String body, long rev, Cb<Long> cb) {
        writer.execute(() -> { 
            // Checked when the write runs, not when it was queued. For example, if saves with rev
            // 10 and 11 are queued and 11 is written first, 10 is skipped and its cb receives 0.
            if (!newer(writtenRev, noteId, rev)) {
                Log.i("NOTES-SAVE", "skipped an older save of note " + noteId + " (rev " + rev + ")");
                post(cb, 0L);
                return;
            }
            // The cb value is the elapsed time rounded down to whole milliseconds, so a write
            // under 1 ms also reports 0.
            long t = System.nanoTime();
                long now = System.currentTimeMillis();
                String[] tp = titleAndPreview(body);
                // History and the new body are written in one transaction.
                exec(writeConn, "BEGIN IMMEDIATE");
                try {
                    // At most one history version every ten minutes.
                    long latest = scalar(writeConn, "SELECT saved FROM history WHERE note=? ORDER BY saved DESC LIMIT 1", noteId);
                    // 600,000 ms is ten minutes. For example, if the newest version was saved
                    // 540,000 ms ago, no version is added; -1 means the note has no history yet.
                    if (latest < 0 || now - latest > 600_000)
                        run(writeConn, "INSERT INTO history(note, body, saved) SELECT id, body, ? FROM notes WHERE id=? AND body <> '' AND body <> ?",
                                now, noteId, body);
                    // Trims the note's history to the KEEP_VERSIONS newest versions, 3.
                    run(writeConn, "DELETE FROM history WHERE note=? AND id NOT IN " +
                            "(SELECT id FROM history WHERE note=? ORDER BY saved DESC LIMIT " + KEEP_VERSIONS + ")", noteId, noteId);
                    // The body <> ? guard makes an unchanged save a no-op, so updated does not
                    // move and the FTS trigger does not fire.
                    run(writeConn, "UPDATE notes SET body=?, title=?, preview=?, size=?, updated=? WHERE id=? AND body <> ?",
                            body, tp[0], tp[1], body.length(), now, noteId, body);
                    exec(writeConn, "COMMIT");
                } catch (RuntimeException e) {
                    // After rolling back, the error is rethrown out of the writer task and cb is
                    // never called.
                    try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                    throw e;
                }
                post(cb, (System.nanoTime() - t) / 1_000_000);
           
        });
    }

    /**
     * These statements are not wrapped in a transaction, so each one commits on its own. Order
     * matters: trash and both sync tables read note_sync and notes, so those rows are deleted
     * last. A note with an empty body is removed without a trash entry.
     */
    void delete(long noteId, Runnable done) {
        writer.execute(() -> {
                // The note goes to the trash with its sync id, and the deletion is queued to be sent.
                run(writeConn, "INSERT INTO trash(folder, body, color, pinned, created, updated, deleted, sid) " +
                        "SELECT n.folder, n.body, n.color, n.pinned, n.created, n.updated, ?, s.sid " +
                        "FROM notes n LEFT JOIN note_sync s ON s.id = n.id WHERE n.id=? AND n.body <> ''",
                        System.currentTimeMillis(), noteId);
                // sync_deleted remembers that this sid is gone; the outbox entry on the next line
                // queues the deletion to be sent.
                run(writeConn, "INSERT OR IGNORE INTO sync_deleted(sid) SELECT sid FROM note_sync WHERE id=?", noteId);
                run(writeConn, "INSERT OR IGNORE INTO sync_delete_out(sid) SELECT sid FROM note_sync WHERE id=?", noteId);
                run(writeConn, "DELETE FROM note_sync WHERE id=?", noteId);
                run(writeConn, "DELETE FROM notes WHERE id=?", noteId);
                run(writeConn, "DELETE FROM history WHERE note=?", noteId);
                if (done != null) UI.post(done);
           
        });
    }

    /**
     * Does not change updated, so on its own this does not make the note a sync candidate.
     */
    void setColor(long noteId, int color) {
        writer.execute(() -> run(writeConn, "UPDATE notes SET color=? WHERE id=?", color, noteId));
    }

    void setFolder(long noteId, long folder) {
        writer.execute(() -> run(writeConn, "UPDATE notes SET folder=? WHERE id=?", folder, noteId));
    }

    void setPinned(long noteId, boolean pinned) {
        // The Boolean is bound as 1 or 0 by bind.
        writer.execute(() -> run(writeConn, "UPDATE notes SET pinned=? WHERE id=?", pinned, noteId));
    }

    void addFolder(String name, Cb<Long> cb) {
        writer.execute(() -> {
                // New folders go last: pos becomes the current maximum plus 1, or 1 when there are
                // no folders.
                run(writeConn, "INSERT INTO folders(name, pos) VALUES (?, (SELECT IFNULL(MAX(pos),0)+1 FROM folders))", name);
                post(cb, scalar(writeConn, "SELECT last_insert_rowid()"));
           
        });
    }

    void renameFolder(long id, String name, Runnable done) {
        writer.execute(() -> {
                run(writeConn, "UPDATE folders SET name=? WHERE id=?", name, id);
                if (done != null) UI.post(done);
        });
    }

    void deleteFolder(long id, Runnable done) {
        writer.execute(() -> {
                // Notes are moved to folder 0 before the folder row goes. The two statements
                // commit separately.
                run(writeConn, "UPDATE notes SET folder=0 WHERE folder=?", id);
                run(writeConn, "DELETE FROM folders WHERE id=?", id);
                if (done != null) UI.post(done);
           
        });
    }

    /** Runs work in one transaction on the writer thread; done receives the
     *  error, or null. */
    void batch(Consumer<SQLiteConnection> work, Cb<Throwable> done) {
        // work must not begin or commit a transaction itself, since it already runs inside one.
        // Any Throwable, Errors included, rolls back and is handed to done instead of escaping the
        // writer thread.
        writer.execute(() -> {
                Throwable error = null;
                exec(writeConn, "BEGIN IMMEDIATE");
                try {
                    work.accept(writeConn);
                    exec(writeConn, "COMMIT");
                } catch (Throwable e) {
                    error = e;
                    try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                }
                post(done, error);
           
        });
    }

    /**
     * Does not open a transaction, so callers that need one wrap it, as restoreFromTrash and
     * syncCreate do. It returns the new rowid.
     */
    static long insertRaw(SQLiteConnection db, long folder, String body,
                          int color, boolean pinned, long created, long updated) {
        String[] tp = titleAndPreview(body);
        run(db, "INSERT INTO notes(folder, title, preview, body, color, pinned, created, updated, size) " +
                "VALUES (?,?,?,?,?,?,?,?,?)",
                folder, tp[0], tp[1], body, color, pinned, created, updated, body.length());
        return scalar(db, "SELECT last_insert_rowid()");
    }

    /**
     * Exact name match. When several folders share a name, the first row found is used; a missing
     * name creates a folder placed last.
     */
    static long folderId(SQLiteConnection db, String name) {
        long got = scalar(db, "SELECT id FROM folders WHERE name=?", name);
        if (got >= 0) return got;
        run(db, "INSERT INTO folders(name, pos) VALUES (?, (SELECT IFNULL(MAX(pos),0)+1 FROM folders))", name);
        return scalar(db, "SELECT last_insert_rowid()");
    }

    // ---------------------------------------------------------------------
    // Reading.
    // ---------------------------------------------------------------------

    /** One row of the note list. */
    static final class Row {
        /**
         * text holds the stored preview, or a search snippet when the row comes from search.
         */
        long id, folder, updated;
        String title, text;
        int color, size;
        boolean pinned;
    }

    /** Receives each note from forEachNote. */
    interface NoteSink {
        /**
         * May throw; the first exception stops forEachNote and is reported to its callback.
         */
        void note(long id, String folder, int color, boolean pinned, long created, long updated, String body) throws Exception;
    }

    void list(long folder, Cb<List<Row>> cb) {
        // Taking a new sequence number also drops any pending search or folder list queued before
        // it.
        list(folder, querySeq.incrementAndGet(), cb);
    }

    /** Every note, for the widget and the editor: a newer list or search never drops it. */
    void list(Cb<List<Row>> cb) { list(-1, 0, cb); }

    /**
     * folder -1 means all notes. seq 0 marks a request that is never skipped or dropped by newer
     * lists or searches.
     */
    private void list(long folder, long seq, Cb<List<Row>> cb) {
        reader.execute(() -> {
                // Checked before the query to skip wasted work and again after it, because a newer
                // request may have arrived while this one was running.
                if (seq != 0 && seq != querySeq.get()) return;    // the filter moved on; skip the work
                List<Row> out = rows(readConnection(),
                        "SELECT id, folder, title, preview, color, pinned, updated, size FROM notes " +
                        "WHERE (?1 < 0 OR folder = ?1) ORDER BY pinned DESC, updated DESC", folder);
                if (seq == 0 || seq == querySeq.get()) post(cb, out);
            
        });
    }

    void search(String query, long folder, Cb<List<Row>> cb) {
        // The number is taken on the calling thread, so a later call made before this task runs
        // supersedes it.
        long seq = querySeq.incrementAndGet();
        String match = ftsQuery(query);
        reader.execute(() -> {
                if (seq != querySeq.get()) return;
                // A query that reduces to no terms, for example "  - ()", returns an empty list
                // without touching the database.
                List<Row> out = match.isEmpty() ? new ArrayList<>()
                        : rows(readConnection(),
                    "SELECT n.id, n.folder, n.title, " +
                    "CASE WHEN n.size < " + BIG + " THEN snippet(notes_fts, 0, char(1), char(2), '…', 14) ELSE n.preview END, " +
                    "n.color, n.pinned, n.updated, n.size " +
                    "FROM notes_fts JOIN notes n ON n.id = notes_fts.rowid " +
                    "WHERE notes_fts MATCH ?1 AND (?2 < 0 OR n.folder = ?2) " +
                    "ORDER BY rank LIMIT 500", match, folder);
                if (seq == querySeq.get()) post(cb, out);
            
        });
    }

    /** Runs the search query on the calling thread and returns the row count. */
    int searchNow(String query) {
        // Unlike search, this prepares on readConn on whatever thread calls it, searches every
        // folder, and has no sequence check.
        return rows(readConnection(),
                "SELECT n.id, n.folder, n.title, " +
                        "CASE WHEN n.size < " + BIG + " THEN snippet(notes_fts, 0, char(1), char(2), '…', 14) ELSE n.preview END, " +
                        "n.color, n.pinned, n.updated, n.size " +
                        "FROM notes_fts JOIN notes n ON n.id = notes_fts.rowid " +
                        "WHERE notes_fts MATCH ?1 AND (?2 < 0 OR n.folder = ?2) " +
                        "ORDER BY rank LIMIT 500", ftsQuery(query), -1L).size();
    }

    int listNow() {
        // Counts every note (folder -1) on the calling thread.
        return rows(readConnection(),
                "SELECT id, folder, title, preview, color, pinned, updated, size FROM notes " +
                        "WHERE (?1 < 0 OR folder = ?1) ORDER BY pinned DESC, updated DESC", -1L).size();
    }

    /** Turns typed words into quoted FTS5 prefix terms, so that query syntax
     *  characters are never passed through. */
    static String ftsQuery(String query) {
        StringBuilder q = new StringBuilder();
        for (String term : query.trim().split("[\\s\"*^():{}+\\-]+")) {
            if (term.isEmpty()) continue;
            if (q.length() > 0) q.append(' ');
            q.append('"').append(term.replace("\"", "\"\"")).append("\"*");
        }
        return q.toString();
    }

    /**
     * Column order is fixed: id, folder, title, text, color, pinned, updated, size. Every query
     * passed here must select in that order, and a NULL text becomes "".
     */
    private static List<Row> rows(SQLiteConnection db, String sql, Object... args) {
        List<Row> out = new ArrayList<>();
        SQLiteStatement st = db.prepare(sql);
        try {
            bind(st, args);
            while (st.step()) {
                Row r = new Row();
                r.id = st.getLong(0);
                r.folder = st.getLong(1);
                r.title = st.getText(2);
                r.text = st.isNull(3) ? "" : st.getText(3);
                r.color = (int) st.getLong(4);
                r.pinned = st.getLong(5) != 0;
                r.updated = st.getLong(6);
                r.size = (int) st.getLong(7);
                out.add(r);
            }
        } finally { st.close(); }
        return out;
    }

    /** Notes whose body matches the link pattern for this note, found with LIKE. */
    void backlinks(long id, Cb<List<Row>> cb) {
        // The LIKE pattern comes from NoteLinks.likePattern(id). The note itself is excluded, and
        // only the 300 most recently updated matches are returned.
        reader.execute(() -> post(cb, rows(readConnection(),
                "SELECT id, folder, title, preview, color, pinned, updated, size FROM notes " +
                "WHERE id <> ?2 AND body LIKE ?1 ORDER BY updated DESC LIMIT 300",
                NoteLinks.likePattern(id), id)));
    }

    /** Full rows; {@code where} is appended to the query. */
    private List<Full> fulls(String where, Object... args) {
        // where is appended verbatim, so callers pass fixed SQL text and supply values through
        // args. It prepares on readConn on the calling thread; fullsNow moves it to the reader
        // thread.
        List<Full> out = new ArrayList<>();
        SQLiteStatement st = readConnection().prepare(
                "SELECT id, title, body, updated FROM notes " + where);
        try {
            bind(st, args);
            while (st.step()) {
                Full f = new Full();
                f.id = st.getLong(0);
                f.title = st.getText(1);
                f.body = st.isNull(2) ? "" : st.getText(2);
                f.updated = st.getLong(3);
                out.add(f);
            }
        } finally { st.close(); }
        return out;
    }

    /** Runs fulls on the reader thread and blocks for the result. */
    List<Full> fullsNow(String where, Object... args) { return onReader(() -> fulls(where, args)); }

    /** Normalised title to id; for equal titles the most recently updated note wins. */
    Map<String, Long> titlesNow() {
        // Rows arrive oldest first, so a later put overwrites an earlier one. For example, two
        // notes titled Plan updated at 100 and 200 map to the note updated at 200. Titles that
        // normalise to empty are skipped.
        return onReader(() -> {
            Map<String, Long> out = new HashMap<>();
            SQLiteStatement st = readConnection().prepare("SELECT id, title FROM notes ORDER BY updated ASC");
            try {
                while (st.step()) {
                    String t = NoteLinks.norm(st.getText(1));
                    if (!t.isEmpty()) out.put(t, st.getLong(0));
                }
            } finally { st.close(); }
            return out;
        });
    }

    /**
     * Blocking read; returns null when no note has this id.
     */
    String bodyNow(long id) {
        List<Full> rows = fullsNow("WHERE id=?", id);
        return rows.isEmpty() ? null : rows.get(0).body;
    }

    List<Full> backlinksNow(long id, String title) {
        // Leading # marks are stripped, so "## Plan" becomes "Plan". With no usable title, only
        // the id pattern is searched.
        String t = title == null ? "" : title.replaceFirst("^#+\\s*", "").trim();
        List<Full> rows = t.isEmpty()
                ? fullsNow("WHERE id <> ?2 AND body LIKE ?1 ORDER BY updated DESC LIMIT 300",
                        NoteLinks.likePattern(id), id)
                : fullsNow("WHERE id <> ?2 AND (body LIKE ?1 OR body LIKE ?3 ESCAPE '\\') "
                        + "ORDER BY updated DESC LIMIT 300",
                        NoteLinks.likePattern(id), id, NoteLinks.likeContains("[[" + t));
        List<Full> out = new ArrayList<>();
        for (Full row : rows) {
            // A row is kept if its body contains the id pattern with its % wildcards removed, or
            // if NoteLinks.linksTo accepts it for the title.
            if (row.body.contains(NoteLinks.likePattern(id).replace("%", "")) || NoteLinks.linksTo(row.body, t)) out.add(row);
        }
        return out;
    }

    /** Reports which of these ids still exist. */
    void existing(Set<Long> ids, Cb<Set<Long>> cb) {
        reader.execute(() -> {
            Set<Long> out = new HashSet<>();
            // An empty set posts an empty result without a query. Ids are longs, so only their
            // digits and signs are written into the IN list.
            if (!ids.isEmpty()) {
                StringBuilder list = new StringBuilder();
                for (long id : ids) { if (list.length() > 0) list.append(','); list.append(id); }
                SQLiteStatement st = readConnection().prepare("SELECT id FROM notes WHERE id IN (" + list + ")");
                try { while (st.step()) out.add(st.getLong(0)); } finally { st.close(); }
            }
            post(cb, out);
        });
    }

    /** Loads one note; cb receives null if it does not exist. */
    void load(long noteId, Cb<Note> cb) {
        // loadMs covers the prepare and step on the reader thread and is set only when the note
        // exists; cb receives null otherwise.
        reader.execute(() -> {
            long t = System.nanoTime();
            SQLiteStatement st = readConnection().prepare("SELECT body, folder, color, pinned FROM notes WHERE id=?");
            Note note;
            try {
                st.bindLong(1, noteId);
                if (st.step()) {
                    note = new Note();
                    note.id = noteId;
                    note.body = st.getText(0);
                    note.folder = st.getLong(1);
                    note.color = (int) st.getLong(2);
                    note.pinned = st.getLong(3) != 0;
                } else {
                    note = null;
                }
            } finally { st.close(); }
            if (note != null) note.loadMs = (System.nanoTime() - t) / 1_000_000;
            post(cb, note);
        });
    }

    void folders(Cb<List<Folder>> cb) {
        reader.execute(() -> {
            List<Folder> out = new ArrayList<>();
            SQLiteStatement st = readConnection().prepare(
                    "SELECT f.id, f.name, (SELECT COUNT(*) FROM notes n WHERE n.folder=f.id) FROM folders f ORDER BY f.pos, f.name");
            try {
                while (st.step()) {
                    Folder f = new Folder();
                    f.id = st.getLong(0);
                    f.name = st.getText(1);
                    f.count = (int) st.getLong(2);
                    out.add(f);
                }
            } finally { st.close(); }
            post(cb, out);
        });
    }

    void history(long noteId, Cb<List<Version>> cb) {
        reader.execute(() -> {
            List<Version> out = new ArrayList<>();
            SQLiteStatement st = readConnection().prepare(
                    "SELECT id, saved, length(body) FROM history WHERE note=? ORDER BY saved DESC");
            try {
                st.bindLong(1, noteId);
                while (st.step()) {
                    Version v = new Version();
                    v.id = st.getLong(0);
                    v.saved = st.getLong(1);
                    v.size = (int) st.getLong(2);
                    out.add(v);
                }
            } finally { st.close(); }
            post(cb, out);
        });
    }

    void historyBody(long versionId, Cb<String> cb) {
        reader.execute(() -> {
            SQLiteStatement st = readConnection().prepare("SELECT body FROM history WHERE id=?");
            String body;
            try {
                st.bindLong(1, versionId);
                // null when that version no longer exists, for example after it was trimmed by
                // save or removed with its note.
                body = st.step() ? st.getText(0) : null;
            } finally { st.close(); }
            post(cb, body);
        });
    }

    /** Every note, in id order, passed to sink on the reader thread; cb receives
     *  the error that stopped it, or null. */
    void forEachNote(NoteSink sink, Cb<Throwable> cb) {
        // The whole scan runs as one reader task, so other reads wait until it ends. A note whose
        // folder has no row gets the name "".
        reader.execute(() -> {
            SQLiteStatement st = readConnection().prepare(
                    "SELECT n.id, IFNULL(f.name, ''), n.color, n.pinned, n.created, n.updated, n.body " +
                    "FROM notes n LEFT JOIN folders f ON f.id = n.folder ORDER BY n.id");
            Throwable error = null;
            try {
                while (st.step()) {
                    sink.note(st.getLong(0), st.getText(1), (int) st.getLong(2), st.getLong(3) != 0,
                            st.getLong(4), st.getLong(5), st.getText(6));
                }
            } catch (Throwable e) {
                error = e;
            }
            // The statement is closed after either ending, because the catch above takes every
            // Throwable.
            st.close();
            post(cb, error);
        });
    }

    // ---------------------------------------------------------------------
    // Sync.
    // ---------------------------------------------------------------------

    /** Notes under the size limit that have never been synced or changed since. */
    List<Long> syncCandidates() {
        // A note qualifies when it has no sync row or was edited after its last sync. For example,
        // updated 500 against synced_updated 400 qualifies. Only notes under 2,000,000 characters
        // count, and at most the 200 most recently edited are returned.
        return onReader(() -> {
            List<Long> out = new ArrayList<>();
            SQLiteStatement st = readConnection().prepare(
                    "SELECT n.id FROM notes n LEFT JOIN note_sync s ON s.id = n.id " +
                    "WHERE n.size < 2000000 AND (s.id IS NULL OR n.updated > s.synced_updated) " +
                    "ORDER BY n.updated DESC LIMIT 200");
            try {
                while (st.step()) out.add(st.getLong(0));
            } finally { st.close(); }
            return out;
        });
    }

    SyncRow syncRow(long noteId) {
        // Returns null when no note has this id. sid and state are null when the note was never
        // synced.
        return syncOne("WHERE n.id = ?", noteId);
    }

    SyncRow syncBySid(String sid) {
        return syncOne("WHERE s.sid = ?", sid);
    }

    /**
     * The query starts from notes with a LEFT JOIN, so a lookup by sid finds only notes that still
     * exist. synced_updated reads 0 when there is no sync row.
     */
    private SyncRow syncOne(String where, Object key) {
        return onReader(() -> {
            SQLiteStatement st = readConnection().prepare(
                    "SELECT n.id, n.body, n.updated, s.sid, s.state, IFNULL(s.synced_updated, 0) " +
                    "FROM notes n LEFT JOIN note_sync s ON s.id = n.id " + where);
            try {
                bind(st, new Object[]{key});
                // The return inside try still runs the finally, so the statement is always closed.
                if (!st.step()) return null;
                SyncRow r = new SyncRow();
                r.id = st.getLong(0);
                r.body = st.getText(1);
                r.updated = st.getLong(2);
                r.sid = st.isNull(3) ? null : st.getText(3);
                r.state = st.isNull(4) ? null : st.getText(4);
                r.syncedUpdated = st.getLong(5);
                return r;
            } finally { st.close(); }
        });
    }

    // ---------- deleted notes ----------

    /** The newest 500 trash entries. */
    List<TrashItem> trashList() {
        // Titles are derived from each stored body when read; the trash has no title column.
        return onReader(() -> {
            List<TrashItem> out = new ArrayList<>();
            SQLiteStatement st = readConnection().prepare("SELECT id, body, deleted FROM trash ORDER BY deleted DESC LIMIT 500");
            try {
                while (st.step()) {
                    TrashItem t = new TrashItem();
                    t.id = st.getLong(0);
                    t.title = titleAndPreview(st.getText(1))[0];
                    t.deleted = st.getLong(2);
                    out.add(t);
                }
            } finally { st.close(); }
            return out;
        });
    }

    /** Puts a deleted note back. done receives {new id, sid or null}, or null
     *  if the trash entry was gone. */
    void restoreFromTrash(long trashId, Cb<Object[]> done) {
        // Runs in one transaction, so the new note, the trash removal and the sync cleanup commit
        // together. The note gets a new id; its old id is not reused.
        writer.execute(() -> {
                Object[] out = null;
                exec(writeConn, "BEGIN IMMEDIATE");
                try {
                    SQLiteStatement st = writeConn.prepare(
                            "SELECT folder, body, color, pinned, created, updated, sid FROM trash WHERE id=?");
                    try {
                        st.bindLong(1, trashId);
                        if (st.step()) {
                            // A folder may have been deleted since the note left it.
                            long folder = st.getLong(0);
                            // For example, a note trashed from folder 5 after folder 5 was deleted
                            // comes back in folder 0.
                            if (folder != 0 && scalar(writeConn,
                                    "SELECT COUNT(*) FROM folders WHERE id=?", folder) == 0) folder = 0;
                            long id = insertRaw(writeConn, folder, st.getText(1),
                                    (int) st.getLong(2), st.getLong(3) != 0,
                                    st.getLong(4), st.getLong(5));
                            // Element 0 is the new note id and element 1 is the stored sync id, or
                            // null.
                            out = new Object[]{id, st.isNull(6) ? null : st.getText(6)};
                        }
                    } finally { st.close(); }
                    if (out != null) {
                        run(writeConn, "DELETE FROM trash WHERE id=?", trashId);
                        if (out[1] != null) {
                            // Removing the sid from both sync tables means it no longer reads as
                            // deleted and its deletion is no longer queued to be sent.
                            run(writeConn, "DELETE FROM sync_deleted WHERE sid=?", out[1]);
                            run(writeConn, "DELETE FROM sync_delete_out WHERE sid=?", out[1]);
                        }
                    }
                    exec(writeConn, "COMMIT");
                } catch (RuntimeException e) {
                    try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                    throw e;
                }
                final Object[] result = out;
                // Posted directly rather than through post, so done is invoked even when the
                // result is null.
                UI.post(() -> done.done(result));
           
        });
    }

    /** An id below 0 empties the trash. */
    void purgeTrash(long trashId, Runnable done) {
        writer.execute(() -> {
                // Any negative id, for example -1, empties the whole trash.
                if (trashId < 0) run(writeConn, "DELETE FROM trash");
                else run(writeConn, "DELETE FROM trash WHERE id=?", trashId);
                if (done != null) UI.post(done);
           
        });
    }

    /** Sync ids of deleted notes whose deletion has not been sent yet. */
    List<String> syncDeleteOutbox() {
        return onReader(() -> {
            List<String> out = new ArrayList<>();
            // At most 200 sids per call, in no particular order.
            SQLiteStatement st = readConnection().prepare("SELECT sid FROM sync_delete_out LIMIT 200");
            try {
                while (st.step()) out.add(st.getText(0));
            } finally { st.close(); }
            return out;
        });
    }

    void syncDeleteSent(String sid) {
        // Blocks until the row is gone, so a later syncDeleteOutbox no longer lists this sid.
        onWriter(() -> { run(writeConn, "DELETE FROM sync_delete_out WHERE sid=?", sid); return null; });
    }

    /** A note deleted elsewhere: moved to the trash, without queueing a deletion to send. */
    void deleteFromSync(long noteId) {
        // Like delete but inside one transaction and blocking, and with no sync_delete_out entry,
        // so the deletion is never sent back out.
        onWriter(() -> {
            exec(writeConn, "BEGIN IMMEDIATE");
            try {
                run(writeConn, "INSERT INTO trash(folder, body, color, pinned, created, updated, deleted, sid) " +
                        "SELECT n.folder, n.body, n.color, n.pinned, n.created, n.updated, ?, s.sid " +
                        "FROM notes n LEFT JOIN note_sync s ON s.id = n.id WHERE n.id=? AND n.body <> ''",
                        System.currentTimeMillis(), noteId);
                run(writeConn, "INSERT OR IGNORE INTO sync_deleted(sid) SELECT sid FROM note_sync WHERE id=?", noteId);
                run(writeConn, "DELETE FROM note_sync WHERE id=?", noteId);
                run(writeConn, "DELETE FROM notes WHERE id=?", noteId);
                run(writeConn, "DELETE FROM history WHERE note=?", noteId);
                exec(writeConn, "COMMIT");
            } catch (RuntimeException e) {
                try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                throw e;
            }
            return null;
        });
    }

    long newestEdit() {
        return onReader(() -> {
            // COALESCE gives 0 when there are no notes.
            SQLiteStatement st = readConnection().prepare("SELECT COALESCE(MAX(updated), 0) FROM notes");
            try { return st.step() ? st.getLong(0) : 0; } finally { st.close(); }
        });
    }

    /** Blocking read of a note's body; null if the note is gone. */
    String bodyOf(long noteId) {
        // Blocking read of the current body; null when no note has this id.
        return onReader(() -> {
            SQLiteStatement st = readConnection().prepare("SELECT body FROM notes WHERE id=?");
            try {
                st.bindLong(1, noteId);
                return st.step() ? st.getText(0) : null;
            } finally { st.close(); }
        });
    }

    /** Note id to sync id, for every note that has one. */
    Map<Long, String> syncSids() {
        // Built on the reader thread; notes without a sync row are absent from the map.
        return onReader(() -> {
            Map<Long, String> sids = new HashMap<>();
            SQLiteStatement st = readConnection().prepare("SELECT id, sid FROM note_sync");
            try {
                while (st.step()) sids.put(st.getLong(0), st.getText(1));
            } finally { st.close(); }
            return sids;
        });
    }

    // ---------------------------------------------------------------------
    // Sync's view of the store: one place that knows the schema.
    // ---------------------------------------------------------------------

    static final class SyncRow {
        /**
         * sid and state are null for a note with no sync row, and syncedUpdated is then 0.
         */
        long id; String body; long updated; String sid; String state; long syncedUpdated;
    }

    boolean syncDeleted(String sid) {
        // True when the sid was recorded as deleted, either by delete or by deleteFromSync.
        return onReader(() -> {
            SQLiteStatement st = readConnection().prepare("SELECT 1 FROM sync_deleted WHERE sid=?");
            try { st.bindText(1, sid); return st.step(); } finally { st.close(); }
        });
    }

    /** Writes writeBody (if not null, and only while the body still equals
     *  expectedBody) and records the sync state, in one transaction. Returns
     *  false if the body had changed and nothing was written. */
    boolean syncSave(long noteId, String sid, String state, String expectedBody, String writeBody,
                     long syncedUpdated) {
        // For example, with no body to write and syncedUpdated 700, synced_updated becomes 700.
        // When a body is written at time T, both notes.updated and synced_updated become T, so the
        // note does not meet the updated > synced_updated test in syncCandidates.
        return onWriter(() -> {
            // With no body to write, syncedUpdated is recorded as synced_updated; with one, it is the
            // new updated time, so the note doesn't look changed after its own sync write.
            long updated = syncedUpdated;
            exec(writeConn, "BEGIN IMMEDIATE");
            try {
                if (writeBody != null) {
                    updated = System.currentTimeMillis();
                    String[] tp = titleAndPreview(writeBody);
                    SQLiteStatement st = writeConn.prepare(
                            "UPDATE notes SET body=?, title=?, preview=?, size=?, updated=? WHERE id=? AND body=?");
                    try {
                        bind(st, new Object[]{writeBody, tp[0], tp[1], writeBody.length(), updated, noteId, expectedBody});
                        st.step();
                    } finally { st.close(); }
                    // changes() counts rows changed by the latest statement on this connection. 0
                    // means the note was edited or removed meanwhile, so the rollback also leaves
                    // note_sync untouched.
                    if (scalar(writeConn, "SELECT changes()") == 0) {
                        exec(writeConn, "ROLLBACK");
                        return false;      // edited meanwhile; never overwrite
                    }
                }
                // Upsert keyed on the note id: the first sync inserts the row, and later ones
                // replace sid, state and synced_updated.
                run(writeConn, "INSERT INTO note_sync(id, sid, state, synced_updated) VALUES (?,?,?,?) " +
                                "ON CONFLICT(id) DO UPDATE SET sid=excluded.sid, state=excluded.state, " +
                                "synced_updated=excluded.synced_updated",
                        noteId, sid, state, updated);
                exec(writeConn, "COMMIT");
                return true;
            } catch (RuntimeException e) {
                try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                throw e;
            }
        });
    }

    /** Inserts a note and its sync row in one transaction; returns the new note's id. */
    long syncCreate(String sid, String state, String body) {
        // The new note goes to folder 0 with color 0, not pinned. created, updated and
        // synced_updated are all set to now, so it is not a sync candidate straight away.
        return onWriter(() -> {
            exec(writeConn, "BEGIN IMMEDIATE");
            try {
                long now = System.currentTimeMillis();
                long id = insertRaw(writeConn, 0, body, 0, false, now, now);
                run(writeConn, "INSERT INTO note_sync(id, sid, state, synced_updated) VALUES (?,?,?,?)",
                        id, sid, state, now);
                exec(writeConn, "COMMIT");
                return id;
            } catch (RuntimeException e) {
                try { exec(writeConn, "ROLLBACK"); } catch (RuntimeException ignored) { }
                throw e;
            }
        });
    }

    String metaGet(String key) {
        return onReader(() -> {
            // Returns null when the key is absent.
            SQLiteStatement st = readConnection().prepare("SELECT v FROM meta WHERE k=?");
            try {
                st.bindText(1, key);
                return st.step() ? st.getText(0) : null;
            } finally { st.close(); }
        });
    }

    void metaSet(String key, String value) {
        onWriter(() -> {
            // Upsert: a new key is inserted, and an existing key has its value replaced.
            run(writeConn, "INSERT INTO meta(k, v) VALUES (?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v", key, value);
            return null;
        });
    }

    /**
     * Must not be called from the writer thread, since the task would queue behind the caller and
     * get() would never return. A write refused while damaged has its Future cancelled, so get()
     * throws and the caller receives a RuntimeException.
     */
    private <T> T onWriter(Callable<T> work) {
        try {
            ready.await();
            return writer.submit(work).get();   // after the open, not inside it
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Blocks, so call it only from a worker thread. */
    private <T> T onReader(Callable<T> work) {
        try {
            // Must not be called from the reader thread for the same reason. Errors thrown by work
            // arrive wrapped in an ExecutionException, which is then wrapped in a
            // RuntimeException.
            return reader.submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static final class TrashItem {
        /**
         * deleted is the millisecond time the note entered the trash.
         */
        long id, deleted; String title;
    }

    /**
     * size is the stored body's length in characters, and saved is the millisecond time of the
     * save.
     */
    static final class Version { long id, saved; int size; }

    /**
     * loadMs is the whole milliseconds load spent reading the row.
     */
    static final class Note { long id, folder, loadMs; String body; int color; boolean pinned; }
    static final class Full { long id; String title, body; long updated; }
    /**
     * count is the number of notes whose folder column equals this id.
     */
    static final class Folder { long id; String name; int count; }
}
