/*
 * Checks the standalone image preview reached through Piston.from(...).preview(): three
 * single-colour JPEGs of widths 30, 40 and 50 are passed as paths or uris with a start position.
 * The tests read the page indicator and find pages by decoded bitmap width, since width is what
 * tells the images apart. Pages decode asynchronously, so page lookups go through
 * Fixtures.waitFor.
 */
package com.qualator.lib.piston;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.qualator.lib.piston.internal.ui.widget.elastic.ElasticImageView;
import com.qualator.lib.piston.ui.PistonPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import testsupport.Fixtures;

/** Previewing images given as paths or uris. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PistonPreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Widths 30, 40 and 50, all 30 high, so a page's bitmap width tells which image it holds.
     */
    private ArrayList<String> paths() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            paths.add(Fixtures.image(new File(app.getFilesDir(), "p" + i + ".jpg"), 30 + 10 * i, 30, Color.CYAN));
        }
        return paths;
    }

    private PistonPreviewActivity open(FragmentActivity caller) {
        // The preview is started with a plain startActivity, not for a result, so the next plain
        // started intent is taken.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(PistonPreviewActivity.class, intent).setup().get();
    }

    private static String indicator(PistonPreviewActivity preview) {
        return ((TextView) preview.findViewById(R.id.tv_preview_indicator)).getText().toString();
    }

    /** The page of the pager that shows an image of that width, or null. */
    private static ElasticImageView page(PistonPreviewActivity preview, int width) {
        ViewPager pager = preview.findViewById(R.id.vp_preview_images);
        // Only pages the ViewPager has created are its children, so this returns null until the
        // wanted page exists and its bitmap is set.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ElasticImageView page = (ElasticImageView) pager.getChildAt(i);
            if (page.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == width) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void pathsOpenAtThePositionWithItsIndicator() throws Exception {
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Piston.from(caller).preview().withPath(paths(), 1);
        PistonPreviewActivity preview = open(caller);
        // Start position 1 shows as the one-based 2/3.
        assertEquals("2/3", indicator(preview));
        Fixtures.waitFor(() -> page(preview, 40) != null);
        ViewPager pager = preview.findViewById(R.id.vp_preview_images);
        ElasticImageView second = page(preview, 40);
        // Zooming a page and then moving away must reset its scale to 1.
        second.setScale(2f);
        pager.setCurrentItem(2);
        assertEquals("3/3", indicator(preview));
        assertEquals(1f, second.getScale(), 0.01f);
    }

    @Test
    public void urisOpenTooAndAPositionOutOfRangeStartsAtTheFirst() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths()) {
            uris.add(Uri.fromFile(new File(path)));
        }
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Position 7 is beyond the three uris, so the preview starts at the first image, width 30.
        Piston.from(caller).preview().withUri(uris, 7);
        PistonPreviewActivity preview = open(caller);
        assertEquals("1/3", indicator(preview));
        Fixtures.waitFor(() -> page(preview, 30) != null);
    }
}
