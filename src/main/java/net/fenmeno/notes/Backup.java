/*
 * Writes every note as a UTF-8 text entry, matching picture files and an index.json manifest into
 * a zip at a chosen Uri, and reads such a zip back into the store. Export streams notes through
 * the store's per-note callback, then on the PREP executor appends pictures and the manifest last
 * before closing the zip. Restore copies the source into the cache, checks the manifest's app and
 * format, then inserts notes and copies pictures inside one Store.batch. Its completion callback
 * closes and deletes the temporary copy, queues Sync adoption or removes written pictures, and
 * reports counts, freshness and a read-back check on the UI handler.
 */
package net.fenmeno.notes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.Toast;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Backup and restore: plain .txt files plus a JSON manifest inside a .zip. */
final class Backup {
    private Backup() {}

    /** A backup's picture larger than this, as declared or as read, is not restored. */
    private static final long MAX_PICTURE = 60_000_000;

    // ---------- export ----------

    static void export(Activity from, Uri dest) {
        // Indeterminate and not cancelable, so it stays until one of the result paths dismisses
        // it.
        ProgressDialog pd = ProgressDialog.show(from, null, "Backing up…", true, false);
        final ZipOutputStream zip;
        try {
            // Mode "wt" truncates an existing file, so a shorter backup leaves no trailing bytes
            // from an older, longer one.
            OutputStream os = from.getContentResolver().openOutputStream(dest, "wt");
            zip = new ZipOutputStream(os);
        } catch (Exception e) {
            pd.dismiss();
            Toast.makeText(from, "Couldn't write there", Toast.LENGTH_LONG).show();
            return;
        }
        final JSONArray index = new JSONArray();
        // One-element arrays let the callbacks update counters, since lambdas may only capture
        // effectively final locals.
        final int[] notes = {0};
        final long[] newest = {0};
        final Map<Long, String> sids = NotesApp.store().syncSids();
        NotesApp.store().forEachNote((id, folder, color, pinned, created, updated, body) -> {
            String[] tp = Store.titleAndPreview(body);
            // Path separators, characters that common file systems reject and control characters
            // become spaces; for example "a/b: c" gives "a b  c".
            String title = tp[0].replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", " ").trim();
            // Trimmed again because the 50-character cut can end on a space.
            if (title.length() > 50) title = title.substring(0, 50).trim();
            // For id 42 in folder "Work" titled "Shopping" this gives "notes/Work/000042 -
            // Shopping.txt"; the zero-padded id keeps names distinct when titles repeat.
            String path = String.format(Locale.US, "notes/%s%06d%s.txt",
                    folder.isEmpty() ? "" : safe(folder) + "/", id,
                    title.isEmpty() ? "" : " - " + title);
            ZipEntry ze = new ZipEntry(path);
            ze.setTime(updated);
            zip.putNextEntry(ze);
            zip.write(body.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            JSONObject row = new JSONObject();
            row.put("file", path);
            row.put("folder", folder);
            row.put("color", color);
            row.put("pinned", pinned);
            row.put("created", created);
            row.put("updated", updated);
            // Counts UTF-16 chars, not the UTF-8 bytes written to the entry.
            row.put("chars", body.length());
            String sid = sids.get(id);
            if (sid != null) row.put("sid", sid); // for Sync adoption on restore
            // Stays 0 when there are no notes, which freshness treats as unknown.
            newest[0] = Math.max(newest[0], updated);
            index.put(row);
            notes[0]++;
        }, err -> EditorActivity.PREP.execute(() -> {
            int pictures = 0;
            String summary;
            try {
                if (err != null) throw err;
                File[] atts = Attach.dir(from).listFiles();
                if (atts != null) for (File f : atts) {
                    // Only names matching Attach.NAME are archived; other files in the directory
                    // are left out.
                    if (!Attach.NAME.matcher(f.getName()).matches()) continue;
                    ZipEntry ze = new ZipEntry("attachments/" + f.getName());
                    ze.setTime(f.lastModified());
                    ze.setMethod(ZipEntry.DEFLATED);
                    zip.putNextEntry(ze);
                    try (InputStream in = new FileInputStream(f)) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0;) zip.write(buf, 0, n);
                    }
                    zip.closeEntry();
                    pictures++;
                }
                // Written last; restore accepts the archive only when "app" matches and "format"
                // is exactly 1.
                JSONObject manifest = new JSONObject();
                manifest.put("app", "net.fenmeno.notes");
                manifest.put("format", 1);
                manifest.put("exported", System.currentTimeMillis());
                manifest.put("newestEdit", newest[0]); // freshness on restore reads this
                manifest.put("notes", index);
                zip.putNextEntry(new ZipEntry("index.json"));
                zip.write(manifest.toString(1).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.close();
                summary = "Backed up " + notes[0] + " notes" + (pictures > 0 ? " and " + pictures + " pictures" : "");
            } catch (Throwable t) {
                // The zip is closed so the output stream is released; if the failure came before
                // the manifest, the archive has no index.json and restore rejects it.
                try { zip.close(); } catch (Exception ignored) {}
                summary = "Backup failed: " + t.getMessage();
            }
            // Copied into an effectively final local for the posted lambda.
            String msg = summary;
            Store.UI.post(() -> {
                pd.dismiss();
                Toast.makeText(from, msg, Toast.LENGTH_LONG).show();
            });
        }));
    }

