package net.fenmeno.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The notes list.
 *
 *  - One search box, debounced so typing does not run a search on every character.
 *  - Saved searches, folders, and the app menu.
 */
public class MainActivity extends BaseActivity {
    private final Adapter adapter = new Adapter();
    private ListView list;
    private EditText search;
    private TextView status, empty, folderBtn;
    private LinearLayout savedRow;
    private Ui u;
    private Store store;
    private long folder = -1; // -1 all, 0 without a folder, n a real folder
    private List<Store.Folder> folders = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        u = new Ui(this);
        store = NotesApp.store();
        folder = NotesApp.prefs().getLong("folder", -1);
        build();
    }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(u.bar);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(u.paper);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(u.bar);
        head.setPadding(u.px(16), u.px(8), u.px(4), u.px(4));
        head.addView(u.text(this, "P-Notes", 24, u.ink, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The folder switcher sits in the header.
        folderBtn = u.text(this, "All notes \u25be", 15, u.ink, false);
        folderBtn.setPadding(u.px(12), u.px(10), u.px(12), u.px(10));
        folderBtn.setBackground(Ui.withRipple(Ui.round(u.night ? 0xFF332D3B : 0xFFF7EBC0, u.px(18))));
        folderBtn.setOnClickListener(this::pickFolder);
        head.addView(folderBtn);

        TextView more = u.text(this, "\u22EE", 24, u.ink, true);
        more.setGravity(Gravity.CENTER);
        more.setContentDescription("More");
        more.setBackground(Ui.withRipple(Ui.round(Color.TRANSPARENT, u.px(22))));
        more.setOnClickListener(this::menu);
        head.addView(more, new LinearLayout.LayoutParams(u.px(48), u.px(48)));
        page.addView(head);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setBackgroundColor(u.bar);
        searchRow.setPadding(u.px(12), u.px(2), u.px(12), u.px(10));
        search = new EditText(this);
        search.setHint("Search all notes");
        search.setSingleLine(true);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        search.setTextColor(u.ink);
        search.setHintTextColor(u.soft);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        search.setPadding(u.px(16), u.px(10), u.px(16), u.px(10));
        search.setBackground(Ui.round(u.card, u.px(24)));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Wait for the pause instead of hammering the database on every character.
                Store.UI.removeCallbacks(runSearch);
                Store.UI.postDelayed(runSearch, 60);
            }
        });
        search.setOnEditorActionListener((v, a, e) -> { hideKeyboard(); return true; });
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        // The star saves the current search, or lists the saved ones.
        TextView save = u.text(this, "\u2606", 22, u.ink, false);
        save.setPadding(u.px(10), u.px(6), u.px(4), u.px(6));
        save.setContentDescription("Save this search, or pick a saved one");
        save.setOnClickListener(v -> starSearch());
        searchRow.addView(save);
        page.addView(searchRow);

        // Saved searches, one tap each, long-press to forget one.
        savedRow = new LinearLayout(this);
        savedRow.setPadding(u.px(10), 0, u.px(10), u.px(4));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(u.bar);
        scroll.addView(savedRow);
        page.addView(scroll);
        drawSaved();

        status = u.text(this, "", 13, u.soft, false);
        status.setPadding(u.px(18), u.px(6), u.px(18), u.px(2));
        page.addView(status);

        list = new ListView(this);
        list.setDivider(null);
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, u.px(96)); // room for the New note button
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener((parent, view, i, id) -> open(adapter.rows.get(i).id));
        list.setOnItemLongClickListener((parent, view, i, id) -> {
            noteActions(adapter.rows.get(i));
            return true;
        });
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        empty = u.text(this, "", 16, u.soft, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(u.px(32), u.px(140), u.px(32), 0);
        root.addView(empty, new FrameLayout.LayoutParams(-1, -2));

        Button fab = u.button(this, "+  New note", true);
        fab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        fab.setElevation(u.px(4));
        fab.setMinHeight(u.px(56));
        fab.setPadding(u.px(22), 0, u.px(22), 0);
        fab.setOnClickListener(v -> newNote());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, u.px(56), Gravity.END | Gravity.BOTTOM);
        fp.setMargins(0, 0, u.px(18), u.px(22));
        root.addView(fab, fp);

        // Pad the page for the system bars and the keyboard.
        root.setOnApplyWindowInsetsListener((v, w) -> {
            Insets bars = w.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
        getWindow().setDecorFitsSystemWindows(false);
        setContentView(root);
        // Check for a damaged notes file shortly after the page is shown.
        Store.UI.postDelayed(this::checkDamaged, 600);
    }

    /**
     * Tell the user that the notes file on this device is damaged, where the copy of it was kept,
     * and offer to start fresh.
     */
    private void checkDamaged() {
        Store st = NotesApp.store();
        if (st == null || st.damaged == null || isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("Your notes file is damaged")
            .setCancelable(false)
            .setMessage("P-Notes stopped saving so nothing more can be lost: " + st.damaged
                + ".\n\nA copy of the file was kept:\n" + st.kept
                + "\n\nStart fresh keeps that copy and starts an empty notes file; then use \u22EE \u203A Restore from a backup\u2026 to bring your notes back.")
            .setPositiveButton("Start fresh", (d, w) -> st.startFresh(() -> {
                loadFolders();
                refresh();
                Toast.makeText(this, "Started fresh. The damaged copy is kept. Restore a backup from \u22EE.", Toast.LENGTH_LONG).show();
            }))
            .setNegativeButton("Not now", null)
            .show();
    }

    // Saved searches are just a JSON list in the prefs, so they survive restarts without a table
    // of their own.
    private List<String> saved() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(NotesApp.prefs().getString("savedSearches", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    private void setSaved(List<String> names) {
        NotesApp.prefs().edit().putString("savedSearches", new JSONArray(names).toString()).apply();
        drawSaved();
    }

    private void drawSaved() {
        if (savedRow == null) return;
        savedRow.removeAllViews();
        List<String> names = saved();
        ((View) savedRow.getParent()).setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        for (String name : names) {
            TextView chip = u.text(this, name, 14, u.ink, false);
            chip.setPadding(u.px(12), u.px(6), u.px(12), u.px(6));
            chip.setBackground(Ui.round(u.card, u.px(16)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = u.px(6);
            chip.setOnClickListener(v -> { search.setText(name); search.setSelection(name.length()); });
            chip.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle("Remove saved search \"" + name + "\"?")
                    .setPositiveButton("Remove", (d, w) -> { var l = saved(); l.remove(name); setSaved(l); })
                    .setNegativeButton("Cancel", null).show();
                return true;
            });
            savedRow.addView(chip, lp);
        }
    }

    private void starSearch() {
        String q = search.getText().toString().trim();
        List<String> names = saved();
        if (q.isEmpty() || names.contains(q)) {
            if (names.isEmpty()) { Toast.makeText(this, "Type a search, then tap \u2606 to keep it.", Toast.LENGTH_SHORT).show(); return; }
            new AlertDialog.Builder(this).setTitle("Saved searches")
                .setItems(names.toArray(new String[0]), (d, i) -> { search.setText(names.get(i)); search.setSelection(names.get(i).length()); })
                .setNegativeButton("Close", null).show();
            return;
        }
        names.add(0, q);
        while (names.size() > 20) names.remove(names.size() - 1);
        setSaved(names);
        Toast.makeText(this, "Saved. Tap it under the search box any time; long-press to remove.", Toast.LENGTH_LONG).show();
    }

    private final Runnable runSearch = this::refresh;
    // When the current search started, for the time shown in the status line.
    private long searchStart;

    @Override protected void onResume() {
        super.onResume();
        NotesWidget.refresh(getApplicationContext());
        loadFolders();
        refresh();
        // A bench-request marker file starts the benchmark once and is deleted.
        File trigger = new File(getExternalFilesDir(null), "bench-request");
        if (trigger.exists()) { trigger.delete(); Bench.start(this); }
    }

    private void loadFolders() {
        store.folders(list -> { folders = list; updateFolderLabel(); });
    }

    private void updateFolderLabel() {
        String name = folder == 0 ? "No folder" : "All notes";
        for (Store.Folder f : folders) if (f.id == folder) name = f.name;
        if (folder > 0 && name.equals("All notes")) { folder = -1; /* folder was removed */ }
        folderBtn.setText(name + " \u25be");
    }

    void refresh() {
        String q = search.getText().toString();
        searchStart = System.nanoTime();
        if (q.trim().isEmpty()) store.list(folder, rows -> show(rows, null));
        else store.search(q, folder, rows -> show(rows, q));
    }

    private void show(List<Store.Row> rows, String query) {
        long ms = (System.nanoTime() - searchStart) / 1_000_000;
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
        status.setText(query == null ? String.format(Locale.US, "%,d note%s", rows.size(), rows.size() == 1 ? "" : "s")
            : String.format(Locale.US, "%s%,d found \u00b7 %d ms", rows.size() >= 500 ? "first " : "", rows.size(), ms));
        empty.setText(rows.isEmpty() ? (query == null ? "No notes yet.\nTap New note to start one."
            : "Nothing matches \u201c" + query.trim() + "\u201d.") : "");
        Ui.hide(empty, !rows.isEmpty());
    }

    /** Moves several picked notes into one folder. */
    private void moveSeveral() {
        List<Store.Row> shown = adapter.rows == null ? new ArrayList<>() : new ArrayList<>(adapter.rows);
        if (shown.isEmpty()) { Toast.makeText(this, "No notes in this list.", Toast.LENGTH_SHORT).show(); return; }
        String[] titles = new String[Math.min(shown.size(), 500)];
        boolean[] chosen = new boolean[titles.length];
        for (int i = 0; i < titles.length; i++) titles[i] = shown.get(i).title == null || shown.get(i).title.isEmpty() ? "Untitled note" : shown.get(i).title;
        new AlertDialog.Builder(this).setTitle("Pick notes").setMultiChoiceItems(titles, chosen, (d, i, v) -> chosen[i] = v)
            .setPositiveButton("Next", (d, w) -> {
                List<Store.Row> picked = new ArrayList<>();
                for (int i = 0; i < titles.length; i++) if (chosen[i]) picked.add(shown.get(i));
                if (picked.isEmpty()) return;
                store.folders(fs -> {
                    List<String> names = new ArrayList<>();
                    names.add("No folder");
                    for (Store.Folder f : fs) names.add(f.name);
                    new AlertDialog.Builder(this).setTitle("Move " + picked.size() + (picked.size() == 1 ? " note" : " notes") + " to")
                        .setItems(names.toArray(new String[0]), (d2, which) -> {
                            long target = which == 0 ? 0 : fs.get(which - 1).id;
                            // Remember each one's folder, so Undo can put it back.
                            Map<Long, Long> was = new LinkedHashMap<>();
                            int skipped = 0;
                            for (Store.Row r : picked) {
                                if (r.folder == target) skipped++;
                                else was.put(r.id, r.folder);
                            }
                            if (was.isEmpty()) { Toast.makeText(this, "They're already there.", Toast.LENGTH_SHORT).show(); return; }
                            // Ask before moving.
                            new AlertDialog.Builder(this).setTitle("Move?")
                                .setMessage(was.size() + (was.size() == 1 ? " note moves" : " notes move") + " to \"" + names.get(which) + "\""
                                    + (skipped > 0 ? "; " + skipped + " already there" : "") + ".\nUndo puts each one back.")
                                .setPositiveButton("Move", (d3, w2) -> {
                                    for (long id : was.keySet()) store.setFolder(id, target);
                                    Store.UI.postDelayed(() -> { loadFolders(); refresh(); moveUndo(was); }, 250);
                                })
                                .setNegativeButton("Cancel", null).show();
                        })
                        .setNegativeButton("Cancel", null).show();
                });
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** The undo bar under the list, for ten seconds. */
    private void moveUndo(Map<Long, Long> was) {
        ViewGroup page = (ViewGroup) list.getParent();
        TextView bar = u.text(this, was.size() + " moved   UNDO", 15, 0xFFFFFFFF, true);
        bar.setBackgroundColor(0xEE222222);
        bar.setPadding(u.px(16), u.px(14), u.px(16), u.px(14));
        page.addView(bar);
        final Runnable dismiss = () -> { if (bar.getParent() != null) page.removeView(bar); };
        bar.setOnClickListener(v -> {
            dismiss.run();
            for (Map.Entry<Long, Long> e : was.entrySet()) store.setFolder(e.getKey(), e.getValue());
            Store.UI.postDelayed(() -> { loadFolders(); refresh(); }, 250);
            Toast.makeText(this, "Moved back.", Toast.LENGTH_SHORT).show();
        });
        Store.UI.postDelayed(dismiss, 10_000);
    }

    private void open(long id) {
        Intent i = new Intent(this, EditorActivity.class); i.putExtra("id", id); startActivity(i);
    }

    private void newNote() {
        Intent i = new Intent(this, EditorActivity.class);
        i.putExtra("folder", Math.max(0, folder)); // start inside whatever folder is showing
        startActivity(i);
    }

    private void hideKeyboard() {
        InputMethodManager im = getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    private void pickFolder(View anchor) {
        PopupMenu m = new PopupMenu(this, anchor);
        m.getMenu().add(0, 1, 0, "All notes");
        m.getMenu().add(0, 2, 1, "No folder");
        int i = 2;
        for (Store.Folder f : folders) m.getMenu().add(1, (int) (f.id + 1000), ++i, f.name + "  (" + f.count + ")");
        m.getMenu().add(2, 3, 9000, "New folder\u2026");
        m.getMenu().add(2, 4, 9001, "Rename or delete folders\u2026");
        m.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 1) setFolder(-1);
            else if (id == 2) setFolder(0);
            else if (id == 3) askText("New folder", "", name -> store.addFolder(name, newId -> store.folders(list -> { folders = list; setFolder(newId); })));
            else if (id == 4) manageFolders();
            else setFolder(id - 1000);
            return true;
        });
        m.show();
    }

    private void setFolder(long f) {
        folder = f;
        NotesApp.prefs().edit().putLong("folder", f).apply();
        updateFolderLabel();
        refresh();
    }

    private void manageFolders() {
        if (folders.isEmpty()) { Toast.makeText(this, "No folders yet", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++) names[i] = folders.get(i).name + "  (" + folders.get(i).count + ")";
        new AlertDialog.Builder(this).setTitle("Folders").setItems(names, (d, which) -> {
            Store.Folder f = folders.get(which);
            new AlertDialog.Builder(this).setTitle(f.name)
                .setItems(new String[]{"Rename", "Delete folder (notes stay, with no folder)"}, (d2, w) -> {
                    if (w == 0) askText("Rename folder", f.name, n -> store.renameFolder(f.id, n, this::loadFolders));
                    else store.deleteFolder(f.id, () -> { if (folder == f.id) setFolder(-1); loadFolders(); refresh(); });
                }).show();
        }).show();
    }

    interface Text { void got(String value); }
    // A one-line prompt. Empty or blank input is ignored.
    void askText(String title, String initial, Text then) {
        EditText t = new EditText(this); t.setText(initial); t.setSingleLine(true); t.setSelection(initial.length());
        FrameLayout pad = new FrameLayout(this); pad.setPadding(u.px(20), u.px(8), u.px(20), 0); pad.addView(t);
        new AlertDialog.Builder(this).setTitle(title).setView(pad)
            .setPositiveButton("OK", (d, w) -> { String v = t.getText().toString().trim(); if (!v.isEmpty()) then.got(v); })
            .setNegativeButton("Cancel", null).show();
        t.requestFocus();
    }

    private void noteActions(Store.Row r) {
        String[] items = { r.pinned ? "Unpin" : "Pin to top", "Colour\u2026", "Move to folder\u2026", "Save as .txt\u2026", "Delete" };
        new AlertDialog.Builder(this).setTitle(r.title.isEmpty() ? "(empty note)" : r.title)
            .setItems(items, (d, which) -> {
                if (which == 0) { store.setPinned(r.id, !r.pinned); refreshSoon(); }
                else if (which == 1) pickColor(this, c -> { store.setColor(r.id, c); refreshSoon(); });
                else if (which == 2) pickFolderFor(r.id);
                else if (which == 3) { Intent e = new Intent(this, EditorActivity.class); e.putExtra("id", r.id); e.putExtra("saveTxt", true); startActivity(e); }
                else new AlertDialog.Builder(this).setTitle("Delete this note?").setMessage("It goes to the Trash (\u22EE \u203A Trash\u2026) for 30 days.")
                        .setPositiveButton("Delete", (d2, w) -> store.delete(r.id, this::refresh))
                    .setNegativeButton("Cancel", null).show();
            }).show();
    }

    private void refreshSoon() { Store.UI.postDelayed(this::refresh, 80); }

    interface IntCb { void got(int v); }

    static void pickColor(Activity owner, IntCb then) {
        new AlertDialog.Builder(owner).setTitle("Colour").setItems(Ui.COLOR_NAMES, (d, w) -> then.got(w)).show();
    }

    private void pickFolderFor(long id) {
        String[] names = new String[folders.size() + 2];
        names[0] = "No folder";
        for (int i = 0; i < folders.size(); i++) names[i + 1] = folders.get(i).name;
        names[names.length - 1] = "New folder\u2026";
        new AlertDialog.Builder(this).setTitle("Move to").setItems(names, (d, which) -> {
            if (which == 0) store.setFolder(id, 0);
            else if (which == names.length - 1) {
                askText("New folder", "", name -> store.addFolder(name, nid -> {
                    store.setFolder(id, nid); loadFolders(); refreshSoon();
                }));
                return;
            }
            else store.setFolder(id, folders.get(which - 1).id);
            loadFolders();
            refreshSoon();
        }).show();
    }

    /** The open tasks in every note, one tap to tick one, long-press to open its note. */
    private void tasks() {
        new Thread(() -> {
            List<Store.Full> notes;
            try {
                // Pull only notes that may contain a task.
                notes = store.fullsNow("WHERE body LIKE '%[ ]%' ORDER BY pinned DESC, updated DESC LIMIT 500");
            } catch (RuntimeException e) { notes = new ArrayList<>(); }
            // A ceiling on how many tasks the dialog has to draw.
            final int cap = 1000;
            List<String> labels = new ArrayList<>();
            List<long[]> where = new ArrayList<>();
            List<String> lineText = new ArrayList<>();
            for (Store.Full n : notes) for (NoteLinks.Task t : NoteLinks.tasks(n.body)) {
                if (labels.size() >= cap) break;
                labels.add(t.text + "   \u00b7 " + (n.title == null || n.title.isEmpty() ? "Untitled note"
                    : n.title.replaceFirst("^#+\\s*", "")));
                where.add(new long[]{ n.id, t.line });
                lineText.add(t.text);
            }
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (labels.isEmpty()) {
                    Toast.makeText(this, "No open tasks. Write \u201c- [ ] something\u201d in any note.", Toast.LENGTH_LONG).show();
                    return;
                }
                boolean[] ticked = new boolean[labels.size()];
                AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Open tasks (" + labels.size() + ")")
                    .setMultiChoiceItems(labels.toArray(new String[0]), ticked, (dlg, i, v) -> {
                        // Written back off the thread; tick refuses if the line is no longer what
                        // it was.
                        tick(where.get(i)[0], (int) where.get(i)[1], lineText.get(i), v);
                    })
                    .setPositiveButton("Done", null)
                    .create();
                // Long-press opens the note.
                d.setOnShowListener(di -> d.getListView().setOnItemLongClickListener((p, vv, i, id) -> {
                    d.dismiss(); open(where.get(i)[0]); return true;
                }));
                d.show();
                Toast.makeText(this, "Tick a task to mark it done in its note. Long-press one to open its note.", Toast.LENGTH_SHORT).show();
            });
        }, "tasks").start();
    }

    /** Today's note, opened or made, from a Daily template if there is one. */
    private void today() {
        Date d = new Date();
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d);
        String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(d);
        new Thread(() -> {
            Long existing = null;
            String template = null;
            try {
                Map<String, Long> byTitle = store.titlesNow();
                existing = byTitle.get(NoteLinks.norm(date));
                // The template is the note titled "Daily template", if there is one.
                Long t = byTitle.get("daily template");
                if (t != null) template = store.bodyNow(t);
            } catch (RuntimeException ignored) {}
            final Long found = existing;
            String text;
            if (template != null) {
                text = template.replace("{{date}}", date).replace("{{weekday}}", day);
                // A template whose first line is still its own title gets today's date as heading instead.
                if (NoteLinks.norm(text.split("\n", 2)[0]).equals("daily template"))
                    text = "# " + date + (text.contains("\n") ? text.substring(text.indexOf('\n')) : "");
            } else text = "# " + date + "\n" + day + "\n\n## Tasks\n- [ ] \n\n## Notes\n";
            final String body = text;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (found != null) { open(found); return; }
                store.create(Math.max(0, folder), body, 0, id -> { if (id != null && id > 0) open(id); });
            });
        }, "today").start();
    }

    /** Write one tick to one line, refusing if that line is no longer the one promised. */
    private void tick(long id, int line, String text, boolean done) {
        new Thread(() -> {
            String body;
            try { body = store.bodyNow(id); } catch (RuntimeException e) { body = null; }
            String out = body == null ? null : NoteLinks.tick(body, line, text, done);
            if (out != null) store.save(id, out, null);
            final boolean ok = out != null;
            runOnUiThread(() -> {
                if (!ok) Toast.makeText(this, "That task changed in its note; open the note to tick it.", Toast.LENGTH_SHORT).show();
                else refresh();
            });
        }, "tick").start();
    }

    private void menu(View anchor) {
        PopupMenu m = new PopupMenu(this, anchor);
        m.getMenu().add(0, 6, 0, "Open a file\u2026");
        String[] labels = {"follow phone", "light", "dark"};
        m.getMenu().add(0, 1, 1, "Theme: " + labels[NotesApp.nightPref()]);
        m.getMenu().add(0, 2, 2, lockOn() ? "App lock: on" : "App lock: off");
        m.getMenu().add(0, 3, 3, "Back up all notes\u2026");
        m.getMenu().add(0, 4, 4, "Restore from a backup\u2026");
        m.getMenu().add(0, 8, 4, "Move several notes\u2026");
        m.getMenu().add(0, 10, 0, "Today's note");
        m.getMenu().add(0, 9, 4, "Tasks across notes\u2026");
        m.getMenu().add(0, 11, 5, "Trash\u2026");
        m.getMenu().add(0, 7, 5, "Sync with PC\u2026");
        m.getMenu().add(0, 5, 6, "About and licences");
        m.setOnMenuItemClickListener(it -> {
            switch (it.getItemId()) {
                case 1:
                    new AlertDialog.Builder(this).setTitle("Theme")
                        .setSingleChoiceItems(new String[]{"Follow the phone", "Light", "Dark"},
                            NotesApp.nightPref(), (d, w) -> {
                                NotesApp.prefs().edit().putInt("night", w).apply();
                                NotesApp.applyNight();
                                d.dismiss();
                                // Rebuild the page in the new theme.
                                recreate();
                            }).show();
                    break;
                case 2: toggleLock(); break;
                case 3: {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip");
                    i.putExtra(Intent.EXTRA_TITLE, "P-Notes backup " + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + ".zip");
                    startActivityForResult(i, REQ_BACKUP);
                    break;
                }
                case 4: {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
                    startActivityForResult(i, REQ_RESTORE);
                    break;
                }
                case 5: about(); break;
                case 6: {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"text/plain", "text/markdown", "text/x-markdown", "text/*", "application/json"});
                    startActivityForResult(i, REQ_OPEN);
                    break;
                }
                case 7: Sync.settings(this); break;
                case 8: moveSeveral(); break;
                case 9: tasks(); break;
                case 10: today(); break;
                case 11: trash(); break;
            }
            return true;
        });
        m.show();
    }

    /** Deleted notes kept for 30 days. */
    private void trash() {
        EditorActivity.PREP.execute(() -> {
            List<Store.TrashItem> dead = NotesApp.store().trashList();
            runOnUiThread(() -> {
                if (dead.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle("Trash").setMessage("Trash is empty. Deleted notes stay here for 30 days.")
                        .setPositiveButton("OK", null).show();
                    return;
                }
                String[] rows = new String[dead.size()];
                for (int i = 0; i < rows.length; i++) rows[i] = (dead.get(i).title.isEmpty() ? "(empty title)" : dead.get(i).title)
                    + "  \u00b7  deleted " + DateUtils.getRelativeTimeSpanString(dead.get(i).deleted);
                new AlertDialog.Builder(this).setTitle("Trash (kept 30 days)").setItems(rows, (d, sel) -> {
                    Store.TrashItem item = dead.get(sel);
                    new AlertDialog.Builder(this).setTitle(item.title.isEmpty() ? "Deleted note" : item.title)
                        .setPositiveButton("Put back", (d2, w) -> NotesApp.store().restoreFromTrash(item.id, restored -> {
                            if (restored == null) return; // gone between listing and clicking
                            // A note with a sync file is queued for Sync again.
                            if (restored[1] != null) Sync.queueAdopt(
                                Collections.singletonList(new long[]{(Long) restored[0]}),
                                Collections.singletonList((String) restored[1]));
                            Toast.makeText(this, "Put back", Toast.LENGTH_SHORT).show();
                            refresh();
                        }))
                        .setNegativeButton("Delete for good", (d2, w) -> NotesApp.store().purgeTrash(item.id,
                            () -> Toast.makeText(this, "Deleted for good", Toast.LENGTH_SHORT).show()))
                        .setNeutralButton("Cancel", null).show();
                }).setNegativeButton("Empty trash", (d, w) -> new AlertDialog.Builder(this)
                    .setMessage("Delete all " + dead.size() + " notes in the trash for good?")
                    .setPositiveButton("Empty", (d2, w2) -> NotesApp.store().purgeTrash(-1,
                        () -> Toast.makeText(this, "Trash emptied", Toast.LENGTH_SHORT).show()))
                    .setNegativeButton("Cancel", null).show())
                .setPositiveButton("Close", null).show();
            });
        });
    }

    private void toggleLock() {
        boolean on = lockOn();
        if (!on) {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km == null || !km.isDeviceSecure()) {
                new AlertDialog.Builder(this).setTitle("App lock")
                    .setMessage("Set a screen lock on the phone first (Settings \u203A Lock screen). Notes uses the phone's own fingerprint, face or PIN.")
                    .setPositiveButton("OK", null).show();
                return;
            }
        }
        NotesApp.prefs().edit().putBoolean("lock", !on).apply();
        // Don't make whoever just enabled it unlock right away.
        NotesApp.get().unlocked = true;
        Toast.makeText(this, on ? "App lock off" : "App lock on: Notes asks for your phone unlock when you come back after 30 s", Toast.LENGTH_LONG).show();
        recreate();
    }

    private void about() {
        new AlertDialog.Builder(this).setTitle("About Notes")
            .setMessage("P-Notes by Example Labs. No ads, no account. Internet is used only if you turn on Sync with PC.\n\n"
                + "Your notes stay on this phone. Use Back up to save them all as one .zip you can keep anywhere.\n\n"
                + "Made with:\n"
                + "\u2022 Sora Editor by Rosemoe and contributors \u2014 LGPL-2.1, used unchanged as a library. Source: github.com/Rosemoe/sora-editor\n"
                + "\u2022 SQLite (public domain) through AndroidX SQLite bundled driver \u2014 Apache-2.0\n"
                + "\u2022 Kotlin standard library \u2014 Apache-2.0")
            .setPositiveButton("OK", null).show();
    }

    static final int REQ_BACKUP = 11, REQ_RESTORE = 12, REQ_OPEN = 13, REQ_BENCH = 20;

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_OPEN) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                // Open the picked file in the editor.
                Intent e = new Intent(this, EditorActivity.class);
                e.setAction(Intent.ACTION_VIEW).setData(data.getData())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(e);
            }
            return;
        }
        if (req == REQ_BACKUP || req == REQ_RESTORE) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                if (req == REQ_BACKUP) Backup.export(this, uri);
                else Backup.restore(this, uri, this::afterRestore);
            }
        } else if (req == REQ_BENCH) {
            Bench.onEditorDone(this, res, data);
        } else super.onActivityResult(req, res, data);
    }

    private void afterRestore() { loadFolders(); refresh(); }

    // ── the list ──

    /**
     * Turn the store's hit markers (\u0001 before a hit, \u0002 after it) into bold spans with a
     * highlight background.
     */
    private CharSequence highlight(String txt) {
        if (txt.indexOf('\u0001') < 0) return txt;
        SpannableStringBuilder out = new SpannableStringBuilder();
        int i = 0;
        while (i < txt.length()) {
            int on = txt.indexOf('\u0001', i);
            if (on < 0) { out.append(txt, i, txt.length()); break; }
            out.append(txt, i, on);
            int off = txt.indexOf('\u0002', on);
            if (off < 0) off = txt.length();
            int at = out.length();
            out.append(txt, on + 1, off);
            out.setSpan(new StyleSpan(Typeface.BOLD), at, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new BackgroundColorSpan(u.night ? 0x66F2C14E : 0x88FFE58A), at, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new ForegroundColorSpan(u.ink), at, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = off + 1;
        }
        return out;
    }

    final class Adapter extends BaseAdapter {
        List<Store.Row> rows = new ArrayList<>();

        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        @Override public long getItemId(int i) { return rows.get(i).id; }

        @Override public View getView(int i, View convert, ViewGroup parent) {
            Holder h;
            if (convert == null) {
                h = new Holder();
                LinearLayout outer = new LinearLayout(MainActivity.this);
                outer.setPadding(u.px(12), u.px(5), u.px(12), u.px(5));
                LinearLayout card = new LinearLayout(MainActivity.this);
                card.setOrientation(LinearLayout.HORIZONTAL);
                h.card = card;
                h.strip = new View(MainActivity.this);
                card.addView(h.strip, new LinearLayout.LayoutParams(u.px(6), -1));
                LinearLayout body = new LinearLayout(MainActivity.this);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(u.px(14), u.px(12), u.px(14), u.px(12));
                h.title = u.text(MainActivity.this, "", 16, u.ink, true);
                h.title.setSingleLine(true);
                h.title.setEllipsize(TextUtils.TruncateAt.END);
                h.body = u.text(MainActivity.this, "", 14, u.soft, false);
                h.body.setMaxLines(2);
                h.body.setEllipsize(TextUtils.TruncateAt.END);
                h.meta = u.text(MainActivity.this, "", 12, u.soft, false);
                h.meta.setPadding(0, u.px(4), 0, 0);
                body.addView(h.title); body.addView(h.body); body.addView(h.meta);
                card.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
                outer.addView(card, new LinearLayout.LayoutParams(-1, -2));
                convert = outer;
                convert.setTag(h);
            } else h = (Holder) convert.getTag();

            Store.Row r = rows.get(i);
            int tint = u.noteColor(r.color);
            // A named colour tints the whole card; uncoloured cards stay the plain card colour.
            h.card.setBackground(Ui.round(tint == 0 ? u.card : Ui.blend(u.card, tint, 0.45f), u.px(14)));
            h.card.setClipToOutline(true);
            h.strip.setBackgroundColor(tint == 0 ? u.line : tint);
            h.title.setText((r.pinned ? "\uD83D\uDCCC " : "") + (r.title.isEmpty() ? "(empty note)" : r.title));
            // Store marks each search hit in the text; highlight turns the marks into spans.
            h.body.setText(highlight(r.text));
            Ui.hide(h.body, r.text.isEmpty());
            // In All notes, say which folder each note lives in.
            String where = "";
            if (folder == -1 && r.folder > 0) for (Store.Folder f : folders)
                if (f.id == r.folder) where = " \u00b7 " + f.name;
            h.meta.setText(Ui.ago(r.updated) + " \u00b7 " + Ui.size(r.size) + where);
            return convert;
        }
    }

    static final class Holder { LinearLayout card; View strip; TextView title, body, meta; }
}
