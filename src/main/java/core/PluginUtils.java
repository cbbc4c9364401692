package core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import common.Util;

import java.io.File;
import java.io.IOException;

/**
 * A plug-in path is relative to the app's files directory, as "docs/a.txt".
 */
public class PluginUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        return Util.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return Util.toJson(object);
    }

    /**
     * Null for an empty path or one that leaves the files directory.
     */
    public static File toFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) return null;
        try {
            File root = context.getFilesDir().getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            return toPath(root, file) == null ? null : file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The plug-in path of a file, "" for a file outside the files directory.
     */
    public static String toPath(Context context, File file) {
        try {
            String path = toPath(context.getFilesDir().getCanonicalFile(), file.getCanonicalFile());
            return path == null ? "" : path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toPath(File root, File file) {
        String rootPath = root.getPath();
        String path = file.getPath();
        if (path.equals(rootPath)) return ".";
        return path.startsWith(rootPath + File.separator) ? path.substring(rootPath.length() + 1) : null;
    }

    public static Uri fileToUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Lets each activity that resolves the intent read and write the uri.
     */
    public static void grantUriPermissions(Context context, Uri uri, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Deletes a file, or what a directory holds; deleteDir deletes the directory itself too.
     */
    public static void deleteFile(File file, boolean deleteDir) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        if (deleteDir || !file.isDirectory()) {
            file.delete();
        }
    }
}
