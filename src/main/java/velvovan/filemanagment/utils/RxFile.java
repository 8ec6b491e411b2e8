package velvovan.filemanagment.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Reads documents behind file: and content: Uris. Copies go to a folder of their own under the
 * app's cache folder, so each keeps the document's display name.
 */
public class RxFile {

    private static final String CACHE_FOLDER = "rx_file";

    private static File getCachedFolder(Context context) {
        return new File(context.getCacheDir(), CACHE_FOLDER);
    }

    /**
     * Copies the document into the cache and returns the copy. A Uri that already points into the
     * cache comes back as that file, since copying a file onto itself would empty it. Null for a
     * null Uri.
     */
    public static File fileFromUri(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        File cachedFolder = getCachedFolder(context);
        boolean isFile = ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        if (isFile && new File(uri.getPath()).getCanonicalPath()
                .startsWith(cachedFolder.getCanonicalPath() + File.separator)) {
            return new File(uri.getPath());
        }
        String name = FilenameUtils.getName(getName(context, uri));
        if (TextUtils.isEmpty(name)) {
            name = "document";
        }
        File folder = new File(cachedFolder, UUID.randomUUID().toString());
        if (!folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        InputStream inputStream = isFile ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = new File(folder, name);
        // Closes the stream.
        FileUtils.copyInputStreamToFile(inputStream, file);
        return file;
    }

    /**
     * The display name: through OpenableColumns for content:, else the last segment. Null for a
     * null Uri.
     */
    public static String getName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                        return cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    public static String removeExtension(String fileName) {
        return FilenameUtils.removeExtension(fileName);
    }

    /**
     * The File of an existing file: Uri, else null.
     */
    public static File getOriginalFile(Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static void clearCachedFolder(Context context) {
        FileUtils.deleteQuietly(getCachedFolder(context));
    }
}
