package net.fenmeno.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helpers: run the host's main loop while the store's threads work, and read and tap the screen. */
final class Host {
    private Host() {}

    /** Runs the main looper, 10 ms at a time, until ok holds; fails after 20 s. */
    static void until(BooleanSupplier ok) { until(ok, 20_000); }

    static void until(BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
            // The real 10 ms sleep lets the store's threads work; idling moves the main looper
            // clock 10 ms and runs what is due then, delayed posts included.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Makes the store call, handing it a callback, and waits for the value that it is called with. */
    static <T> T wait(java.util.function.Consumer<Store.Cb<T>> call) {
        // Arrays, since the callback lambda can only capture effectively final locals; the
        // separate flag lets a null value still count as done.
        Object[] got = {null};
        boolean[] done = {false};
        call.accept(v -> { got[0] = v; done[0] = true; });
        until(() -> done[0]);
        @SuppressWarnings("unchecked") T out = (T) got[0];
        return out;
    }

    /** A note made through the store, as the app makes one; returns its id. */
    static long create(String body) {
        return wait(done -> NotesApp.store().create(0, body, 0, done));
    }

    /** The store on this file as a new start of the app opens it. */
    static Store reopen(java.io.File db) throws Exception {
        // Store keeps opened stores in a static map, ALL, keyed by file path; the entry for this
        // file is removed before it is opened again.
        java.lang.reflect.Field all = Store.class.getDeclaredField("ALL");
        all.setAccessible(true);
        ((java.util.Map<?, ?>) all.get(null)).remove(db.getPath());
        return Store.open(db);
    }

    /** The main screen, opened as the launcher opens it. */
    static View main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /** Every shown text under v, one per line. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // A hidden view and everything under it add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty TextViews are skipped, so they add no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The first view under v that ok accepts, or null. */
    static View find(View v, Predicate<View> ok) {
        // Depth first, with the view itself tested before its children, so a matching parent wins
        // over them.
        if (ok.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View got = find(((ViewGroup) v).getChildAt(i), ok);
            if (got != null) return got;
        }
        return null;
    }

    /** The shown view whose text or description starts with this. */
    static View view(View screen, String label) {
        // String.valueOf turns a missing description into "null". Prefix matching lets "Work" find
        // "Work ▾"; the first match wins.
        return find(screen, v -> v.getVisibility() == View.VISIBLE
                && (String.valueOf(v.getContentDescription()).startsWith(label)
                || v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)));
    }

    /** Taps the screen's ⋮ and then the menu item with this title. */
    static void menu(View screen, String title) {
        view(screen, "More").performClick();
        pick(title);
    }

    /** Taps the item whose title starts with this in the popup menu that is showing. */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().startsWith(title)) {
                // Calls the menu's listener directly with the item, as a tap on it would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Waits for the dialog whose title starts with this. */
    static AlertDialog dialog(String title) {
        // Only the latest dialog is checked, so a dialog under a newer one is never found.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).startsWith(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item at this place in the dialog whose title starts with title. */
    static void item(String title, int which) {
        shadowOf(dialog(title)).clickOnItem(which);
    }

    /** Types the answer into the dialog's field and taps its first button. */
    static void answer(String title, String text) {
        AlertDialog d = dialog(title);
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the latest toast starts with this text. */
    static void toast(String text) {
        // String.valueOf keeps a missing toast from throwing; a toast from an earlier step with
        // the same start also satisfies this.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }
}
