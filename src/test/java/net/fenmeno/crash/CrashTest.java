package net.fenmeno.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Crash capture and the crash reports provider. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler before;

    /** A new process: CrashCapture starts over, as NotesApp.onCreate installs it. */
    private void start() throws Exception {
        Field f = CrashCapture.class.getDeclaredField("app");
        f.setAccessible(true);
        f.set(null, null);
        f = CrashCapture.class.getDeclaredField("writing");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);
        CrashCapture.install(app);
    }

    @Before public void keepHandler() throws Exception {
        before = Thread.getDefaultUncaughtExceptionHandler();
        start();
    }

    @After public void restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(before); }

    private static List<CrashCapture.Report> reports(int count) throws Exception {
        for (int i = 0; i < 1000 && CrashCapture.list(true).size() < count; i++) Thread.sleep(10);
        Thread.sleep(100); // and nothing more arrives
        return CrashCapture.list(true);
    }

    @Test public void anUncaughtExceptionWritesAScrubbedReportWithCrumbsAndChains() throws Exception {
        Throwable[] chained = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
        CrashCapture.ensureHandler();
        CrashCapture.crumb("error", "sync failed for ann@example.com");
        RuntimeException boom = new IllegalStateException(
                "can't read /storage/emulated/0/Download/diary.txt for ann@example.com, token=s3cr3t");
        Thread t = new Thread(() -> { throw boom; }, "worker");
        t.start();
        t.join();
        assertSame(boom, chained[0]);
        List<CrashCapture.Report> all = reports(1);
        assertEquals(1, all.size());
        String text = all.get(0).text;
        assertEquals("crash", all.get(0).kind);
        assertTrue(text, text.contains("Thread: worker"));
        assertTrue(text, text.contains("can't read /storage/emulated/0/… for <email>, token=<removed>"));
        assertTrue(text, text.contains("error sync failed for <email>"));
        assertFalse(text, text.contains("diary") || text.contains("ann@") || text.contains("s3cr3t"));
    }

    @Test public void theNextStartFilesAndroidsExitRecordsOnce() throws Exception {
        long now = System.currentTimeMillis();
        CrashCapture.prefs().edit().putLong("lastJavaCrash", now - 5_000).commit();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        String trace = "----- pid 42 -----\n\"main\" prio=5 tid=1 Blocked\n  at net.fenmeno.notes.Store.save(Store.java:1)\n\n"
                + "\"notes-write\" prio=5 tid=9 Runnable\n  at other.Frame(Other.java:1)\n";
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(now - 4_000).setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8))).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(now - 3_000).setDescription("signal 11").build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_INITIALIZATION_FAILURE).setTimestamp(now - 2_000).build());
        // Our own report already covers this one.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(now - 1_000).build());
        start();
        List<CrashCapture.Report> all = reports(3);
        assertEquals(3, all.size());
        CrashCapture.Report anr = null;
        StringBuilder kinds = new StringBuilder();
        for (CrashCapture.Report r : all) { kinds.append(r.kind).append(' '); if (r.kind.equals("anr")) anr = r; }
        assertTrue(kinds.toString(), kinds.toString().matches("(?=.*anr)(?=.*native)(?=.*init).*"));
        assertTrue(anr.text, anr.text.contains("Main thread when it froze:\n\"main\" prio=5 tid=1 Blocked"));
        assertFalse(anr.text, anr.text.contains("notes-write"));

        start();
        assertEquals(3, reports(4).size());
    }

    @Test public void reportsAreCappedInNumberAndSize() throws Exception {
        for (int i = 0; i < 7; i++) CrashCapture.save("#kind=crash\n#title=report " + i + "\n" + "x".repeat(i == 6 ? 100_000 : 10));
        List<CrashCapture.Report> all = CrashCapture.list(true);
        assertEquals(CrashCapture.KEEP, all.size());
        for (File f : CrashCapture.dir().listFiles()) assertTrue(f.length() <= CrashCapture.MAX_BYTES);
    }

    @Test public void theProviderListsReadsAndDeletesReports() throws Exception {
        String old = CrashCapture.save("#kind=anr\n#time=1000\n#title=Old one\nfroze");
        new File(CrashCapture.dir(), old + ".txt").setLastModified(System.currentTimeMillis() - 60_000);
        String recent = CrashCapture.save("#kind=crash\n#time=2000\n#title=New one\nclosed");
        Uri reports = Uri.parse("content://net.fenmeno.notes.crashreports/reports");
        try (Cursor c = app.getContentResolver().query(reports, null, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("New one", c.getString(c.getColumnIndexOrThrow("title")));
            c.moveToNext();
            assertEquals(old, c.getString(c.getColumnIndexOrThrow("id")));
        }
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(reports, old), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("froze", c.getString(c.getColumnIndexOrThrow("text")));
            assertEquals(1000, c.getLong(c.getColumnIndexOrThrow("time")));
        }
        assertEquals(1, app.getContentResolver().delete(Uri.withAppendedPath(reports, recent), null, null));
        assertNull(CrashCapture.read(recent, true));
        Uri pathLike = Uri.parse("content://net.fenmeno.notes.crashreports/reports/..%2F..%2Fshared_prefs%2Fnotes");
        try (Cursor c = app.getContentResolver().query(pathLike, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, app.getContentResolver().delete(pathLike, null, null));
    }

    @Test public void scrubKeepsFramesAndDropsPersonalData() {
        assertEquals("see https://example.org/a?… and content://com.example.files/…",
                CrashCapture.Scrub.line("see https://example.org/a?user=bob and content://com.example.files/docs/7", 240));
        assertEquals("open /data/user/0/net.fenmeno.notes/files/… failed",
                CrashCapture.Scrub.line("open /data/user/0/net.fenmeno.notes/files/attachments/x.jpg failed", 240));
        assertEquals("password=<removed>, id <removed>",
                CrashCapture.Scrub.line("password: hunter2, id AbCdEfGhIjKlMnOpQrStUvWxYz0123456789", 240));
        assertEquals("abcde…", CrashCapture.Scrub.line("abcdefgh", 5));
        String frame = "\tat net.fenmeno.notes.Store.save(Store.java:412)";
        assertEquals(frame + "\n", CrashCapture.Scrub.stack(frame));
    }
}
