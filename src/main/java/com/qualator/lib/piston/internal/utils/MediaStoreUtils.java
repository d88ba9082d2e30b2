/*
 * Saves images into the shared media store, choosing the storage location by Android version. On
 * Android 10 (Q) and later, a row is inserted with a RELATIVE_PATH. On older versions, the row
 * gets an absolute DATA path under the external storage folder "wd_media", and that directory is
 * created first. insertImageWithCallback builds on insertImage: it opens an output stream on the
 * returned uri and lets the caller write the bytes. It removes the row if writing throws, and
 * before Q it broadcasts a media scan of the same computed path.
 */
package com.qualator.lib.piston.internal.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Android媒体库适配工具类 <br/>
 */
public class MediaStoreUtils {

    private static String TAG = "MediaStoreUtils";
    /**
     * Top-level folder under external storage that every pre-Q path is placed in.
     */
    private static String DIR_NAME = "wd_media";

    /**
     * 通知媒体存储库更新路径
     */
    public static boolean notifyMediaStore(Context context, String path) {
        return notifyMediaStore(context, new File(path));
    }

    /**
     * 通知媒体存储库更新路径
     */
    public static boolean notifyMediaStore(Context context, File file) {
        if (file == null) return false;
        try {
            // Returns true once the scan broadcast is sent, not when scanning finishes; any
            // exception while building or sending it is logged and gives false.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            context.sendBroadcast(scanFileIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "notifyMediaStore error");
            e.printStackTrace();
        }
        return false;
    }

    private static void ensureDirExists(String dirPath) {
        // On Q and later no directory is created, since files are placed through RELATIVE_PATH
        // instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return;
        }
        if (dirPath == null || "".equals(dirPath)) {
            return;
        }
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: fileName "a.png" and dirName "Pics" give "<external>/wd_media/Pics/a.png", while a
     * null or empty dirName gives "<external>/wd_media/a.png". The directory is created as a side
     * effect, and on Q and later null is returned.
     */
    public static String getExternalFilePath(String fileName, String dirName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        if (dirName == null || dirName.equals("")) {
            dirName = "";
        } else {
            dirName = File.separator + dirName;
        }
        String dirPath = PrivacyProxyCall.Proxy.getExternalStorageDirectory().getPath() + File.separator + DIR_NAME + dirName;
        ensureDirExists(dirPath);

        return dirPath + File.separator + fileName;
    }

    /**
     * The stream handed to write is closed by insertImageWithCallback after write returns or
     * throws.
     */
    public interface WriteCallback {
        public void write(OutputStream outputStream);
    }

    public static class Images {

        public enum ImagesMimeType {
            /**
             * Each value is the MIME string stored in the MIME_TYPE column.
             */
            PNG("image/png"), JPEG("image/jpeg"), GIF("image/gif"), WEBP("image/webp"),;

            private String value;

            ImagesMimeType(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * relativePath means two things: on Q and later it is the media store relative folder, and
         * before Q it is a subfolder of wd_media joined with displayName. Only the row is
         * inserted, no bytes are written, and the resolver's uri, possibly null, is returned.
         */
        public static Uri insertImage(Context context,
                                      ImagesMimeType mimeType,
                                      String relativePath,
                                      String displayName,
                                      String description,
                                      String title) {
            //构建插入的参数
            ContentValues contentValues = new ContentValues();
            //图像描述
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, description);
            //显示名
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            //文件格式
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType.getValue());
            //标题
            contentValues.put(MediaStore.Images.Media.TITLE, title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //设置存放路径
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            } else {
                contentValues.put(MediaStore.Images.Media.DATA, getExternalFilePath(displayName, relativePath));
            }

            // 插入方法 返回Uri
            Uri insertUri = PrivacyProxyResolver.Proxy.insert(context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Log.d(TAG, "insertUri: " + insertUri);

            return insertUri;
        }

        /**
         * Order is insert row, open stream, write, close. Null is returned when the callback is
         * null or the insert fails, and an IOException from opening or closing propagates.
         */
        public static Uri insertImageWithCallback(Context context,
                                                  ImagesMimeType mimeType,
                                                  String relativePath,
                                                  String displayName,
                                                  String description,
                                                  String title,
                                                  WriteCallback writeCallback) throws IOException {
            if (writeCallback == null) {
                return null;
            }
            Uri uri = insertImage(context, mimeType, relativePath, displayName, description, title);
            if (uri == null) {
                return null;
            }

            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            try {
                writeCallback.write(outputStream);
            } catch (Exception e) {
                // 写入回调出错: the row written in part is removed and no uri is returned.
                Log.e(TAG, "insert writeCallback error");
                e.printStackTrace();
                context.getContentResolver().delete(uri, null, null);
                return null;
            } finally {
                // On failure this close runs after the catch has already deleted the row.
                outputStream.close();
            }
            // Recomputes the DATA path from the same displayName and relativePath that insertImage
            // used, so the scan targets the file just written.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                notifyMediaStore(context, getExternalFilePath(displayName, relativePath));
            }
            return uri;
        }
    }
}
