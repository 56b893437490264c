/*
 * Drives the editor screen under Robolectric through its toolbar, its ⋮ menu, its dialogs and the
 * intents it starts, then checks the editor's text and what the app-wide Store holds. Each test
 * first calls open(), which builds and resumes the activity, finds the CodeEditor in its window
 * and runs the main looper until that editor is editable. tap, text and end then act on the fields
 * that open set. Store work finishes after the call that asks for it, so tests poll with
 * Host.until on fullsNow or bodyOf instead of reading at once. started() removes the intent it
 * returns, so each call consumes one started activity.
 */
package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The editor (EditorActivity) and the jobs it offers. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The same store the activities use, so the queries below see what the editor saved.
     */
    private final Store store = NotesApp.store();
    /**
     * These four fields are replaced by every open call, so a test that opens a second note acts
     * on the newest editor from then on.
     */
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;
    private View screen;
    private CodeEditor code;

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = controller.get();
        screen = editor.getWindow().getDecorView();
        // The CodeEditor is found by its type, the first match in a depth-first walk of the
        // window's views.
        code = (CodeEditor) Host.find(screen, v -> v instanceof CodeEditor);
        // Waiting here lets every test begin typing or tapping on a loaded editor.
        Host.until(code::isEditable);
    }

    /**
     * The note is chosen by the "id" extra; open(new Intent()) passes none and so starts a new
     * note.
     */
    private void open(long id) { open(new Intent().putExtra("id", id)); }

    private String text() { return code.getText().toString(); }

    /**
     * Host.view matches visible views whose text or content description starts with the label, so
     * labels here can be prefixes.
     */
    private void tap(String label) { Host.view(screen, label).performClick(); }

    /** Puts the cursor at the end of the text. */
    private void end() {
        int last = code.getText().getLineCount() - 1;
        code.setSelection(last, code.getText().getColumnCount(last));
    }

    /**
     * The shadow hands back the next activity started through the application and drops it from
     * its queue, so two calls return two different intents.
     */
    private static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test public void typingIsSavedAfterThePauseAndUndoRedoWork() {
        open(new Intent());
        code.commitText("Hello world");
        // No row right after typing: the save waits for a pause, which only the looper polling
        // below lets pass.
        assertEquals(0, store.fullsNow("").size());
        Host.until(() -> store.fullsNow("WHERE body = ?", "Hello world").size() == 1);
        // One Undo takes back the whole typed run and one Redo brings it back.
        tap("Undo");
        assertEquals("", text());
        tap("Redo");
        assertEquals("Hello world", text());
    }

    @Test public void theInsertToolbarAddsMarkdown() {
        // This note is the only other one, so the link picker lists it first and its id ends the
        // expected text.
        long other = Host.create("Recipes\nsoup");
        open(new Intent());
        tap("Heading");
        code.commitText("Title\n");
        tap("Checklist item");
        code.commitText("milk\n");
        tap("Bullet");
        code.commitText("eggs\n");
        tap("Bold");
        code.commitText("big");
        // Bold leaves the cursor between its markers; moving to the end puts the newline after the
        // closing "**".
        end();
        code.commitText("\n");
        tap("Link");
        code.commitText("site");
        end();
        tap("Code block");
        code.commitText("code");
        end();
        tap("Link to a note");
        Host.item("Link to a note", 0);
        assertEquals("# Title\n- [ ] milk\n- eggs\n**big**\n[site](https://)\n```\ncode\n```\n[Recipes](note://" + other + ")", text());
    }

    @Test public void findCountsAndStepsAndReplaceAllPreviewsFirst() {
        // Host.create returns the new note's id, which picks the long overload of open.
        open(Host.create("cat dog cat\nCat"));
        tap("Find in note");
        EditText find = (EditText) Host.find(screen, v -> v instanceof EditText);
        // The match counter is taken as the TextView sharing the find field's parent.
        TextView count = (TextView) Host.find(screen, v -> v instanceof TextView && v.getParent() == find.getParent() && v != find);
        // With the find field still empty, Replace only warns.
        tap("Replace…");
        Host.toast("Type what to find first.");
        find.setText("cat");
        // Three matches, "cat", "cat" and "Cat", so the search ignores case; the pattern accepts
        // "3" alone or a position such as "1/3".
        Host.until(() -> count.getText().toString().matches("(\\d/)?3"));
        tap("Next match");
        String first = count.getText().toString();
        // Next then Previous must land on the same match, so the counter reads as it did after the
        // first Next.
        tap("Next match");
        tap("Previous match");
        assertEquals(first, count.getText().toString());

        tap("Replace…");
        Host.answer("Replace \"cat\" in this note", "bird");
        // Replace all asks to confirm, naming the count, before it changes anything.
        assertTrue(Host.dialog("Replace 3 matches?") != null);
        Host.dialog("Replace 3 matches?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // All three matches, the capitalised one too, become "bird".
        Host.until(() -> text().equals("bird dog bird\nbird"));
        Host.toast("Replaced 3.");
        // A single Undo restores the text from before the whole replace.
        tap("Undo");
        assertEquals("cat dog cat\nCat", text());

        // A term with no match ends with a toast after the replacement is typed, not before.
        find.setText("zebra");
        tap("Replace…");
        Host.answer("Replace \"zebra\"", "x");
        Host.toast("No matches in this note.");
    }

    /** The preview's text once it shows, and its spans of this type over the given words. */
    private <T> List<T> spans(Spanned shown, String words, Class<T> type) {
        // Only the first place the words occur is checked.
        int at = shown.toString().indexOf(words);
        List<T> out = new ArrayList<>();
        // getSpans also returns spans that merely overlap the range, so the filter keeps those
        // covering all of the words.
        for (T s : shown.getSpans(at, at + words.length(), type))
            if (shown.getSpanStart(s) <= at && shown.getSpanEnd(s) >= at + words.length()) out.add(s);
        return out;
    }

    private Spanned preview() {
        // The preview's text view is told apart as the one placed directly in a ScrollView.
        TextView shown = (TextView) Host.find(screen, v -> v instanceof TextView && v.getParent() instanceof ScrollView);
        // Waits until the view holds styled text longer than one character, so callers get the
        // rendered preview.
        Host.until(() -> shown.getText() instanceof Spanned && shown.getText().length() > 1);
        return (Spanned) shown.getText();
    }

    @Test public void thePreviewRendersMarkdownFoldsAndFollowsLinks() {
        // Two sections so the embed below can be checked to stop at the next heading.
        long target = Host.create("Target\n## Part\nsection text\n## Other\nnot this");
        long gone = Host.create("Gone\nsoon");
        long id = Host.create("# Big\n**bold** and *it*\n- [ ] open task\n- [x] done task\n## Fold me\nhidden line\n"
                + "[live](note://" + target + ") and [gone](note://" + gone + ")\n"
                + "[[Target]] and [[Nowhere]]\n![[Target#Part]]");
        // Deleting this note before opening leaves a link whose target is gone.
        Host.wait(done -> store.delete(gone, () -> done.done(null)));
        open(id);
        // The editor text is never typed into here; the preview renders what the store holds.
        Host.menu(screen, "Preview (Markdown)");
        Spanned shown = preview();
        String s = shown.toString();
        // Task markers render as box symbols, empty for "[ ]" and ticked for "[x]".
        assertTrue(s, s.contains("☐ open task\n☑ done task"));
        // "![[Target#Part]]" embeds only the Part section, which ends at "## Other".
        assertTrue(s, s.contains("⧉ Target › Part\nPart\nsection text") && !s.contains("not this"));
        assertEquals(1, spans(shown, "Big", RelativeSizeSpan.class).size());
        assertEquals(1, spans(shown, "bold", StyleSpan.class).size());
        assertEquals(1, spans(shown, "done task", StrikethroughSpan.class).size());

        // The span is clicked directly; a live note link starts the editor with the target's id.
        spans(shown, "live", ClickableSpan.class).get(0).onClick(null);
        assertEquals(target, started().getLongExtra("id", -1));
        // A link to a deleted note is struck through, and clicking it only shows a toast.
        assertEquals(1, spans(shown, "gone", StrikethroughSpan.class).size());
        spans(shown, "gone", ClickableSpan.class).get(0).onClick(null);
        Host.toast("That note was deleted.");
        int wiki = s.indexOf("Target and");
        // The wiki link renders as its bare title, so the six characters of "Target" before " and"
        // carry its click span.
        shown.getSpans(wiki, wiki + 6, ClickableSpan.class)[0].onClick(null);
        assertEquals(target, started().getLongExtra("id", -1));
        spans(shown, "Nowhere", ClickableSpan.class).get(0).onClick(null);
        // An unknown wiki link offers to create the note; confirming stores a body made of a
        // heading with that title.
        Host.dialog("No note called “Nowhere”").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> store.fullsNow("WHERE body = ?", "# Nowhere\n\n").size() == 1);

        // "▾" marks an open heading; clicking it folds the section, swaps to "▸" with an ellipsis
        // and drops the section's lines from the preview.
        int fold = s.indexOf("▾ Fold me");
        shown.getSpans(fold, fold + 1, ClickableSpan.class)[0].onClick(null);
        Host.until(() -> preview().toString().contains("▸ Fold me  …"));
        assertTrue(!preview().toString().contains("hidden line"));
    }

    @Test public void linkToANoteAndTheDoubleBracketPicker() {
        long recipes = Host.create("Recipes\nsoup");
        open(new Intent());
        Host.menu(screen, "Link to a note…");
        // The menu route inserts a markdown link to the only other note.
        Host.item("Link to a note", 0);
        assertEquals("[Recipes](note://" + recipes + ")", text());
        code.commitText(" see ");
        // Two "[" typed separately open the same picker, which this time inserts the "[[Title]]"
        // form.
        code.commitText("[");
        code.commitText("[");
        Host.item("Link to a note", 0);
        assertEquals("[Recipes](note://" + recipes + ") see [[Recipes]]", text());
    }

    @Test public void linkedFromListsBacklinksAndLinksTheMentions() {
        long cats = Host.create("Cats\nall about them");
        // A note with a wiki link to Cats counts as a backlink.
        Host.create("Pets\nsee [[Cats]]");
        // A note naming "cats" in plain text counts as a mention; case is ignored.
        long diary = Host.create("Diary\nI fed the cats today");
        open(cats);
        Host.menu(screen, "Linked from…");
        String[] items = new String[3];
        // The dialog title gives both counts, and its items list backlinks, a divider, then
        // mentions with their number of hits.
        CharSequence[] shown = shadowOf(Host.dialog("Linked from (1) · mentions (1)")).getItems();
        for (int i = 0; i < 3; i++) items[i] = shown[i].toString();
        assertEquals("↩ Pets|— Mentioned without a link —|  Diary  (1×)", String.join("|", items));
        Host.dialog("Linked from").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming wraps each mention as "[[Cats|cats]]", keeping the typed word as the shown
        // text.
        Host.dialog("Turn 1 mention(s) into [[Cats]]?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "Diary\nI fed the [[Cats|cats]] today".equals(store.bodyOf(diary)));
    }

    @Test public void colourFolderAndPinStoreANewNoteFirst() {
        // Folder creation hands back the new folder's id.
        long work = Host.wait(done -> store.addFolder("Work", done));
        open(new Intent());
        code.commitText("Plans");
        Host.menu(screen, "Colour…");
        // Colour item 4 is stored as color 4 on the note.
        Host.item("Colour", 4);
        Host.until(() -> store.fullsNow("WHERE body = 'Plans' AND color = 4").size() == 1);
        Host.menu(screen, "Move to folder…");
        Host.item("Move to", 1);
        Host.menu(screen, "Pin to top");
        // Folder and pin are checked together, after both menu actions.
        Host.until(() -> store.fullsNow("WHERE body = 'Plans' AND pinned = 1 AND folder = ?", work).size() == 1);
        // Exactly one note, so colour, folder and pin all changed the note being typed rather than
        // each storing a copy.
        assertEquals(1, store.fullsNow("").size());
    }

    @Test public void textSizeIsKept() {
        open(new Intent());
        Host.menu(screen, "Text size…");
        // Item 2 is size 20; 17 is only the fallback if the key is missing.
        Host.item("Text size", 2);
        assertEquals(20, NotesApp.prefs().getInt("textSize", 17));
        // The size is kept in sp, so the editor's pixel size is 20 times the scaled density.
        assertEquals(20 * editor.getResources().getDisplayMetrics().scaledDensity, code.getTextSizePx(), 0.01);
    }

    @Test public void voiceTypingTypesWhatWasHeardOrSaysThereIsNone() {
        open(new Intent());
        Host.menu(screen, "Voice typing");
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("buy milk", "by milk"));
        // Of the heard results, only the first is typed, followed by a space.
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("buy milk ", text());
        // From here, starting an activity that nothing can handle fails, as on a phone without
        // speech recognition.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.menu(screen, "Voice typing");
        Host.toast("No voice typing on this phone.");
    }

    @Test public void shareSendsTheTextUnlessItIsTooLong() {
        open(Host.create("Share me\nplease"));
        Host.menu(screen, "Share");
        // Share goes through a chooser wrapping an ACTION_SEND with the body as text.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Share me\nplease", send.getStringExtra(Intent.EXTRA_TEXT));
        // 20,001 lines of "line\n" make 100,005 characters, beyond what Share sends as text.
        open(Host.create("line\n".repeat(20_001)));
        Host.menu(screen, "Share");
        Host.toast("This note is too long to share as text.");
    }

    @Test public void saveAsTxtWritesTheFileThatWasPicked() throws Exception {
        // The "saveTxt" extra makes the editor ask for a file at once, naming it from the note's
        // first line.
        open(new Intent().putExtra("id", Host.create("Minutes\nall agreed")).putExtra("saveTxt", true));
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("Minutes.txt", asked.getStringExtra(Intent.EXTRA_TITLE));
        File out = File.createTempFile("minutes", ".txt");
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        Host.toast("Saved");
        assertEquals("Minutes\nall agreed", Files.readString(out.toPath()));
    }

    @Test public void deleteSendsTheNoteToTheTrashAndAnEmptiedNoteIsDropped() {
        open(Host.create("Old idea\nnot needed"));
        Host.menu(screen, "Delete note");
        Host.dialog("Delete this note?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(editor::isFinishing);
        assertEquals("Old idea", store.trashList().get(0).title);

        long emptied = Host.create("Scratch");
        open(emptied);
        // Removes the 7 characters of "Scratch", leaving the note empty.
        code.getText().delete(0, 0, 0, 7);
        tap("Back");
        Host.until(editor::isFinishing);
        // An emptied note is removed outright, so the trash still holds only the earlier note.
        Host.until(() -> store.bodyOf(emptied) == null);
        assertEquals(1, store.trashList().size());
    }

    @Test public void anEarlierVersionComesBackAndUndoReturnsTheNewText() {
        long id = Host.create("Draft one");
        // Saving new text keeps the old one as an earlier version.
        Host.<Long>wait(done -> store.save(id, "Draft two", done));
        open(id);
        Host.menu(screen, "Earlier versions…");
        Host.item("Earlier versions", 0);
        Host.dialog("Bring back this version?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> text().equals("Draft one"));
        // Restoring is an ordinary edit, so Undo brings the newer text back.
        tap("Undo");
        assertEquals("Draft two", text());
    }

    @Test public void aShareOrAFileFromAnotherAppBecomesANote() throws Exception {
        open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article").putExtra(Intent.EXTRA_TEXT, "https://example.org/a"));
        // A shared subject becomes the first line, above the shared text.
        assertEquals("Article\nhttps://example.org/a", text());
        Host.until(() -> store.fullsNow("WHERE body = ?", "Article\nhttps://example.org/a").size() == 1);
        File file = File.createTempFile("todo", ".txt");
        Files.writeString(file.toPath(), "To do\nwater plants");
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        Host.until(() -> text().equals("To do\nwater plants"));
        Host.until(() -> store.fullsNow("WHERE body = ?", "To do\nwater plants").size() == 1);
    }

    @Test public void longLinesTurnWrapOffAndLineBreaksAreUndoneExactly() {
        // The text grows to at least 12,000 characters, nearly all on one line after the title;
        // trim drops the trailing space.
        StringBuilder b = new StringBuilder("Long\n");
        while (b.length() < 12_000) b.append("Words go on and on. ");
        String body = b.toString().trim();
        open(Host.create(body));
        TextView banner = (TextView) Host.view(screen, "This note has a very long line");
        // The banner shows because a line is very long.
        assertEquals(View.VISIBLE, banner.getVisibility());
        Host.menu(screen, "Add line breaks to long lines…");
        Host.dialog("Add line breaks?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !text().equals(body));
        // After the breaks no line is longer than 2000 characters, and the banner hides.
        assertTrue(LineBreaks.longestLine(text()) <= 2000);
        assertEquals(View.GONE, banner.getVisibility());
        tap("Undo");
        // One Undo restores the original body character for character.
        assertEquals(body, text());
    }

    /** Wrapping the bench's 1 MB line takes time in its length times its rows: a wide screen and small text keep them few. */
    @Config(qualifiers = "w2000dp-h1000dp-ldpi")
    @Test public void theSpeedBenchRunsEveryCaseFromItsRequestFile() throws Exception {
        // With frames paused, the choreographer fires them as Host.until moves the looper clock.
        ShadowChoreographer.setPaused(true); // the bench asks for every frame: they come as the clock moves
        NotesApp.prefs().edit().putInt("textSize", 14).apply();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // createNewFile must succeed, so no request was left behind; this file makes the main
        // screen run the bench.
        assertTrue(new File(dir, "bench-request").createNewFile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File result = new File(dir, "bench-result.json");
        // The host hands each editor case's result back to the list, as Android does.
        while (true) {
            // Ten minutes per step: either the bench writes its result or the main screen starts
            // another editor case.
            Host.until(() -> result.exists() || shadowOf(main).peekNextStartedActivityForResult() != null, 600_000);
            if (result.exists()) break;
            Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
            ActivityController<EditorActivity> bench = Robolectric.buildActivity(EditorActivity.class, asked).setup();
            Host.until(() -> bench.get().isFinishing(), 600_000);
            // The editor case's result code and data are fed back to the main screen, which then
            // starts the next case or writes the result.
            shadowOf(main).receiveResult(asked, shadowOf(bench.get()).getResultCode(), shadowOf(bench.get()).getResultIntent());
            // Each finished case is torn down before the next one is built.
            bench.pause().stop().destroy();
        }
        JSONObject r = new JSONObject(Files.readString(result.toPath()));
        for (String key : new String[]{"insert10kMs", "insert5MBNoteMs", "listAllMs", "search"}) assertTrue(key, r.has(key));
        for (String key : new String[]{"open5MB", "open1MB_wrapOn", "open1MB_wrapOn_noAntiWordBreaking", "open1MB_wrapOff",
                "open1MB_default", "open1MB_addLineBreaks_thenWrapOn"}) assertTrue(key, r.getJSONObject(key).has("openToEditableMs"));
        // 10,002 rows were listed in the list-all timing.
        assertEquals(10_002, r.getInt("listAllRows"));
        assertTrue(r.getJSONObject("open1MB_addLineBreaks_thenWrapOn").getBoolean("undoRestoresExactly"));
        // Opening the 1 MB note with default settings turned wrapping from auto to off.
        assertEquals("auto -> off", r.getJSONObject("open1MB_default").getString("wrap"));
    }
}
