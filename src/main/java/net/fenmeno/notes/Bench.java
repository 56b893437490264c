/*
 * Runs a speed benchmark against a throwaway store and collects timings into one shared JSON
 * object. start seeds demo notes into the main store if it is empty, then fills a fresh cache
 * database in one batch. When the batch completes, the reader thread times the list and search
 * queries, and the UI thread opens the editor once per CASES entry. Each editor result comes back
 * through onEditorDone, which advances step until finish writes the results. All state lives in
 * static fields, and a null res means no run is in progress.
 */
package net.fenmeno.notes;

import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONObject;

/**
 * Speed bench. Every measurement is rewritten to bench-progress.json in the
 * external files dir as it arrives; the final results go to bench-result.json
 * in the same dir.
 */
final class Bench {
    private static Store s;
    /**
     * Accumulates every measurement; null outside a run, which turns put and onEditorDone into
     * no-ops.
     */
    private static JSONObject res;
    private static File progress;
    /**
     * Set inside the insert batch and read later by openCase to choose which note the editor
     * opens.
     */
    private static long bigId, lineId;
    /**
     * Index into CASES of the case whose editor run is in flight.
     */
    private static int step;
    // {kind, wrap state, result key}
    private static final String[][] CASES = {
        {"big",  "auto",   "open5MB"},
        {"line", "on",     "open1MB_wrapOn"},
        {"line", "onNoAwb","open1MB_wrapOn_noAntiWordBreaking"},
        {"line", "off",    "open1MB_wrapOff"},
        {"line", "auto",   "open1MB_default"},
        {"line", "breaks", "open1MB_addLineBreaks_thenWrapOn"},
    };

    private Bench() {}

