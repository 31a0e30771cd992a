/*
 * Sends one image file to the printer in the background and blocks until the printer reports the
 * transfer finished. onPreExecute registers with EventRouter and takes the only semaphore permit,
 * so the second acquire in doInBackground waits until onEvent releases it on event 12544 with
 * start 3. The file is read whole, hashed with FileUtil2.sha256 and sent as one SizedBlock3000,
 * with a non-zero resume offset carried through setStatus. Progress and errors reach the owner
 * through ProgressListener and TransmissionCallback.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import ability.AbilityInterface;
import ability.event.Messages;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import android.content.Context;
import android.os.AsyncTask;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Async task for image transmission
 */
public class TransmissionTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "TransmissionTask";

    protected TransmissionCallback callback;
    private Context context;

    private int offset;
    /**
     * Static, so the packet index keeps counting across every task in the process: the first send
     * uses 1 and the next task uses 2.
     */
    private static int sPacketIndex = 1;
    /**
     * One permit, taken on the main thread in onPreExecute, so the acquire in doInBackground
     * blocks until the end event releases it.
     */
    protected Semaphore sendSemaphore = new Semaphore(1);

    protected ProgressListener progressListener;

    public TransmissionTask(int offset) {
        super();
        this.offset = offset;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.logError(TAG, "onPreExecute");
        EventRouter.register(this);
        try {
            sendSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * available() is taken as the file size and the whole file is read in one call. Zero available
     * is raised as an IOException, which cancels the task and returns without sending or advancing
     * sPacketIndex.
     */
    private void readFileAndSend(String path, int offset) {
        byte[] buffer = new byte[0];
        int returnSize;
        int fileSize = 0;
        byte[] hash;

        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(path);
            int available = inputStream.available();
            if (available > 0) {
                fileSize = available;
                buffer = new byte[fileSize];
                returnSize = inputStream.read(buffer, 0, fileSize);
                AppLogger.logVerbose(TAG, "read size " + returnSize);
            } else {
                throw new IOException("No Such File");
            }

            hash = FileUtil2.sha256(buffer);
        } catch (IOException e) {
            cancel(true);
            e.printStackTrace();
            hash = new byte[0];
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Offset 0 sends a plain packet; otherwise the offset travels in the block's status field.
        if (offset == 0) {
            sendPacket(fileSize, sPacketIndex, hash, buffer);
        } else {
            sendPacketWithIndex(fileSize, offset, sPacketIndex, hash, buffer);
        }
        // Increment the index
        sPacketIndex++;
    }

    /**
     * Send SMART SizedBlock packet to PP
     *
     * @param size  length of the image data
     * @param index index of current packet
     * @param hash  hash of the image data
     * @param data  image data to be sent
     * @return boolean
     */
    private boolean sendPacket(int size, int index, byte[] hash, byte[] data) {
        Messages.SizedBlock3000 block = new Messages.SizedBlock3000(size, index, 0, 0, hash, data);
        return AbilityInterface.getInstance().sendRequest(block);
    }

    private boolean sendPacketWithIndex(int size, int offset, int index, byte[] hash, byte[] data) {
        Messages.SizedBlock3000 block = new Messages.SizedBlock3000(size, index, 0, 0, hash, data);
        block.setStatus(offset);
        return AbilityInterface.getInstance().sendRequest(block);
    }

    /**
     * Read image to byte array, send it to PP and wait until sending finishes.
     */
    @Override
    protected Integer doInBackground(String... params) {
        AppLogger.logError(TAG, "doInBackground path: " + params[0] + ", offset = " + offset);

        readFileAndSend(params[0], offset);

        //wait sent finish
        try {
            // Blocks here until onEvent releases the permit; the returned 0 then goes to
            // onPostExecute.
            sendSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs on the main thread. Event 12544 with start 3 ends the wait, and other 12544 events
     * forward end as progress unless the task is cancelled. Event 12288 with non-zero flags
     * reports the code to callback before cancelling, and 328 cancels directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (event.getCode() == 12544) {
            Messages.RangeRequest3100 length = (Messages.RangeRequest3100) event.getPayload();
            if (length.getStart() == 3) {
                sendSemaphore.release();
                return;
            }
            if (progressListener != null && !isCancelled()) {
                progressListener.onProgress(length.getEnd());
            }
        }

        if (event.getCode() == 12288) {
            int resultCode = ((Messages.Request3000) event.getPayload()).getFlags();
            boolean isError = resultCode != 0;
            if (isError) {
                callback.onError(resultCode);
                cancel(true);
            }
        }

        if (event.getCode() == 328) {
            cancel(true);
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onCancelled() {
        AppLogger.logError(TAG, "onCancelled");
        EventRouter.unregister(this);

        // With caching on, the cache directory survives a cancel; onPostExecute clears it in every
        // case.
        if (!ImageUtils.cacheEnabled) {
            FileUtil2.clearCacheDir(context);
        }
        context = null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        AppLogger.logError(TAG, "onPostExecute");
        EventRouter.unregister(this);

        FileUtil2.clearCacheDir(context);
        context = null;

        if (callback != null) {
            callback.onDone();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressListener != null) {
            progressListener.onProgress(values);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setCallback(TransmissionCallback callback) {
        this.callback = callback;
    }

    /**
     * Interface for task callback
     */
    public interface TransmissionCallback {
        void onDone();

        void onError(int reason);
    }

    /**
     * Interface for current progress update.
     */
    public interface ProgressListener {
        void onProgress(Integer... p);
    }
}
