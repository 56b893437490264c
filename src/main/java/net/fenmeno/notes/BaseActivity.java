package net.fenmeno.notes;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/** Base for screens that honour the app lock: blocks screenshots while the
 *  lock is on and asks for the device credential until unlocked. Without a
 *  secure device lock there is nothing to ask for, so the app counts as unlocked. */
abstract class BaseActivity extends Activity {
    private static final int REQ_UNLOCK = 4711;
    private boolean asking;

    static boolean lockOn() { return NotesApp.prefs().getBoolean("lock", false); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE is set only when the window is created, so switching the lock on takes
        // effect for new screens.
        if (lockOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override protected void onResume() {
        super.onResume();
        // The asking flag stops a second prompt when onResume runs again as the credential screen
        // returns.
        if (lockOn() && !NotesApp.get().unlocked && !asking) {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // With no secure device lock there is no credential to confirm, so the app counts as
            // unlocked.
            if (km == null || !km.isDeviceSecure()) { NotesApp.get().unlocked = true; return; }
            Intent i = km.createConfirmDeviceCredentialIntent("P-Notes is locked", "Unlock to see your notes");
            if (i == null) { NotesApp.get().unlocked = true; return; }
            asking = true;
            startActivityForResult(i, REQ_UNLOCK);
        }
    }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req != REQ_UNLOCK) { super.onActivityResult(req, res, data); return; }
        asking = false;
        // unlocked lives on the app object, so one unlock covers every screen until it is reset.
        if (res == Activity.RESULT_OK) NotesApp.get().unlocked = true;
        else finishAffinity(); // credential not confirmed: close the task
    }
}
