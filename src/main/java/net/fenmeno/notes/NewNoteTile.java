/*
 * Quick Settings tile that opens EditorActivity for a new note with folder 0. While the panel
 * listens, the tile is shown inactive with its label and icon; a tap launches the editor and
 * collapses the panel, asking for an unlock first on a locked device.
 */
package net.fenmeno.notes;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Quick Settings tile that opens the editor for a new note. */
public class NewNoteTile extends TileService {

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(Tile.STATE_INACTIVE);
        tile.setLabel(getString(R.string.new_note));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_new));
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // NEW_TASK is needed to start an activity from a service context.
        Intent intent = new Intent(this, EditorActivity.class)
            .putExtra("folder", 0L)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Runnable launch = () -> {
            if (Build.VERSION.SDK_INT >= 34) {
                // API 34 and up launch through the PendingIntent overload.
                startActivityAndCollapse(PendingIntent.getActivity(this, 7, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                //noinspection deprecation
                startActivityAndCollapse(intent);
            }
        };
        // The editor opens only after the user unlocks.
        if (isLocked()) unlockAndRun(launch); else launch.run();
    }
}
