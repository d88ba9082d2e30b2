/*
 * Test helpers shared by the Piston tests: writing single-colour image files, registering them in
 * a media provider installed for the test, and pumping the main looper until asynchronous work
 * reaches the expected state. mediaStore must run before addMedia, since the inserts go to the
 * provider it sets up. image only writes the file; nothing registers it until addMedia is called.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test input and waiting for work that the screens do off the main thread. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Writes a JPEG of one colour and returns its path. */
    public static String image(File file, int width, int height, int color) throws IOException {
        // Creates missing folders so nested fixture paths such as DCIM/a/a1.jpg can be written
        // directly.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // The format follows the file name: a .png name gives PNG, anything else JPEG, at
            // quality 90.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    public static String image(File file) throws IOException {
        // 64 by 48 blue, for tests that only need a decodable file.
        return image(file, 64, 48, Color.BLUE);
    }

    /**
     * Puts the media store stand-in in place of the device's, and makes FileProvider forget the
     * folders of the previous test, which it keeps in a static cache.
     */
    public static void mediaStore() throws ReflectiveOperationException {
        // Registers MediaStoreProvider under the media authority, so content resolver inserts and
        // queries on MediaStore uris reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Read by reflection because the field is private; the static map is cleared in place.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Adds a file to the media store; a larger modified time sorts it first. */
    public static Uri addMedia(String path, String mimeType, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        // Video mime types go to the video table and everything else to images, which decides
        // which queries see the row.
        Uri table = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline; each round idles the main looper before testing, so a condition met
        // by pending tasks returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Short sleeps give background threads time to post their results before the next
                // idle pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown TextView under root whose text equals text, or null. */
    public static TextView findText(View root, String text) {
        // A match needs equal text and a shown view, so hidden TextViews are skipped; children are
        // searched depth first, in order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
