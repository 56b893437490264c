/*
 * Checks Store's text helpers (ftsQuery, titleAndPreview) and Backup.freshness with fixed inputs,
 * and checks Store's history and trash rules against a database. Callbacks are awaited through
 * Host.wait. age() moves stored times back in SQL, so the 10-minute and 30-day rules can be tested
 * without waiting.
 */
package net.fenmeno.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.sqlite.SQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The rules that the list's jobs rest on: search terms, titles and previews, history, trash, backup freshness. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Milliseconds; DAY is 86,400,000.
     */
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** Moves the stored times of this table's column back by ms. */
    private static void age(Store store, String table, String column, long ms) {
        // The UPDATE has no WHERE clause, so every row of the table is moved back, not one note's.
        // Only the amount is bound; the table and column names are pasted into the SQL. The error
        // handed to done must be null.
        Throwable error = Host.wait(done -> store.batch(c -> {
            SQLiteStatement st = c.prepare("UPDATE " + table + " SET " + column + " = " + column + " - ?");
            st.bindLong(1, ms);
            st.step();
            st.close();
        }, done));
        assertEquals(null, error);
    }

    @Test public void searchTermsBecomeQuotedPrefixesWhateverIsTyped() {
        // Punctuation splits words and is dropped, so it"s becomes the two terms it and s. Each
        // term is quoted and followed by * as a prefix match.
        assertEquals("\"foo\"* \"bar\"* \"baz\"* \"it\"* \"s\"*", Store.ftsQuery("  foo-bar* (baz) it\"s "));
        // Input made only of punctuation gives the empty query.
        assertEquals("", Store.ftsQuery(" *:^ "));
        Host.create("Rock-n-roll café\nopen late");
        // café is found by cafe, roll is found inside Rock-n-roll, and the stray ) is ignored,
        // giving one hit.
        assertEquals(1, NotesApp.store().searchNow("cafe roll)"));
        // Adding a term that no note contains drops the count to 0, so every term has to match.
        assertEquals(0, NotesApp.store().searchNow("cafe jazz"));
    }

    @Test public void titlesComeFromFrontMatterOrTheFirstLineAndPreviewsAreCut() {
        // The front-matter title wins over the first line. The preview skips the front matter and
        // joins the remaining lines with a space, keeping the # mark.
        assertArrayEquals(new String[]{"Plan", "# Heading body"},
                Store.titleAndPreview("---\ntitle: \"Plan\"\ntags: x\n---\n# Heading\nbody"));
        String line = "a".repeat(150);
        // Leading blank lines and spaces are skipped. The 150-character line gives a 120-character
        // title, and its other 30 characters start the preview before " next".
        assertArrayEquals(new String[]{"a".repeat(120), "a".repeat(30) + " next"},
                Store.titleAndPreview("\n\n  " + line + "\nnext"));
        // A long body's preview is cut to exactly 180 characters.
        assertEquals(180, Store.titleAndPreview("Title\n" + "word ".repeat(100))[1].length());
    }

    @Test public void historyKeepsOneVersionPerTenMinutesAndThreeInAll() {
        Store store = NotesApp.store();
        long id = Host.create("v0");
        for (int i = 1; i <= 5; i++) {
            String body = "v" + i;
            Host.<Long>wait(done -> store.save(id, body, done));
            // Only saves 1 to 3 are aged by 11 minutes, so saves 4 and 5 fall inside one
            // ten-minute window. The assertions expect three versions, newest first: v3 at index 0
            // and v1 at index 2.
            if (i < 4) age(store, "history", "saved", 11 * MINUTE);
        }
        List<Store.Version> versions = Host.wait(done -> store.history(id, done));
        assertEquals(3, versions.size());
        assertEquals("v3", Host.<String>wait(done -> store.historyBody(versions.get(0).id, done)));
        assertEquals("v1", Host.<String>wait(done -> store.historyBody(versions.get(2).id, done)));
    }

    @Test public void theTrashKeepsNotesThirtyDaysButNoEmptyOnes() throws Exception {
        // A fresh database file, so its trash holds only this test's notes and Host.reopen can
        // open the same file later.
        File db = new File(Files.createTempDirectory("trash").toFile(), "notes.db");
        Store store = Store.open(db);
        long folder = Host.wait(done -> store.addFolder("Gone soon", done));
        long old = Host.wait(done -> store.create(folder, "Old\nnote", 0, done));
        long empty = Host.wait(done -> store.create(0, "", 0, done));
        Host.wait(done -> store.delete(old, () -> done.done(null)));
        Host.wait(done -> store.delete(empty, () -> done.done(null)));
        // Both notes were deleted, but only the non-empty one is expected in the trash.
        assertEquals(1, store.trashList().size());
        Host.wait(done -> store.deleteFolder(folder, () -> done.done(null)));
        Object[] back = Host.wait(done -> store.restoreFromTrash(store.trashList().get(0).id, done));
        // Its folder was deleted while it sat in the trash, so the restored note must land in
        // folder 0; back[0] is its id.
        assertEquals(1, store.fullsNow("WHERE id = ? AND folder = 0", back[0]).size());

        long recent = Host.wait(done -> store.create(0, "Recent\nnote", 0, done));
        Host.wait(done -> store.delete((Long) back[0], () -> done.done(null)));
        // Runs before recent is deleted, so only the restored-and-deleted-again note is pushed
        // past 30 days.
        age(store, "trash", "deleted", 31 * DAY);
        Host.wait(done -> store.delete(recent, () -> done.done(null)));
        // The trash is listed from a reopened store; only the recent note is expected to remain.
        List<Store.TrashItem> left = Host.reopen(db).trashList();
        assertEquals(1, left.size());
        assertEquals("Recent", left.get(0).title);
    }

    @Test public void freshnessSaysHowFarTheBackupLagsBehind() {
        // Any large base time works; the cases below only vary the offsets from it.
        long newest = 1_000 * DAY;
        // By the call shapes, the first argument triggers the "Backup made" date line. The other
        // two are a time of the backup's content and of the newest local edit, and their gap is
        // put in words: equal gives nothing newer, 30 minutes gives under an hour, 47 h stays in
        // hours, and 50 h becomes 2 days. All zeros give "".
        assertEquals("", Backup.freshness(0, 0, newest));
        assertEquals("\nNothing here is newer than the backup", Backup.freshness(0, newest, newest));
        assertEquals("\nIt is under an hour behind your newest edit here", Backup.freshness(0, newest, newest + 30 * MINUTE));
        assertEquals("\nIt is 47 h behind your newest edit here", Backup.freshness(0, newest, newest + 47 * HOUR));
        assertEquals("\nIt is 2 days behind your newest edit here", Backup.freshness(0, newest, newest + 50 * HOUR));
        // The date is formatted with medium date and short time in the default locale, as Backup
        // is expected to do.
        String made = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new java.util.Date(newest));
        assertEquals("\nBackup made " + made, Backup.freshness(newest, 0, 0));
    }
}
