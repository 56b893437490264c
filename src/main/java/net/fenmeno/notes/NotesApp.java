package net.fenmeno.notes;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import net.fenmeno.crash.CrashCapture;

/**
 * Holds the one store and the foreground state for the whole process.
 */
public class NotesApp extends Application {
    private static NotesApp app;
    private Store store;
    private int started = 0;
    private long backgroundAt = 0;

    static NotesApp get() { return app; }
    static Store store() { return app.store; }
    static SharedPreferences prefs() { return app.getSharedPreferences("notes", MODE_PRIVATE); }

    /** Cleared when the app comes back after more than 30 seconds in the background. */
    boolean unlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        CrashCapture.install(this);
        store = Store.open(getDatabasePath("notes.db"));
        applyNight();
        // Foreground tracking: auto-lock and telling Sync whether the app is in front.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {
                // Only the first started activity counts as coming to the foreground, so moving
                // between activities neither relocks nor signals Sync.
                if (started++ == 0) {
                    // backgroundAt stays 0 until the first time the app goes to the background, so
                    // a cold start never clears unlocked here.
                    if (backgroundAt > 0 && System.currentTimeMillis() - backgroundAt > 30_000)
                        unlocked = false;
                    Sync.foreground(true);
                }
            }
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {
                // The time is taken when the last activity stops; the 30-second lock window is
                // measured from this point.
                if (--started == 0) { backgroundAt = System.currentTimeMillis(); Sync.foreground(false); }
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    // ---- Appearance: System / Light / Dark, applied to the whole process via UiModeManager. ----

    /** 0 System (default), 1 Light, 2 Dark. */
    static int nightPref() { return prefs().getInt("night", 0); }

    /** Push the saved preference to the system. */
    static void applyNight() {
        // setApplicationNightMode exists only from API 31; earlier versions always follow the
        // system setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return; // follow system
        UiModeManager um = app.getSystemService(UiModeManager.class);
        int m = nightPref();
        // Any stored value other than 1 or 2 falls back to following the system.
        int mode = m == 1 ? UiModeManager.MODE_NIGHT_NO
            : m == 2 ? UiModeManager.MODE_NIGHT_YES
            : UiModeManager.MODE_NIGHT_AUTO;
        um.setApplicationNightMode(mode);
    }
}
