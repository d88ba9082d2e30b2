/*
 * Checks ThumbnailLoader's contract. The first request returns null and later hands the drawable
 * to the callback on the main looper, along with the tag. A repeat request returns the cached
 * drawable at once. A request whose stale check says true delivers nothing. The callback asserts
 * its thread and its tag on every call, so a delivery from a worker thread fails the test.
 */
package com.fenvolin.jalbelor.album.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import testsupport.Fixtures;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest {

    @Test
    public void loadsOnceOnTheMainThreadThenFromMemoryAndSkipsStaleTags() throws Exception {
        Fixtures.mediaStore();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A 600x400 red source; the assertion below expects a drawable 400 wide from it.
        String path = Fixtures.image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t/a.jpg"), 600, 400, Color.RED);
        List<Drawable> delivered = new ArrayList<>();
        ThumbnailLoader loader = ThumbnailLoader.getInstance();
        ThumbnailLoader.ImageCallback callback = (tag, drawable) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            assertEquals("tag", tag);
            delivered.add(drawable);
        };

        // A null return means nothing was cached yet and a load has started.
        assertNull(loader.loadDrawable(90, resolver, "tag", path, callback, tag -> false));
        Fixtures.waitFor(() -> delivered.size() == 1);
        assertEquals(400, delivered.get(0).getIntrinsicWidth());
        // The second call returns the very object already delivered, straight from memory.
        assertSame(delivered.get(0), loader.loadDrawable(90, resolver, "tag", path, callback, tag -> false));

        // With the stale check returning true, nothing new arrives even after a real sleep and a
        // wait, so the count stays at 1.
        assertNull(loader.loadDrawable(0, resolver, "tag", path, callback, tag -> true));
        Thread.sleep(200);
        Fixtures.waitFor(() -> true);
        assertEquals(1, delivered.size());
        assertNotNull(delivered.get(0));
    }
}
