/*
 * Handles the AR SDK's recognition callbacks. When a target is recognized, it decrypts the matched
 * video into the cache's ar/Video folder under the same file name and passes both paths to the
 * decode listener. When the target is lost, it sets a flag, so a copy still running finishes
 * without notifying.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.copy;

import com.drasarex.sdk.listener.RecognitionListener;
import com.drasarex.sdk.listener.VideoDecodeListener;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;

public class ArRecognitionListener implements RecognitionListener {

    /**
     * The copy result is checked on the FileCopyTask worker thread, so the flag is volatile.
     */
    private volatile boolean lost = false;
    private String cacheDir;

    public ArRecognitionListener(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public void onReco(final String  szPath,final VideoDecodeListener listener) {
        lost = false;

        File file = new File(cacheDir + "/ar/Video/");

        if (!file.exists()) {
            boolean b = file.mkdirs();
            AppLogger.logError("ARRecognitionListener", "mkdirs: " + b);

        }

        final String    szDstPath ;
        // The leading slash from lastIndexOf is kept, so /a/b/clip.mp4 becomes
        // cacheDir/ar/Video/clip.mp4.
        szDstPath = file+szPath.substring(szPath.lastIndexOf("/"));
        new FileCopyTask(bResult -> {

            AppLogger.logError("ARRecognitionListener","bResult:"+bResult);
            if(!lost && bResult==true)
            {
                AppLogger.logError("ARRecognitionListener","OnComplete:"+szDstPath);
                listener.OnComplete(szPath,szDstPath);


            }

        }).copyAsync(szPath, szDstPath);
    }

    @Override
    public void onLost(String name)
    {
        AppLogger.logError("ARRecognitionListener","onLost:"+name);
        lost = true;
    }
}
