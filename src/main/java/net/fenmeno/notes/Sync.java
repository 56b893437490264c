package net.fenmeno.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sync with PC, over plain HTTP to the PC's address (GET, PUT and DELETE of UTF-8 text):
 * GET /notes lists the PC's files as [{"sid", "state"}]; GET, PUT and DELETE /notes/{sid} read,
 * write and remove one. A note's sid is its file's name on the PC, its state the PC's version tag
 * (ETag) for that file. Store calls block, so everything here runs on Sync's own thread.
 */
final class Sync {
    private Sync() {}

    /** The note open in the editor, -1 for none: a sync neither overwrites nor trashes it. */
    static volatile long openNote = -1;

    private static final String ADDRESS = "syncAddress", OUTCOME = "syncOutcome";
    private static final ScheduledExecutorService THREAD =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "notes-sync"));
    private static ScheduledFuture<?> pending, repeat;

    /** The settings dialog: the PC's address and the outcome of the last sync. */
    static void settings(Activity from) {
        THREAD.execute(() -> {
            Store store = NotesApp.store();
            String address = store.metaGet(ADDRESS), outcome = store.metaGet(OUTCOME);
            boolean off = address == null || address.isEmpty();
            from.runOnUiThread(() -> {
                EditText field = new EditText(from);
                field.setHint("http://192.168.1.20:8765");
                field.setSingleLine(true);
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                field.setText(off ? "" : address);
                Ui u = new Ui(from);
                FrameLayout pad = new FrameLayout(from);
                pad.setPadding(u.px(20), u.px(8), u.px(20), 0);
                pad.addView(field);
                new AlertDialog.Builder(from).setTitle("Sync with PC")
                    .setMessage(off ? "Off" : outcome == null ? "Not synced yet." : outcome)
                    .setView(pad)
                    .setPositiveButton("Save and sync now", (d, w) -> {
                        String a = field.getText().toString().trim().replaceAll("/+$", "");
                        if (!a.matches("(?i)https?://\\S+")) {
                            Toast.makeText(from, "Type the PC's address, like http://192.168.1.20:8765", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        THREAD.execute(() -> store.metaSet(ADDRESS, a));
                        request(0);
                    })
                    .setNeutralButton("Turn sync off", (d, w) -> THREAD.execute(() -> store.metaSet(ADDRESS, "")))
                    .setNegativeButton("Cancel", null).show();
            });
        });
    }

    /** One sync after the delay; a newer request replaces a pending one. */
    static synchronized void request(long delayMs) {
        if (pending != null) pending.cancel(false);
        pending = THREAD.schedule(Sync::round, delayMs, TimeUnit.MILLISECONDS);
    }

    /** In front: sync now and every 60 s. To the back: sync once more and stop repeating. */
    static synchronized void foreground(boolean front) {
        if (repeat != null) repeat.cancel(false);
        repeat = front ? THREAD.scheduleWithFixedDelay(Sync::round, 60, 60, TimeUnit.SECONDS) : null;
        request(0);
    }

    /** Links restored or put-back notes to their sync ids again, then syncs. */
    static void queueAdopt(List<long[]> ids, List<String> sids) {
        THREAD.execute(() -> {
            try {
                Store store = NotesApp.store();
                for (int i = 0; i < ids.size(); i++) {
                    // A sid that already belongs to another note stays with it.
                    if (store.syncBySid(sids.get(i)) != null) continue;
                    // State "": not yet compared with the PC.
                    store.syncSave(ids.get(i)[0], sids.get(i), "", null, null, 0);
                }
            } catch (RuntimeException e) { Log.w("Notes", "sync ids not adopted", e); }
            request(0);
        });
    }

    private static void round() {
        Store store = NotesApp.store();
        String address, outcome;
        try { address = store.metaGet(ADDRESS); } catch (RuntimeException e) { return; }
        if (address == null || address.isEmpty()) return;
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
        int[] counts = new int[3];
        try {
            run(store, address, counts);
            outcome = "Synced " + when + ": " + counts[0] + " sent, " + counts[1] + " received, "
                    + counts[2] + " deleted.";
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
            outcome = "Sync failed " + when + ": the PC can't be reached (" + address + ").";
        } catch (Exception e) {
            outcome = "Sync failed " + when + ": " + e.getMessage();
        }
        try { store.metaSet(OUTCOME, outcome); } catch (RuntimeException ignored) { }
    }

    /** One round; counts gets notes sent, received and deleted. */
    private static void run(Store store, String address, int[] counts) throws Exception {
        String[] got = new String[2];
        // 1. Deletions made here.
        for (String sid : store.syncDeleteOutbox()) {
            int code = http("DELETE", url(address, sid), null, null, null, got);
            if (code / 100 != 2 && code != 404) throw new IOException("the PC answered " + code);
            store.syncDeleteSent(sid);
            counts[2]++;
        }
        // 2. The PC's files.
        int listed = http("GET", address + "/notes", null, null, null, got);
        if (listed != 200) throw new IOException("the PC answered " + listed);
        JSONArray list = new JSONArray(got[0]);
        Map<String, String> pc = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            pc.put(f.getString("sid"), f.getString("state"));
        }
        for (Map.Entry<String, String> f : pc.entrySet()) {
            String sid = f.getKey();
            Store.SyncRow row = store.syncBySid(sid);
            if (row == null && store.syncDeleted(sid)) continue;
            if (row != null && (f.getValue().equals(row.state) || row.id == openNote)) continue;
            int code = http("GET", url(address, sid), null, null, null, got);
            if (code == 404) continue;
            if (code != 200) throw new IOException("the PC answered " + code);
            String text = got[0], state = got[1];
            if (row == null) store.syncCreate(sid, state, text);
            else if (row.updated <= row.syncedUpdated) {
                if (!store.syncSave(row.id, sid, state, row.body, text, 0)) continue;
            } else if (row.state.isEmpty() && text.equals(row.body)) {
                store.syncSave(row.id, sid, state, null, null, row.updated);
                continue;
            } else {
                // Changed on both sides: the PC's text becomes a note of its own, and this one
                // still counts as changed, so step 4 sends it over the PC's.
                store.create(0, text, 0, null);
                store.syncSave(row.id, sid, state, null, null, row.syncedUpdated);
            }
            counts[1]++;
        }
        // 3. Files gone from the PC.
        Map<Long, String> sids = store.syncSids();
        for (Map.Entry<Long, String> s : sids.entrySet()) {
            if (pc.containsKey(s.getValue()) || s.getKey() == openNote) continue;
            Store.SyncRow row = store.syncRow(s.getKey());
            // State "": never compared with the PC, so it is sent as a new file below.
            if (row == null || row.state.isEmpty()) continue;
            store.deleteFromSync(row.id);
            counts[2]++;
        }
        // 4. Notes new or changed here.
        Set<String> taken = new HashSet<>(sids.values());
        taken.addAll(pc.keySet());
        for (long id : store.syncCandidates()) {
            Store.SyncRow row = store.syncRow(id);
            if (row == null) continue;
            String sid = row.sid == null ? newSid(row.body, taken) : row.sid;
            boolean fresh = row.sid == null || row.state.isEmpty();
            int code = http("PUT", url(address, sid), row.body, fresh ? "If-None-Match" : "If-Match",
                    fresh ? "*" : row.state, got);
            // 412: the PC's file moved on; the next round takes its change first.
            if (code == 412) continue;
            if (code != 200) throw new IOException("the PC answered " + code);
            store.syncSave(id, sid, got[1], null, null, row.updated);
            counts[0]++;
        }
    }

    /** A file name from the note's title, not yet used on the PC or by another note. */
    private static String newSid(String body, Set<String> taken) {
        String base = Store.titleAndPreview(body)[0].replaceFirst("^#+\\s*", "")
                .replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", " ").replaceFirst("^[.\\s]+", "").trim();
        if (base.length() > 50) base = base.substring(0, 50).trim();
        if (base.isEmpty()) base = "Note";
        String sid = base + ".txt";
        for (int k = 2; taken.contains(sid); k++) sid = base + " " + k + ".txt";
        taken.add(sid);
        return sid;
    }

    private static String url(String address, String sid) {
        return address + "/notes/" + URLEncoder.encode(sid, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** One request; returns the status, with the answer's text in got[0] and its ETag in got[1]. */
    private static int http(String method, String url, String body, String header, String value,
                            String[] got) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod(method);
            if (header != null) c.setRequestProperty(header, value);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                got[0] = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            got[1] = c.getHeaderField("ETag");
            return code;
        } finally { c.disconnect(); }
    }
}
