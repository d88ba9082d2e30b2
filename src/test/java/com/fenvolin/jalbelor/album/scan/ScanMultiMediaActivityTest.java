/*
 * Opens ScanMultiMediaActivity with one image and one video, and checks that each page shows its
 * entry's faceUrl. The image page shows it in scan_image, while the video page's root view is
 * itself the ImageView for the cover. Both pages are created before one finishUpdate, and the test
 * then waits until both centre pixels have their expected colours.
 */
package com.fenvolin.jalbelor.album.scan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.model.MultiMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import testsupport.Fixtures;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanMultiMediaActivityTest {

    /**
     * Returns 0 until a BitmapDrawable is set. 0 never equals red or green, so the wait keeps
     * polling.
     */
    private static int centrePixel(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void imagePageShowsTheImageAndVideoPageTheCover() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MultiMediaInfo image = new MultiMediaInfo();
        // 40x40 PNGs in two colours; PNG is lossless, so the centre pixels match exactly.
        image.faceUrl = Fixtures.image(new File(app.getFilesDir(), "m/photo.png"), 40, 40, Color.RED);
        MultiMediaInfo video = new MultiMediaInfo();
        video.isVideo = true;
        video.videoId = "v1";
        video.faceUrl = Fixtures.image(new File(app.getFilesDir(), "m/cover.png"), 40, 40, Color.GREEN);
        ArrayList<MultiMediaInfo> urls = new ArrayList<>();
        urls.add(image);
        urls.add(video);
        // The list travels as Parcelable extras under "urls".
        Intent intent = new Intent(app, ScanMultiMediaActivity.class).putParcelableArrayListExtra("urls", urls);

        ScanMultiMediaActivity activity = Robolectric.buildActivity(ScanMultiMediaActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.multi_scan_pager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getCount());
        Fragment imagePage = (Fragment) adapter.instantiateItem(pager, 0);
        Fragment videoPage = (Fragment) adapter.instantiateItem(pager, 1);
        adapter.finishUpdate(pager);
        final ImageView photo = imagePage.getView().findViewById(R.id.scan_image);
        // The video page's root view is cast straight to ImageView.
        final ImageView cover = (ImageView) videoPage.getView();
        Fixtures.waitFor(() -> centrePixel(photo) == Color.RED && centrePixel(cover) == Color.GREEN);
    }
}
