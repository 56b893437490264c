package net.fenmeno.crash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Everything I know about "the app just went away, tell me what happened."
 *
 * Three kinds of capture, all writing a small plain-text file into
 * files/crashes/:
 *
 *   crash    our own Java/Kotlin exception: a dying process cannot upload,
 *            so it writes a file; the next launch can list it.
 *   native   asked Android what last killed us (ApplicationExitInfo):
 *            native crashes, ANRs, crashes and start-up failures.
 *   renderer onRenderProcessGone events, recorded live.
 *
 * At most KEEP reports are kept, each at most MAX_BYTES.
 */
public final class CrashCapture {
    /**
     * Set once by install() and never replaced afterwards, so every later install() call only
     * re-asserts the handler.
     */
    private static Context app;
    private static Handler io;
    /**
     * The last handler we installed; ensureHandler compares against it to tell whether ours is
     * still on top.
     */
    private static Thread.UncaughtExceptionHandler ours;
    /**
     * Flips to true once and never back, so a second throwable (another thread, or one thrown
     * while writing) skips the file and goes straight to the previous handler.
     */
    private static final AtomicBoolean writing = new AtomicBoolean(false);

    static final int KEEP = 5;
    static final int MAX_BYTES = 64 * 1024;

    private CrashCapture() {}

    public static synchronized void install(Context c) {
        if (app == null) {
            // The application context is kept rather than an Activity, which this static field
            // would otherwise hold for the life of the process.
            app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            HandlerThread t = new HandlerThread("crash-io");
            t.start();
            io = new Handler(t.getLooper());
            // Exit history and last run's crumbs are read on the IO thread, never on the caller's
            // thread.
            io.post(CrashCapture::startOfRun);
        }
        ensureHandler();
    }

