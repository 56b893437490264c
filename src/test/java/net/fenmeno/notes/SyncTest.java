/*
 * Runs Sync with PC end to end against a separate Java process, started from stubs/pc/PcSync.java,
 * that serves a temporary folder on 127.0.0.1. Each test sets the address through the main
 * screen's menu, changes notes in the store or files in the folder, and calls Sync.request(0). It
 * then waits through Host.until for the other side to match. file() and hasNote() read the two
 * sides, and the "syncOutcome" meta value tells how a round ended.
 */
package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Sync with PC, against the PC's stand-in (stubs/pc/PcSync.java) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new process and folder are made for each test and the process is destroyed after it, so
     * tests share no files.
     */
    private Process pc;
    private Path folder;
    private String address;
    private Store store;

    @Before public void startThePc() throws Exception {
        folder = Files.createTempDirectory("pc");
        // The "0" argument makes the PC side pick a free port. Errors are merged into stdout so
        // that the first line read below comes from the same stream.
        pc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/pc/PcSync.java",
                folder.toString(), "0").redirectErrorStream(true).start();
        // The first output line must end with ":<port>"; the text after its last colon becomes the
        // port of the address.
        String line = new BufferedReader(new InputStreamReader(pc.getInputStream())).readLine();
        address = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
        store = NotesApp.store();
    }

    @After public void stopThePc() { pc.destroy(); }

    /** Main screen › ⋮ › Sync with PC…, the address typed in, Save and sync now. */
    private void setAddress(String typed) {
        Host.menu(Host.main(), "Sync with PC…");
        Host.answer("Sync with PC", typed);
    }

    private String file(String name) {
        // Null means the file is absent or unreadable, which the deletion checks rely on.
        try { return Files.readString(folder.resolve(name)); } catch (java.io.IOException e) { return null; }
    }

    private boolean hasNote(String body) {
        // Exactly one matching note, so a duplicate made by sync also counts as false.
        return store.fullsNow("WHERE body = ?", body).size() == 1;
    }

    @Test public void changesGoBothWays() throws Exception {
        long id = Host.create("Shopping\nmilk");
        Host.create(".NET migration\nplan");
        setAddress(address);
        Host.until(() -> "Shopping\nmilk".equals(file("Shopping.txt")));
        // The file is named after the note's title. ".NET migration" loses its leading dot and
        // becomes "NET migration.txt".
        assertEquals(".NET migration\nplan", file("NET migration.txt"));

        Files.writeString(folder.resolve("Shopping.txt"), "Shopping\nmilk\nbread");
        Sync.request(0);
        // An edit made on the PC must update the same note id, not create a new note.
        Host.until(() -> "Shopping\nmilk\nbread".equals(store.bodyOf(id)));

        Files.writeString(folder.resolve("Ideas.md"), "Ideas\nfly");
        Sync.request(0);
        Host.until(() -> hasNote("Ideas\nfly"));

        Host.wait(done -> store.delete(id, () -> done.done(null)));
        Sync.request(0);
        Host.until(() -> !Files.exists(folder.resolve("Shopping.txt")));

        Files.delete(folder.resolve("Ideas.md"));
        Sync.request(0);
        Host.until(() -> !hasNote("Ideas\nfly"));
        // A file deleted on the PC moves its note to the trash rather than erasing it, and sync
        // must not write the file back.
        assertEquals("Ideas", store.trashList().get(0).title);
        assertFalse(Files.exists(folder.resolve("Ideas.md")));
    }

    @Test public void changedOnBothSidesKeepsBoth() throws Exception {
        long id = Host.create("Plan\nphone 1");
        setAddress(address);
        Host.until(() -> file("Plan.txt") != null);
        Host.<Long>wait(done -> store.save(id, "Plan\nphone 2", done));
        Files.writeString(folder.resolve("Plan.txt"), "Plan\npc 2");
        Sync.request(0);
        // Both sides changed. The phone's text keeps Plan.txt and the note's id, and the PC's text
        // becomes a new note and a new file named "Plan 2.txt".
        Host.until(() -> hasNote("Plan\npc 2") && "Plan\nphone 2".equals(file("Plan.txt")));
        assertEquals("Plan\nphone 2", store.bodyOf(id));
        assertEquals("Plan\npc 2", file("Plan 2.txt"));
    }

    @Test public void theOpenNoteIsLeftForALaterRound() throws Exception {
        long id = Host.create("Draft\none");
        setAddress(address);
        // "1 sent" in the outcome marks the end of the first round, before the editor is opened.
        Host.until(() -> String.valueOf(store.metaGet("syncOutcome")).contains("1 sent"));
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("id", id)).setup();
        Files.writeString(folder.resolve("Draft.txt"), "Draft\ntwo");
        // Overwriting the outcome with a marker shows when the next round has finished, whatever
        // it reports.
        store.metaSet("syncOutcome", "waiting");
        Sync.request(0);
        Host.until(() -> !"waiting".equals(store.metaGet("syncOutcome")));
        // The note is open in the editor, so the round leaves it alone. Pausing the editor lets
        // the PC's change through.
        assertEquals("Draft\none", store.bodyOf(id));
        editor.pause();
        Host.until(() -> "Draft\ntwo".equals(store.bodyOf(id)));
    }

    @Test public void aNotePutBackFromTheTrashGetsItsFileBack() throws Exception {
        long id = Host.create("Recipe\nflour");
        setAddress(address);
        Host.until(() -> String.valueOf(store.metaGet("syncOutcome")).contains("1 sent"));
        Host.wait(done -> store.delete(id, () -> done.done(null)));
        Sync.request(0);
        Host.until(() -> file("Recipe.txt") == null);

        Host.menu(Host.main(), "Trash…");
        Host.item("Trash", 0);
        // The positive button of the note's dialog in the trash list puts it back.
        Host.dialog("Recipe").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "Recipe\nflour".equals(file("Recipe.txt")));
        // Only Recipe.txt may exist, so restoring must not leave a second copy.
        assertEquals(1, folder.toFile().list().length);
    }

    @Test public void anUnreachablePcRecordsAnErrorAndChangesNothing() throws Exception {
        Host.create("Kept\nhere");
        setAddress("localhost:8765");
        Host.toast("Type the PC's address, like http://192.168.1.20:8765");
        assertEquals(null, store.metaGet("syncAddress"));
        int closed;
        // The port is free while bound and closed again before use, so nothing is expected to
        // listen on it.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        setAddress("http://127.0.0.1:" + closed);
        Host.until(() -> String.valueOf(store.metaGet("syncOutcome")).contains("can't be reached"));
        // A failed round must record no sync ids and leave the one local note unchanged.
        assertTrue(store.syncSids().isEmpty());
        List<Store.Full> notes = store.fullsNow("");
        assertEquals(1, notes.size());
        assertEquals("Kept\nhere", notes.get(0).body);
    }
}
