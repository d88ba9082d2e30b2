/*
 * Drives BrowseImageActivity over grey 300x200 files. It checks the page title, the selection
 * toggle and its limit, and the two ways out. Done returns the selected images rescaled to
 * limitWidth, with backFlag "1". Back returns the selection's original paths, with backFlag "0".
 * The selection box is read from the private field selectView by reflection, because the tests
 * need its selected state for the current page. A file that fails to decode stops done with a
 * toast and leaves the activity open.
 */
package com.fenvolin.jalbelor.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenvolin.jalbelor.album.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Fixtures;

/** Browsing images and toggling their selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes the shown list, the preselected list, the selection limit, the start page, and a
     * limitWidth of 100 that done scales to.
     */
    private BrowseImageActivity start(ArrayList<String> shown, ArrayList<String> selected, int max, int position) {
        Intent intent = new Intent(app, BrowseImageActivity.class).putStringArrayListExtra("showImgs", shown)
                .putStringArrayListExtra("imgs", selected).putExtra("max", max).putExtra("preViewPos", position)
                .putExtra("limitWidth", 100);
        return Robolectric.buildActivity(BrowseImageActivity.class, intent).setup().get();
    }

    /**
     * Reads the private selectView field, so renaming it breaks every test here with a
     * NoSuchFieldException.
     */
    private static View selectBox(BrowseImageActivity activity) throws ReflectiveOperationException {
        java.lang.reflect.Field field = BrowseImageActivity.class.getDeclaredField("selectView");
        field.setAccessible(true);
        return (View) field.get(activity);
    }

    private static String title(Activity activity, String text) {
        // Returns the text when it appears anywhere in the window and null otherwise, so
        // assertNotNull checks that it is present.
        return Fixtures.findText(activity.getWindow().getDecorView(), text) == null ? null : text;
    }

    private static Intent result(Activity activity) {
        // Waits for the activity to finish and insists on RESULT_OK before handing back the result
        // intent.
        Fixtures.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private ArrayList<String> images() throws Exception {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            images.add(Fixtures.image(new File(app.getFilesDir(), "browse/" + i + ".jpg"), 300, 200, Color.GRAY));
        }
        return images;
    }

    @Test
    public void togglesUpToTheLimitAndDoneReturnsFormattedImages() throws Exception {
        // Opens on page 1 of 3 with a limit of 2, so the title reads 2/3.
        BrowseImageActivity activity = start(images(), new ArrayList<>(), 2, 1);
        ViewPager pager = activity.findViewById(R.id.gallery);
        assertNotNull(title(activity, "2/3"));
        View box = selectBox(activity);
        // Selects image 1. On page 2 the box reads unselected, since it shows the current page's
        // state, and a click selects image 2.
        box.performClick();
        assertTrue(box.isSelected());
        pager.setCurrentItem(2);
        assertNotNull(title(activity, "3/3"));
        assertFalse(box.isSelected());
        box.performClick();
        pager.setCurrentItem(0);
        // A third selection goes over the limit of 2: it is refused with a toast, and the box
        // stays unselected.
        box.performClick();
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isSelected());

        activity.findViewById(R.id.complete_view).performClick();
        Intent data = result(activity);
        assertEquals("1", data.getStringExtra("backFlag"));
        List<String> formatted = data.getStringArrayListExtra("imgs");
        // Both selections come back. The 300-wide source is checked to come back exactly 100 wide,
        // matching limitWidth.
        assertEquals(2, formatted.size());
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(formatted.get(1), options);
        assertEquals(100, options.outWidth);
    }

    @Test
    public void backReturnsTheSelectionUnformatted() throws Exception {
        ArrayList<String> images = images();
        // Preselecting image 0 and opening on page 0 shows the box already selected.
        BrowseImageActivity activity = start(images, new ArrayList<>(Arrays.asList(images.get(0))), 2, 0);
        assertTrue(selectBox(activity).isSelected());
        // Back keeps the original path and does no scaling.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent data = result(activity);
        assertEquals("0", data.getStringExtra("backFlag"));
        assertEquals(Arrays.asList(images.get(0)), data.getStringArrayListExtra("imgs"));
    }

    @Test
    public void anUndecodableImageIsRefused() throws Exception {
        File broken = new File(app.getFilesDir(), "browse/broken.jpg");
        broken.getParentFile().mkdirs();
        // Three bytes that are no image format, so decoding fails.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        BrowseImageActivity activity = start(new ArrayList<>(Arrays.asList(broken.getPath())), new ArrayList<>(), 1, 0);
        activity.findViewById(R.id.complete_view).performClick();
        // The toast is waited for instead of being checked at once, and the activity must not
        // finish.
        Fixtures.waitFor(() -> "有图片已损坏，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
