/*
 * Opens ImageEditActivity through the Piston builder, with crop, drawing and text enabled on a
 * 300x200 grey source. It tests undo after a brush stroke, text stickers that are added, edited
 * and dragged onto the delete bar, rotating and then cropping before saving a new JPEG recorded in
 * MediaStore, and a crop window held to the image's corner. setUp takes the intent the builder
 * started from a caller activity and waits until the wall has a background bitmap and a non-empty
 * drawable rect, because every test works in those coordinates.
 */
package com.qualator.lib.piston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.qualator.lib.piston.internal.ui.ImageEditActivity;
import com.qualator.lib.piston.internal.ui.widget.edit.GraffitiWall;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.Sticker;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import testsupport.Fixtures;

/** Editing an image: drawing, text stickers, rotating and cropping, saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PistonEditTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String source;
    private ImageEditActivity editor;
    private GraffitiWall wall;

    @Before
    public void setUp() throws Exception {
        // Sets up the MediaStore fixture that the saved image's row is later read from.
        Fixtures.mediaStore();
        source = Fixtures.image(new File(app.getFilesDir(), "edit/source.jpg"), 300, 200, Color.LTGRAY);
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The builder starts the editor from the caller; its intent is taken from the shadow and
        // launched by hand.
        Piston.from(caller).edit()
                .withEditOptions(PistonConstants.OPTION_CROP | PistonConstants.OPTION_DRAWING | PistonConstants.OPTION_TEXT)
                .withPath(source);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        editor = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
        wall = editor.findViewById(R.id.gw_image_edit);
        Fixtures.waitFor(() -> wall.getBackgroundBitmap() != null && wall.getDrawableRect().width() > 0);
    }

    @SuppressWarnings("unchecked")
    private List<Sticker> stickers() throws ReflectiveOperationException {
        Field field = GraffitiWall.class.getDeclaredField("stickers");
        field.setAccessible(true);
        return (List<Sticker>) field.get(wall);
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // All events in one gesture share the down time, while the event time is the current
        // uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock so posted and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void enterText(String text) {
        // Types into the latest dialog and presses done, then idles briefly so the change reaches
        // the wall.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_add_text_words)).setText(text);
        dialog.findViewById(R.id.btn_add_text_done).performClick();
        idle(10);
    }

    @Test
    public void aStrokeEnablesUndo() {
        View undo = editor.findViewById(R.id.iv_edit_undo);
        // Undo starts disabled. One stroke inside the drawn image enables it, and undoing that
        // single stroke disables it again.
        assertFalse(undo.isEnabled());
        editor.findViewById(R.id.ib_edit_brush).performClick();
        assertTrue(editor.findViewById(R.id.ib_edit_brush).isSelected());
        Rect image = wall.getDrawableRect();
        long down = SystemClock.uptimeMillis();
        // Offsets from the drawable rect keep the stroke on the image itself rather than on the
        // margin around it.
        touch(wall, MotionEvent.ACTION_DOWN, down, image.left + 10, image.top + 10);
        touch(wall, MotionEvent.ACTION_MOVE, down, image.left + 60, image.top + 40);
        touch(wall, MotionEvent.ACTION_UP, down, image.left + 60, image.top + 40);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
    }

    @Test
    public void textStickersAreAddedEditedAndDraggedOntoTheDeleteBar() throws Exception {
        editor.findViewById(R.id.ib_edit_text).performClick();
        // Text made only of spaces adds no sticker.
        enterText("   ");
        assertTrue(stickers().isEmpty());

        editor.findViewById(R.id.ib_edit_text).performClick();
        enterText("你好");
        assertEquals(1, stickers().size());
        TextSticker sticker = (TextSticker) stickers().get(0);
        float x = sticker.getCenter().x;
        float y = sticker.getCenter().y;

        long down = SystemClock.uptimeMillis();
        // A tap on the sticker's centre reopens the dialog filled with its current text. Entering
        // new text changes that same sticker instead of adding a second one.
        touch(wall, MotionEvent.ACTION_DOWN, down, x, y);
        touch(wall, MotionEvent.ACTION_UP, down, x, y);
        assertEquals("你好", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_add_text_words)).getText().toString());
        enterText("再见");
        assertEquals("再见", sticker.getText());

        View bar = editor.findViewById(R.id.ll_del_sticker_bar);
        down = SystemClock.uptimeMillis();
        // The drag starts from the same centre, saved before the edit.
        touch(wall, MotionEvent.ACTION_DOWN, down, x, y);
        Thread.sleep(200); // the wall tells a drag from a tap by the wall clock
        touch(wall, MotionEvent.ACTION_MOVE, down, x, y + 5);
        // After a small move and an idle the delete bar is visible.
        idle(300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The vertical middle of the bar. Dragging there and lifting removes the sticker.
        float overBar = bar.getBottom() - bar.getHeight() / 2f;
        touch(wall, MotionEvent.ACTION_MOVE, down, x, overBar);
        touch(wall, MotionEvent.ACTION_UP, down, x, overBar);
        assertTrue(stickers().isEmpty());
    }

    @Test
    public void rotateAndCropChangeTheImageAndDoneSavesANewJpeg() throws Exception {
        editor.findViewById(R.id.ib_edit_crop).performClick();
        idle(300);
        // Rotating turns the 300x200 background into 200x300.
        editor.findViewById(R.id.ib_crop_rotate).performClick();
        idle(300);
        assertEquals(200, wall.getBackgroundBitmap().getWidth());
        assertEquals(300, wall.getBackgroundBitmap().getHeight());
        Fixtures.waitFor(() -> true);
        // Confirming the crop window as it stands still leaves a bitmap smaller than 200x300 in
        // both directions.
        editor.findViewById(R.id.ib_crop_confirm).performClick();
        idle(300);
        Bitmap cropped = wall.getBackgroundBitmap();
        assertTrue(cropped.getWidth() < 200 && cropped.getHeight() < 300);

        editor.findViewById(R.id.btn_edit_done).performClick();
        Fixtures.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The saved file has a new path and the cropped width, decodes as JPEG, and differs from
        // the source byte for byte.
        String edited = Piston.forEditedPath(shadowOf(editor).getResultIntent());
        assertNotEquals(source, edited);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edited, options);
        assertEquals(cropped.getWidth(), options.outWidth);
        assertEquals("image/jpeg", options.outMimeType);
        assertFalse(Arrays.equals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(new File(edited).toPath())));
        // The first MediaStore image row must name the edited file, so the save also inserted a
        // row.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(edited).getName(), row.getString(0));
        }
    }

    @Test
    public void aCropWindowDraggedToTheImagesCornerCropsFromThere() {
        editor.findViewById(R.id.ib_edit_crop).performClick();
        idle(300);
        Rect image = wall.getDrawableRect();
        View overlay = editor.findViewById(R.id.cv_image_edit_overlay);
        long down = SystemClock.uptimeMillis();
        // Presses the crop window's top-left corner, read from the static Edge coordinates, and
        // drags 20 pixels beyond the image's corner.
        touch(overlay, MotionEvent.ACTION_DOWN, down, Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate());
        touch(overlay, MotionEvent.ACTION_MOVE, down, image.left - 20, image.top - 20);
        touch(overlay, MotionEvent.ACTION_UP, down, image.left - 20, image.top - 20);
        // Both edges stop at the image's left and top, within half a pixel, instead of following
        // the finger out.
        assertEquals(image.left, Edge.LEFT.getCoordinate(), 0.5f);
        assertEquals(image.top, Edge.TOP.getCoordinate(), 0.5f);
        editor.findViewById(R.id.ib_crop_confirm).performClick();
        idle(300);
        Bitmap cropped = wall.getBackgroundBitmap();
        // Without a rotation the crop comes out smaller than 300x200 in both directions.
        assertTrue(cropped.getWidth() < 300 && cropped.getHeight() < 200);
    }
}
