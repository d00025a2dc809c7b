/*
 * Picks an icon from a file name's extension, and resolves the URIs given to the add-download
 * flow: magnet links, content URIs and file URIs. getFilePathByUri chooses its result by scheme.
 * For a content URI it relies on getFileNameByUri to name the copy it makes in the cache, and any
 * other scheme passes through as its URI string. The scheme checks accept null and are shared by
 * both methods.
 */
package fr.lorvazo.kalici.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import fr.lorvazo.kalici.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File icons, and the names and paths behind the URIs given to the add download screen.
 */
public class FileUtils {

    /**
     * Used as the name of the cache copy when the content provider gives no display name.
     */
    private static final String TORRENT_FILE = "download.torrent";

    private static final List<String> VIDEO_EXT = Arrays.asList("avi", "mkv", "mp4", "m4v", "mov", "wmv", "mpg", "mpeg", "ts", "flv", "webm", "divx", "3gp");
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "flac", "ogg", "wav", "aac", "m4a", "wma", "opus");
    private static final List<String> IMAGE_EXT = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> ARCHIVE_EXT = Arrays.asList("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "iso");

    public static int getResIconExt(String fileName) {
        String ext = "";
        if (fileName != null && fileName.lastIndexOf('.') != -1) {
            // Only the text after the last dot counts, lowercased with a fixed locale so the match
            // does not depend on the device language: "Movie.Part1.MKV" gives "mkv". A name
            // without a dot keeps the empty extension, which matches no list and so gets the
            // default icon.
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        // No extension appears in two lists, so the order of these checks does not change the
        // result.
        if (VIDEO_EXT.contains(ext)) {
            return R.drawable.ic_file_video;
        } else if (AUDIO_EXT.contains(ext)) {
            return R.drawable.ic_file_audio;
        } else if (IMAGE_EXT.contains(ext)) {
            return R.drawable.ic_file_image;
        } else if (ARCHIVE_EXT.contains(ext)) {
            return R.drawable.ic_file_archive;
        } else if ("torrent".equals(ext)) {
            return R.drawable.ic_file_torrent;
        }
        return R.drawable.ic_file_default;
    }

    public static boolean isMagnetLink(Uri uri) {
        return uri != null && "magnet".equals(uri.getScheme());
    }

    public static boolean isContentScheme(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isFileScheme(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    /**
     * The name to show for the URI: the magnet's display name, the content's display name, or the
     * last path segment.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        if (isMagnetLink(uri)) {
            // For a magnet the whole query sits in the scheme-specific part, still
            // percent-encoded, so an encoded ampersand inside a value does not split it.
            String query = uri.getEncodedSchemeSpecificPart();
            if (query.startsWith("?")) {
                query = query.substring(1);
            }
            for (String param : query.split("&")) {
                if (param.startsWith("dn=")) {
                    // '+' becomes a space before percent-decoding, so "dn=My+File%2B1" gives "My
                    // File+1". The first dn parameter wins.
                    return Uri.decode(param.substring(3).replace('+', ' '));
                }
            }
            return null;
        } else if (isContentScheme(uri)) {
            // Asks the provider only for the display-name column. A null or empty cursor gives
            // null, and the finally block closes the cursor on every path.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        // Any other scheme, such as http or file, uses the last path segment.
        return uri.getLastPathSegment();
    }

    /**
     * The string sent to the Freebox: the URL itself for a link, or the path of a local torrent
     * file; a content URI is first copied into the cache.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        } else if (isFileScheme(uri)) {
            return uri.getPath();
        } else if (isContentScheme(uri)) {
            String name = getFileNameByUri(context, uri);
            // new File(name).getName() keeps only the part after the last separator, so the copy
            // lands directly in the cache directory. An existing file of that name is overwritten.
            File dest = new File(context.getCacheDir(), TextUtils.isEmpty(name) ? TORRENT_FILE : new File(name).getName());
            try {
                InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(dest);
                try {
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                // A read or write failure gives null instead of a path.
                return null;
            }
            return dest.getAbsolutePath();
        }
        // Links such as magnet or http URIs are sent as the URI string itself.
        return uri.toString();
    }
}
