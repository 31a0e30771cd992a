/*
 * Static file helpers for copying, hashing, media scanning, recursive deletion of app folders,
 * free-space lookup and file-name parsing. deleteFolder, clearHiarData and clearCacheDir all end
 * in the same depth-first removal, which deletes children before their parent directory and logs
 * each result.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.drasarex.sdk.HiARAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtil2 {

    public static void copyFile(File from, File to) throws IOException {
        // Both streams close through try-with-resources; an existing target is overwritten.
        try (InputStream is = new FileInputStream(from);
             OutputStream os = new FileOutputStream(to)) {
            byte[] buff = new byte[1024];
            int b;
            while ((b = is.read(buff)) > 0) {
                os.write(buff, 0, b);
            }
        }
    }

    public static byte[] sha256(byte[] data) {
        // On success the digest replaces this with a 32-byte array; for null or empty input, or if
        // hashing throws, the caller gets this 64-byte array of zeros, so the length tells the
        // cases apart.
        byte[] hash = new byte[64];
        if (data != null && data.length > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(data, 0, data.length);
                hash = md.digest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return hash;
    }

    public static void scanFileThen(Context context, String path, final Runnable callback) {
        final Looper looper;
        // Captured on the calling thread, which must have a Looper; the scan callback may arrive
        // on another thread and posts the runnable back to this looper.
        looper = Looper.myLooper();
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                (path1, uri) -> {
                    if (callback != null) {
                        Handler handler = new Handler(looper);
                        handler.postDelayed(callback, 0);
                    }
                });
    }

    public static void deleteFolder(String dir){
        File fd = new File(dir);
        File[] files = fd.listFiles();
        if(files!=null){
            for (File f : files) {
                if (f.isDirectory()) {
                    // deleteRecursively already removes the subdirectory itself, so the delete
                    // just after it reports false for directories.
                    deleteRecursively(f);
                }
                boolean delete = f.delete();
                AppLogger.logError("deleteFolder", "Delete:"+f.getAbsolutePath()+",delete:"+delete);
            }
            boolean deleteDir = fd.delete();
            AppLogger.logError("deleteFolder", "Delete dir:"+deleteDir);
        }else{
            boolean deleteDir = fd.delete();
            AppLogger.logError("deleteFolder", "Delete dir:"+deleteDir);
        }
    }

    public static void clearHiarData(Context context) {
        HiARAPI hiar = HiARAPI.getInstance();
        hiar.init(context);
        hiar.clearData();
        // getExternalFilesDir is null when shared storage is unavailable, in which case only the
        // HiAR data is cleared.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (dir != null) {
            deleteFolder(dir.getAbsolutePath());
        }
    }

    //删除cache file目录内的文件
    public static void clearCacheDir(Context context) {
        File cacheDir = new File("" + context.getExternalCacheDir());
        deleteRecursively(cacheDir);
    }

    // 递归删除所有文件/文件夹
    private static void deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }

                boolean delete = f.delete();
                AppLogger.logError("deleteFolder", "Delete:" + f.getAbsolutePath() + ",delete:" + delete);
            }

            boolean deleteDir = dir.delete();
            AppLogger.logError("deleteFolder", "Delete dir:" + deleteDir);
        }else{
            boolean deleteDir = dir.delete();
            AppLogger.logError("deleteFolder", "Delete dir:"+deleteDir);
        }
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        AppLogger.logDebug("FileUtil", path + " " + file.exists());
        return file.exists();
    }

    public static long getAvailableSpace(String path, int retType){
        File pathFile = null;
        StatFs statFs = null;
        try {
            pathFile = new File(path);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        if (pathFile != null) {
            try {
                statFs = new StatFs(pathFile.getPath());
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        // retType is returned as-is when the path is null or StatFs rejects it, e.g.
        // getAvailableSpace(null, -1) returns -1.
        return statFs == null ? retType : statFs.getAvailableBytes();
    }

    public static String getFileNameWithoutExtension(String filePath){
        int startIndex=filePath.lastIndexOf("/");
        int endIndex= filePath.lastIndexOf(".");
        // A dot before the last slash is not an extension: "/a/b.c/file" has its slash at 6 and
        // dot at 4, so the end becomes the length and the result is "file"; "/dir/photo.jpg" gives
        // "photo".
        if (endIndex <= startIndex) {
            endIndex = filePath.length();
        }
        return  filePath.substring(startIndex + 1, endIndex);
    }

}
