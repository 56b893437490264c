package net.fenmeno.notes;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notes list (MainActivity) and the jobs it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test public void startsThroughTheManifestAndListsAStoredNote() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NotesApp);
        long[] id = {0};
        NotesApp.store().create(0, "Groceries\nmilk and eggs", 0, v -> id[0] = v);
        Host.until(() -> id[0] > 0);
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Host.until(() -> Host.texts(screen).contains("Groceries\nmilk and eggs"));
        assertTrue(Host.texts(screen).contains("1 note"));
    }
}