    // Some other code can install an uncaught handler AFTER us and bury ours
    // under theirs. Calling this again puts ours back on top: we write
    // first, then hand the throwable to whatever came before us.
    public static synchronized void ensureHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != null && current == ours) return;
        // The lambda captures the handler that was current at this moment; after a re-install, an
        // older lambda of ours can sit in that chain and will skip writing because the flag is
        // already set.
        ours = (thread, throwable) -> {
            try {
                if (writing.compareAndSet(false, true)) writeJavaCrash(thread, throwable);
            } catch (Throwable ignored) {
                // never let capturing a crash cause a better one
            }
            if (current != null) current.uncaughtException(thread, throwable);
            else {
                // With nothing to chain to, the process is ended here so it does not linger after
                // an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(ours);
    }

    static File dir() {
        File d = new File(app.getFilesDir(), "crashes");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    static SharedPreferences prefs() {
        return app.getSharedPreferences("fenmeno.crash", Context.MODE_PRIVATE);
    }

    static String appLabel() {
        try {
            return String.valueOf(app.getPackageManager()
                    .getApplicationLabel(app.getApplicationInfo()));
        } catch (Throwable t) {
            return app.getPackageName();
        }
    }

    private static String header(String kind, String title, long time, String thread) {
        String versionName = "?";
        // Stays 0 and "?" when the package lookup fails, so a header is still written.
        long versionCode = 0;
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.getLongVersionCode();
        } catch (Throwable ignored) {}
        StringBuilder b = new StringBuilder();
        b.append("#kind=").append(kind).append('\n');
        b.append("#time=").append(time).append('\n');
        // The #title= line must stay on one line because read() parses headers line by line; the
        // full title follows as ordinary text.
        b.append("#title=").append(title.replace('\n', ' ')).append('\n');
        b.append(title).append('\n');
        b.append("When: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.US).format(new Date(time))).append('\n');
        b.append("App: ").append(appLabel()).append(" (").append(app.getPackageName())
                .append(") ").append(versionName).append(" / ").append(versionCode).append('\n');
        b.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        b.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        if (thread != null) b.append("Thread: ").append(thread).append('\n');
        return b.toString();
    }

    // --- our own exceptions ---------------------------------------------

    private static void writeJavaCrash(Thread thread, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String title = appLabel() + " closed unexpectedly (crash)";
        String body = header("crash", title, System.currentTimeMillis(),
                thread == null ? null : thread.getName())
                + "\nWhat happened:\n" + Scrub.stack(sw.toString()) + "\n"
                + crumbSection(snapshotCrumbs());
        save(body);
        // The process is about to die; if Android reports this crash at the
        // next launch we must not file it twice.
        prefs().edit().putLong("lastJavaCrash", System.currentTimeMillis()).commit();
    }

    // --- renderer deaths ------------------------------------------------

    /** WebView.onRenderProcessGone: the page process died under us. */
    static void recordRenderGone(boolean didCrash, int priority) {
        String title = appLabel() + "'s page stopped (" +
                (didCrash ? "the web view crashed" : "Android closed the web view to save memory") + ")";
        String body = header("renderer", title, System.currentTimeMillis(), null)
                + "\nWhat happened:\n"
                + "onRenderProcessGone: didCrash=" + didCrash
                + ", rendererPriority=" + priority + "\n"
                + "The page was reloaded.\n\n" + crumbSection(snapshotCrumbs());
        save(body);
    }

    // --- storage ---------------------------------------------------------

    static synchronized String save(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            // 40 bytes are left for the cut marker. Cutting at a byte count can split a multi-byte
            // UTF-8 character, which decoding turns into a replacement character. For example, a
            // 70,000-byte body keeps 65,496 bytes plus the marker.
            byte[] cut = Arrays.copyOf(bytes, MAX_BYTES - 40);
            body = new String(cut, StandardCharsets.UTF_8)
                    + "\n[cut: report was too long]\n";
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }
        // Base-36 milliseconds plus a random base-36 suffix of 1–2 characters (0..1295). The
        // result is lowercase alphanumeric and well under 24 characters, so it passes the id check
        // in read() and delete().
        String id = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
        File d = dir();
        File tmp = new File(d, id + ".tmp");
        File out = new File(d, id + ".txt");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(bytes);
            // The data is synced before the rename, so a visible .txt file is never a half-written
            // one.
            fos.getFD().sync();
        } catch (Throwable t) {
            return null;
        }
        //noinspection ResultOfMethodCallIgnored
        tmp.renameTo(out);
        // Bound total disk use; oldest first (mtime is trustworthy: we wrote it).
        File[] all = d.listFiles((dd, name) -> name.endsWith(".txt") && !name.startsWith("crumbs"));
        if (all != null && all.length > KEEP) {
            Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            // Deletes the oldest files until only KEEP remain; the report just written is the
            // newest, so it survives.
            for (int i = 0; i < all.length - KEEP; i++) all[i].delete();
        }
        return id;
    }

    // --- breadcrumbs: the last few things the PAGE said ------------------

    static final int CRUMB_LINES = 60;
    static final int CRUMB_BYTES = 8 * 1024;
    private static final ArrayDeque<String> crumbs = new ArrayDeque<>();
    private static boolean flushQueued;

    /** Remember one thing the page reported. Kept in RAM; flushed to a file
     *  lazily, and at once on error. kind: "error" | "info". */
    public static void crumb(String kind, String line) {
        // Crumbs are dropped until install() has run, since io and dir() both need it.
        if (app == null || line == null) return;
        String s = new SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(new Date()) + " " + (kind == null ? "info" : kind)
                + " " + Scrub.line(line, 300);
        int total;
        synchronized (crumbs) {
            crumbs.addLast(s);
            total = 0;
            // Each line is counted as its length plus one newline. The limit is in chars, not
            // UTF-8 bytes, so the file can slightly exceed CRUMB_BYTES.
            for (String c : crumbs) total += c.length() + 1;
            // Drops the oldest lines until both limits hold. A single line longer than CRUMB_BYTES
            // empties the deque, but Scrub.line caps lines near 300 chars.
            while (crumbs.size() > CRUMB_LINES || total > CRUMB_BYTES) {
                total -= crumbs.removeFirst().length() + 1;
            }
        }
        if ("error".equals(kind)) {
            // Errors are the crumbs worth keeping even if it dies right here.
            io.post(CrashCapture::flushCrumbs);
        } else {
            synchronized (crumbs) {
                // At most one delayed flush is pending; a burst of info crumbs within 2 s ends up
                // in a single write.
                if (!flushQueued) {
                    flushQueued = true;
                    io.postDelayed(CrashCapture::flushCrumbs, 2000);
                }
            }
        }
    }

    static List<String> snapshotCrumbs() {
        synchronized (crumbs) { return new ArrayList<>(crumbs); }
    }

    static void flushCrumbs() {
        List<String> snap;
        synchronized (crumbs) {
            // The flag is cleared inside the lock before the snapshot, so a crumb added after this
            // point queues a new flush instead of being lost.
            flushQueued = false;
            snap = new ArrayList<>(crumbs);
        }
        File out = new File(dir(), "crumbs.log");
        File tmp = new File(dir(), "crumbs.tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(String.join("\n", snap).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        tmp.renameTo(out);
    }

    private static String crumbSection(List<String> snap) {
        if (snap == null || snap.isEmpty()) return "";
        return "Last things the page logged (errors only, no content):\n"
                + String.join("\n", snap) + "\n";
    }

    // --- start of run: what did Android see die? -------------------------

    private static void startOfRun() {
        // Breadcrumbs of the previous run are read now, before any flush can
        // write this run's over them.
        List<String> prevCrumbs = new ArrayList<>();
        try {
            File f = new File(dir(), "crumbs.log");
            if (f.isFile()) {
                // Asking for 5 exit records matches KEEP. A record older than lastExitSeen is
                // skipped even if it was never reported.
                prevCrumbs = Arrays.asList(new String(Files.readAllBytes(
                        f.toPath()), StandardCharsets.UTF_8).split("\n"));
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Throwable ignored) {}
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(app.getPackageName(), 0, KEEP);
            // lastExitSeen is a timestamp high-water mark: only exits newer than the last one
            // processed are reported, so each launch files each exit at most once.
            long seen = prefs().getLong("lastExitSeen", 0);
            long lastJava = prefs().getLong("lastJavaCrash", 0);
            long newest = seen;
            for (ApplicationExitInfo e : exits) {
                if (e.getTimestamp() <= seen) continue;
                newest = Math.max(newest, e.getTimestamp());
                String kind, title;
                switch (e.getReason()) {
                    case ApplicationExitInfo.REASON_ANR:
                        kind = "anr";
                        title = appLabel() + " stopped responding (froze)";
                        break;
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        kind = "native";
                        title = appLabel() + " closed unexpectedly (native crash)";
                        break;
                    case ApplicationExitInfo.REASON_CRASH:
                        // Our own Java crash already wrote a richer file at
                        // the moment of death; keep one report, not two.
                        if (Math.abs(e.getTimestamp() - lastJava) < 15_000) continue;
                        kind = "crash";
                        title = appLabel() + " closed unexpectedly (crash)";
                        break;
                    case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                        kind = "init";
                        title = appLabel() + " couldn't start";
                        break;
                    default:
                        continue;   // other exit reasons are not reported
                }
                StringBuilder b = new StringBuilder(header(kind, title, e.getTimestamp(), null));
                b.append("\nWhat happened:\n");
                b.append("Android's exit record: ").append(Scrub.line(
                        String.valueOf(e.getDescription()), 300))
                        .append(" (importance ").append(e.getImportance())
                        .append(", status ").append(e.getStatus()).append(")\n");
                if (e.getReason() == ApplicationExitInfo.REASON_ANR) {
                    // getTraceInputStream hands over the OS trace of the
                    // process; the Stack Scrubber strips paths from it.
                    try (InputStream in = e.getTraceInputStream()) {
                        if (in != null) {
                            byte[] buf = new byte[24 * 1024];
                            int n = 0;
                            int r;
                            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
                            String trace = new String(buf, 0, n, StandardCharsets.UTF_8);
                            // Keep the main thread's stanza, not all 24K of it.
                            int at = trace.indexOf("\"main\"");
                            if (at >= 0) {
                                // The main thread's block ends at the first blank line; with no
                                // blank line, the rest of the buffer is kept.
                                int end = trace.indexOf("\n\n", at);
                                trace = trace.substring(at, end > 0 ? end : trace.length());
                            }
                            b.append("\nMain thread when it froze:\n")
                                    .append(Scrub.stack(trace)).append('\n');
                        } else {
                            b.append("(Android kept no trace for this one.)\n");
                        }
                    } catch (Throwable t) {
                        b.append("(Android kept no trace for this one.)\n");
                    }
                } else if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    b.append("(The full native tombstone is binary and isn't included.)\n");
                }
                // Breadcrumbs the page logged during the previous run.
                b.append('\n').append(crumbSection(prevCrumbs));
                save(b.toString());
            }
            // apply() is enough here: a lost write only means the same exits get reported again on
            // the next launch.
            prefs().edit().putLong("lastExitSeen", newest).apply();
        } catch (Throwable ignored) {
            // Best-effort: a boot that cannot read its own exit history is
            // still a boot.
        }
    }

    // --- report reading for CrashProvider --------------------------------

    public static final class Report {
        public String id, kind, title, text;
        public long time;
    }

    /** Newest first. withText=false leaves each report's text unset. */
    public static List<Report> list(boolean withText) {
        List<Report> out = new ArrayList<>();
        File[] all = dir().listFiles((d, name) -> name.endsWith(".txt"));
        if (all == null) return out;
        Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : all) {
            Report r = read(f.getName().replace(".txt", ""), withText);
            if (r != null) out.add(r);
        }
        return out;
    }

    /** A report's metadata and (optionally) its text, for the given bare id.
     *  Any path-looking id reads as nothing at all (same rule as delete()). */
    public static Report read(String id, boolean withText) {
        // Only a bare lowercase alphanumeric id of up to 24 characters is accepted, so no id can
        // name a file outside crashes/ or a non-.txt file.
        if (id == null || !id.matches("[a-z0-9]{1,24}")) return null;
        File f = new File(dir(), id + ".txt");
        if (!f.isFile()) return null;
        try {
            String body = new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
            Report r = new Report();
            r.id = id;
            r.time = f.lastModified();
            r.kind = "crash";
            r.title = "Crash";
            StringBuilder text = new StringBuilder();
            // A limit of -1 keeps trailing empty lines. Header lines are pulled out wherever they
            // appear; everything else becomes text.
            for (String ln : body.split("\n", -1)) {
                if (ln.startsWith("#kind=")) r.kind = ln.substring(6);
                else if (ln.startsWith("#time=")) {
                    // A malformed #time= keeps the file's mtime.
                    try { r.time = Long.parseLong(ln.substring(6)); } catch (NumberFormatException ignored) {}
                } else if (ln.startsWith("#title=")) r.title = ln.substring(7);
                else text.append(ln).append('\n');
            }
            if (withText) r.text = text.toString().trim();
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean delete(String id) {
        if (id == null || !id.matches("[a-z0-9]{1,24}")) return false;
        return new File(dir(), id + ".txt").delete();
    }

    // --- the Stack Scrubber ---------------------------------------------

    /**
     * One pass over every line that goes into a crash file. Paths carry
     * user data and app ids; tokens carry whatever they carry. None of that
     * is needed to match a trace.
     */
    static final class Scrub {
        private static final Pattern URLQ = Pattern.compile("((?:https?|wss?|file|content)://[^\\s?#\"'<>]*)[?#][^\\s\"'<>]*");
        private static final Pattern CONTENT = Pattern.compile("content://([^/\\s\"']+)/[^\\s\"'<>]+");
        private static final Pattern STORAGE = Pattern.compile(
                "(/storage/emulated/\\d+|/storage/[0-9A-F]{4}-[0-9A-F]{4}|/sdcard|/mnt/sdcard)/[^\\s:\"'<>)]+");
        private static final Pattern PRIV = Pattern.compile(
                "(/data/(?:user/\\d+|data)/[A-Za-z0-9._]+/(?:files|cache|app_[a-z]+))/[^\\s:\"'<>)]+");
        private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        private static final Pattern SECRET = Pattern.compile(
                "(?i)\\b(token|access_token|api[_-]?key|key|secret|password|passwd|auth|authorization|bearer|cookie|session|sig|signature)\\b(\\s*[=:]\\s*|\\s+)[^\\s,;&\"']+");
        private static final Pattern LONG = Pattern.compile("\\b[A-Za-z0-9_\\-+/]{32,}={0,2}");

        static String line(String s, int maxChars) {
            if (s == null) return "";
            s = URLQ.matcher(s).replaceAll("$1?…");
            s = CONTENT.matcher(s).replaceAll("content://$1/…");
            s = STORAGE.matcher(s).replaceAll("$1/…");
            s = PRIV.matcher(s).replaceAll("$1/…");
            s = EMAIL.matcher(s).replaceAll("<email>");
            // Keeps the key name but drops its value, e.g. "password: hunter" becomes
            // "password=<removed>".
            s = SECRET.matcher(s).replaceAll("$1=<removed>");
            s = LONG.matcher(s).replaceAll("<removed>");
            s = s.replace('\r', ' ');
            // maxChars is a character limit; anything past it is cut and marked with an ellipsis.
            return s.length() > maxChars ? s.substring(0, maxChars) + "…" : s;
        }

        static String stack(String s) {
            StringBuilder b = new StringBuilder();
            for (String ln : s.split("\n")) {
                // Frame lines are structural; message lines keep just enough.
                String t = ln.trim();
                // Frame lines get a longer limit than message lines because class and method names
                // are what match a trace.
                boolean frame = t.startsWith("at ") || t.startsWith("...") || t.startsWith("- ");
                b.append(line(ln, frame ? 400 : 240)).append('\n');
            }
            return b.toString();
        }
    }
}
