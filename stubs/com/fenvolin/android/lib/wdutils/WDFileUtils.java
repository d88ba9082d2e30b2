// Stand-in for the host's file helpers.
package com.fenvolin.android.lib.wdutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WDFileUtils {
    private WDFileUtils() {
    }

    /** Copies source over target; false when either cannot be used. */
    public static boolean copyFile(String source, String target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