    static void start(MainActivity act) {
        Toast.makeText(act, "Running speed test…", Toast.LENGTH_SHORT).show();
        res = new JSONObject();
        progress = new File(act.getExternalFilesDir(null), "bench-progress.json");

        File cache = act.getCacheDir();
        // Removes every cache file whose name starts with bench-, including databases from earlier
        // runs, before a new one is created.
        File[] old = cache.listFiles((d, n) -> n.startsWith("bench-"));
        if (old != null) for (File f : old) f.delete();
        // The timestamp gives each run its own database file name.
        s = Store.open(new File(cache, "bench-" + System.currentTimeMillis() + ".db"));

        put("device", Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " / " + Build.SUPPORTED_ABIS[0]);
        put("cpus", Runtime.getRuntime().availableProcessors());

        // Demo notes in the main store, if it is still empty.
        addDemoNotes();

        // Phase 1. 10k notes of lorem-ish prose, 150-399 words each.
        String[] words = vocab();
        // t0 is taken before batch is called, so insert10kMs covers everything from this call to
        // the end of the insert loop.
        long t0 = System.nanoTime();
        s.batch(c -> {
            // The fixed seed, together with the fixed seed in vocab, makes every run generate the
            // same text, so results compare between runs.
            Random rnd = new Random(42);
            long now = System.currentTimeMillis();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 10000; i++) {
                b.setLength(0);
                // Yields 150 to 399 words per note.
                int sentences = rnd.nextInt(250) + 150;
                for (int j = 0; j < sentences; j++) {
                    // The absolute Gaussian clusters picks near the start of the vocabulary, so
                    // the common words dominate; a draw of 0.01 gives 7, which is "garden", while
                    // values past 2999 wrap around by the modulo.
                    int pick = (int) Math.abs(rnd.nextGaussian() * 700) % words.length;
                    b.append(words[pick]);
                    // Every 17th word ends with a full stop and newline, so each note has lines of
                    // 17 words.
                    b.append(j % 17 == 16 ? ".\n" : " ");
                }
                // Notes are spaced one minute apart going back in time; note 2 gets now minus
                // 120000 ms for both timestamps.
                Store.insertRaw(c, 0, b.toString(), rnd.nextInt(8), false,
                        now - i * 60000L, now - i * 60000L);
            }
            put("insert10kMs", (System.nanoTime() - t0) / 1_000_000);

            // Phase 2. One 5 MB note: lines of 10-99 words, with an extra
            // blank line after roughly one line in five.
            long t1 = System.nanoTime();
            b.setLength(0);
            // Stops once the text reaches 5,000,000 chars, so the note ends slightly above that,
            // plus the title line.
            while (b.length() < 5_000_000) {
                int sentences = rnd.nextInt(90) + 10;
                for (int j = 0; j < sentences; j++) {
                    b.append(words[rnd.nextInt(words.length)]).append(' ');
                }
                b.append('\n');
                // Roughly one line in five gets a following blank line.
                if (rnd.nextInt(5) == 0) b.append('\n');
            }
            b.insert(0, "Big test note (5 MB)\n");
            bigId = Store.insertRaw(c, 0, b.toString(), 1, false, now, now);
            put("insert5MBNoteMs", (System.nanoTime() - t1) / 1_000_000);

            // Phase 3. One 1 MB single line (no newlines at all).
            b.setLength(0);
            b.append("One enormous single line (1 MB): ");
            while (b.length() < 1_000_000) b.append(words[rnd.nextInt(words.length)]).append(' ');
            lineId = Store.insertRaw(c, 0, b.toString(), 3, false, now, now);
        }, err -> {
            // On failure, the error is recorded and the run ends at once, skipping the query phase
            // and every editor case.
            if (err != null) { put("error", String.valueOf(err)); finish(act); return; }
            // Phase 4. The list query itself, then search latency.
            s.reader.execute(() -> {
                long t2 = System.nanoTime();
                int n = s.listNow();
                put("listAllMs", (System.nanoTime() - t2) / 1_000_000);
                put("listAllRows", n);

                JSONObject search = new JSONObject();
                for (String q : new String[]{"mora", "kelu tavi", "ba", "zzzznothing", "the river", "lo re"}) {
                    // The first call is discarded so caching effects do not skew the timed second
                    // call.
                    s.searchNow(q); // untimed warm-up run
                    long t3 = System.nanoTime();
                    int hits = s.searchNow(q);
                    // Search latency is kept in microseconds, unlike the millisecond figures
                    // elsewhere.
                    long us = (System.nanoTime() - t3) / 1000;
                    try { search.put(q, new JSONObject().put("hits", hits).put("us", us)); }
                    catch (Exception ignored) {}
                }
                put("search", search);

                // Resets step so the editor sequence begins at the first case.
                Store.UI.post(() -> { step = 0; openCase(act); });
            });
        });
    }

    private static void openCase(MainActivity act) {
        String[] c = CASES[step];
        Intent i = new Intent(act, EditorActivity.class);
        // The big kind opens the 5 MB note; every line kind opens the 1 MB single-line note.
        i.putExtra("id", "big".equals(c[0]) ? bigId : lineId);
        i.putExtra("bench", true);
        // Passes the bench store's file path along with the note id.
        i.putExtra("db", s.file.getPath());
        i.putExtra("benchWrap", c[1]);
        // Each result comes back through onEditorDone, which runs the next case.
        act.startActivityForResult(i, MainActivity.REQ_BENCH);
    }

    static void onEditorDone(MainActivity act, int resultCode, Intent data) {
        // A result arriving when no run is active is ignored.
        if (res == null) return;
        JSONObject r = new JSONObject();
        if (data != null && data.getExtras() != null) {
            // Copies every extra the editor returned, whatever its key, into this case's result.
            for (String k : data.getExtras().keySet()) {
                try { r.put(k, data.getExtras().get(k)); } catch (Exception ignored) {}
            }
        }
        // step still points at the case that just returned, so the result lands under that case's
        // key.
        put(CASES[step][2], r);
        // After the sixth case the increment makes step 6, equal to CASES.length, so the run
        // finishes.
        if (++step < CASES.length) openCase(act);
        else finish(act);
    }

    private static void finish(MainActivity act) {
        try (FileOutputStream out = new FileOutputStream(
                new File(act.getExternalFilesDir(null), "bench-result.json"))) {
            // Write failures are swallowed, so a missing result file is the only sign of an error.
            out.write(res.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        // Clearing res stops later put calls and editor results from touching this run.
        res = null;
        Toast.makeText(act, "Speed test done", Toast.LENGTH_SHORT).show();
        act.refresh();
    }

    /** Called from both the insert and query threads: serialize the writes. */
    private static synchronized void put(String k, Object v) {
        try {
            if (res != null) {
                res.put(k, v);
                // The whole object is rewritten on each call, so the progress file always holds
                // every result so far.
                try (FileOutputStream out = new FileOutputStream(progress)) {
                    out.write(res.toString(1).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {}
    }

    private static String[] vocab() {
        String[] syll = {"ka", "lo", "mi", "ra", "te", "vu", "ze", "no", "pa", "si",
                "do", "be", "lu", "ta", "vi", "mo", "re", "ke", "ba", "ne"};
        String[] common = {"the", "river", "and", "stone", "light", "house", "morning",
                "garden", "city", "train", "letter", "window", "coffee", "music", "friend", "night"};
        // The first 16 entries are the common words; the rest are 2 to 4 random syllables, such as
        // three picks giving a six-letter word.
        String[] v = new String[3000];
        Random r = new Random(7);
        for (int i = 0; i < v.length; i++) {
            if (i < common.length) { v[i] = common[i]; continue; }
            int parts = r.nextInt(3) + 2;
            StringBuilder w = new StringBuilder();
            for (int j = 0; j < parts; j++) w.append(syll[r.nextInt(syll.length)]);
            v[i] = w.toString();
        }
        return v;
    }

    private static void addDemoNotes() {
        NotesApp.store().reader.execute(() -> {
            // Demo notes are only added when the main store lists no notes.
            if (NotesApp.store().listNow() > 0) return;
            NotesApp.store().batch(c -> {
                // h is one hour and d is one day in milliseconds, used to back-date the demo
                // notes.
                long now = System.currentTimeMillis(), h = 3_600_000L, d = 86_400_000L;
                long ideas = Store.folderId(c, "Ideas");
                long home = Store.folderId(c, "Home");
                Store.insertRaw(c, 0, "Shopping list\nMilk, eggs, rice, cat food (the salmon one), batteries AA, dish soap",
                        1, true, now - h, now - h / 6);
                Store.insertRaw(c, ideas, "App ideas\n1. Notes that never freeze, even with huge notes\n2. Search every note instantly\n3. Folders and colours like Fast Notepad",
                        5, false, now - d, now - h * 2);
                Store.insertRaw(c, home, "Shed build\nSkid done. Next: floor joists 16\" on centre, then the wall frames. Check the permit drawing first.",
                        2, false, now - 200_000_000L, now - 90_000_000L);
                Store.insertRaw(c, 0, "Wi-Fi for guests\nName: Purr-Guest\nAsk me for the password",
                        0, false, now - 400_000_000L, now - 300_000_000L);
                Store.insertRaw(c, ideas, "Story draft — chapter 1\nThe rain had not stopped for three days when the cat finally came home, carrying a key nobody recognised…",
                        4, false, now - 30_000_000L, now - 20_000_000L);
                Store.insertRaw(c, home, "Plants\nWater the street tree bed on Sundays. Mulch in spring. Tomatoes need the big pots.",
                        2, false, now - 600_000_000L, now - 500_000_000L);
            }, null);
        });
    }
}
