/*
 * Renders the home-screen widget from the store's note listing. Both the system update callback
 * and refresh() go through draw(), which asks the store for its list and builds one RemoteViews
 * inside the store's callback: a new-note button, a title strip and up to five rows, each with a
 * bold title, an optional one-line preview and its own open intent. onUpdate keeps the broadcast
 * open with goAsync until that callback finishes.
 */
package net.fenmeno.notes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The home-screen widget: up to five notes from the store listing, plus a + that opens a blank
 * note. Taps open the editor on that note; the title opens the app.
 */
public final class NotesWidget extends AppWidgetProvider {

    /**
     * Row view ids in display order; the array length caps how many notes are shown.
     */
    static final int[] ROWS = {
        R.id.w_row0, R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4
    };

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive in case the store callback runs after onUpdate
        // returns; pending.finish is run from draw's finally block.
        final var pending = goAsync();
        draw(ctx.getApplicationContext(), mgr, ids, pending::finish);
    }

    /** Ask every live widget to repaint. */
    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, NotesWidget.class));
            if (ids != null && ids.length > 0) draw(ctx.getApplicationContext(), mgr, ids, null);
        } catch (RuntimeException ignored) {}
    }

    /**
     * done runs once the callback's work ends, whether it succeeded or threw a RuntimeException;
     * refresh passes null.
     */
    private static void draw(Context ctx, AppWidgetManager mgr, int[] ids, Runnable done) {
        NotesApp.store().list(notes -> {
            try {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_notes);
                // + : open a blank note straight into the editor.
                v.setOnClickPendingIntent(R.id.w_new, PendingIntent.getActivity(ctx, 1,
                    new Intent("net.fenmeno.notes.NEW").setClass(ctx, EditorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // Title strip: open the app.
                v.setOnClickPendingIntent(R.id.w_title, PendingIntent.getActivity(ctx, 2,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                v.setViewVisibility(R.id.w_empty, notes.isEmpty() ? View.VISIBLE : View.GONE);
                for (int i = 0; i < ROWS.length; i++) {
                    // With three notes, rows 3 and 4 are set GONE; the empty label shows only when
                    // the list is empty.
                    if (i >= notes.size()) { v.setViewVisibility(ROWS[i], View.GONE); continue; }
                    Store.Row n = notes.get(i);
                    SpannableStringBuilder line = new SpannableStringBuilder();
                    // The bold span covers only the pin prefix and title, because it is set before
                    // the preview is appended.
                    String title = n.title != null && !n.title.trim().isEmpty()
                        ? n.title.trim() : "Untitled";
                    line.append(n.pinned ? "📌 " : "").append(title);
                    line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Newlines become spaces so the preview stays on one line; a 120-character
                    // preview shows its first 90 characters plus "…".
                    String preview = n.text == null ? "" : n.text.replace('\n', ' ').trim();
                    if (!preview.isEmpty())
                        line.append("\n").append(preview.length() > 90
                            ? preview.substring(0, 90) + "…" : preview);
                    v.setViewVisibility(ROWS[i], View.VISIBLE);
                    v.setTextViewText(ROWS[i], line);
                    // A per-note data URI keeps each row's PendingIntent distinct.
                    Intent open = new Intent(ctx, EditorActivity.class)
                        .putExtra("id", n.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse("pnotes://note/" + n.id));
                    // Request codes 100 to 104 stay apart from the new-note (1) and title (2)
                    // codes.
                    v.setOnClickPendingIntent(ROWS[i], PendingIntent.getActivity(ctx, 100 + i, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                // One RemoteViews goes to every id, so all widget instances show the same listing.
                mgr.updateAppWidget(ids, v);
            } catch (RuntimeException ignored) {
            } finally {
                if (done != null) done.run();
            }
        });
    }
}
