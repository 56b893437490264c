package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Pictures in notes: Editor › Insert picture…, the preview, and backups. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {
    private EditorActivity editor;
    private View screen;
    private CodeEditor code;

    private void openNewNote() {
        editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        screen = editor.getWindow().getDecorView();
        code = (CodeEditor) Host.find(screen, v -> v instanceof CodeEditor);
        Host.until(() -> code.isEditable());
    }

    private void pick(File picked) {
        Host.menu(screen, "Insert picture…");
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** A camera's portrait photo: 3000 × 1500 pixels, tagged "rotate 90". */
    private static File picture() throws Exception {
        Bitmap b = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(f);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return f;
    }

    @Test public void aPickedPictureIsStoredAndShownInThePreview() throws Exception {
        openNewNote();
        pick(picture());
        Host.until(() -> code.getText().toString().contains("att:"));
        String name = code.getText().toString().replaceAll("(?s).*att:([^)]+)\\).*", "$1");
        assertTrue(Attach.NAME.matcher(name).matches());
        byte[] jpeg = Files.readAllBytes(Attach.file(editor, name).toPath());
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1024, stored.getWidth());
        assertEquals(2048, stored.getHeight());

        Host.menu(screen, "Preview (Markdown)");
        TextView preview = (TextView) Host.find(screen, v -> v instanceof TextView && v.getParent() instanceof android.widget.ScrollView);
        Host.until(() -> preview.getText() instanceof Spanned
                && ((Spanned) preview.getText()).getSpans(0, preview.length(), ImageSpan.class).length == 1);
    }

    @Test public void aFileThatIsNotAPictureIsRefused() throws Exception {
        openNewNote();
        File text = File.createTempFile("notes", ".png");
        Files.writeString(text.toPath(), "just words");
        pick(text);
        Host.until(() -> "Couldn't add that picture".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());
    }

    @Test public void backupAndRestoreCarryThePicture() throws Exception {
        openNewNote();
        pick(picture());
        Host.until(() -> code.getText().toString().contains("att:"));
        String name = code.getText().toString().replaceAll("(?s).*att:([^)]+)\\).*", "$1");
        Host.until(() -> NotesApp.store().listNow() == 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = main.getWindow().getDecorView();
        File zip = File.createTempFile("backup", ".zip");
        Host.menu(list, "Back up all notes…");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Host.until(() -> "Backed up 1 notes and 1 pictures".equals(ShadowToast.getTextOfLatestToast()));

        // Empty the app: the note (and its trash entry) and the picture go.
        long id = NotesApp.store().fullsNow("").get(0).id;
        Host.wait(done -> NotesApp.store().delete(id, () -> NotesApp.store().purgeTrash(-1, () -> done.done(null))));
        assertTrue(Attach.file(main, name).delete());

        Host.menu(list, "Restore from a backup…");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restored 1 notes and 1 pictures"));
        assertTrue(Attach.file(main, name).isFile());
        assertTrue(NotesApp.store().fullsNow("").get(0).body.contains("att:" + name));
    }
}