    /**
     * Same filter as titles; a name that is empty after trimming becomes "folder", so the path
     * never gets an empty segment like "notes//".
     */
    private static String safe(String s) {
        String x = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", " ").trim();
        return x.isEmpty() ? "folder" : x;
    }

    // ---------- restore ----------

    static void restore(Activity from, Uri src, Runnable done) {
        ProgressDialog pd = ProgressDialog.show(from, null, "Restoring…", true, false);
        EditorActivity.PREP.execute(() -> {
            // ZipFile needs a real file for random access, so the stream is copied first; the
            // fixed name means each restore overwrites the previous copy.
            File tmp = new File(from.getCacheDir(), "restore.zip");
            try (InputStream in = from.getContentResolver().openInputStream(src);
                 OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0;) os.write(buf, 0, n);
            } catch (Exception e) {
                done(from, pd, "Couldn't read that file", done); return;
            }
            final ZipFile zip;
            final JSONArray notes;
            final long exported, backupNewest;
            try {
                zip = new ZipFile(tmp);
                ZipEntry ij = zip.getEntry("index.json");
                // getSize() is -1 when unknown and passes this test; readAll's cap then bounds the
                // actual read.
                if (ij == null || ij.getSize() > 50_000_000)
                    throw new IllegalArgumentException("not a Notes backup");
                JSONObject manifest = new JSONObject(new String(
                        readAll(zip.getInputStream(ij), 50_000_000), StandardCharsets.UTF_8));
                // A missing "app" reads as "" and a missing "format" as 0, so both are rejected.
                if (!"net.fenmeno.notes".equals(manifest.optString("app"))
                        || manifest.optInt("format") != 1)
                    throw new IllegalArgumentException("not a Notes backup");
                // Throws when "notes" is absent, landing in the same "not a Notes backup" message.
                notes = manifest.getJSONArray("notes");
                exported = manifest.optLong("exported", 0);
                // Missing values default to 0, which makes freshness omit the matching line.
                backupNewest = manifest.optLong("newestEdit", 0);
            } catch (Exception e) {
                tmp.delete();
                done(from, pd, "That isn't a Notes backup (" + e.getMessage() + ")", done); return;
            }
            final int[] restored = {0}, skipped = {0}, pictures = {0};
            // Read before any insert, so the comparison reflects what the device held beforehand.
            final long[] localNewest = {NotesApp.store().newestEdit()}; // before the import
            // Sync ids from the backup, handed to Sync once the batch succeeds.
            final List<long[]> adoptIds = new ArrayList<>();
            final List<String> adoptSids = new ArrayList<>();
            // Picture files this restore writes, removed again if the batch fails.
            final List<File> written = new ArrayList<>();
            // Holds the last inserted note for readBack; -1 means nothing was inserted and no
            // check line is shown.
            final long[] bodyProbeId = {-1};
            final String[] bodyProbeSample = {null};
            // Any exception is wrapped in a RuntimeException so the batch reports it through err.
            NotesApp.store().batch(c -> {
                try {
                    for (int i = 0; i < notes.length(); i++) {
                        JSONObject meta = notes.getJSONObject(i);
                        ZipEntry ze = zip.getEntry(meta.getString("file"));
                        if (ze == null) { skipped[0]++; continue; }
                        String body = new String(readAll(zip.getInputStream(ze), 240_000_000), StandardCharsets.UTF_8);
                        // A missing creation time defaults to now, and a missing update time to
                        // the creation time.
                        long created = meta.optLong("created", System.currentTimeMillis());
                        long updated = meta.optLong("updated", created);
                        // A note with the same creation time, length and body is skipped, so
                        // restoring one backup twice skips every note the second time.
                        if (exists(c, created, body)) { skipped[0]++; continue; }
                        String folder = meta.optString("folder", "");
                        long folderId = folder.isEmpty() ? 0 : Store.folderId(c, folder);
                        long nid = Store.insertRaw(c, folderId, body, meta.optInt("color", 0),
                                meta.optBoolean("pinned", false), created, updated);
                        String sid = meta.optString("sid", "");
                        // Ids and sids are kept in parallel lists at matching positions.
                        if (!sid.isEmpty()) { adoptIds.add(new long[]{nid}); adoptSids.add(sid); }
                        bodyProbeId[0] = nid; bodyProbeSample[0] = body;
                        restored[0]++;
                    }
                    // Attachments are restored after the rows.
                    for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                        ZipEntry ze = en.nextElement();
                        String n = ze.getName();
                        if (!n.startsWith("attachments/")) continue;
                        // substring(12) drops the 12-character "attachments/" prefix; a null
                        // result from Attach.file means the name is skipped.
                        File dst = Attach.file(from, n.substring(12));
                        // An existing file is never overwritten, and entries over 60 MB, as declared
                        // or as read, are skipped.
                        if (dst == null || dst.exists() || ze.getSize() > MAX_PICTURE) continue;
                        // Bytes go to a ".part" file first so a partial copy never sits under the
                        // final name.
                        File part = new File(dst.getPath() + ".part");
                        // Recorded before writing so the partial file is removed too if the batch
                        // fails.
                        written.add(part);
                        long size = 0;
                        try (InputStream in = zip.getInputStream(ze); OutputStream out = new FileOutputStream(part)) {
                            byte[] buf = new byte[65536];
                            // size grows before the check, so the chunk that crosses the cap is
                            // not written; for example a chunk bringing size to 60,010,000 stops
                            // the loop.
                            for (int k; (k = in.read(buf)) > 0 && (size += k) <= MAX_PICTURE;) out.write(buf, 0, k);
                        }
                        if (size > MAX_PICTURE) { part.delete(); continue; }
                        part.renameTo(dst);
                        written.add(dst);
                        pictures[0]++;
                    }
                } catch (Exception e) { throw new RuntimeException(e); }
            }, err -> {
                try { zip.close(); } catch (Exception ignored) {}
                tmp.delete();
                // Adoption is queued only on success, so sync ids never refer to rows the failed
                // batch did not keep.
                if (err == null) Sync.queueAdopt(adoptIds, adoptSids);
                else for (File f : written) f.delete();
                String msg = err != null ? "Restore failed, nothing was changed (" + err.getMessage() + ")"
                        : "Restored " + restored[0] + " notes"
                          + (pictures[0] > 0 ? " and " + pictures[0] + " pictures" : "")
                          + (skipped[0] > 0 ? " (" + skipped[0] + " were already here)" : "")
                          + freshness(exported, backupNewest, localNewest[0])
                          + readBack(bodyProbeId[0], bodyProbeSample[0]);
                // Runs for both outcomes, so the dialog is dismissed and done runs either way.
                done(from, pd, msg, done);
            });
        });
    }

    /** Says when the backup was made and how far it lags behind the newest
     *  edit already on this device. */
    static String freshness(long exported, long backupNewest, long localNewest) {
        StringBuilder b = new StringBuilder();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (exported > 0) b.append("\nBackup made ").append(df.format(new Date(exported)));
        if (backupNewest > 0 && localNewest > backupNewest) {
            // Integer division: a 100-hour gap shows "4 days", 30 hours "30 h", and anything below
            // one hour "under an hour".
            long hours = (localNewest - backupNewest) / 3_600_000;
            b.append("\nIt is ").append(hours >= 48 ? hours / 24 + " days" : hours < 1 ? "under an hour" : hours + " h")
                    .append(" behind your newest edit here");
        } else if (backupNewest > 0) {
            // Also reached when the device has no edits yet, since localNewest is then not
            // greater.
            b.append("\nNothing here is newer than the backup");
        }
        return b.toString();
    }

    /** Reads one restored body back and reports whether it matches. */
    static String readBack(long id, String sample) {
        // Returns nothing when no note was inserted, such as when every note was skipped.
        if (id < 0 || sample == null) return "";
        String got = NotesApp.store().bodyOf(id);
        return got != null && got.equals(sample)
                ? "\nCheck: a restored note was read back intact"
                : "\nCheck FAILED: a restored note did not read back the same - keep the backup file";
    }

    /** True if a note with the same creation time and body is already stored. */
    private static boolean exists(SQLiteConnection c, long created, String body) {
        // Matches on creation time, stored size and exact body; LIMIT 1 makes step() a plain
        // existence check.
        SQLiteStatement s = c.prepare("SELECT 1 FROM notes WHERE created=? AND size=? AND body=? LIMIT 1");
        try { s.bindLong(1, created); s.bindLong(2, body.length()); s.bindText(3, body);
              return s.step(); } finally { s.close(); }
    }

    /**
     * Reads the whole stream into memory, throwing once more than cap bytes have arrived; the
     * input is closed either way.
     */
    private static byte[] readAll(InputStream in, int cap) throws Exception {
        try (InputStream i = in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            for (int n; (n = i.read(buf)) > 0;) {
                o.write(buf, 0, n);
                // Checked after writing, so memory may exceed cap by up to one buffer before the
                // throw.
                if (o.size() > cap) throw new IllegalArgumentException("file too big");
            }
            return o.toByteArray();
        }
    }

    /**
     * Shared finish for every restore outcome, posted to Store.UI so the dialog, toast and
     * callback run there.
     */
    private static void done(Activity from, ProgressDialog pd, String msg, Runnable done) {
        Store.UI.post(() -> {
            // An exception from dismiss is swallowed so the toast and callback still run.
            try { pd.dismiss(); } catch (Exception ignored) {}
            Toast.makeText(from, msg, Toast.LENGTH_LONG).show();
            if (done != null) done.run();
        });
    }
}
