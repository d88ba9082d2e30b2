/*
 * Runs ScanImageActivity over local files. It checks the start page, the indicator dots that
 * follow the pager, the image loaded into a page, a long-press save into the images folder under
 * the shop's root directory with a media-scanner broadcast and a toast, a repeated save, and that
 * a short tap finishes the activity. A second test gives a missing path and expects the default
 * image and no dots.
 */
package com.fenvolin.jalbelor.album.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.fenvolin.jalbelor.album.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import testsupport.Fixtures;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ScanImageActivity start(ArrayList<String> urls, int startIndex) {
        // Opens at startIndex, with the indicator dots and the save option both turned on.
        Intent intent = new Intent(app, ScanImageActivity.class)
                .putStringArrayListExtra("urls", urls)
                .putExtra("startIndex", startIndex)
                .putExtra("isShowBottomCircles", true)
                .putExtra("hasSaveOption", true);
        return Robolectric.buildActivity(ScanImageActivity.class, intent).setup().get();
    }

    /**
     * instantiateItem alone does not give the fragment a view; finishUpdate lets the adapter
     * complete the page, after which getView is set.
     */
    private static ImageView pageImage(ViewPager pager, int position) {
        PagerAdapter adapter = pager.getAdapter();
        Fragment page = (Fragment) adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        return page.getView().findViewById(R.id.scan_image);
    }

    /**
     * The focused dot is the one whose bitmap is white at (8, 8). Returns -1 when no dot is.
     */
    private static int focusedDot(ViewGroup dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            BitmapDrawable dot = (BitmapDrawable) ((ImageView) dots.getChildAt(i)).getDrawable();
            if (dot.getBitmap().getPixel(8, 8) == Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the press on the main looper's clock for holdMillis: 1000 reads as a long press, 0 as
     * a tap. The 400 ms idle afterwards runs any delayed tap handling.
     */
    private static void touch(View view, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void pagesDotsSaveAndTap() throws Exception {
        File dir = new File(app.getFilesDir(), "scan");
        // Three files created through Fixtures.image's one-argument form; the page image is
        // expected to decode 64 wide.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(
                Fixtures.image(new File(dir, "a.jpg")), Fixtures.image(new File(dir, "b.jpg")), Fixtures.image(new File(dir, "c.jpg"))));
        ScanImageActivity activity = start(urls, 1);
        ViewPager pager = activity.findViewById(R.id.scan_pager);
        ViewGroup dots = activity.findViewById(R.id.crm_circle_group);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, dots.getChildCount());
        // Starting at 1 focuses dot 1 of 3.
        assertEquals(1, focusedDot(dots));

        pager.setCurrentItem(2);
        // Runs the page-change callbacks that move the focused dot.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, focusedDot(dots));

        final ImageView image = pageImage(pager, 2);
        Fixtures.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

        // A one-second press opens the dialog with the save entry.
        touch(image, 1000);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.crm_save_pic);
        assertNotNull(dialog);
        dialog.performClick();
        // The copy keeps the source's file name, c.jpg, under images/ in the shop root directory.
        File saved = new File(WDDeviceUtils.getVShopRootDir(app), "images/c.jpg");
        Fixtures.waitFor(saved::isFile);
        Fixtures.waitFor(() -> "已保存到相册(相册 > images)".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the last scan broadcast, so one sent for an earlier file cannot satisfy the check.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(saved.getAbsolutePath(), scan.getData().getPath());

        // a second save of the same name finds the file there and says so at once
        ShadowToast.reset();
        // The same dialog is shown again to reach its save entry once more.
        ShadowDialog.getLatestDialog().show();
        ShadowDialog.getLatestDialog().findViewById(R.id.crm_save_pic).performClick();
        // This time the toast is asserted without waiting.
        assertEquals("已保存到相册(相册 > images)", ShadowToast.getTextOfLatestToast());

        // A tap with no hold finishes the activity.
        touch(image, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableUrlKeepsTheDefaultImage() {
        ScanImageActivity activity = start(new ArrayList<>(Arrays.asList("/no/such/file.jpg")), 0);
        ViewPager pager = activity.findViewById(R.id.scan_pager);
        final ImageView image = pageImage(pager, 0);
        final View loading = ((View) image.getParent()).findViewById(R.id.image_loading);
        // Once the loading view is gone, the page must still show the default image, checked by
        // its expected colour.
        Fixtures.waitFor(() -> loading.getVisibility() == View.GONE);
        Drawable drawable = image.getDrawable();
        assertEquals(0xFFD8D8D8, ((BitmapDrawable) drawable).getBitmap().getPixel(4, 4));
        // With a single url no dots are added.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.crm_circle_group)).getChildCount());
    }
}
