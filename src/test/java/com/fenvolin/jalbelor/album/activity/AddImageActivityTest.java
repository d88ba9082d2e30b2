/*
 * Robolectric tests that drive the album picker activity end to end. setUp writes three decodable
 * JPEGs into two folders and registers them through Fixtures. Each test starts the activity with
 * extras, waits until the grid is filled, then acts through clicks and activity results fed back
 * through the shadow. Results are read from the finish code and the imgs string list. Gallery
 * picks must come back as shrunk copies in a temp folder, and the grid holds three images plus one
 * extra tile when camera or barcode is on.
 */
package com.fenvolin.jalbelor.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolin.jalbelor.album.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Fixtures;

/** Choosing images grouped by folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String c1;
    private String c2;
    private String d1;

    @Before
    public void setUp() throws Exception {
        Fixtures.mediaStore();
        File root = new File(app.getFilesDir(), "sdcard");
        // Two images in Camera and one in Download, so the folder list has the all-images entry
        // plus two folders, the 3 that openFolder checks.
        c1 = Fixtures.image(new File(root, "Camera/c1.jpg"), 400, 300, Color.RED);
        c2 = Fixtures.image(new File(root, "Camera/c2.jpg"), 300, 400, Color.GREEN);
        d1 = Fixtures.image(new File(root, "Download/d1.jpg"), 200, 200, Color.BLUE);
        Fixtures.addMedia(c1, "image/jpeg", 300);
        Fixtures.addMedia(c2, "image/jpeg", 200);
        Fixtures.addMedia(d1, "image/jpeg", 100);
    }

    private AddImageActivity start(Intent extras, int cells) {
        // limitWidth 100 is the bound assertFormatted later checks on both sides of each returned
        // image.
        Intent intent = new Intent(app, AddImageActivity.class).putExtras(extras).putExtra("limitWidth", 100);
        AddImageActivity activity = Robolectric.buildActivity(AddImageActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.album_imgs_view);
        // Waits for both the adapter count and the laid-out child views, because cell and tap read
        // child views directly.
        Fixtures.waitFor(() -> grid.getCount() == cells && grid.getChildCount() == cells);
        return activity;
    }

    private static View cell(Activity activity, int position) {
        return ((GridView) activity.findViewById(R.id.album_imgs_view)).getChildAt(position);
    }

    private static void tap(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.album_imgs_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void select(Activity activity, int position) {
        // Clicks the check mark inside a cell, which toggles selection; tapping the whole cell is
        // a separate action.
        cell(activity, position).findViewById(R.id.select_img_view).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void openFolder(AddImageActivity activity, int index, int cells) {
        activity.findViewById(R.id.title_with_icon_name).performClick();
        ListView folders = activity.findViewById(R.id.album_listview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.album_listlayout).getVisibility());
        assertEquals(3, folders.getAdapter().getCount());
        // Index 0 is the all-images entry; the tests use 1 for Camera and 2 for Download, as the
        // title checks confirm.
        folders.performItemClick(null, index, index);
        GridView grid = activity.findViewById(R.id.album_imgs_view);
        Fixtures.waitFor(() -> grid.getCount() == cells && grid.getChildCount() == cells);
    }

    private static List<String> images(Activity activity) {
        // The result is read only after the activity finishes, and it must be RESULT_OK, including
        // for the empty list from the H5 back test.
        Fixtures.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringArrayListExtra("imgs");
    }

    /** A formatted copy: in the temp folder, no wider than limitWidth. */
    private static void assertFormatted(String path) {
        assertTrue(path, path.contains("/temp/"));
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        // A positive width makes a failed decode, which reports -1, fail the check; both sides
        // must fit within limitWidth.
        assertTrue(options.outWidth > 0 && options.outWidth <= 100 && options.outHeight <= 100);
    }

    @Test
    public void foldersAndMultiSelectUpToTheLimit() {
        Intent extras = new Intent().putExtra("mode", 1).putExtra("max", 2);
        AddImageActivity activity = start(extras, 3);
        assertEquals("所有图片", text(activity, R.id.title_with_icon_name));

        openFolder(activity, 2, 1);
        assertEquals("Download", text(activity, R.id.title_with_icon_name));
        // Selections carry across folders: d1 from Download, then c1 from Camera, already reach
        // the maximum of 2.
        select(activity, 0);
        openFolder(activity, 1, 2);
        assertEquals("Camera", text(activity, R.id.title_with_icon_name));
        select(activity, 0);
        select(activity, 1);
        // The third pick is refused with a toast, the counter stays at 2/2, and the first Camera
        // cell keeps its mark.
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", text(activity, R.id.complete_view));
        assertTrue(cell(activity, 0).findViewById(R.id.select_img_view).isSelected());

        activity.findViewById(R.id.complete_view).performClick();
        List<String> images = images(activity);
        assertEquals(2, images.size());
        // Both picks, d1 and c1, come back as resized copies rather than as the originals.
        images.forEach(AddImageActivityTest::assertFormatted);
    }

    @Test
    public void modeZeroReturnsTheTappedImageAtOnce() {
        AddImageActivity activity = start(new Intent().putExtra("mode", 0), 3);
        // In mode 0 the check marks are hidden, and a single tap finishes with that image at once.
        assertEquals(View.GONE, cell(activity, 1).findViewById(R.id.select_img_view).getVisibility());
        tap(activity, 1);
        List<String> images = images(activity);
        assertEquals(1, images.size());
        assertFormatted(images.get(0));
        // The returned path differs from c2's path because a formatted copy is returned.
        assertNotEquals(c2, images.get(0));
    }

    @Test
    public void theCameraTileComesFirstAndItsPhotoIsReturned() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture intent and reports storage as mounted, so the
        // camera tile can launch.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With camera on, the grid holds four cells, and the camera tile takes position 0.
        AddImageActivity activity = start(new Intent().putExtra("camera", true), 4);
        tap(activity, 0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1101, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 640x480 image at the output uri's path before RESULT_OK is delivered, so the
        // activity has a photo to format and return.
        Fixtures.image(new File(output.getPath()), 640, 480, Color.MAGENTA);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        List<String> images = images(activity);
        assertEquals(1, images.size());
        assertFormatted(images.get(0));
    }

    @Test
    public void previewOpensBrowseImageAndBothAnswersAreHandled() {
        AddImageActivity activity = start(new Intent().putExtra("mode", 1).putExtra("max", 3), 3);
        select(activity, 0);
        activity.findViewById(R.id.preview_view).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowseImageActivity.class.getName(),
                app.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        // The preview request carries only the current selection, c1 from the first cell.
        assertEquals(Arrays.asList(c1), request.getStringArrayListExtra("imgs"));

        // backFlag "0" replaces the selection with the returned list: c2 and d1 are now selected,
        // so the counter reads 2/3, the c2 cell is marked and the c1 cell is not.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("backFlag", "0")
                .putStringArrayListExtra("imgs", new ArrayList<>(Arrays.asList(c2, d1))));
        Fixtures.waitFor(() -> true);
        assertEquals("完成(2/3)", text(activity, R.id.complete_view));
        assertTrue(cell(activity, 1).findViewById(R.id.select_img_view).isSelected());
        assertTrue(!cell(activity, 0).findViewById(R.id.select_img_view).isSelected());

        // backFlag "1" finishes with the preview's list exactly as given; "/formatted.jpg" is
        // passed on without being formatted again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("backFlag", "1")
                .putStringArrayListExtra("imgs", new ArrayList<>(Arrays.asList("/formatted.jpg"))));
        assertEquals(Arrays.asList("/formatted.jpg"), images(activity));
    }

    @Test
    public void theCodeScanTileAsksTheScannerPageAndReturnsItsText() {
        // With barcode on, the scan tile sits at position 0 and launches an intent with the
        // UNIScanCodeService action.
        AddImageActivity activity = start(new Intent().putExtra("barcode", true), 4);
        tap(activity, 0);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("UNIScanCodeService", scan.intent.getAction());
        assertEquals(1102, scan.requestCode);
        // A cancelled scan keeps the picker open with its four cells.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertTrue(!activity.isFinishing());
        assertEquals(4, ((GridView) activity.findViewById(R.id.album_imgs_view)).getCount());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("text", "6901234567892"));
        // Scanned text comes back as a single entry prefixed with "text:".
        assertEquals(Arrays.asList("text:6901234567892"), images(activity));
    }

    @Test
    public void backFromH5ReturnsAnEmptyList() {
        AddImageActivity activity = start(new Intent().putExtra("from", "from_H5"), 3);
        // Coming from H5, the back key finishes with RESULT_OK and an empty imgs list instead of
        // just closing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(images(activity).isEmpty());
    }
}
