/*
 * Holds one AR print job between the screen that prepares it and the caller that runs it.
 * setCutParams, setImageKey and setReady fill the job, init supplies the context, the AR SDK
 * instance and a new video cutter, and start runs it. A run cuts the clip to tempPath, encrypts it
 * into outputPath, deletes the temp clip, and asks the SDK to bind the snapshot image key to the
 * encrypted file. Each branch shown ends in notifyResult, which reports to the callback and then
 * clears the job.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint;

import android.annotation.SuppressLint;
import android.content.Context;

import com.drasarex.sdk.HiARAPI;
import com.drasarex.sdk.listener.GeneratesKeyListener;
import com.huawei.cv80.printer_huawei.abroad.util.AesHelper;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.video.VideoCompressor;

import java.io.File;

/**
 * Process-wide singleton holding one pending AR print: the snapshot key, the clip window and the
 * output paths. Result codes are 0 for success, -1 when the snapshot, the encryption or key
 * generation failed, and -2 when the input video is missing.
 */
public class ArPrintTask {

    @SuppressLint("StaticFieldLeak")
    private static ArPrintTask instance = new ArPrintTask();

    private String imageKey;
    private String inputPath;
    private String tempPath;
    private String outputPath;
    private int startMs;
    private int endMs;
    private Context context;

    private HiARAPI arApi;

    /**
     * Starts true and returns to true after every result; the screen sets it to the outcome of
     * saving the snapshot.
     */
    private boolean ready = true;
    private ResultCallback resultCallback;
    private VideoCompressor cutterTask;

    private ArPrintTask() {

    }

    public static ArPrintTask getInstance() {
        return instance;
    }

    /**
     * Must run before start: cutVideo and generateKey use cutterTask and arApi, and a finished run
     * releases arApi, so each run needs init again.
     */
    public void init(Context context) {
        this.context = context;
        initArApi(context);
        createCutterTask();
    }


    private void createCutterTask() {
        cutterTask = new VideoCompressor();
    }

    private void initArApi(Context context) {
        arApi = HiARAPI.getInstance();
        arApi.init(context);
    }

    void setCutParams(String inputPath, String tempPath, String outputPath, int startMs, int endMs) {
        this.inputPath = inputPath;
        this.tempPath = tempPath;
        this.outputPath = outputPath;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public void setImageKey(String key) {
        this.imageKey = key;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * A failed snapshot gives -1 before the input file is checked; a missing input video gives -2.
     * The callback is stored first because every branch reports through it.
     */
    public void start(ResultCallback callback) {
        resultCallback = callback;
        if (ready) {
            if (new File(inputPath).exists()) {
                cutVideo();
            } else {
                notifyResult(-2);
            }
        } else {
            notifyResult(-1);
        }
    }

    private void cutVideo() {
        // compress writes the startMs to endMs window of inputPath to tempPath; info is only
        // logged and does not change the path taken.
        cutterTask.compress(inputPath, tempPath, startMs, endMs, info -> {
            AppLogger.logDebug("ARPrintTask", "videoCutFunction:" + info);

            String dest = outputPath;

            // An old output with the same name is deleted first, so createNewFile starts a new
            // file.
            File f = new File(dest);
            if (f.exists()) {
                AppLogger.logDebug("ARPrintTask", "delete:" + f.delete());
            }
            try {
                AppLogger.logDebug("ARPrintTask", "createNewFile:" + f.getParentFile().mkdirs());
                AppLogger.logDebug("ARPrintTask", "createNewFile:" + f.createNewFile());

                AesHelper.encryptFile(tempPath, dest);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the temp clip is removed too, so the unencrypted clip does not stay
                // in the cache.
                AppLogger.logDebug("ARPrintTask", "deleteTempFile:" + new File(tempPath).delete());
                notifyResult(-1);
                return;
            }

            // Once encryption succeeds, the temp clip is deleted and key generation runs.
            File f2 = new File(tempPath);
            AppLogger.logDebug("ARPrintTask", "deleteTempFile:" +f2.delete());
            generateKey(dest);
        });
    }

    private void generateKey(final String path) {
        // The key image is the snapshot path given to setImageKey; both outcomes finish the job.
        arApi.generateKeyWithImage(imageKey, path, new GeneratesKeyListener() {
            @Override
            public void onSucceed(String str) {
                AppLogger.logDebug("ARPrintTask", "onSucceed:" + str + "," + path);

                notifyResult(0);
            }

            @Override
            public void onError(String str) {
                AppLogger.logError("ARPrintTask", "onError:" + str);

                notifyResult(-1);
            }
        });
    }

    /**
     * Clears the job fields and releases the SDK; outputPath, context and cutterTask are kept.
     */
    private void reset() {
        clearState();
        releaseArApi();
    }

    private void clearState() {
        inputPath = null;
        tempPath = null;
        startMs = 0;
        endMs = 0;
        imageKey = null;
        resultCallback = null;
        ready = true;
    }

    private void releaseArApi() {
        if (arApi != null) {
            arApi.release();
            arApi = null;
        }
    }

    /**
     * resultCallback is set by start before any call here; the job is cleared only after the
     * callback returns.
     */
    private void notifyResult(int code) {
        resultCallback.onResult(code);
        reset();
    }


    public interface ResultCallback {
        void onResult(int code);
    }
}
