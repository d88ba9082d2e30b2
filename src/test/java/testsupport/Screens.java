/*
 * Each test drives one album or picker screen under Robolectric with native graphics, then saves
 * what the window draws as a PNG under target/screens. Inputs are one-colour JPEG files written
 * under the app's files folder. The two picker tests also fill a media store through gallery(). A
 * screen's intent is either built here with its extras, or produced by letting a bare caller
 * activity start the screen through the library's builder and taking the intent Robolectric
 * recorded. Some tests click a grid cell, save the screen again, and then open the next screen
 * from the intent that click started.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.fenvolin.jalbelor.album.activity.AddImageActivity;
import com.fenvolin.jalbelor.album.activity.ArrangeImageActivity;
import com.fenvolin.jalbelor.album.activity.BrowseImageActivity;
import com.fenvolin.jalbelor.album.model.MultiMediaInfo;
import com.fenvolin.jalbelor.album.scan.ScanImageActivity;
import com.fenvolin.jalbelor.album.scan.ScanMultiMediaActivity;

import com.qualator.lib.piston.Piston;
import com.qualator.lib.piston.PistonConstants;
import com.qualator.lib.piston.internal.ui.AlbumPreviewActivity;
import com.qualator.lib.piston.internal.ui.ImageEditActivity;
import com.qualator.lib.piston.ui.PistonActivity;
import com.qualator.lib.piston.ui.PistonPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start command: `mvn -q test -Dtest=Screens` starts each screen from its intent with input
 * made here, under Robolectric as the host, and saves what it shows in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screens {

    /**
     * The Robolectric application is shared by every helper. Its files folder holds the generated
     * photos, and its package manager is changed in the picker test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks Fixtures.image for a 480 by 360 image of one colour at screens/<name> under the files
     * folder, and wraps the path it returns in a File. A name with a slash, such as Camera/p0.jpg,
     * puts the image in a subfolder.
     */
    private File photo(String name, int color) throws Exception {
        return new File(Fixtures.image(new File(app.getFilesDir(), "screens/" + name), 480, 360, color));
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB_8888 bitmap and writes it as a PNG at
     * quality 100 to target/screens/<name>.png, relative to the working directory. The assertion
     * fails the test when compress reports false.
     */
    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a width or height of 0, so the view must be laid out
        // before the bitmap is made.
        Fixtures.waitFor(() -> root.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use. The result is not checked because the folder may
        // already exist.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screen " + out.getAbsolutePath());
    }

    /** A media store with photos in two folders. */
    private void gallery() throws Exception {
        // The media store is set up before any entry is added to it.
        Fixtures.mediaStore();
        int[] colors = {Color.rgb(30, 120, 200), Color.rgb(200, 80, 30), Color.rgb(40, 160, 60), Color.rgb(200, 160, 40)};
        // i 0 and 1 give Camera/p0.jpg and Camera/p1.jpg, and i 2 and 3 give Download/p2.jpg and
        // Download/p3.jpg. The last argument is 100 - i, so p0 gets 100 and p3 gets 97.
        for (int i = 0; i < colors.length; i++) {
            Fixtures.addMedia(photo((i < 2 ? "Camera/" : "Download/") + "p" + i + ".jpg", colors[i]).getPath(), "image/jpeg", 100 - i);
        }
    }

    private Activity start(Class<? extends Activity> screen, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The shot is named after the
        // class, so a later save(activity, "PistonActivity") or save(activity, "AddImageActivity")
        // replaces the first picture with the state after the click.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        save(activity, screen.getSimpleName());
        return activity;
    }

    /** Lets the image loads finish before the screen is drawn. */
    private static void settle() throws InterruptedException {
        // Each of 30 rounds calls waitFor with a condition that is already true and then sleeps 20
        // ms, so the loop lasts at least 600 ms before anything is drawn.
        for (int i = 0; i < 30; i++) {
            Fixtures.waitFor(() -> true);
            Thread.sleep(20);
        }
    }

    @Test
    public void scanImage() throws Exception {
        // Three photos in the order a, b, c. startIndex 1 is the position of b.jpg in this list.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(photo("a.jpg", Color.rgb(30, 120, 200)).getPath(),
                photo("b.jpg", Color.rgb(200, 80, 30)).getPath(), photo("c.jpg", Color.rgb(40, 160, 60)).getPath()));
        Intent intent = new Intent(app, ScanImageActivity.class).putStringArrayListExtra("urls", urls)
                .putExtra("startIndex", 1).putExtra("isShowBottomCircles", true).putExtra("hasSaveOption", true);
        // Builds the activity by hand rather than through start(), with the same settle and save
        // under the class name.
        Activity activity = Robolectric.buildActivity(ScanImageActivity.class, intent).setup().get();
        settle();
        save(activity, "ScanImageActivity");
    }

    @Test
    public void scanMultiMedia() throws Exception {
        MultiMediaInfo image = new MultiMediaInfo();
        image.faceUrl = photo("photo.jpg", Color.rgb(200, 160, 40)).getPath();
        MultiMediaInfo video = new MultiMediaInfo();
        video.isVideo = true;
        video.videoId = "v1";
        video.faceUrl = photo("cover.jpg", Color.rgb(120, 40, 160)).getPath();
        // putParcelableArrayListExtra needs MultiMediaInfo to be Parcelable. The list holds the
        // image entry first and then the video entry, whose cover path is in faceUrl.
        Intent intent = new Intent(app, ScanMultiMediaActivity.class)
                .putParcelableArrayListExtra("urls", new ArrayList<>(Arrays.asList(image, video)))
                .putExtra("isShowBottomCircles", true);
        Activity activity = Robolectric.buildActivity(ScanMultiMediaActivity.class, intent).setup().get();
        settle();
        save(activity, "ScanMultiMediaActivity");
    }

    @Test
    public void pistonPickerAndAlbumPreview() throws Exception {
        gallery();
        // Declares FEATURE_CAMERA_ANY in Robolectric's package manager before the picker is built,
        // because the intent below asks for withCamera(true).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // A bare FragmentActivity serves as the caller that the builder takes. The picker itself
        // is started from the intent that forIntent() returns.
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = Piston.from(caller).choose().maxSelectable(3).countMode(true).withCamera(true).forIntent();
        Activity picker = start(PistonActivity.class, intent);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // needs the settle inside start() to have run. The cast would fail on null.
        androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(com.qualator.lib.piston.R.id.rv_media_exhibition);
        ((com.qualator.lib.piston.internal.ui.adapter.AlbumMediaAdapter.MediaViewHolder) grid.findViewHolderForAdapterPosition(2))
                .mMediaGrid.checkView.performClick();
        settle();
        save(picker, "PistonActivity");
        ((com.qualator.lib.piston.internal.ui.adapter.AlbumMediaAdapter.MediaViewHolder) grid.findViewHolderForAdapterPosition(1))
                .mMediaGrid.getThumbnail().performClick();
        // The thumbnail click makes the picker start a screen for a result. Robolectric records
        // that start instead of launching it, and the recorded intent is used here to open
        // AlbumPreviewActivity. If nothing was recorded, getNextStartedActivityForResult gives
        // null and this line throws.
        start(AlbumPreviewActivity.class, shadowOf(picker).getNextStartedActivityForResult().intent);
    }

    @Test
    public void pistonPreview() throws Exception {
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Two file URIs, with 1 passed below as the index, which is the position of u2.jpg.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(photo("u1.jpg", Color.rgb(90, 60, 200))),
                Uri.fromFile(photo("u2.jpg", Color.rgb(200, 60, 90)))));
        Piston.from(caller).preview().withUri(uris, 1);
        // withUri started the preview from the caller. Robolectric only recorded it, and
        // getNextStartedActivity returns that intent for start().
        start(PistonPreviewActivity.class, shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void imageEdit() throws Exception {
        // The media store is prepared before the edit screen starts from the recorded intent.
        Fixtures.mediaStore();
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Piston.from(caller).edit().withEditOptions(PistonConstants.OPTION_ALL).withPath(photo("edit.jpg", Color.rgb(60, 140, 160)).getPath());
        start(ImageEditActivity.class, shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void addAndBrowseImages() throws Exception {
        gallery();
        Activity picker = start(AddImageActivity.class, new Intent(app, AddImageActivity.class)
                .putExtra("mode", 1).putExtra("max", 3).putExtra("camera", true).putExtra("sample", "https://pages.example/sample"));
        android.widget.GridView grid = picker.findViewById(com.fenvolin.jalbelor.album.R.id.album_imgs_view);
        // getChildAt counts visible children, which match adapter positions only while the grid
        // sits at its top. Index 2 is therefore the third cell, whose select view is clicked.
        grid.getChildAt(2).findViewById(com.fenvolin.jalbelor.album.R.id.select_img_view).performClick();
        settle();
        save(picker, "AddImageActivity");
        // Clicks the fourth cell (position 3, id 3), which should record a started activity for a
        // result, read on the next line.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent browse = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Copies the recorded intent with its extras and sets BrowseImageActivity as its
        // component, so the browse screen opens with what the picker sent.
        start(BrowseImageActivity.class, new Intent(browse).setClass(app, BrowseImageActivity.class));
    }

    @Test
    public void arrangeImages() throws Exception {
        // The media extra is a JSON array built by hand: a video entry with its cover as both
        // addresses, then goods0 to goods2 with mImgType 1. That makes four entries, under max_img
        // 9. Paths are inserted without escaping, so they must not contain a quote or a backslash.
        StringBuilder media = new StringBuilder("[{\"isVideo\":true,\"videoId\":\"v1\",\"auditStatus\":0,\"mAddress\":\"");
        String cover = photo("cover.jpg", Color.rgb(90, 90, 90)).getPath();
        media.append(cover).append("\",\"mBigPicAddress\":\"").append(cover).append("\"}");
        int[] colors = {Color.rgb(30, 120, 200), Color.rgb(200, 80, 30), Color.rgb(40, 160, 60)};
        for (int i = 0; i < colors.length; i++) {
            String path = photo("goods" + i + ".jpg", colors[i]).getPath();
            media.append(",{\"mImgType\":1,\"mAddress\":\"").append(path).append("\",\"mBigPicAddress\":\"").append(path).append("\"}");
        }
        start(ArrangeImageActivity.class, new Intent(app, ArrangeImageActivity.class).putExtra("media", media.append("]").toString())
                .putExtra("title", "商品图片").putExtra("max_img", 9));
    }
}
