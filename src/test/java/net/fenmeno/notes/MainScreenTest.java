/*
 * Drives the notes list screen under Robolectric: listing, search, saved searches, folders,
 * per-note actions, bulk moves, the trash, daily notes, tasks, theme, app lock, backups, opening
 * files and recovery from a damaged notes file. Tests seed notes through the shared Store with
 * Host helpers, build MainActivity, then work its views, popup menus and dialogs, waiting with
 * Host.until because store work and list refreshes finish later on the looper. Activities the
 * screen starts are read back through started(), and results for its file pickers and lock prompt
 * are fed in with receiveResult. Some tests reach private fields by reflection to shift time or
 * swap the store.
 */
package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The notes list (MainActivity) and the jobs it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The app-wide store the screen reads, so rows seeded or changed here show up in its list.
     */
    private final Store store = NotesApp.store();

    /**
     * The screen's first ListView, which holds the note rows.
     */
    private static ListView list(View screen) { return (ListView) Host.find(screen, v -> v instanceof ListView); }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Long-presses the list row whose title starts with this, and taps that action. */
    private static void noteAction(View screen, String title, int action) {
        ListView list = list(screen);
        // Waits until the row is drawn, so the list's items are loaded before the search below.
        Host.until(() -> Host.texts(list).contains(title));
        // Every row whose title starts with the text is long-pressed, not only the first one
        // found.
        for (int i = 0; i < list.getCount(); i++)
            if (((Store.Row) list.getItemAtPosition(i)).title.startsWith(title))
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, 0);
        // The long-press opens a dialog titled with the note, and the action is picked by its
        // place there.
        Host.item(title, action);
    }

    private static long folder(String name) {
        return Host.wait(done -> NotesApp.store().addFolder(name, done));
    }

    /**
     * Taps the dialog's positive button.
     */
    private static void ok(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }

    @Test public void startsThroughTheManifestAndListsAStoredNote() {
        // The manifest names NotesApp as the application class, so Robolectric started it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof NotesApp);
        Host.create("Groceries\nmilk and eggs");
        View screen = Host.main();
        // The row shows title, first body line, age and length; "Groceries\nmilk and eggs" is 9 +
        // 1 + 13 = 23 characters.
        Host.until(() -> Host.texts(screen).contains("Groceries\nmilk and eggs\njust now · 23 chars"));
        assertTrue(Host.texts(screen).contains("1 note"));
    }

    @Test public void newNoteAndOpenANoteStartTheEditor() {
        long id = Host.create("Letter\nDear Sam");
        View screen = Host.main();
        Host.view(screen, "+  New note").performClick();
        Intent fresh = started();
        assertEquals(EditorActivity.class.getName(), fresh.getComponent().getClassName());
        // A new note is started without an "id" extra, so the default -1 comes back.
        assertEquals(-1, fresh.getLongExtra("id", -1));
        ListView list = list(screen);
        Host.until(() -> list.getChildCount() == 1);
        // Clicking the row starts the editor with that note's id.
        list.performItemClick(list.getChildAt(0), 0, id);
        assertEquals(id, started().getLongExtra("id", -1));
    }

    @Test public void searchHighlightsHitsCountsThemAndSaysWhenNothingMatches() {
        Host.create("Garden plan\ntomatoes and basil");
        Host.create("Work\nmeeting notes");
        View screen = Host.main();
        EditText search = (EditText) Host.find(screen, v -> v instanceof EditText);
        search.setText("tomat");
        Host.until(() -> Host.texts(screen).contains("1 found"));
        // The prefix "tomat" highlights the whole word: one background span covering "tomatoes".
        TextView hit = (TextView) Host.find(list(screen), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("tomatoes"));
        Spanned text = (Spanned) hit.getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("tomatoes", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
        search.setText("zebra");
        // With no hits the list says so, naming the search.
        Host.until(() -> Host.texts(screen).contains("Nothing matches “zebra”."));
    }

    @Test public void savedSearchesAreKeptRunAndRemoved() {
        View screen = Host.main();
        EditText search = (EditText) Host.find(screen, v -> v instanceof EditText);
        Host.view(screen, "Save this search").performClick();
        // Tapping ☆ with an empty search only explains how to save one.
        Host.toast("Type a search, then tap ☆ to keep it.");
        search.setText("basil");
        Host.view(screen, "Save this search").performClick();
        View chip = Host.find(screen, v -> v instanceof TextView && v != search && "basil".contentEquals(((TextView) v).getText()));
        search.setText("");
        // Tapping the saved-search chip puts its text back in the search field.
        chip.performClick();
        assertEquals("basil", search.getText().toString());
        Host.view(screen, "Save this search").performClick();
        // ☆ with a search already kept opens the list of saved searches, whose first item is
        // "basil".
        assertEquals("basil", shadowOf(Host.dialog("Saved searches")).getItems()[0].toString());
        chip.performLongClick();
        ok(Host.dialog("Remove saved search \"basil\"?"));
        // Long-pressing the chip and confirming removes it from the screen.
        Host.until(() -> Host.find(screen, v -> v instanceof TextView && v != search && "basil".contentEquals(((TextView) v).getText())) == null);
    }

    @Test public void foldersAreMadeSwitchedRenamedAndDeletedWithTheirNotesKept() {
        Host.create("Loose\nno folder");
        long filed = Host.create("Filed\nin work");
        View screen = Host.main();
        Host.view(screen, "All notes").performClick();
        Host.pick("New folder…");
        Host.answer("New folder", "Work");
        // A new folder becomes the one shown, still empty, and its id is kept in the "folder"
        // preference.
        Host.until(() -> Host.texts(screen).contains("Work ▾\n") && Host.texts(screen).contains("0 notes"));
        long work = NotesApp.prefs().getLong("folder", -1);
        // setFolder takes no callback, so the move is confirmed by polling the store.
        store.setFolder(filed, work);
        Host.until(() -> store.fullsNow("WHERE folder = ?", work).size() == 1);

        Host.view(screen, "Work").performClick();
        // "No folder" shows only notes outside any folder, such as "Loose".
        Host.pick("No folder");
        Host.until(() -> Host.texts(screen).contains("No folder ▾") && Host.texts(screen).contains("Loose"));
        Host.view(screen, "No folder").performClick();
        Host.pick("Work");
        Host.until(() -> Host.texts(screen).contains("Work ▾") && Host.texts(screen).contains("Filed"));

        Host.view(screen, "Work").performClick();
        Host.pick("Rename or delete folders…");
        Host.item("Folders", 0);
        // In the folder's own dialog item 0 is rename; item 1 below is delete.
        Host.item("Work", 0);
        Host.answer("Rename folder", "Office");
        Host.until(() -> Host.texts(screen).contains("Office ▾"));

        Host.view(screen, "Office").performClick();
        Host.pick("Rename or delete folders…");
        Host.item("Folders", 0);
        Host.item("Office", 1);
        // Deleting the shown folder switches the list back to all notes, and both notes stay.
        Host.until(() -> Host.texts(screen).contains("All notes ▾") && Host.texts(screen).contains("2 notes"));
        // The deleted folder's notes are kept, with folder 0.
        assertEquals(2, store.fullsNow("WHERE folder = 0").size());
    }

    @Test public void aNotesLongPressPinsColoursMovesSavesAndDeletesIt() {
        long id = Host.create("Trip\npack bags");
        View screen = Host.main();
        // The long-press actions by place: pin, colour, move, save as text, delete.
        noteAction(screen, "Trip", 0);
        Host.until(() -> Host.texts(screen).contains("📌 Trip"));
        noteAction(screen, "Trip", 1);
        Host.item("Colour", 3);
        noteAction(screen, "Trip", 2);
        Host.item("Move to", 1);
        // Move item 1 asks for a new folder's name, and the note goes into it.
        Host.answer("New folder", "Travel");
        Host.until(() -> store.fullsNow("WHERE id = ? AND color = 3 AND folder > 0", id).size() == 1);
        // Save as text starts the editor with the note's id and the "saveTxt" flag.
        noteAction(screen, "Trip", 3);
        Intent save = started();
        assertEquals(id, save.getLongExtra("id", -1));
        assertTrue(save.getBooleanExtra("saveTxt", false));
        noteAction(screen, "Trip", 4);
        ok(Host.dialog("Delete this note?"));
        Host.until(() -> Host.texts(screen).contains("0 notes"));
        // Delete sends the note to the trash, where it is listed by title.
        assertEquals("Trip", store.trashList().get(0).title);
    }

    @Test public void severalNotesMoveTogetherAndUndoPutsEachBack() {
        long archive = folder("Archive");
        long a = Host.create("Alpha\none"), b = Host.create("Beta\ntwo");
        // Beta is already in Archive before the bulk move.
        store.setFolder(b, archive);
        View screen = Host.main();
        Host.until(() -> Host.texts(screen).contains("2 notes"));
        Host.menu(screen, "Move several notes…");
        Host.item("Pick notes", 0);
        Host.item("Pick notes", 1);
        ok(Host.dialog("Pick notes"));
        // Folder item 1 is Archive, the only folder made here.
        Host.item("Move 2 notes to", 1);
        // The confirmation counts moved notes apart from those already in the folder.
        assertEquals("1 note moves to \"Archive\"; 1 already there.\nUndo puts each one back.",
                shadowOf(Host.dialog("Move?")).getMessage().toString());
        ok(Host.dialog("Move?"));
        Host.until(() -> store.fullsNow("WHERE folder = ?", archive).size() == 2);
        Host.until(() -> Host.view(screen, "1 moved") != null);
        // The "1 moved" undo puts Alpha back in no folder.
        Host.view(screen, "1 moved").performClick();
        Host.until(() -> store.fullsNow("WHERE id = ? AND folder = 0", a).size() == 1);
        Host.toast("Moved back.");
        // Beta stays in Archive, since it was already there before the move.
        assertEquals(1, store.fullsNow("WHERE id = ? AND folder = ?", b, archive).size());
    }

    @Test public void theTrashPutsBackDeletesForGoodAndEmpties() {
        for (String title : new String[]{"One", "Two", "Three"}) {
            // Three notes are made and trashed in order One, Two, Three.
            Host.wait(done -> store.delete(Host.create(title + "\nbody"), () -> done.done(null)));
        }
        View screen = Host.main();
        Host.menu(screen, "Trash…");
        // Newest deletions come first, so item 2 is One; the dialog's positive button puts it
        // back.
        Host.item("Trash (kept 30 days)", 2);
        ok(Host.dialog("One"));
        Host.toast("Put back");
        Host.until(() -> Host.texts(screen).contains("One"));
        Host.menu(screen, "Trash…");
        Host.item("Trash (kept 30 days)", 0);
        // The negative button of a trashed note's dialog deletes it for good.
        Host.dialog("Three").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.toast("Deleted for good");
        Host.menu(screen, "Trash…");
        // The trash list's negative button asks to empty it; that confirmation has no title to
        // wait on, so it is matched by its message.
        Host.dialog("Trash (kept 30 days)").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().equals("Delete all 1 notes in the trash for good?"));
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        Host.toast("Trash emptied");
        Host.menu(screen, "Trash…");
        assertEquals("Trash is empty. Deleted notes stay here for 30 days.", shadowOf(Host.dialog("Trash")).getMessage().toString());
    }

    /**
     * Locale.ROOT keeps the date in plain year-month-day digits whatever the device locale.
     */
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); }

    @Test public void todaysNoteComesFromTheDailyTemplateAndOpensOnceMade() {
        // A note titled "Daily template" supplies the body, with {{weekday}} and {{date}} filled
        // in.
        Host.create("Daily template\nDay: {{weekday}}, {{date}}\n- [ ] water plants");
        View screen = Host.main();
        Host.menu(screen, "Today's note");
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        long made = started().getLongExtra("id", -1);
        // The weekday is named in the default locale, as the template fills it.
        String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
        assertEquals("# " + today() + "\nDay: " + weekday + ", " + today() + "\n- [ ] water plants", store.bodyOf(made));
        Host.menu(screen, "Today's note");
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(made, started().getLongExtra("id", -1));
        // The template and one daily note: asking a second time opens the same note.
        assertEquals(2, store.fullsNow("").size());
    }

    @Test public void todaysNoteWithoutATemplateHasTheDefaultOutline() {
        Host.menu(Host.main(), "Today's note");
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        String body = store.bodyOf(started().getLongExtra("id", -1));
        // Without a template the daily note has a dated heading followed by Tasks and Notes
        // sections.
        assertTrue(body, body.startsWith("# " + today() + "\n") && body.endsWith("\n\n## Tasks\n- [ ] \n\n## Notes\n"));
    }

    @Test public void tickingATaskWritesItIntoItsNoteUnlessItChanged() {
        long id = Host.create("Chores\n- [ ] dishes\n- [x] laundry\n- [ ] bins");
        View screen = Host.main();
        Host.menu(screen, "Tasks across notes…");
        // Two open tasks, dishes and bins; item 0 ticks dishes in the note's body.
        Host.item("Open tasks (2)", 0);
        Host.until(() -> "Chores\n- [x] dishes\n- [x] laundry\n- [ ] bins".equals(store.bodyOf(id)));
        // Changing the body removes the bins line, so ticking it is refused and the body stays.
        Host.<Long>wait(done -> store.save(id, "Chores\n- [x] dishes\n- [x] laundry", done));
        Host.item("Open tasks (2)", 1);
        Host.toast("That task changed in its note; open the note to tick it.");
        assertEquals("Chores\n- [x] dishes\n- [x] laundry", store.bodyOf(id));
    }

    @Test public void theThemeIsKeptAndApplied() {
        Host.menu(Host.main(), "Theme: follow phone");
        Host.item("Theme", 2);
        // Theme item 2 is kept as night preference 2 and sets the app's night mode to on.
        Host.until(() -> NotesApp.nightPref() == 2);
        UiModeManager modes = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(modes).getApplicationNightMode());
    }

    @Test public void theAppLockNeedsADeviceLockAndAsksAfterThirtySecondsAway() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = main.get().getWindow().getDecorView();
        Host.menu(screen, "App lock: off");
        // Without a device screen lock, App lock stays off and explains why.
        assertTrue(shadowOf(Host.dialog("App lock")).getMessage().toString().startsWith("Set a screen lock on the phone first"));
        assertFalse(BaseActivity.lockOn());

        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceSecure(true);
        Host.menu(screen, "App lock: off");
        assertTrue(BaseActivity.lockOn());
        main.pause().stop();
        Field away = NotesApp.class.getDeclaredField("backgroundAt");
        away.setAccessible(true);
        // Moves the time the app went to the background 31 s earlier, past the 30-second limit.
        away.setLong(NotesApp.get(), away.getLong(NotesApp.get()) - 31_000);
        main.start().resume();
        // Coming back asks for the device credential.
        Intent ask = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
        shadowOf(main.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // Cancelling the credential prompt finishes the screen.
        assertTrue(main.get().isFinishing());
    }

    /** Answers the file picker that the last menu item opened with this file. */
    private static void pickFile(Activity from, File file) {
        // Feeds the picked file's Uri to the activity's latest file request as its result.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test public void backupsRestoreWhatIsMissingOnlyOnceAndRefuseOtherFiles() throws Exception {
        long archive = folder("Archive");
        Host.create("Kept\nstays");
        long lost = Host.create("Lost\ncomes back");
        store.setFolder(lost, archive);
        store.setPinned(lost, true);
        store.setColor(lost, 2);
        Host.until(() -> store.fullsNow("WHERE id = ? AND folder = ? AND pinned = 1", lost, archive).size() == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        File zip = File.createTempFile("backup", ".zip");
        Host.menu(screen, "Back up all notes…");
        pickFile(main, zip);
        // The backup holds both notes.
        Host.toast("Backed up 2 notes");

        Host.menu(screen, "Restore from a backup…");
        pickFile(main, zip);
        // Restoring over unchanged notes adds nothing and counts them as already here.
        Host.toast("Restored 0 notes (2 were already here)");
        // With Lost in the trash, the restore below brings it back as a note again.
        Host.wait(done -> store.delete(lost, () -> done.done(null)));
        Host.menu(screen, "Restore from a backup…");
        pickFile(main, zip);
        Host.toast("Restored 1 notes (1 were already here)");
        // The restored note keeps its folder, pin and colour.
        assertEquals(1, store.fullsNow("WHERE body = ? AND folder = ? AND pinned = 1 AND color = 2",
                "Lost\ncomes back", archive).size());
        assertEquals(2, store.fullsNow("").size());

        File other = File.createTempFile("notes", ".zip");
        Files.writeString(other.toPath(), "just text");
        Host.menu(screen, "Restore from a backup…");
        pickFile(main, other);
        // A file that is not a backup is refused and the notes are unchanged.
        Host.toast("That isn't a Notes backup");
        assertEquals(2, store.fullsNow("").size());
    }

    @Test public void anOpenedFileBecomesANewNote() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File recipe = File.createTempFile("recipe", ".md");
        Files.writeString(recipe.toPath(), "Pancakes\nflour, eggs");
        Host.menu(main.getWindow().getDecorView(), "Open a file…");
        pickFile(main, recipe);
        // The picked file is handed to the editor as an ACTION_VIEW intent.
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Robolectric.buildActivity(EditorActivity.class, view).setup();
        Host.until(() -> store.fullsNow("WHERE body = ?", "Pancakes\nflour, eggs").size() == 1);
    }

    @Test public void aDamagedNotesFileIsKeptAndStartFreshBeginsAnew() throws Exception {
        // A notes file that is not SQLite at all: its check fails and its notes can't be read.
        File db = new File(RuntimeEnvironment.getApplication().getDatabasePath("notes.db").getParentFile(), "damaged.db");
        Files.writeString(db.toPath(), "shopping list\nmilk\nbread\n");
        // The next start opens it.
        Field open = NotesApp.class.getDeclaredField("store");
        open.setAccessible(true);
        // Host.reopen drops any cached store for this path, so the app gets a freshly opened one
        // for the damaged file.
        open.set(NotesApp.get(), Host.reopen(db));
        Store damaged = NotesApp.store();

        View screen = Host.main();
        AlertDialog d = Host.dialog("Your notes file is damaged");
        // The damaged file is kept aside, and the dialog names where.
        assertTrue(new File(damaged.kept).isFile());
        assertTrue(shadowOf(d).getMessage().toString().contains(damaged.kept));
        boolean[] made = {false};
        // Writes to a damaged store are refused, so this callback must never run.
        damaged.create(0, "refused", 0, v -> made[0] = true);
        // A list asked for while the writer is still busy moving the old file aside reads the new one.
        Field writeThread = Store.class.getDeclaredField("writeThread");
        writeThread.setAccessible(true);
        CountDownLatch busy = new CountDownLatch(1);
        ((ExecutorService) writeThread.get(damaged)).execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        ok(d);
        Host.until(() -> !d.isShowing());
        // The list is asked for while the writer is still blocked.
        damaged.list(rows -> { });
        // Gives the list call time to run before the writer is freed.
        Thread.sleep(300);
        busy.countDown();
        Host.toast("Started fresh.");
        // After starting fresh the store no longer reports damage.
        assertNull(damaged.damaged);
        assertFalse(made[0]);
        // Big enough that the new file's log is written back into it, where a read of the old file shows.
        Host.create("A new start\n" + "word ".repeat(1_000_000));
        // Only the new note is found, so reads go to the new file.
        assertEquals(1, damaged.fullsNow("").size());
    }

    @Test public void aboutNamesTheAppAndItsLicences() {
        Host.menu(Host.main(), "About and licences");
        // The About dialog's message begins with the app's name and maker.
        assertTrue(shadowOf(Host.dialog("About Notes")).getMessage().toString().startsWith("P-Notes by Example Labs."));
    }
}
