/*
 * Static file helpers: create a directory tree, copy an app asset or a file to a path, and delete
 * a file or a whole tree. Both copy methods share one private stream copy. They report failure as
 * false and write a log line, and never throw.
 */
package com.drasarex.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Creates the directory and its parents.
     */
    public static boolean makeFile(String dirPath) {
        File dir = new File(dirPath);
        // True both when the directory was already there and when it was created; false only if
        // creation fails.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Copies an asset into destDir under the same name; an existing file is kept unless overwrite.
     */
    public static boolean copyAssetsFile2SDCard(Context context, String assetName, String destDir, boolean overwrite) {
        File dest = new File(destDir, assetName);
        // An existing file counts as success without reading the asset.
        if (dest.exists() && !overwrite) {
            return true;
        }
        // The destination directory must exist before the output stream is opened.
        makeFile(destDir);
        try {
            copy(context.getAssets().open(assetName), dest);
            return true;
        } catch (IOException e) {
            LogUtil.Logi("copyAssetsFile2SDCard " + assetName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing source or an unwritable destination raises IOException, which becomes a log line
     * and false.
     */
    public static boolean coptyFile(String srcPath, String destPath) {
        try {
            copy(new FileInputStream(srcPath), new File(destPath));
            return true;
        } catch (IOException e) {
            LogUtil.Logi("coptyFile " + srcPath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before delete succeeds.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Both streams close even when a read or write fails, including the stream the caller
        // passed in.
        try (InputStream is = in; OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }
}
