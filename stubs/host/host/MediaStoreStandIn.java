// Stand-in for the phone's media store on the host: a content provider under MediaStore's authority that lists the pictures and videos found under a folder, with the columns the platform gives them.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.util.Locale;
import org.robolectric.Robolectric;

/**
 * Serves each query by scanning the root folder into a fresh in-memory SQLite table of image or
 * video rows, then applying the caller's projection, selection and sort to it; install must run
 * first, since only it sets root.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String[][] TYPES = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"webp", "image/webp"},
            {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"}, {"webm", "video/webm"}};
    private File root;

    /** Puts the media store on the host; it lists what lies under root at each query. */
    public static MediaStoreStandIn install(File root) {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        store.root = root;
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().get(1);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_data TEXT, _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER)");
        // Any collection other than video, such as audio or files, lists images here, whereas the
        // platform lists that collection's own items.
        add(db, root, kind.equals("video") ? "video/" : "image/");
        Cursor rows = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        rows.getCount();
        db.close();
        return rows;
    }

    private static void add(SQLiteDatabase db, File dir, String kind) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String mime = mimeType(file.getName());
            if (file.isDirectory()) {
                add(db, file, kind);
            } else if (mime != null && mime.startsWith(kind)) {
                ContentValues row = new ContentValues();
                row.put("_data", file.getPath());
                row.put("_display_name", file.getName());
                row.put("bucket_id", dir.getPath().toLowerCase(Locale.ROOT).hashCode());
                row.put("bucket_display_name", dir.getName());
                row.put("mime_type", mime);
                row.put("_size", file.length());
                row.put("date_modified", file.lastModified() / 1000);
                row.put("datetaken", file.lastModified());
                if (kind.equals("video/")) {
                    row.put("duration", duration(file));
                }
                db.insert("files", null, row);
            }
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] type : TYPES) {
            if (type[0].equals(extension)) {
                return type[1];
            }
        }
        return null;
    }

    private static long duration(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the store lists the folder's files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the store lists the folder's files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the store lists the folder's files");
    }
}
