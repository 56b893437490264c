/*
 * Drives the home-screen widget, the Quick Settings tile and the launcher shortcut inside
 * Robolectric, and checks what each shows and which activity each starts. The widget test fills
 * the store through Host and NotesApp.store(), calls NotesWidget.refresh, and reads the drawn rows
 * back through text(). Clicks are checked as the next activity started on the shadow application.
 * The tile test puts a proxy into the tile's private service field to catch the PendingIntent it
 * starts. The shortcut test rebuilds the shortcut's Intent from its XML resource and opens
 * EditorActivity with it.
 */
package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

/** The app's parts outside its screens: the home-screen widget, the Quick Settings tile, the shortcut. */
@RunWith(RobolectricTestRunner.class)
public class OutsideTest {
    /**
     * The Robolectric application, used to reach AppWidgetManager and to read which activities
     * were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null for a row that is not VISIBLE, so null in the assertions means the row is
     * hidden; a visible but empty TextView gives "" instead.
     */
    private static String text(View widget, int id) {
        TextView v = widget.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test public void theWidgetShowsTheNewestNotesAndOpensThem() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The host calls onUpdate outside a broadcast, where goAsync() has nothing to give.
        try { widgets.createWidget(NotesWidget.class, R.layout.widget_notes); } catch (NullPointerException expected) { }
        // The widget created just above is the only one registered for NotesWidget, so index 0 is
        // its id.
        int id = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, NotesWidget.class))[0];
        NotesWidget.refresh(app);
        // A hidden first row means the store has no notes yet, so the empty message must be
        // showing.
        Host.until(() -> text(widgets.getViewFor(id), R.id.w_row0) == null);
        assertEquals("No notes yet. Tap + to start one.", text(widgets.getViewFor(id), R.id.w_empty));

        // A 120-character second line checks that row previews are cut: the assertion on row 1
        // expects only 90 of the x's, followed by "…".
        Host.create("Older\n" + "x".repeat(120));
        // The pinned note is created after the older one, yet it is expected in row 0 with a 📌
        // prefix, ahead of the older note.
        NotesApp.store().setPinned(Host.create("Pinned plan\nsoon"), true);
        // Waits until the pin is stored, so the refresh below already sees it.
        Host.until(() -> NotesApp.store().fullsNow("WHERE pinned = 1").size() == 1);
        NotesWidget.refresh(app);
        Host.until(() -> "📌 Pinned plan\nsoon".equals(text(widgets.getViewFor(id), R.id.w_row0)));
        View w = widgets.getViewFor(id);
        assertEquals(null, text(w, R.id.w_empty));
        assertEquals("Older\n" + "x".repeat(90) + "…", text(w, R.id.w_row1));
        // Only two notes exist, so the third row stays hidden.
        assertEquals(null, text(w, R.id.w_row2));

        w.findViewById(R.id.w_new).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("net.fenmeno.notes.NEW", opened.getAction());
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        w.findViewById(R.id.w_title).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        w.findViewById(R.id.w_row1).performClick();
        // The older note is the only unpinned one, so the first result of this query is its id,
        // which row 1's click must pass as the "id" extra.
        long older = NotesApp.store().fullsNow("WHERE pinned = 0").get(0).id;
        assertEquals(older, shadowOf(app).getNextStartedActivity().getLongExtra("id", -1));

        // A note deleted in the app leaves the widget when the main screen comes back, while the
        // store's reader is still busy, as it can be on a phone.
        Host.wait(done -> NotesApp.store().delete(older, () -> done.done(null)));
        CountDownLatch busy = new CountDownLatch(1);
        // Queues a task that blocks the store's reader until the latch is released, so any work
        // queued on the reader after it must wait.
        NotesApp.store().reader.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        Host.main();
        // Releasing the reader only after the main screen has come back makes the widget update
        // run late; the deleted note's row must still disappear.
        busy.countDown();
        Host.until(() -> text(widgets.getViewFor(id), R.id.w_row1) == null);
    }

    @Test public void theTileShowsItsLabelAndOpensANewNoteAfterUnlocking() throws Exception {
        NewNoteTile tile = Robolectric.buildService(NewNoteTile.class).create().get();
        // The tile's label, icon and state are checked only after onStartListening.
        tile.onStartListening();
        assertEquals("New note", tile.getQsTile().getLabel());
        assertEquals(R.drawable.ic_shortcut_new, tile.getQsTile().getIcon().getResId());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // The system's Quick Settings service, which the host does not have.
        PendingIntent[] started = {null};
        // TileService keeps the system service in the private field mService; a dynamic proxy for
        // IQSService goes there instead. Its handler records args[1] of any startActivity call as
        // the PendingIntent and returns null for every call.
        Field service = android.service.quicksettings.TileService.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(tile, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IQSService.class},
                (p, m, args) -> { if (m.getName().equals("startActivity")) started[0] = (PendingIntent) args[1]; return null; }));
        // With the device locked, onClick has to unlock first; the assertion after it expects the
        // tile to report unlocked.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        assertFalse(tile.isLocked());
        Intent opened = shadowOf(started[0]).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        // The editor is opened for folder 0, read from the "folder" extra with -1 as the fallback.
        assertEquals(0L, opened.getLongExtra("folder", -1));
    }

    @Test public void theLauncherShortcutOpensABlankNote() throws Exception {
        Intent shortcut = null;
        // Walks the shortcut XML's events. Each <intent> tag replaces shortcut, so the last one
        // wins, and shortcut stays null if the XML has none.
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        // The namespace URI of the android: attributes, which getAttributeValue needs to find
        // them.
        String android = "http://schemas.android.com/apk/res/android";
        while (xml.next() != XmlResourceParser.END_DOCUMENT)
            if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("intent"))
                shortcut = new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shortcut).setup().get();
        View screen = editor.getWindow().getDecorView();
        // The editor's text area is found by its type, not by an id.
        io.github.rosemoe.sora.widget.CodeEditor code =
                (io.github.rosemoe.sora.widget.CodeEditor) Host.find(screen, v -> v instanceof io.github.rosemoe.sora.widget.CodeEditor);
        Host.until(code::isEditable);
        assertTrue(Host.texts(screen).contains("New note"));
        // A blank note means the code editor opens with no text at all.
        assertEquals("", code.getText().toString());
    }
}
