/*
 * Runs the editing screen for one note. It builds its own view tree in code, loads or creates the
 * note, and keeps the CodeEditor's content saved back to the store after edits. Heavy steps run on
 * the single PREP thread: building a Content from a string, turning Content back into a string for
 * saving, reading and writing files, and gathering titles and embeds for the preview. Each result
 * is posted back to the UI thread before it touches views or fields. The loaded flag gates
 * everything that edits or saves, and showText is the only place it becomes true. Edits flow from
 * the ContentChangeEvent subscription into changed (debounced save), guardLongLine (wrap off) and
 * wikiPrompt (the "[[" picker); back, pause and several menu actions run save first and continue
 * in its callback.
 */
package net.fenmeno.notes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.rosemoe.sora.event.ContentChangeEvent;
import io.github.rosemoe.sora.event.LayoutStateChangeEvent;
import io.github.rosemoe.sora.event.PublishSearchResultEvent;
import io.github.rosemoe.sora.lang.EmptyLanguage;
import io.github.rosemoe.sora.text.CharPosition;
import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.widget.CodeEditor;
import io.github.rosemoe.sora.widget.DirectAccessProps;
import io.github.rosemoe.sora.widget.EditorSearcher;
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

/**
 * The note editor. The text lives in a CodeEditor; building documents,
 * saving and rendering the preview run on one background thread (PREP),
 * and the UI thread gets the finished pieces (document, title, spans).
 *
 * Also here: insert toolbar (formatting is a Markdown line prefix, so the
 * text stays plain), find and replace, Markdown preview, links between
 * notes ("[[" picker, "Linked from"), and a self-measurement mode for the
 * test harness.
 */
public class EditorActivity extends BaseActivity {
    private Ui ui;
    private Store store;
    /**
     * -1 means the note has no stored row yet; save creates one and fills this in, and needId, the
     * menu, finishNote and the preview all branch on id >= 0.
     */
    private long id = -1;
    /**
     * Folder passed to store.create when the note is first stored; 0 is what the "No folder"
     * choice of Move to sets.
     */
    private long folder = 0;
    private int color = 0;         // note colour, used for the paper

    private CodeEditor editor;
    private FrameLayout editorBox;
    private View insertBar;
    private View findBar;
    private EditText findText;
    private TextView findCount;
    private TextView titleView;
    private TextView wrapBanner;   // "word wrap is off — … wrap anyway"
    private View loading;
    /**
     * One shared Runnable, so changed() and save() can cancel a pending debounced save with
     * removeCallbacks; a new lambda on each edit could never be removed.
     */
    private final Runnable saveRun = () -> save(null);

    /**
     * loaded: document installed and editable. dirty: edits not yet handed to a save. creating:
     * store.create is in flight, so a second save must not create a second row; saveAfterCreate
     * records that one came in meanwhile. deleted: stops every later save once the note is
     * deleted.
     */
    private boolean loaded, dirty, creating, saveAfterCreate, deleted;
    private boolean pinned;
    /**
     * Length of the text last shown or saved; changed() picks its debounce delay from it, and it
     * is refreshed only in showText and after a save, not on each keystroke.
     */
    private int lastLength = 0;

    // Long-line mode.
    private boolean wrapOn = true;     // what the editor is DOING
    private boolean userWantsWrap;     // user tapped "wrap anyway" this note
    // Frame timing for the test harness.
    private long lastFrame;
    /**
     * Longest gap between consecutive frames seen while bench is on, in milliseconds; reported as
     * worstFrameMs.
     */
    private long worstFrameMs;

    // Self-measurement — on only when opened by the test harness.
    private boolean bench;
    private String benchWrap = "auto";   // auto | onNoAwb | off | breaks
    /**
     * nanoTime stamps of the opening sequence: tStart in onCreate, tLoaded when the store returns
     * the note, tBuilt after the Content is built on PREP, tReady at the first layoutReady.
     * tSetText is a duration, not a stamp.
     */
    private long tStart, tLoaded, tBuilt, tSetText, tReady;
    private long linesAfterBreaks;
    private long breakMs;
    private boolean undoOk, redoOk, breaksRun;
    /**
     * Stays -1 until a store.save callback reports its time; sent out as saveDbMs.
     */
    private long lastSaveMs = -1;

    // Lines folded in the preview — this view only.
    private final Set<Integer> folded = new HashSet<Integer>();

    // Lines longer than this turn word wrap off.
    static final int LONG_LINE = 10000;
    // Lines longer than this are offered line breaks.
    static final int LINE_BREAK_AT = 8000;
    /**
     * Request codes that onActivityResult tells apart; any other code is passed to the superclass.
     */
    static final int REQ_VOICE = 31, REQ_SAVE_TXT = 32, REQ_PICTURE = 33;
    static final int PREVIEW_MAX = 300000;   // beyond this, preview shows the start only
    /**
     * saveTxtPending: open the Save as .txt picker once loaded. previewing: the preview covers the
     * editor and keeps the insert bar hidden. wikiOpen: a "[[" picker is loading or showing, so
     * further "[[" are ignored.
     */
    private boolean saveTxtPending, previewing, wikiOpen;
    private ScrollView previewBox;
    private TextView previewText;
    // One background thread for building documents, file work, saves and previews.
    static final ExecutorService PREP = Executors.newSingleThreadExecutor(
            (Runnable r) -> { Thread t = new Thread(r, "notes-prep"); t.setPriority(Thread.NORM_PRIORITY - 1); return t; });

