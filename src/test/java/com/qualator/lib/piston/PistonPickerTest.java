/*
 * Exercises the picker end to end through Piston's builder: each test configures a request on a
 * host activity, takes the intent that request started from the host's shadow, builds the target
 * activity from it and drives its views. setUp fills a fresh media provider with five files whose
 * modified times fix the grid order (a1, a2, v.mp4, b1, b2.png, newest first), so a grid position
 * always names a known file. Nested screens are never launched for real; a test builds each one
 * from the captured intent and hands its result back with receiveResult. Loading finishes off the
 * main thread, so checks after a view change go through Fixtures.waitFor.
 */
package com.qualator.lib.piston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.entity.SelectedFile;
import com.qualator.lib.piston.internal.ui.AlbumPreviewActivity;
import com.qualator.lib.piston.internal.ui.SelectedPreviewActivity;
import com.qualator.lib.piston.internal.ui.adapter.PreviewPagerAdapter;
import com.qualator.lib.piston.internal.ui.adapter.AlbumMediaAdapter;
import com.qualator.lib.piston.internal.ui.widget.CheckView;
import com.qualator.lib.piston.ui.PistonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import testsupport.Fixtures;

/** Picking media and taking a photo through Piston's public API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PistonPickerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Host activity that every request is made from; its shadow records the intents and permission
     * requests the builder issues.
     */
    private FragmentActivity caller;
    /**
     * Absolute paths of the fixture files, compared with the paths the picker returns.
     */
    private String a1;
    private String a2;
    private String b1;
    private String gif;
    private String video;

    @Before
    public void setUp() throws Exception {
        // Must run before any media is added: it installs the provider the inserts go to and
        // clears FileProvider's cached roots from the previous test.
        Fixtures.mediaStore();
        File dcim = new File(app.getFilesDir(), "DCIM");
        a1 = Fixtures.image(new File(dcim, "a/a1.jpg"), 200, 100, Color.RED);
        a2 = Fixtures.image(new File(dcim, "a/a2.jpg"), 120, 90, Color.GREEN);
        b1 = Fixtures.image(new File(dcim, "b/b1.jpg"), 80, 80, Color.BLUE);
        // Written as a PNG but registered below with the GIF mime type, which is what the gif tag
        // and the GIF checks look at.
        gif = Fixtures.image(new File(dcim, "b/b2.png"), 40, 40, Color.YELLOW);
        video = new File(dcim, "b/v.mp4").getPath();
        // The video file only has to exist; the tests use its media row and duration, not its
        // contents.
        java.nio.file.Files.write(new File(video).toPath(), new byte[]{0, 0, 0, 24});
        // Modified times 500 down to 200 set the newest-first order: in image-only grids a1, a2,
        // b1, b2.png sit at positions 0 to 3, and when videos are listed v.mp4 (350) lands at
        // position 2.
        Fixtures.addMedia(a1, "image/jpeg", 500);
        Fixtures.addMedia(a2, "image/jpeg", 400);
        ContentValues duration = new ContentValues();
        duration.put(MediaStore.Video.VideoColumns.DURATION, 65000);
        // addMedia returns the inserted row's uri, so the duration can be set on that row; 65000
        // ms is what the video test expects to see as 01:05.
        app.getContentResolver().update(Fixtures.addMedia(video, "video/mp4", 350), duration, null, null);
        Fixtures.addMedia(b1, "image/jpeg", 300);
        Fixtures.addMedia(gif, "image/gif", 200);
        caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Granted so forResult starts the picker directly; the forIntent test denies it again to
        // see the permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the picker from the request the caller made and waits for its grid. */
    private PistonActivity open(int items) {
        // Takes the request the builder just issued and removes it from the shadow's queue, so
        // each open must follow exactly one forResult.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PistonActivity.class.getName(), request.getComponent().getClassName());
        PistonActivity picker = Robolectric.buildActivity(PistonActivity.class, request).setup().get();
        // Waits until the grid exists, its adapter holds the expected count and at least one cell
        // is laid out; looking up a cell by position returns null before layout.
        Fixtures.waitFor(() -> grid(picker) != null && grid(picker).getAdapter().getItemCount() == items
                && grid(picker).getChildCount() > 0);
        return picker;
    }

    private static RecyclerView grid(Activity picker) {
        return picker.findViewById(R.id.rv_media_exhibition);
    }

    /**
     * Null for positions not laid out yet, which is why callers wait on cell(...) != null after
     * switching albums.
     */
    private static AlbumMediaAdapter.MediaViewHolder cell(Activity picker, int position) {
        return (AlbumMediaAdapter.MediaViewHolder) grid(picker).findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks the cell's check mark, then runs one idle pass of the main looper so the selection
     * update, toast and counters are applied before the next assertion.
     */
    private static void check(Activity picker, int position) {
        cell(picker, position).mMediaGrid.checkView.performClick();
        Fixtures.waitFor(() -> true);
    }

    /**
     * Waits for the activity to finish, then asserts RESULT_OK and returns its result intent; used
     * for the picker and the previews alike.
     */
    private static Intent result(Activity activity) {
        Fixtures.waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void picksUpToTheLimitAcrossAlbums() {
        // At most two picks; count mode numbers the checks in pick order, and the gif tag marks
        // GIF cells.
        Piston.from(caller).choose().maxSelectable(2).countMode(true).gifTag(true).forResult(1);
        PistonActivity picker = open(4);
        assertEquals("所有图片", ((TextView) picker.findViewById(R.id.selected_album)).getText().toString());
        // Position 3 is b2.png, registered as image/gif, so it shows the tag; position 0 is a1, a
        // JPEG, which does not.
        assertEquals(View.VISIBLE, cell(picker, 3).mMediaGrid.findViewById(R.id.img_grid_gif).getVisibility());
        assertEquals(View.GONE, cell(picker, 0).mMediaGrid.findViewById(R.id.img_grid_gif).getVisibility());

        picker.findViewById(R.id.selected_album).performClick();
        RecyclerView albums = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The album list holds the all-media entry plus folders a and b, so three rows.
        Fixtures.waitFor(() -> albums.getChildCount() == 3);
        // Row 2 is folder b, which holds b1 and b2.png.
        assertEquals("b", ((TextView) albums.getChildAt(2).findViewById(R.id.album_name)).getText().toString());
        assertEquals("2", ((TextView) albums.getChildAt(2).findViewById(R.id.album_media_count)).getText().toString());
        albums.getChildAt(2).performClick();
        // Folder b lists b1 then b2.png, so position 0 below is b1.
        Fixtures.waitFor(() -> grid(picker).getAdapter().getItemCount() == 2 && cell(picker, 0) != null);
        assertEquals("b", ((TextView) picker.findViewById(R.id.selected_album)).getText().toString());
        check(picker, 0);

        picker.findViewById(R.id.selected_album).performClick();
        // The albums reference from the first opening is clicked again, so the same list view must
        // be shown again; row 1 is folder a, where position 1 is a2.
        albums.getChildAt(1).performClick();
        Fixtures.waitFor(() -> grid(picker).getAdapter().getItemCount() == 2 && cell(picker, 1) != null);
        check(picker, 1);
        CheckView second = cell(picker, 1).mMediaGrid.checkView;
        // a2 is the second pick overall, across two albums, so its check shows 2 and the done
        // button counts 2 of 2.
        assertEquals(2, second.getCheckedNum());
        assertEquals("完成(2/2)", ((TextView) picker.findViewById(R.id.btn_done)).getText().toString());

        // Position 0 is a1; a third pick exceeds the limit, so the limit toast appears and the
        // cell stays unchecked.
        check(picker, 0);
        assertEquals("最多只能选择2个文件", ShadowToast.getTextOfLatestToast());
        assertEquals(CheckView.UNCHECKED, cell(picker, 0).mMediaGrid.checkView.getCheckedNum());

        picker.findViewById(R.id.btn_done).performClick();
        Intent data = result(picker);
        // Paths come back in pick order, b1 before a2, not in grid order.
        assertEquals(Arrays.asList(b1, a2), Piston.forChoosePath(data));
        ArrayList<SelectedFile> files = Piston.forChooseFiles(data);
        assertEquals(2, files.size());
        assertEquals(a2, files.get(1).path);
        // Each SelectedFile carries a content uri alongside the file path.
        assertEquals("content", files.get(1).uri.getScheme());
        assertEquals(PistonConstants.EXTRA_RESULT_SRC_ALBUM, Piston.forChooseSrc(data));
    }

    @Test
    public void avatarModeReturnsTheTappedImageCompressed() {
        // Avatar mode hides the toolbar and check marks; a thumbnail tap returns at once, scaled
        // into the 50 by 50 bound.
        Piston.from(caller).choose().avatarMode(true).compress(50, 50, 80).forResult(1);
        PistonActivity picker = open(4);
        assertEquals(View.GONE, picker.findViewById(R.id.bottom_toolbar).getVisibility());
        assertEquals(View.GONE, cell(picker, 0).mMediaGrid.checkView.getVisibility());
        cell(picker, 0).mMediaGrid.getThumbnail().performClick();
        String path = Piston.forChoosePath(result(picker)).get(0);
        // Compression writes a new file instead of returning a1's own path.
        assertNotEquals(a1, path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // a1 is 200 by 100; fitting it into 50 by 50 keeps the 2:1 ratio, giving 50 by 25.
        assertEquals(50, options.outWidth);
        assertEquals(25, options.outHeight);
    }

    @Test
    public void theSelectionPreviewEditsAndAppliesBack() throws Exception {
        // Crop editing is enabled so the selection preview offers its edit button.
        Piston.from(caller).choose().maxSelectable(3).withEditOptions(PistonConstants.OPTION_CROP).forResult(1);
        PistonActivity picker = open(4);
        // Position 2 in the image-only grid is b1.
        check(picker, 2);
        picker.findViewById(R.id.btn_preview).performClick();
        // The preview button starts SelectedPreviewActivity for a result; this same intent is
        // passed to receiveResult later so the picker matches the reply to its request.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        SelectedPreviewActivity preview = Robolectric.buildActivity(SelectedPreviewActivity.class, request).setup().get();
        assertTrue(((CheckView) preview.findViewById(R.id.check_view)).isChecked());

        preview.findViewById(R.id.btn_preview_edit).performClick();
        Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
        // The edit request carries the picked item, b1, under EXTRA_RAW_FILE_ITEM.
        Item raw = edit.getParcelableExtra(PistonConstants.EXTRA_RAW_FILE_ITEM);
        assertEquals(b1, raw.path);
        String edited = Fixtures.image(new File(app.getFilesDir(), "edited.jpg"));
        // Feeds back an edit result naming a new file; the pick must stay checked afterwards.
        shadowOf(preview).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra(PistonConstants.EXTRA_EDITED_FILE_PATH, edited));
        assertTrue(((CheckView) preview.findViewById(R.id.check_view)).isChecked());

        preview.findViewById(R.id.button_apply).performClick();
        // The preview's result carries the edited selection back to the picker.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, result(preview));
        // Finishing the picker returns the edited file's path in place of b1's.
        assertEquals(Arrays.asList(edited), Piston.forChoosePath(result(picker)));
    }

    @Test
    public void aTappedImageOpensTheAlbumPreviewWhoseChoiceComesBack() {
        // withPathCheck is on; the last assertion checks the uri built for the returned file.
        Piston.from(caller).choose().maxSelectable(3).withPathCheck(true).forResult(1);
        PistonActivity picker = open(4);
        // Position 1 is a2; without avatar mode a thumbnail tap opens the album preview instead of
        // returning.
        cell(picker, 1).mMediaGrid.getThumbnail().performClick();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(AlbumPreviewActivity.class.getName(), request.getComponent().getClassName());
        AlbumPreviewActivity preview = Robolectric.buildActivity(AlbumPreviewActivity.class, request).setup().get();
        androidx.viewpager.widget.ViewPager pager = preview.findViewById(R.id.pager);
        Fixtures.waitFor(() -> pager.getAdapter().getCount() == 4);
        // The pager holds all four grid items and opens at the tapped position.
        assertEquals(1, pager.getCurrentItem());
        // Checking in the preview selects a2, which apply then hands back to the picker.
        preview.findViewById(R.id.check_view).performClick();
        preview.findViewById(R.id.button_apply).performClick();
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, result(preview));
        Intent data = result(picker);
        assertEquals(Arrays.asList(a2), Piston.forChoosePath(data));
        // Stripping the trailing row id leaves the external files collection path, so the uri is
        // built on that collection.
        assertEquals(MediaStore.Files.getContentUri("external").getPath(),
                Piston.forChooseFiles(data).get(0).uri.getPath().replaceAll("/\\d+$", ""));
    }

    @Test
    public void videoModeShowsVideosThatDoNotMixWithImages() {
        // videoMode adds videos to the image grid; at most two picks.
        Piston.from(caller).choose().videoMode(true).maxSelectable(2).forResult(1);
        // Five items: the four images plus v.mp4 at position 2.
        PistonActivity picker = open(5);
        TextView length = cell(picker, 2).mMediaGrid.findViewById(R.id.video_duration);
        assertEquals(View.VISIBLE, length.getVisibility());
        // 65000 ms is shown as minutes and seconds, 01:05.
        assertEquals("01:05", length.getText().toString());
        // a1 and then the video: the video is refused with the mixed-type toast and stays
        // unchecked.
        check(picker, 0);
        check(picker, 2);
        assertEquals("不能同时选择图片和视频", ShadowToast.getTextOfLatestToast());
        assertTrue(!cell(picker, 2).mMediaGrid.checkView.isChecked());
        // Unchecking a1 empties the selection, after which the video is accepted.
        check(picker, 0);
        check(picker, 2);
        picker.findViewById(R.id.btn_done).performClick();
        assertEquals(Arrays.asList(video), Piston.forChoosePath(result(picker)));

        // With images off only the video is listed; the next open consumes the request this call
        // made.
        Piston.from(caller).choose().imageMode(false).videoMode(true).forResult(1);
        PistonActivity videos = open(1);
        cell(videos, 0).mMediaGrid.getThumbnail().performClick();
        Intent request = shadowOf(videos).getNextStartedActivityForResult().intent;
        AlbumPreviewActivity preview = Robolectric.buildActivity(AlbumPreviewActivity.class, request).setup().get();
        androidx.viewpager.widget.ViewPager pager = preview.findViewById(R.id.pager);
        Fixtures.waitFor(() -> pager.getAdapter().getCount() == 1);
        // The preview's current page is the video item.
        assertEquals(video, ((PreviewPagerAdapter) pager.getAdapter()).getItemAt(pager.getCurrentItem()).path);
    }

    @Test
    public void forIntentGivesThePickerWithoutAskingForPermission() {
        // With storage permission denied, forIntent still returns the intent, and neither starts
        // anything nor asks for permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = Piston.from(caller).choose().maxSelectable(5).forIntent();
        assertEquals(PistonActivity.class.getName(), intent.getComponent().getClassName());
        // Builder options travel as intent extras, here the limit under STATE_MAX_SELECTABLE.
        assertEquals(5, intent.getIntExtra(PistonConstants.STATE_MAX_SELECTABLE, 0));
        assertNull(shadowOf(caller).getNextStartedActivity());
        assertNull(shadowOf(caller).getLastRequestedPermission());

        // forResult under the same denial asks for the permission; the idle pass gives that
        // request time to be recorded.
        Piston.from(caller).choose().forResult(1);
        Fixtures.waitFor(() -> true);
        assertNotEquals(PistonActivity.class.getName(), shadowOf(caller).getNextStartedActivityForResult().intent.getComponent());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(caller).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void captureStartsTheCameraAndNamesItsFile() throws Exception {
        // capture starts the camera straight from the host with request code 5.
        Piston.from(caller).capture(5);
        ShadowActivity.IntentForResult camera = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(5, camera.requestCode);
        android.net.Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri uses the library's FileProvider authority; clearing FileProvider's cache
        // in setUp lets it resolve against this test's files folder.
        assertEquals("com.fenvolin.jalbelor.album.piston.fileprovider", output.getAuthority());
        // Writes a photo where the camera would, at the recorded capture path; forCaptureFile then
        // reports that path and the same uri.
        Fixtures.image(new File(Piston.forCapturePath()));
        assertEquals(output, Piston.forCaptureFile().uri);
        assertEquals(Piston.forCapturePath(), Piston.forCaptureFile().path);
        assertTrue(new File(Piston.forCapturePath()).length() > 0);
    }

    @Test
    public void theCameraTileOfThePickerReturnsThePhoto() throws Exception {
        // The camera feature is declared so the grid gains its camera tile.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Piston.from(caller).choose().withCamera(true).forResult(1);
        // Five items: the camera tile at position 0 ahead of the four images.
        PistonActivity picker = open(5);
        grid(picker).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PistonActivity.REQUEST_CODE_CAPTURE, camera.requestCode);
        String photo = Fixtures.image(new File(Piston.forCapturePath()));
        // The camera result has no data; the picker still returns the photo at the capture path.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent data = result(picker);
        assertEquals(PistonConstants.EXTRA_RESULT_SRC_CAMERA, Piston.forChooseSrc(data));
        assertEquals(Arrays.asList(photo), Piston.forChoosePath(data));
        // Returning the photo also sends a media scanner broadcast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
