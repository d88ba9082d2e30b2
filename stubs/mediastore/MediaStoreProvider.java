// Stand-in for the device's media store, which belongs to Android, not to this project, and which
// Robolectric lacks: a ContentProvider for the authority "media" on SQLite that answers the queries,
// inserts and file opens of MediaStore's files, images and video tables. Tests and the start command
// register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, description TEXT, mime_type TEXT, media_type INTEGER, bucket_id TEXT,"
                        + " bucket_display_name TEXT, relative_path TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                        + " duration INTEGER, orientation INTEGER DEFAULT 0, datetaken INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, volume_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** media_type of content://media/<volume>/{file|images|video}/..., null for the files table. */
    private static Integer mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "file";
        if ("images".equals(table)) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        return "video".equals(table) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : null;
    }

    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    /** The rows the uri names, narrowed by the caller's selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("volume_name = ?");
        args.add(uri.getPathSegments().get(0));
        if (mediaType(uri) != null) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(mediaType(uri)));
        }
        if (rowId(uri) != null) {
            where.append(" AND _id = ?");
            args.add(rowId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        Integer type = mediaType(uri);
        values.put("volume_name", uri.getPathSegments().get(0));
        String path = values.getAsString(MediaColumns.DATA);
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        // Without a _data path the new item's file goes under this app's own files folder, as
        // media/<relative_path>/<display name>, whereas the device's media store would place it on
        // the shared storage volume.
        if (TextUtils.isEmpty(path)) {
            String folder = values.getAsString(MediaColumns.RELATIVE_PATH);
            File dir = new File(getContext().getFilesDir(), "media/" + (folder == null ? "" : folder));
            path = new File(dir, TextUtils.isEmpty(name) ? "media_" + System.currentTimeMillis() : name).getAbsolutePath();
        }
        File file = new File(path);
        values.put(MediaColumns.DATA, path);
        if (TextUtils.isEmpty(name)) {
            values.put(MediaColumns.DISPLAY_NAME, file.getName());
        }
        if (!values.containsKey(MediaColumns.MIME_TYPE)) {
            values.put(MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        }
        String mime = values.getAsString(MediaColumns.MIME_TYPE);
        if (type == null && mime != null) {
            type = mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
        }
        values.put("media_type", type);
        File parent = file.getParentFile();
        values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", parent.getName());
        long now = System.currentTimeMillis();
        if (!values.containsKey(MediaColumns.DATE_MODIFIED)) {
            values.put(MediaColumns.DATE_MODIFIED, now / 1000);
        }
        if (!values.containsKey(MediaColumns.DATE_ADDED)) {
            values.put(MediaColumns.DATE_ADDED, now / 1000);
        }
        if (!values.containsKey(MediaColumns.SIZE)) {
            values.put(MediaColumns.SIZE, file.length());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Update and delete send no change notification here, though insert does; the device's media
     * store notifies observers of changes made by all three.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return rowId(uri) == null ? "vnd.android.cursor.dir/" + uri.getPathSegments().get(1) : column(uri, MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = rowId(uri) == null ? null : column(uri, MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path);
        if (!"r".equals(mode)) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