    /**
     * Scans once, measuring the run of characters between newlines; the last segment is checked
     * after the loop because no newline closes it. For "ab\ncde" the loop records 2 for "ab", then
     * the tail gives 3. Empty input gives 0. Works on plain strings off the UI thread, unlike the
     * instance longestLine, which walks the editor's Content.
     */
    static int longestLine(CharSequence s) {
        int n = s.length(), best = 0, start = 0;
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) == '\n') { if (i - start > best) best = i - start; start = i + 1; }
        }
        if (n - start > best) best = n - start;
        return best;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ui = new Ui(this);

        Intent in = getIntent();
        // Bench mode needs both the flag and a database path; without "db" the flag is ignored and
        // the app's shared store is used.
        bench = in.getBooleanExtra("bench", false) && in.getStringExtra("db") != null;
        store = bench ? Store.open(new File(in.getStringExtra("db"))) : NotesApp.store();
        if (bench && in.getStringExtra("benchWrap") != null) benchWrap = in.getStringExtra("benchWrap");
        tStart = System.nanoTime();
        // The frame watcher reposts itself every frame for as long as bench stays true.
        if (bench) Choreographer.getInstance().postFrameCallback(frameWatch);

        // The views must exist before any branch below, since loadNote, startNew and openFile all
        // use loading, titleView or editor.
        build();
        // Only honoured on a first creation; when the activity is recreated (b != null) the Save
        // as .txt picker is not opened again.
        saveTxtPending = (b == null) && in.getBooleanExtra("saveTxt", false);

        // A recreated instance reloads by the id kept in onSaveInstanceState, ahead of the intent,
        // so a note first stored during this session reopens as that row instead of starting over
        // from the launch intent.
        long savedId = (b == null) ? -1 : b.getLong("id", -1);
        if (savedId >= 0) { id = savedId; loadNote(); return; }

        id = in.getLongExtra("id", -1);
        folder = in.getLongExtra("folder", 0);
        if (id >= 0) { loadNote(); return; }

        // Fresh note: from the Share menu, from "Open with", or empty.
        String action = in.getAction();
        // Shared text becomes a new note. A subject goes on its own first line unless the text
        // already starts with it: "Hi" with "Hi there" stays "Hi there", while "Hi" with "there"
        // becomes "Hi\nthere". Passing true marks it for saving once loaded.
        if (Intent.ACTION_SEND.equals(action)) {
            String text = in.getStringExtra(Intent.EXTRA_TEXT);
            String subject = in.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null && !subject.isEmpty()
                    && (text == null || !text.startsWith(subject))) text = subject + "\n" + (text == null ? "" : text);
            startNew(text == null ? "" : text, true);
        } else if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) && in.getData() != null) {
            openFile(in.getData()); // async — shows its own loading cover
        } else startNew("", false);
    }

    /**
     * Only the id is kept; on recreation onCreate loads the text again from the store by this id.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putLong("id", id); }

    /**
     * Builds a vertical column of top bar, find bar, long-line banner, the editor box (editor with
     * the preview stacked on it) and the insert toolbar, and lays the loading cover over the
     * column in the root FrameLayout. Find bar, banner, preview, toolbar and cover all start GONE
     * and are shown by their own features.
     */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ui.bar);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // In the layout params throughout this method, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // --- top bar -------------------------------------------------
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(ui.bar);
        bar.setPadding(ui.px(2), ui.px(4), ui.px(2), ui.px(4));
        // The back icon goes through finishNote, like the system back key once preview and find
        // are closed: save first, finish in the save callback.
        bar.addView(icon("‹", "Back", v -> finishNote()));
        titleView = ui.text(this, "Note", 17, ui.ink, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the space left between the icons, and the
        // end ellipsis cuts long titles.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        // Guarded with canUndo/canRedo so a tap with nothing to undo or redo does nothing.
        bar.addView(icon("↶", "Undo", v -> { if (editor.canUndo()) editor.undo(); }));
        bar.addView(icon("↷", "Redo", v -> { if (editor.canRedo()) editor.redo(); }));
        bar.addView(icon("⌕", "Find in note", v -> toggleFind(true)));
        bar.addView(icon("⋮", "More", this::menu));
        col.addView(bar);

        // --- find bar ------------------------------------------------
        LinearLayout find = new LinearLayout(this);
        find.setGravity(Gravity.CENTER_VERTICAL);
        find.setBackgroundColor(ui.bar);
        find.setPadding(ui.px(10), 0, ui.px(2), ui.px(6));
        findText = new EditText(this);
        findText.setHint("Find in this note");
        findText.setSingleLine(true);
        findText.setTextSize(15);
        findText.setTextColor(ui.ink);
        findText.setHintTextColor(ui.soft);
        findText.setBackground(Ui.round(ui.card, ui.px(20)));
        findText.setPadding(ui.px(14), ui.px(8), ui.px(14), ui.px(8));
        findText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        findText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
            public void onTextChanged(CharSequence s, int a, int before, int c) {}
            // Every change to the query restarts the search; the count is filled in later by the
            // PublishSearchResultEvent handler.
            public void afterTextChanged(Editable s) { runFind(); }
        });
        // The keyboard's search action moves to the next match; returning true consumes it, so the
        // keyboard action goes no further.
        findText.setOnEditorActionListener((v, a, e) -> { next(true); return true; });
        find.addView(findText, new LinearLayout.LayoutParams(0, -2, 1));
        findCount = ui.text(this, "", 13, ui.soft, false);
        findCount.setPadding(ui.px(8), 0, ui.px(4), 0);
        find.addView(findCount);
        find.addView(icon("↑", "Previous match", v -> next(false)));
        find.addView(icon("↓", "Next match", v -> next(true)));
        find.addView(icon("⇄", "Replace…", v -> askReplace()));
        find.addView(icon("✕", "Close find", v -> toggleFind(false)));
        findBar = find; find.setVisibility(View.GONE);
        col.addView(find);

        // --- long-line banner ------------------------------------------
        wrapBanner = ui.text(this, "This note has a very long line, so word wrap is off to keep typing fast. Tap to wrap anyway (typing is a little slower and words can split at the edge), or use ⋮ > Add line breaks.", 13, ui.ink, false);
        wrapBanner.setPadding(ui.px(14), ui.px(8), ui.px(14), ui.px(8));
        wrapBanner.setBackgroundColor(ui.night ? 0xFF3A3424 : 0xFFFFF0B8);
        wrapBanner.setVisibility(View.GONE);
        // Records the choice for this note, so guardLongLine, save and showText leave wrap on from
        // then on.
        wrapBanner.setOnClickListener(v -> { userWantsWrap = true; setWrap(true); });
        col.addView(wrapBanner);

        // --- the editor ----------------------------------------------
        editorBox = new FrameLayout(this);
        editorBox.setPadding(ui.px(10), ui.px(4), ui.px(6), 0);
        editorBox.setBackgroundColor(ui.paper);
        editor = new CodeEditor(this);
        // Must come after editorBox is created, because setupEditor calls paint(), which colours
        // editorBox.
        setupEditor();
        editorBox.addView(editor, new FrameLayout.LayoutParams(-1, -1));

        previewBox = new ScrollView(this);
        previewBox.setVisibility(View.GONE);
        previewBox.setFillViewport(true);
        previewText = new TextView(this);
        previewText.setTextColor(ui.ink);
        previewText.setTextIsSelectable(true);
        previewText.setPadding(ui.px(6), ui.px(8), ui.px(10), ui.px(24));
        previewText.setLineSpacing(0, 1.15f);
        // Without a movement method, taps on the ClickableSpan and URLSpan links in the rendered
        // preview would not fire.
        previewText.setMovementMethod(LinkMovementMethod.getInstance());
        previewBox.addView(previewText, new FrameLayout.LayoutParams(-1, -2));
        // Added after the editor, so when visible it draws over it in the same FrameLayout.
        editorBox.addView(previewBox, new FrameLayout.LayoutParams(-1, -1));
        col.addView(editorBox, new LinearLayout.LayoutParams(-1, 0, 1));

        // --- insert toolbar (shown with the keyboard, above it) ---------
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(ui.bar);
        LinearLayout ins = new LinearLayout(this);
        ins.setPadding(ui.px(4), 0, ui.px(4), 0);
        // Each pair is glyph and description; the description is also the key quickInsert switches
        // on, so renaming an item means changing both.
        String[][] items = { {"H","Heading"}, {"☐","Checklist item"}, {"•","Bullet"},
                {"B","Bold"}, {"</>","Code block"}, {"🔗","Link"}, {"📝","Link to a note"} };
        for (String[] it : items) {
            TextView t = icon(it[0], it[1], v -> quickInsert(it[1]));
            t.setTextSize(17);
            ins.addView(t);
        }
        scroll.addView(ins);
        insertBar = scroll; scroll.setVisibility(View.GONE);
        col.addView(scroll);

        // --- loading cover ---------------------------------------------
        LinearLayout load = new LinearLayout(this);
        load.setOrientation(LinearLayout.VERTICAL);
        load.setGravity(Gravity.CENTER);
        load.addView(new ProgressBar(this));
        TextView msg = ui.text(this, "Opening…", 14, ui.soft, false);
        msg.setPadding(0, ui.px(8), 0, 0);
        load.addView(msg);
        // Added to root rather than the column, so it covers the whole screen while a note loads.
        loading = load; load.setVisibility(View.GONE);
        root.addView(load, new FrameLayout.LayoutParams(-1, -1));

        // Pad for the system bars and the keyboard; the insert toolbar shows only with the keyboard.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            // Pads by the union of system bar and keyboard insets, so the column shrinks to end
            // above the keyboard and the insert toolbar at its bottom sits right on it; the
            // toolbar is hidden while previewing.
            Insets sb = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            if (insertBar != null) insertBar.setVisibility(
                    in.isVisible(WindowInsets.Type.ime()) && !previewing ? View.VISIBLE : View.GONE);
            // Consumed here, so child views get no further insets to pad for.
            return WindowInsets.CONSUMED;
        });
        // Lets content draw behind the system bars, leaving all padding to the listener above.
        getWindow().setDecorFitsSystemWindows(false);
        setContentView(root);
    }

    /**
     * Line prefixes (bullet, checklist, heading) go at column 0 of the cursor's line whatever the
     * cursor column is; the other items type at the cursor and then move it back inside what they
     * typed. Does nothing before load, while the editor is still not editable.
     */
    private void quickInsert(String what) {
        if (!loaded) return;
        Content t = editor.getText();
        int line = editor.getCursor().getLeftLine();
        switch (what) {
            case "Bullet": t.insert(line, 0, "- "); break;
            case "Checklist item": t.insert(line, 0, "- [ ] "); break;
            case "Heading": t.insert(line, 0, "# "); break;
            // Four asterisks, then two steps back, leave the cursor between the pairs: "**|**".
            case "Bold": editor.commitText("****"); back(2); break;
            case "Link": editor.commitText("[](https://)"); back(11); break;
            // The block types four newlines, leaving the cursor at the start of the line after the
            // closing fence; two lines up is the empty line between the fences.
            case "Code block": editor.commitText("\n```\n\n```\n");
                // onto the empty line inside the fence
                editor.setSelection(Math.max(0, editor.getCursor().getLeftLine() - 2), 0); break;
            case "Link to a note": linkToNote(); break;
        }
    }
    /**
     * Moves the cursor n columns left on its own line, stopping at column 0; it never crosses to
     * the line above.
     */
    private void back(int n) {
        int line = editor.getCursor().getLeftLine();
        int col = editor.getCursor().getLeftColumn();
        editor.setSelection(line, Math.max(0, col - n));
    }

    /**
     * A square tap target of ui.px(46) on each side with a round ripple; desc becomes the content
     * description read by screen readers.
     */
    private TextView icon(String glyph, String desc, View.OnClickListener click) {
        TextView t = ui.text(this, glyph, 22, ui.ink, false);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(desc);
        t.setBackground(Ui.withRipple(Ui.round(0, ui.px(22))));
        t.setOnClickListener(click);
        t.setLayoutParams(new LinearLayout.LayoutParams(ui.px(46), ui.px(46)));
        return t;
    }

    /**
     * Sets the CodeEditor up as a plain-text editor with no language, gutter, current-line
     * highlight or auto-completion, wrap on, then subscribes the three events the activity reacts
     * to. It starts non-editable; showText turns editing on once the real document is installed.
     */
    private void setupEditor() {
        editor.setEditorLanguage(new EmptyLanguage());
        // The second argument is the same flag setWrap and benchSetWrap compute; at start it is
        // true.
        editor.setWordwrap(true, true);
        editor.setLineNumberEnabled(false);
        editor.setDividerWidth(0);
        editor.setHighlightCurrentLine(false);
        editor.setBlockLineEnabled(false);
        editor.setTypefaceText(Typeface.DEFAULT);
        // Same preference key and default as the Text size menu and the preview.
        editor.setTextSize(NotesApp.prefs().getInt("textSize", 17));
        editor.setLineSpacing(ui.px(3), 1.1f);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Keeps the on-screen keyboard available even when a hardware keyboard is attached.
        editor.setDisableSoftKbdIfHardKbdAvailable(false);

        DirectAccessProps props = editor.getProps();
        props.symbolPairAutoCompletion = false;    // never auto-add ), ], "
        props.autoIndent = false;                  // no automatic indentation
        props.drawSideBlockLine = false;           // no scope guide on the left
        props.deleteEmptyLineFast = false;         // no special delete on empty lines

        // Stays read-only until showText installs the note, so nothing typed can land in the empty
        // placeholder content.
        editor.setEditable(false);
        paint();

        // Every edit lands here, on the UI thread; a whole-text set is not an edit.
        editor.subscribeEvent(ContentChangeEvent.class, (ev, un) -> {
            // Order matters: changed() schedules the save first, then guardLongLine may turn wrap
            // off, then wikiPrompt inspects the same event for a typed "[[".
            if (ev.getAction() != ContentChangeEvent.ACTION_SET_NEW_TEXT) { changed(); guardLongLine(ev); wikiPrompt(ev); }
        });
        // The loading cover goes once the layout has settled.
        editor.subscribeEvent(LayoutStateChangeEvent.class, (ev, un) -> {
            // layoutReady itself ignores events that arrive before the note is loaded.
            if (!ev.isLayoutBusy()) layoutReady();
        });
        editor.subscribeEvent(PublishSearchResultEvent.class, (ev, un) -> updateFindCount());
    }

    // --- colours --------------------------------------------------------
    private void paint() {
        // The paper follows the note's colour; the ink follows the theme.
        int paper = ui.paperFor(color);
        editorBox.setBackgroundColor(paper);
        // previewBox is still null on the first call, made from setupEditor during build before
        // the preview exists.
        if (previewBox != null) previewBox.setBackgroundColor(paper);
        // Colour slots of the editor's scheme.
        EditorColorScheme s = editor.getColorScheme();
        s.setColor(EditorColorScheme.WHOLE_BACKGROUND, paper);
        s.setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, paper);
        s.setColor(EditorColorScheme.TEXT_NORMAL, ui.ink);
        // Zero leaves the current-line and divider slots fully transparent.
        s.setColor(EditorColorScheme.CURRENT_LINE, 0);
        s.setColor(EditorColorScheme.LINE_DIVIDER, 0);
        s.setColor(EditorColorScheme.SELECTION_INSERT, ui.accent);
        s.setColor(EditorColorScheme.SELECTION_HANDLE, ui.accent);
        // Keeps the accent's RGB and replaces its alpha with 0x55, giving a see-through selection
        // tint; the scroll thumb below does the same with 0x66.
        s.setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, (ui.accent & 0x00FFFFFF) | 0x55000000);
        s.setColor(EditorColorScheme.MATCHED_TEXT_BACKGROUND, ui.night ? 0x77F2C14E : 0x99FFD54F);
        s.setColor(EditorColorScheme.SCROLL_BAR_THUMB, (ui.soft & 0x00FFFFFF) | 0x66000000);
        s.setColor(EditorColorScheme.SCROLL_BAR_THUMB_PRESSED, ui.accent);
        s.setColor(EditorColorScheme.SCROLL_BAR_TRACK, 0x00000000);
        editor.invalidate();
    }

    // --- typing, loading, opening ----------------------------------------
    // Turns wrap off as soon as an edit leaves a line longer than LONG_LINE.
    private void guardLongLine(ContentChangeEvent ev) {
        // Acts only while wrap is on and the user has not asked for wrap; bench runs keep whatever
        // mode the harness chose.
        if (!wrapOn || userWantsWrap || bench) return;
        Content t = editor.getText();
        // Checks only the lines the edit touched, from the start line to the end line (whichever
        // is larger), capped at the last line; a one-line insert costs one getColumnCount call, so
        // typing stays cheap in big notes.
        int from = ev.getChangeStart().line, to = ev.getChangeEnd().line;
        for (int ln = from; ln <= Math.min(t.getLineCount() - 1, Math.max(from, to)); ln++)
            if (t.getColumnCount(ln) > LONG_LINE) { setWrap(false); return; }
    }

    /**
     * Maps the harness mode: "off" turns wrap off, "onNoAwb" turns it on with the second flag
     * false, any other value (including "breaks") turns it on with the flag true. wrapOn is set
     * directly, so the banner is never shown here.
     */
    private void benchSetWrap() { // instrumented runs only
        boolean off = "off".equals(benchWrap), awb = !"onNoAwb".equals(benchWrap);
        wrapOn = !off;
        if (off) editor.setWordwrap(false); else editor.setWordwrap(true, awb);
    }

    /**
     * Returns at once when the state already matches, so repeated calls from typing and saving
     * cost nothing. Turning wrap on passes whether every line fits within LONG_LINE as the second
     * flag; the banner is shown when wrap goes off and hidden when it comes back.
     */
    private void setWrap(boolean on) {
        if (on == wrapOn) return;
        wrapOn = on;
        // This longestLine() walks every line of the editor's Content.
        if (on) editor.setWordwrap(true, longestLine() <= LONG_LINE);
        else editor.setWordwrap(false);
        wrapBanner.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets up a note with no stored row (id stays -1). With save true and non-empty text it sets
     * dirty, so showText saves, and thereby creates, the note as soon as it is loaded; an empty
     * note is stored only after typing, and gets focus and the keyboard instead.
     */
    private void startNew(String text, boolean save) {
        titleView.setText("New note");
        showText(text);
        if (save && !text.isEmpty()) dirty = true; // saved by showText once loaded
        // Posted so the focus and keyboard requests run after the current pass, once the editor is
        // in the window.
        if (text.isEmpty()) editor.post(() -> { editor.requestFocus(); editor.showSoftInput(); });
    }

    private void loadNote() {
        // The cover stays until layoutReady hides it after the document is installed.
        loading.setVisibility(View.VISIBLE);
        store.load(id, n -> {
            // A null note means the id no longer exists; the screen closes with a message.
            if (n == null) { toast("That note no longer exists"); finish(); return; }
            tLoaded = System.nanoTime();
            // Folder, colour and pin state are copied before showText, so a later create, colour
            // paint or Pin menu label uses the stored values.
            folder = n.folder; color = n.color; pinned = n.pinned; paint();
            String[] parts = Store.titleAndPreview(n.body);
            // Falls back to "Note" for an empty title; each later save updates the title again.
            titleView.setText(parts[0].isEmpty() ? "Note" : parts[0]);
            showText(n.body);
        });
    }

    /**
     * Installs text in two hops: the Content and the long-line test are built on PREP, then a UI
     * post sets wrap before setText, installs the document and only then sets loaded and editable.
     * Work queued before load runs here: a save when dirty, and the Save as .txt picker when the
     * intent asked for it.
     */
    private void showText(String text) {
        // Set before the hop, so changed() has a size for its delay even before the first save.
        lastLength = text.length();
        // Small texts skip the cover here to avoid a flash; past 200,000 characters it shows until
        // layoutReady hides it.
        if (text.length() > 200000) loading.setVisibility(View.VISIBLE);
        // Build the document on the worker thread, then hand it over.
        PREP.execute(() -> {
            final Content doc = new Content(text, true);
            final boolean longOne = longestLine(text) > LONG_LINE;
            tBuilt = System.nanoTime();
            Store.UI.post(() -> {
                // The activity may have closed while PREP was building the document.
                if (isDestroyed()) return;
                if (bench && !"auto".equals(benchWrap)) benchSetWrap();
                else if (longOne && !userWantsWrap) setWrap(false);
                long t = System.nanoTime();
                editor.setText(doc, true, null);
                tSetText = System.nanoTime() - t;
                loaded = true;
                editor.setEditable(true);
                // dirty is true here for shared or opened text from startNew, so that text is
                // stored (and its row created) right away.
                if (dirty) save(null);
                // Item 7 is Save as .txt.
                if (saveTxtPending) { saveTxtPending = false; menuPick(7); }
                // In case no layout event follows (sora-editor 0.23.5 sends none), mark ready after
                // the first pass that finds the layout done.
                editor.post(new Runnable() { @Override public void run() {
                    // Retries every 50 ms until the editor is editable, then calls layoutReady
                    // directly; later calls only hide the cover again, since tReady is set just
                    // once.
                    if (editor.isEditable()) layoutReady(); else editor.postDelayed(this, 50);
                } });
            });
        });
    }

    // Layout events can arrive before the note is loaded, so this does
    // nothing until then.
    private void layoutReady() {
        if (!loaded) return;
        loading.setVisibility(View.GONE);
        // tReady marks the first call only, so bench typing is scheduled once, 300 ms later, and
        // later layout passes do not start it again.
        if (tReady == 0) {
            tReady = System.nanoTime();
            if (bench) Store.UI.postDelayed(this::benchTyping, 300);
        }
    }

    /**
     * Reads the URI as UTF-8 on PREP in 65,536-char chunks and starts a new note from it, marked
     * for saving. Reading stops once more than 60,000,000 chars are buffered, keeping what was
     * read (at most one chunk over the limit) with a warning; any exception drops the text, and
     * the screen closes after a toast.
     */
    private void openFile(Uri uri) {
        loading.setVisibility(View.VISIBLE);
        PREP.execute(() -> {
            String body = null, note = null;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder(); char[] buf = new char[65536]; int n;
                // read returns -1 at the end of the stream, and the > 0 test ends the loop there.
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                    if (sb.length() > 60_000_000) { note = "Only the first 60 million characters were opened."; break; }
                }
                body = sb.toString();
            } catch (Exception e) { body = null; note = "Couldn't open that file."; }
            final String out = body, warn = note;
            Store.UI.post(() -> {
                if (warn != null) Toast.makeText(this, warn, Toast.LENGTH_LONG).show();
                // A failed read closes the screen, since there is no note to show.
                if (out == null) { finish(); return; }
                startNew(out, true);
            });
        });
    }

    // --- saving ----------------------------------------------------------
    private void changed() {
        // Before load there is nothing to save.
        if (!loaded) return;
        dirty = true;
        // Removing the pending run first makes this a debounce: a save runs only once the delay
        // passes with no further edit.
        Store.UI.removeCallbacks(saveRun);
        // The delay grows with the note: 1.2 s, 2.5 s past 500,000
        // characters, 4 s past 5,000,000.
        Store.UI.postDelayed(saveRun, lastLength > 5000000 ? 4000 : lastLength > 500000 ? 2500 : 1200);
    }

    // Take the text on the UI thread; turn it into a string on the
    // background thread; store it back on the UI thread.
    private void save(Runnable done) {
        // Cancels any pending debounced save, since this call saves now.
        Store.UI.removeCallbacks(saveRun);
        // done still runs on every early exit, so callers such as finishNote, onPause and needId
        // always continue.
        if (!dirty || deleted || !loaded) { if (done != null) done.run(); return; }
        // Cleared before the async work, so an edit made while the string is being built sets
        // dirty again and gets its own save.
        dirty = false;
        // Only the Content reference is taken on the UI thread; the toString runs on PREP. rev is
        // drawn now, before the hop, and passed to store.save.
        final Content text = editor.getText();
        final long rev = Store.nextRev();
        PREP.execute(() -> {
            final String body = text.toString();
            final boolean longOne = longestLine(body) > LONG_LINE;
            Store.UI.post(() -> {
                lastLength = body.length();
                if (longOne && wrapOn && !userWantsWrap && !bench) setWrap(false); // fix-up pass, off the keystroke
                String[] parts = Store.titleAndPreview(body);
                // An empty first part leaves the current title in place.
                if (!parts[0].isEmpty()) titleView.setText(parts[0]);
                // A note without a row is created rather than saved; blank text creates nothing,
                // so an untouched new note never reaches the store.
                if (id < 0) {
                    if (body.trim().isEmpty()) { if (done != null) done.run(); return; }
                    // A create is already running: keep dirty and record the request, so the
                    // create callback runs save once more and stores the latest text under the new
                    // id.
                    if (creating) { saveAfterCreate = true; dirty = true; if (done != null) done.run(); return; }
                    creating = true;
                    store.create(folder, body, color, newId -> {
                        id = newId; creating = false;
                        if (saveAfterCreate) { saveAfterCreate = false; save(null); }
                    });
                    // done runs without waiting for the create to return, which is why needId
                    // waits and checks id again.
                    if (done != null) done.run();
                    return;
                }
                // lastSaveMs takes the time the store reports; done waits for the store's
                // callback.
                store.save(id, body, rev, ms -> { lastSaveMs = ms; if (done != null) done.run(); });
            });
        });
    }

    /**
     * Saves, then in the callback deletes a stored note whose text is now empty (except in bench
     * runs) and closes.
     */
    private void finishNote() {
        save(() -> {
            if (id >= 0 && editor.getText().length() == 0 && !bench) store.delete(id, null); // never keep an empty note
            finish();
        });
    }

    /**
     * Back first leaves the preview, then closes find, and only then saves and closes the note.
     */
    @Override public void onBackPressed() {
        if (previewing) { togglePreview(); return; }
        if (findBar.getVisibility() == View.VISIBLE) { toggleFind(false); return; }
        finishNote();
    }

    /**
     * Sync.openNote holds this note's id while the screen is in front and -1 after pause.
     */
    @Override protected void onResume() { super.onResume(); Sync.openNote = id; }
    /**
     * Pausing saves and refreshes the widget in the save callback, clears Sync.openNote and calls
     * Sync.request(1500).
     */
    @Override protected void onPause() { super.onPause(); save(() -> NotesWidget.refresh(getApplicationContext())); Sync.openNote = -1; Sync.request(1500); }
    /**
     * Clearing bench stops the frame watcher reposting and makes late bench callbacks return
     * early.
     */
    @Override protected void onDestroy() { super.onDestroy(); bench = false; editor.release(); }

    // --- find ------------------------------------------------------------
    private void toggleFind(boolean on) {
        // Opening focuses the query and selects it, so typing replaces it, and runs the search
        // again; closing stops the search and clears the highlights and count.
        findBar.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) { findText.requestFocus(); findText.selectAll(); runFind(); }
        else { editor.getSearcher().stopSearch(); editor.invalidate(); findCount.setText(""); }
    }
    private void runFind() {
        String q = findText.getText().toString();
        // An empty query stops the search instead of searching for nothing.
        if (q.isEmpty()) { editor.getSearcher().stopSearch(); editor.invalidate(); findCount.setText(""); return; }
        editor.getSearcher().search(q, new EditorSearcher.SearchOptions(true, false));
        // The "…" stays until the search result event arrives.
        findCount.setText("…"); // updated by PublishSearchResultEvent
    }
    /**
     * Shows "i/n" when a match is current, just "n" when none is, and "0" for no matches; the
     * index is zero-based, so the third of 12 shows "3/12".
     */
    private void updateFindCount() {
        EditorSearcher s = editor.getSearcher();
        if (!s.hasQuery()) { findCount.setText(""); return; }
        int n = s.getMatchedPositionCount(), i = s.getCurrentMatchedPositionIndex();
        findCount.setText(n == 0 ? "0" : (i >= 0 ? (i + 1) + "/" : "") + n);
    }
    private void next(boolean down) {
        EditorSearcher s = editor.getSearcher();
        if (!s.hasQuery()) return;
        // An IllegalStateException from gotoNext or gotoPrevious is ignored, and the count is
        // refreshed either way.
        try { if (down) s.gotoNext(); else s.gotoPrevious(); } catch (IllegalStateException ignored) {}
        updateFindCount();
    }

    // --- replace -----------------------------------------------------------
    private void askReplace() {
        // Uses the find field's query; the dialog title shows at most its first 30 characters
        // followed by "…".
        final String find = findText.getText().toString();
        if (find.isEmpty()) { toast("Type what to find first."); return; }
        final EditText with = new EditText(this);
        with.setHint("Replace with");
        with.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("Replace \"" + (find.length() > 30 ? find.substring(0, 30) + "…" : find) + "\" in this note")
                .setView(with)
                .setPositiveButton("Preview", (d, w) -> previewReplace(find, with.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Finds matches in a string copy taken on the UI thread, shows how many with a sample from
     * Replace.preview, and on confirm replaces them all inside one batch edit. Replace.matches is
     * given 100000 as its limit argument.
     */
    private void previewReplace(final String find, final String replacement) {
        final Content text = editor.getText();
        final String body = text.toString(); // UI thread: coherent with every offset below
        final List<Integer> hits = Replace.matches(body, find, 100000);
        // With no matches there is nothing to confirm.
        if (hits.isEmpty()) { toast("No matches in this note."); return; }

        new AlertDialog.Builder(this)
                .setTitle("Replace " + hits.size() + (hits.size() == 1 ? " match?" : " matches?"))
                .setMessage(Replace.preview(body, hits, find.length(), replacement, 5)
                        + "\n\nOnly this note changes. Undo (↶) takes it all back.")
                .setPositiveButton("Replace all", (d, w) -> {
                    // Back to front, so the earlier offsets stay valid.
                    text.beginBatchEdit();
                    try {
                        for (int i = hits.size() - 1; i >= 0; i--) {
                            int at = hits.get(i);
                            // Content.replace takes line and column positions, so each char offset
                            // goes through the indexer; the end offset is the start plus the query
                            // length.
                            CharPosition a = text.getIndexer().getCharPosition(at);
                            CharPosition b = text.getIndexer().getCharPosition(at + find.length());
                            text.replace(a.line, a.column, b.line, b.column, replacement);
                        }
                    } finally { text.endBatchEdit(); }
                    // Searches again so the count and highlights match the replaced text.
                    runFind();
                    toast("Replaced " + hits.size() + ".");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // --- preview mode: render Markdown for reading, in place --------------
    private void togglePreview() {
        // Leaving restores the editor as it was, since it was only hidden, not rebuilt.
        if (previewing) {
            previewing = false;
            previewBox.setVisibility(View.GONE);
            editor.setVisibility(View.VISIBLE); // cursor, selection and undo survived
            previewText.setText(""); // release the spans
            return;
        }
        // Find closes because its highlights belong to the editor being hidden.
        if (findBar.getVisibility() == View.VISIBLE) toggleFind(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The insets listener also keeps the insert toolbar hidden while previewing is true.
        if (imm != null) imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        previewing = true;
        previewText.setText("…");
        // Same text size preference as the editor, read again on each entry.
        previewText.setTextSize(NotesApp.prefs().getInt("textSize", 17));
        // INVISIBLE rather than GONE keeps the editor's size and laid-out text for when editing
        // resumes.
        editor.setVisibility(View.INVISIBLE); // same size, keeps the laid-out text
        previewBox.setVisibility(View.VISIBLE);
        previewBox.scrollTo(0, 0);
        renderPreview();
    }

    /**
     * Captures the source (capped at PREVIEW_MAX chars), a copy of the folded lines and the scroll
     * position on the UI thread, then on PREP looks up note titles and up to 20 embeds and runs
     * Md.render. store.existing then checks which linked note ids still exist, and its callback
     * turns each span of the render result into Android spans and sets the text. A fold tap calls
     * this again with the same saved scroll, so the reader keeps their place.
     */
    private void renderPreview() {
        final Content t = editor.getText();
        final boolean capped = t.length() > PREVIEW_MAX;
        final String src = capped ? t.subSequence(0, PREVIEW_MAX).toString() : t.toString();
        // A copy, so fold taps during a render cannot change the set the worker is reading.
        final Set<Integer> foldLines = new HashSet<Integer>(folded);
        final int scroll = previewBox.getScrollY();
        PREP.execute(() -> {
            // Note titles and up to 20 embedded notes, looked up here, off the UI thread.
            Map<String, Long> t0;
            // If the title lookup throws, the preview still renders, with every wiki link treated
            // as unknown.
            try { t0 = store.titlesNow(); } catch (RuntimeException e) { t0 = new HashMap<String, Long>(); }
            final Map<String, Long> titles = t0;
            final Map<String, String> embeds = new HashMap<String, String>();
            Matcher em = NoteLinks.EMBED_LINE.matcher(src);
            for (int i = 0; em.find() && i < 20; i++) {
                // The target is the part before any "|", trimmed: "Plan|see the plan" embeds
                // "Plan". A target already in the map is not looked up again.
                String target = em.group(1).split("\\|", 2)[0].trim();
                if (embeds.containsKey(target)) continue;
                int hc = target.indexOf('#');
                // A "#" splits the note name from a section: "Plan#Goals" looks up "Plan" and
                // passes "#Goals", hash included, to NoteLinks.section.
                String nm = hc < 0 ? target : target.substring(0, hc), sec = hc < 0 ? "" : target.substring(hc);
                Long tid = titles.get(NoteLinks.norm(nm));
                String txt = null;
                // tid is unboxed and compared by value; a note naming itself gets a fixed message
                // instead of its own body.
                if (tid != null && tid != id) {
                    try { txt = NoteLinks.section(store.bodyNow(tid), sec); } catch (RuntimeException e) { txt = null; }
                } else if (tid != null) txt = "(a note can't embed itself)";
                // Each embed is cut to 6000 characters plus a "…" line.
                if (txt != null && txt.length() > 6000) txt = txt.substring(0, 6000) + "\n…";
                embeds.put(target, txt); // null = unknown target
            }
            // embeds::get returns null both for unknown targets and for targets past the first 20.
            final Md.Result r = Md.render(src, foldLines, embeds::get);
            store.existing(NoteLinks.ids(src), existing -> {
                // The result is dropped if the user left preview or the screen is closing in the
                // meantime.
                if (!previewing || isFinishing()) return;
                SpannableStringBuilder s = new SpannableStringBuilder(r.text);
                final int mono = ui.night ? 0x33FFFFFF : 0x14000000;
                // Heading sizes by level.
                final float[] hScale = { 1f, 1.6f, 1.4f, 1.25f, 1.12f, 1.05f, 1f };
                int thumbs = 0;
                for (Md.Span sp : r.spans) {
                    // Empty or inverted spans are skipped; they would cover no text.
                    if (sp.end <= sp.start) continue;
                    switch (sp.type) {
                        case Md.BOLD:
                            s.setSpan(new StyleSpan(Typeface.BOLD), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.ITALIC:
                            s.setSpan(new StyleSpan(Typeface.ITALIC), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.STRIKE:
                            s.setSpan(new StrikethroughSpan(), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.CODE:
                        case Md.BLOCK:
                            // Inline code and code blocks get the same monospace face and
                            // background.
                            s.setSpan(new TypefaceSpan("monospace"), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new BackgroundColorSpan(mono), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.QUOTE:
                            s.setSpan(new QuoteSpan(ui.accent), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.H:
                            s.setSpan(new StyleSpan(Typeface.BOLD), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The level is capped at 6; index 0 and level 6 both give 1f, so a
                            // level-2 heading is 1.4 times the body size.
                            s.setSpan(new RelativeSizeSpan(hScale[Math.min(6, sp.level)]), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.RULE:
                            s.setSpan(new ForegroundColorSpan(ui.line), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.PROPKEY:
                            s.setSpan(new StyleSpan(Typeface.BOLD), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.PROPS:
                            s.setSpan(new BackgroundColorSpan(mono), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new RelativeSizeSpan(0.92f), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.EMBED:
                            s.setSpan(new QuoteSpan(ui.accent), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new BackgroundColorSpan(mono), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                        case Md.FOLD: {
                            // The line is copied to a final local for the click handler; a tap
                            // adds it to folded, or removes it if it was there, and renders again
                            // from the current editor text.
                            final int foldLine = sp.line;
                            s.setSpan(new ClickableSpan() {
                                @Override public void onClick(View v) {
                                    if (!folded.remove(foldLine)) folded.add(foldLine);
                                    renderPreview();
                                }
                                // Drawn in the accent colour and without the usual link underline.
                                @Override public void updateDrawState(TextPaint ds) { ds.setColor(ui.accent); ds.setUnderlineText(false); }
                            }, sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); break; }
                        case Md.IMAGE: {
                            // Scale to the reading column's width so the
                            // preview never needs sideways scrolling.
                            if (thumbs++ >= 40) break;
                            // Falls back to the screen width minus a margin while the view has no
                            // width yet (0 before layout), then caps the width at 1440 px.
                            int wpx = previewText.getWidth() - previewText.getPaddingLeft() - previewText.getPaddingRight();
                            if (wpx <= 0) wpx = getResources().getDisplayMetrics().widthPixels - ui.px(48);
                            wpx = Math.min(wpx, 1440);
                            Bitmap bmp = Attach.thumb(this, sp.url, wpx);
                            if (bmp == null) {
                                s.replace(sp.start, sp.end, "▨"); // a span must cover ≥1 char
                                s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else s.setSpan(new ImageSpan(this, bmp), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break; }
                        case Md.LINK: {
                            String u = sp.url;
                            // A wiki link is looked up by its normalized name with any "#section"
                            // dropped; a found note opens, an unknown one offers to create it and
                            // is drawn in the soft colour.
                            if (u != null && u.startsWith("wiki:")) {
                                String wn = u.substring(5), a = wn;
                                int hc = wn.indexOf('#'); if (hc >= 0) a = wn.substring(0, hc);
                                a = a.trim(); Long tid = titles.get(NoteLinks.norm(a));
                                final String fa = a;
                                s.setSpan(new ClickableSpan() { @Override public void onClick(View v) {
                                    if (tid != null) openNote(tid); else offerCreate(fa); } },
                                    sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (tid == null) s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            }
                            final long fid = NoteLinks.idOf(u);
                            if (fid < 0) { // ordinary https link: the system opens it
                                s.setSpan(new URLSpan(u), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                // existing holds the ids store.existing found among those in the
                                // source, so a link to a deleted note is struck through and only
                                // shows a message when tapped.
                                final boolean ok = existing.contains(fid);
                                s.setSpan(new ClickableSpan() {
                                    @Override public void onClick(View v) {
                                        if (ok) openNote(fid);
                                        else toast("That note was deleted.");
                                    }
                                }, sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (!ok) {
                                    s.setSpan(new StrikethroughSpan(), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    s.setSpan(new ForegroundColorSpan(ui.soft), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            break; }
                    }
                }
                // Tells the reader the shown text stops short of the note.
                if (capped) s.append("\n\n(Preview shows the first 300,000 characters.)");
                previewText.setText(s);
                previewBox.post(() -> previewBox.scrollTo(0, scroll)); // re-render keeps your place
            });
        });
    }

    /**
     * Creates a note in the current folder, colour 0, whose text is the title as a "# " heading
     * line, and opens it when the store returns a positive id.
     */
    private void offerCreate(final String title) {
        new AlertDialog.Builder(this)
            .setTitle("No note called “" + title + "”")
            .setMessage("Make it now? This link will open it.")
            .setPositiveButton("Make the note", (d, w) -> {
                store.create(folder, "# " + title + "\n\n", 0, nid -> {
                    if (nid != null && nid > 0) openNote(nid);
                });
            })
            .setNegativeButton("Cancel", null).show();
    }

    // Typing "[[" offers a note picker, one dialog at a time.
    private void wikiPrompt(ContentChangeEvent ev) {
        // Reacts only to a single typed "[" that completes "[[" just before the change end: "a[["
        // ends at column 3, and the line has "[[" at column 1, so it matches; pastes and other
        // edits do not.
        if (wikiOpen || ev.getAction() != ContentChangeEvent.ACTION_INSERT) return;
        CharSequence ch = ev.getChangedText();
        if (ch == null || ch.length() != 1 || ch.charAt(0) != '[') return;
        int ln = ev.getChangeEnd().line, col = ev.getChangeEnd().column;
        if (col < 2) return;
        String line = editor.getText().getLineString(ln);
        if (col > line.length() || !line.startsWith("[[", col - 2)) return;
        // Set before the async list, so further "[[" typed meanwhile do not queue a second picker;
        // it is cleared when the list is empty or the dialog is dismissed.
        wikiOpen = true;
        store.list(rows -> {
            final List<Store.Row> list = new ArrayList<Store.Row>();
            // Leaves out this note and notes with blank titles.
            for (Store.Row r : rows) if (r.id != id && r.title != null && !r.title.trim().isEmpty()) list.add(r);
            if (list.isEmpty() || isFinishing()) { wikiOpen = false; return; }
            final String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = list.get(i).title.replaceFirst("^#+\\s*", "").trim();
            new AlertDialog.Builder(this)
                .setTitle("Link to a note")
                .setItems(names, (d, pick) -> editor.commitText(names[pick].replace("]", ")") + "]]"))
                .setNegativeButton("Just the brackets", null)
                .setOnDismissListener(d -> wikiOpen = false)
                .show();
        });
    }

    // --- linking between notes -----------------------------------------------
    private void openNote(long nid) {
        // Opens another editor on that id on top of this one; this one saves as it is paused.
        startActivity(new Intent(this, EditorActivity.class).putExtra("id", nid));
    }

    /**
     * Lists every other note, untitled ones shown as "Untitled note", and types NoteLinks.link for
     * the picked title and id at the cursor.
     */
    private void linkToNote() {
        store.list(rows -> {
            final List<Store.Row> list = new ArrayList<Store.Row>();
            for (Store.Row r : rows) if (r.id != id) list.add(r);
            if (list.isEmpty()) { toast("No other notes to link to yet."); return; }
            String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = list.get(i).title == null || list.get(i).title.isEmpty() ? "Untitled note" : list.get(i).title;
            new AlertDialog.Builder(this)
                .setTitle("Link to a note")
                .setItems(names, (d, w) ->
                    editor.commitText(NoteLinks.link(list.get(w).title, list.get(w).id)))
                .setNegativeButton("Cancel", null).show();
        });
    }

    /**
     * The reverse view: backlinks (notes with [[title]] to us) and
     * UNLINKED mentions (plain-text title hits) — linking one converts
     * its occurrences to [[links]].
     */
    private void linkedFrom() {
        // The title is read from at most the first 4000 characters, so a huge note is not copied
        // whole just for its title.
        final String[] parts = Store.titleAndPreview(editor.getText().length() > 4000
                ? editor.getText().subSequence(0, 4000).toString() : editor.getText().toString());
        final String title = parts[0];
        PREP.execute(() -> {
            List<Store.Full> flagged;
            final List<Store.Full> mens = new ArrayList<Store.Full>();
            final List<Integer> counts = new ArrayList<Integer>();
            try {
                flagged = store.backlinksNow(id, title);
                Set<Long> linked = new HashSet<Long>();
                for (Store.Full f : flagged) linked.add(f.id);
                String t = title.replaceFirst("^#+\\s*", "").trim();
                // Titles shorter than 3 characters skip the mention search, so a note titled "To"
                // lists backlinks only.
                if (t.length() >= 3) {
                    // LIKE narrows the candidates to at most 300 other notes, newest first;
                    // NoteLinks.mentions then counts actual hits, and notes already linking here
                    // or titled the same are left out.
                    List<Store.Full> cand = store.fullsNow(
                        "WHERE id <> ?1 AND body LIKE ?2 ESCAPE '\\' ORDER BY updated DESC LIMIT 300",
                        id, NoteLinks.likeContains(t));
                    for (Store.Full c : cand) {
                        if (linked.contains(c.id)) continue;
                        int mn = NoteLinks.mentions(c.body, t).size();
                        if (mn > 0 && !NoteLinks.norm(c.title).equals(NoteLinks.norm(t))) {
                            mens.add(c); counts.add(mn);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A store error shows as no backlinks; mentions gathered before it are kept.
                flagged = new ArrayList<Store.Full>();
            }
            final List<Store.Full> back = flagged;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // With nothing to list, a message suggests how to create the first link.
                if (back.isEmpty() && mens.isEmpty()) {
                    Toast.makeText(this, "No notes link here or mention “" + title + "” yet. Type [["
                            + title.replaceFirst("^#+\\s*", "").trim() + "]] in another note.", Toast.LENGTH_LONG).show();
                    return;
                }
                List<String> items = new ArrayList<String>();
                List<Long> nids = new ArrayList<Long>();
                for (Store.Full n : back) {
                    items.add("↩ " + (n.title == null || n.title.isEmpty() ? "Untitled note" : n.title));
                    nids.add(n.id);
                }
                if (!mens.isEmpty()) {
                    items.add("— Mentioned without a link —");
                    // The section header gets id -1, so tapping it opens nothing; items and nids
                    // stay index-aligned.
                    nids.add(-1L);
                    for (int i = 0; i < mens.size(); i++) {
                        Store.Full n = mens.get(i);
                        items.add("  " + (n.title == null || n.title.isEmpty() ? "Untitled note" : n.title)
                                + "  (" + counts.get(i) + "×)");
                        nids.add(n.id);
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Linked from (" + back.size() + ")"
                        + (mens.isEmpty() ? "" : " · mentions (" + mens.size() + ")"))
                    .setItems(items.toArray(new String[0]), (d, w) -> {
                        if (nids.get(w) >= 0) openNote(nids.get(w));
                    })
                    .setNegativeButton("Close", null);
                // Converting is offered only when unlinked mentions exist.
                if (!mens.isEmpty())
                    b.setPositiveButton("Link the mentions", (d, w) -> linkMentions(title, mens));
                b.show();
            });
        });
    }

    /**
     * Counts the mentions again over the bodies read for the list to build the confirm message,
     * then saves each note with its mentions turned into [[links]] from those same bodies.
     */
    private void linkMentions(final String title, final List<Store.Full> mens) {
        final String t = title.replaceFirst("^#+\\s*", "").trim();
        int total = 0;
        for (Store.Full n : mens) total += NoteLinks.mentions(n.body, t).size();
        new AlertDialog.Builder(this)
            .setTitle("Turn " + total + " mention(s) into [[" + t + "]]?")
            .setMessage("In " + mens.size() + " note(s). To undo, open a note and use More › "
                    + "Earlier versions (a version is kept at most every 10 minutes).")
            .setPositiveButton("Link them", (d, w) -> {
                for (Store.Full n : mens)
                    store.save(n.id, NoteLinks.linkMentions(n.body, t), null);
                toast("Linked in " + mens.size() + " note(s).");
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void menu(View anchor) {
        PopupMenu pop = new PopupMenu(this, anchor);
        // Items that need the loaded document are added only after load; the numeric ids are what
        // menuPick switches on, and showText also calls menuPick(7) directly.
        if (loaded) pop.getMenu().add(0, 11, 0, previewing ? "Back to editing" : "Preview (Markdown)");
        if (loaded && !previewing) pop.getMenu().add(0, 12, 0, "Link to a note…");
        if (loaded && id >= 0) pop.getMenu().add(0, 13, 0, "Linked from…");
        if (loaded && !previewing) pop.getMenu().add(0, 14, 0, "Insert picture…");
        pop.getMenu().add(0, 1, 0, "Colour…");
        pop.getMenu().add(0, 2, 1, "Move to folder…");
        pop.getMenu().add(0, 3, 2, pinned ? "Unpin" : "Pin to top");
        pop.getMenu().add(0, 4, 3, "Voice typing");
        pop.getMenu().add(0, 5, 4, "Text size…");
        pop.getMenu().add(0, 6, 5, "Earlier versions…");
        pop.getMenu().add(0, 7, 6, "Save as .txt…");
        pop.getMenu().add(0, 8, 7, "Share");
        pop.getMenu().add(0, 9, 8, "Delete note");
        // Line breaks are offered only while some line is longer than LINE_BREAK_AT.
        if (loaded && longestLine() > LINE_BREAK_AT)
            pop.getMenu().add(0, 10, 9, "Add line breaks to long lines…");
        pop.setOnMenuItemClickListener(item -> { menuPick(item.getItemId()); return true; });
        pop.show();
    }

    // Some menu actions need the note stored first: save it, then run the
    // action once it has an id.
    private void needId(Runnable action) {
        if (id >= 0) { action.run(); return; }
        dirty = true;
        // save can call back before store.create has returned an id, so the action waits 150 ms
        // and checks again; if there is still no id (blank text, or a create still running) it
        // shows a message instead.
        save(() -> Store.UI.postDelayed(() -> {
            if (id >= 0) action.run(); else toast("Type something first");
        }, 150));
    }

    private void menuPick(int item) {
        switch (item) {
            // The colour shows at once; storing it waits for an id.
            case 1: MainActivity.pickColor(this, c -> { color = c; paint(); needId(() -> store.setColor(id, c)); }); break;
            case 2: store.folders(fs -> {
                        // names[0] is "No folder", so pick w maps to fs.get(w - 1) and pick 0 to
                        // folder 0.
                        String[] names = new String[fs.size() + 1];
                        names[0] = "No folder";
                        for (int i = 0; i < fs.size(); i++) names[i + 1] = fs.get(i).name;
                        new AlertDialog.Builder(this).setTitle("Move to").setItems(names, (d, w) -> {
                            folder = (w == 0) ? 0 : fs.get(w - 1).id;
                            needId(() -> store.setFolder(id, folder));
                        }).show();
                    }); break;
            // Toggled before the id exists, so the Pin label in the menu flips at once.
            case 3: pinned = !pinned; needId(() -> store.setPinned(id, pinned)); break;
            case 4: {
                Intent vi = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to type into the note");
                // The result comes back to onActivityResult under REQ_VOICE.
                try { startActivityForResult(vi, REQ_VOICE); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No voice typing on this phone. Use the keyboard's microphone key.", Toast.LENGTH_LONG).show();
                }
                break; }
            case 5: {
                final String[] names = { "Small (14)", "Normal (17)", "Large (20)", "Huge (24)" };
                // Parallel to names: pick w stores sizes[w] in the preference and applies it to
                // the editor.
                final int[] sizes = { 14, 17, 20, 24 };
                new AlertDialog.Builder(this).setTitle("Text size").setItems(names, (d, w) -> {
                    NotesApp.prefs().edit().putInt("textSize", sizes[w]).apply();
                    editor.setTextSize(sizes[w]);
                }).show();
                break;
            }
            // History needs a stored note; the save runs first and the history is fetched in its
            // callback.
            case 6: if (id < 0) { toast("No earlier versions yet"); return; }
                    save(() -> store.history(id, this::showHistory)); break;
            case 7: {
                Intent cd = new Intent(
                        Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain");
                // Characters many file systems reject are replaced with spaces before trimming,
                // and the name is cut to 60 characters: "a/b: c" becomes "a b  c.txt".
                String name = titleView.getText().toString().replaceAll("[\\\\/:*?\"<>|]", " ").trim();
                if (name.length() > 60) name = name.substring(0, 60);
                cd.putExtra(Intent.EXTRA_TITLE, (name.isEmpty() ? "Note" : name) + ".txt");
                startActivityForResult(cd, REQ_SAVE_TXT);
                break;
            }
            case 8: {
                // Sharing sends the whole text in one binder transaction,
                // which fails on very long notes; Save as .txt has no limit.
                if (editor.getText().length() > 100000) {
                    Toast.makeText(this, "This note is too long to share as text. Use Save as .txt instead.", Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, editor.getText().toString()), "Share note"));
                break;
            }
            case 9:
                new AlertDialog.Builder(this).setTitle("Delete this note?").setMessage("It goes to the Trash (⋮ › Trash…) for 30 days.")
                    .setPositiveButton("Delete", (d, w) -> {
                        // deleted blocks later saves, including the one onPause runs, and the
                        // pending debounce is cancelled before deleting; a note with no row just
                        // closes.
                        deleted = true; Store.UI.removeCallbacks(saveRun);
                        if (id >= 0) store.delete(id, this::finish); else finish();
                    })
                    .setNegativeButton("Cancel", null).show();
                break;
            case 10: askLineBreaks(); break;
            case 11: togglePreview(); break;
            case 12: linkToNote(); break;
            case 13: linkedFrom(); break;
            case 14: {
                Intent gi = new Intent(
                        Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                // The result comes back to onActivityResult under REQ_PICTURE.
                try { startActivityForResult(gi, REQ_PICTURE); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No picture picker on this phone", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void showHistory(final List<Store.Version> vs) {
        if (vs.isEmpty()) {
            Toast.makeText(this, "No earlier versions yet (one is kept every 10 minutes of editing, up to 3)", Toast.LENGTH_LONG).show();
            return;
        }
        final String[] items = new String[vs.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = Ui.ago(vs.get(i).saved) + " · " + Ui.size(vs.get(i).size);
        new AlertDialog.Builder(this).setTitle("Earlier versions").setItems(items, (d, w) -> {
            store.historyBody(vs.get(w).id, body -> {
                // A null body means the version could not be read; nothing happens.
                if (body == null) return;
                new AlertDialog.Builder(this).setTitle("Bring back this version?")
                    .setMessage("The note's text is replaced. Undo (↶) brings the current text back.")
                    .setPositiveButton("Bring back", (d2, w2) -> {
                        // Replace the whole text as one undoable edit.
                        Content t = editor.getText();
                        t.replace(0, 0, t.getLineCount() - 1, t.getColumnCount(t.getLineCount() - 1), body);
                    })
                    .setNegativeButton("Cancel", null).show();
            });
        }).show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_VOICE) {
            if (res != RESULT_OK || data == null) return;
            ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is used, typed at the cursor with a trailing space
            // so dictation can go on.
            if (heard != null && !heard.isEmpty()) editor.commitText(heard.get(0) + " ");
            return;
        }
        if (req == REQ_PICTURE) {
            if (res != RESULT_OK || data == null || data.getData() == null) return;
            final Uri uri = data.getData();
            toast("Adding the picture…");
            // Copies the picture with Attach.add on PREP, then types "![](att:name)" on a line of
            // its own; on failure a message shows, with "(too big)" added for an OutOfMemoryError.
            PREP.execute(() -> {
                String name;
                String err = null;
                try { name = Attach.add(this, uri); } catch (Throwable e) {
                    // Throwable: a picture too big to decode throws OutOfMemoryError.
                    name = null;
                    err = "Couldn't add that picture" + (e instanceof OutOfMemoryError ? " (too big)" : "");
                }
                final String fname = name, ferr = err;
                Store.UI.post(() -> {
                    // The screen may be closing by the time the copy finishes.
                    if (isFinishing()) return;
                    if (fname == null) { Toast.makeText(this, ferr, Toast.LENGTH_LONG).show(); return; }
                    editor.commitText("\n![](att:" + fname + ")\n");
                    Toast.makeText(this,
                        "Picture added. See it in Preview. It stays on this phone and goes "
                        + "into backups; sync to the PC carries the text only.", Toast.LENGTH_LONG).show();
                });
            });
            return;
        }
        // Unknown codes go to the superclass; what follows handles the Save as .txt result.
        if (req != REQ_SAVE_TXT) { super.onActivityResult(req, res, data); return; }
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The Content is taken on the UI thread and turned into a string on PREP; mode "wt"
        // truncates an existing file, so a shorter text leaves no old tail behind.
        Content c = editor.getText();
        PREP.execute(() -> {
            String msg;
            try (OutputStream os = getContentResolver().openOutputStream(uri, "wt");
                 Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                w.write(c.toString());
                msg = "Saved";
            } catch (Exception e) { msg = "Couldn't save the file"; }
            final String m = msg;
            Store.UI.post(() -> toast(m));
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // --- add line breaks to long lines ---------------------------------------
    private void askLineBreaks() {
        // Counts lines over LINE_BREAK_AT; with none there is nothing to offer.
        int n = LineBreaks.countLongLines(editor.getText(), LINE_BREAK_AT);
        if (n == 0) return;
        new AlertDialog.Builder(this)
            .setTitle("Add line breaks?")
            .setMessage((n == 1 ? "1 line is" : (n + " lines are"))
                + " longer than 8,000 characters, which makes "
                + "word wrap slow. P-Notes can split them into shorter lines at the ends of sentences "
                + "(or at spaces). The words stay the same, and ↶ Undo puts the note back exactly as it was.")
            .setPositiveButton("Add line breaks", (d, w) -> addLineBreaks())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Breaks lines on PREP from a string copy, then replaces the whole text in one replace, only
     * if the editor still holds exactly that copy, so one undo returns to it. Afterwards wrap
     * comes back on when no line is longer than LONG_LINE.
     */
    private void addLineBreaks() {
        loading.setVisibility(View.VISIBLE);
        final String body = editor.getText().toString();
        PREP.execute(() -> {
            // breakLongLines gets LINE_BREAK_AT and 1000 as its limits, the same values
            // benchBreaks uses.
            final String fixed = LineBreaks.breakLongLines(body, LINE_BREAK_AT, 1000);
            Store.UI.post(() -> {
                loading.setVisibility(View.GONE);
                // When breaking changed nothing there is no edit and no undo step.
                if (isDestroyed() || fixed.equals(body)) return;
                // The note may have changed while we worked: only replace
                // the text we actually measured (the undo contract).
                Content t = editor.getText();
                // The length test is a cheap first check before comparing the full strings.
                if (t.length() != body.length() || !t.toString().equals(body)) {
                    toast("The note changed meanwhile. Try again.");
                    return;
                }
                t.replace(0, 0, t.getLineCount() - 1, t.getColumnCount(t.getLineCount() - 1), fixed);
                if (!wrapOn && longestLine() <= LONG_LINE) setWrap(true);
                Toast.makeText(this, "Line breaks added. Tap ↶ to undo.", Toast.LENGTH_LONG).show();
            });
        });
    }

    // --- measurement (test harness only) -------------------------------------
    private long[] typeTest(int n) {
        // Types n characters one by one, every tenth a space so there are words, timing each
        // commitText, and stops once 3 s in total is spent. Returns worst in ms, average in µs and
        // keys typed: 200 keys summing 400 ms give 400,000,000 / 200 / 1000 = 2000 µs.
        long worst = 0, sum = 0; int done = 0;
        for (int i = 0; i < n; i++) {
            long t = System.nanoTime();
            editor.commitText((i % 10 == 9) ? " " : "x");
            long spike = System.nanoTime() - t; worst = Math.max(worst, spike); sum += spike; done++;
            if (sum > 3_000_000_000L) break;
        }
        return new long[]{ worst / 1_000_000, sum / done / 1_000, done };
    }

    /**
     * Walks every line of the editor's Content, unlike guardLongLine, which checks only the edited
     * lines.
     */
    private int longestLine() {
        Content c = editor.getText(); int best = 0;
        for (int l = 0; l < c.getLineCount(); l++) best = Math.max(best, c.getColumnCount(l));
        return best;
    }

    /**
     * Times breakLongLines plus the full replace, checks that undo gives back the original exactly
     * and redo the broken text, and records the line count. After 1.5 s it types 200 keys in the
     * middle line with wrap on and reports.
     */
    private void benchBreaks() { // line breaking is MEASURED, not decided
        Content c = editor.getText();
        String src = c.toString();
        long t = System.nanoTime();
        String fixed = LineBreaks.breakLongLines(src, LINE_BREAK_AT, 1000);
        c.replace(0, 0, c.getLineCount() - 1, c.getColumnCount(c.getLineCount() - 1), fixed);
        breakMs = (System.nanoTime() - t) / 1_000_000;
        editor.undo();
        undoOk = editor.getText().toString().equals(src); // UNDO RESTORES EXACTLY
        editor.redo();
        redoOk = editor.getText().toString().equals(fixed); // and forward agrees
        linesAfterBreaks = editor.getText().getLineCount();
        breaksRun = true;
        setWrap(true); // measure typing with wrap on, after the fix
        Store.UI.postDelayed(() -> {
            if (!bench || isFinishing()) return;
            Content after = editor.getText();
            int mid = after.getLineCount() / 2;
            editor.setSelection(mid, Math.min(5, after.getColumnCount(mid)));
            long[] t1 = typeTest(200);
            benchRest(after, t1, null, longestLine());
        }, 1500);
    }

    /**
     * In "breaks" mode the first call runs benchBreaks instead, which reports on its own;
     * otherwise it types at column 5 (or the line's end if shorter) of the middle line.
     */
    private void benchTyping() { // mid-document, after layout has settled
        if (!bench || isFinishing()) return;
        if ("breaks".equals(benchWrap) && !breaksRun) { benchBreaks(); return; }
        Content c = editor.getText();
        int line = Math.max(0, c.getLineCount() / 2);
        editor.setSelection(line, Math.min(5, c.getColumnCount(line)));
        int ll = longestLine();
        // Fewer keystrokes on a very long line.
        benchRest(c, typeTest(ll > 100000 ? 50 : 200), null, ll);
    }

    /**
     * Times a jump to the last line and starts a search for "the", then forces a save; 1.5 s after
     * the save completes it puts every figure in the result intent and finishes. findMatches is
     * read at report time, so it is whatever the searcher has published by then.
     */
    private void benchRest(Content c, long[] wrapped, long[] unwrapped, int ll) {
        long wmax = wrapped[0], wavg = wrapped[1];
        long t = System.nanoTime();
        editor.setSelection(c.getLineCount() - 1, 0);
        editor.ensurePositionVisible(c.getLineCount() - 1, 0, true);
        long jump = (System.nanoTime() - t) / 1_000_000;

        long ft = System.nanoTime();
        editor.getSearcher().search("the", new EditorSearcher.SearchOptions(true, false));

        // Forced so the save really runs even if a debounced save already cleared dirty.
        dirty = true;
        long s0 = System.nanoTime();
        save(() -> {
            final long saveTotal = (System.nanoTime() - s0) / 1_000_000;
            Store.UI.postDelayed(() -> {
                Intent data = new Intent();
                data.putExtra("chars", (long) c.length());
                data.putExtra("lines", (long) c.getLineCount());
                data.putExtra("dbLoadMs", (tLoaded - tStart) / 1_000_000);
                data.putExtra("buildMs", (tBuilt - tLoaded) / 1_000_000);        // worker thread
                data.putExtra("uiSetTextMs", tSetText / 1_000_000);
                data.putExtra("openToEditableMs", (tReady - tStart) / 1_000_000);
                data.putExtra("worstFrameMs", worstFrameMs);
                data.putExtra("typeWorstMs", wmax);
                data.putExtra("typeAvgUs", wavg);
                data.putExtra("longestLine", (long) ll);
                // The third element is the key count typeTest returns.
                data.putExtra("keysTyped", wrapped.length > 2 ? wrapped[2] : 0L);
                if (breaksRun) {
                    data.putExtra("breakMs", breakMs);
                    data.putExtra("linesAfterBreaks", linesAfterBreaks);
                    data.putExtra("undoRestoresExactly", undoOk);
                    data.putExtra("redoOk", redoOk);
                }
                // The harness mode, plus " -> off" when wrap ended up off.
                data.putExtra("wrap", benchWrap + (wrapOn ? "" : " -> off"));
                if (unwrapped != null) {
                    data.putExtra("noWrapTypeWorstMs", unwrapped[0]);
                    data.putExtra("noWrapTypeAvgUs", unwrapped[1]);
                }
                data.putExtra("jumpToEndMs", jump);
                data.putExtra("findMatches", (long) editor.getSearcher().getMatchedPositionCount());
                data.putExtra("findStartedMsAgo", (System.nanoTime() - ft) / 1_000_000);
                data.putExtra("saveTotalMs", saveTotal);
                data.putExtra("saveDbMs", lastSaveMs);
                setResult(RESULT_OK, data);
                // Cleared before finishing, so the frame watcher stops and onPause work does not
                // count as a bench run.
                bench = false;
                finish();
            }, 1500);
        });
    }

    /**
     * Records the largest gap between frame timestamps; the first frame only seeds lastFrame. It
     * reposts itself each frame while bench is true, so clearing bench stops it.
     */
    private final Choreographer.FrameCallback frameWatch = new Choreographer.FrameCallback() {
        @Override public void doFrame(long ns) {
            // Frames at 0 ms and 48 ms give a 48 ms gap.
            if (lastFrame != 0) worstFrameMs = Math.max(worstFrameMs, (ns - lastFrame) / 1_000_000);
            lastFrame = ns;
            if (bench) Choreographer.getInstance().postFrameCallback(this);
        }
    };
}
