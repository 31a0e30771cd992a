/*
 * Runs one decryption on its own single-thread executor and reports success through the callback
 * on that worker thread. An existing destination counts as success without decrypting again. The
 * executor is shut down after its one task, so each instance serves a single copyAsync call.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.copy;

import com.huawei.cv80.printer_huawei.abroad.util.AesHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class FileCopyTask {

    private ExecutorService executor = null;
    private CopyCallback callback;

    public interface CopyCallback {
        void onResult(boolean result);
    }

    FileCopyTask(CopyCallback cb) {
        createExecutor();
        callback = cb;
    }

    private void createExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    void copyAsync(String src, String dest) {
        executor.submit(() -> {
            // A destination that exists is reused; a failed decryption deletes its partial output,
            // so no half-written file is left behind.
            if (!new File(dest).exists()) {
                boolean bResult = copyFile(src, dest);
                callback.onResult(bResult);
            } else {
                callback.onResult(true);
            }
            shutdownExecutor();
        });
    }

    /**
     * The copy is a decryption into newPath. Any exception is printed, removes the partial
     * newPath and turns into false.
     */
    private boolean copyFile(String oldPath, String newPath) {
        boolean bResult = false;
        try {
            AesHelper.decryptFile(oldPath, newPath);
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            new File(newPath).delete();
        }
        return bResult;
    }

    private void shutdownExecutor() {
        executor.shutdown();
        executor.shutdownNow();
        executor = null;
    }
}
