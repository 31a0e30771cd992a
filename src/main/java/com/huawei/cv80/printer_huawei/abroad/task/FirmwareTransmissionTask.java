/*
 * Sends a bundled firmware image to the device as one block and keeps the AsyncTask alive until
 * the device reports the transfer finished or aborted. onPreExecute takes the single semaphore
 * permit and subscribes to device events; doInBackground sends the block and then blocks on a
 * second acquire. Device events on the main thread either release that permit, so onPostExecute
 * runs the completion listener, or cancel the task, which interrupts the wait and leads to
 * onCancelled, where a cancel request goes to the device.
 */
package com.huawei.cv80.printer_huawei.abroad.task;

import android.content.Context;
import android.os.AsyncTask;

import ability.AbilityInterface;
import ability.event.Messages;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.home.TransmissionTask;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmwareTransmissionTask extends AsyncTask<InputStream, Integer, Integer> {

    /**
     * One permit, taken before the background step, so the background acquire waits for a release
     * from onEvent.
     */
    protected Semaphore semaphore = new Semaphore(1);
    private WeakReference<Context> contextRef;
    private TransmissionListener listener;
    private TransmissionTask.TransmissionCallback completionListener;
    private TransmissionTask.ProgressListener progressListener;

    public FirmwareTransmissionTask(Context ctx) {
        contextRef = new WeakReference<>(ctx);
    }

    @Override
    protected Integer doInBackground(InputStream... streams) {
        sendFirmware();
        // Waits until a device event releases the permit taken in onPreExecute
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The result is always 0; which callback runs, onPostExecute or onCancelled, tells success
        // from cancellation.
        return 0;
    }

    @Override
    protected void onPreExecute() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Events are handled on the main thread, the same thread as this method, so none can run
        // between taking the permit and registering.
        EventRouter.register(this);
    }

    @Override
    protected void onPostExecute(Integer result) {
        AppLogger.logError("TransmissionFwTask", "onPostExecute");
        EventRouter.unregister(this);
        if (completionListener != null) {
            completionListener.onDone();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        switch (event.getCode()) {
            case 12560:
                // The end value of the range is reported as progress; its start value carries the
                // transfer status.
                Messages.RangeRequest rr = (Messages.RangeRequest) event.getPayload();
                if (progressListener != null) {
                    progressListener.onProgress(rr.getEnd());
                }
                // Status 3 finishes the transfer; -2 and -1 abort it
                if (rr.getStart() == 3) {
                    semaphore.release();
                } else if (rr.getStart() == -2 || rr.getStart() == -1) {
                    // onAbort fires here, and onComplete follows later from onCancelled, so the
                    // listener sees both calls.
                    listener.onAbort();
                    this.cancel(true);
                }
                break;
            case 12561:
                Messages.Request3111 dataIntegrity = (Messages.Request3111) event.getPayload();
                // A zero flag in this reply also ends the wait, like status 3.
                if (dataIntegrity.getFlags() == 0) {
                    semaphore.release();
                } else {
                    AppLogger.logError("TransmissionFwTask", "WTF, Impossible!!!!!");
                }
                break;
            // Code 328 cancels without onAbort; only onComplete from onCancelled reaches the
            // listener.
            case 328:
                this.cancel(true);
                break;
        }
    }

    private void sendFirmware() {
        // Loads the whole resource into memory, using available() as the initial buffer size. If
        // the size is zero, nothing is sent and the wait continues.
        InputStream in = contextRef.get().getResources().openRawResource(R.raw.fw07900);
        try {
            byte[] rawData;
            int rawSize = in.available();
            if (rawSize > 0) {
                rawData = new byte[rawSize];
                int rs = 0;
                int n;
                // The buffer starts at available() bytes and doubles each time it fills, so the
                // read length is never zero before end of stream: with available 4096 and a
                // 5000-byte resource, the first read fills 4096, the buffer grows to 8192, the
                // next read adds 904, and the copy below trims it to 5000.
                while ((n = in.read(rawData, rs, rawData.length - rs)) != -1) {
                    rs += n;
                    if (rs == rawData.length) {
                        rawData = Arrays.copyOf(rawData, rawData.length * 2);
                    }
                }
                rawData = Arrays.copyOf(rawData, rs);
                rawSize = rs;
                AppLogger.logVerbose("TransmissionFwTask", "read size " + rs);
                byte[] digest = FileUtil2.sha256(rawData);
                // Uses the total read count together with the SHA-256 of the bytes.
                Messages.SizedBlock3010 firmwareBlock = new Messages.SizedBlock3010(rawSize, 0, 0, digest, rawData);
                AbilityInterface.getInstance().sendRequest(firmwareBlock);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        // Runs on the main thread instead of onPostExecute after a cancel; it tells the device to
        // stop, then reports completion to the transmission listener.
        Messages.EmptyPayload3011 cancelled = new Messages.EmptyPayload3011();
        boolean isOK = AbilityInterface.getInstance().sendRequest(cancelled);
        AppLogger.logError("TransmissionFwTask", "onCancelled isOK" + isOK);
        if (listener != null) {
            listener.onComplete();
        }
        EventRouter.unregister(this);
    }

    public void setTransmissionListener(TransmissionListener callback) {
        listener = callback;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    public void setProgressListener(TransmissionTask.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompletionListener(TransmissionTask.TransmissionCallback callback) {
        this.completionListener = callback;
    }

    /**
     * onAbort reports a device status of -1 or -2; onComplete is called whenever the task is
     * cancelled, including after onAbort.
     */
    public interface TransmissionListener {

        void onComplete();

        void onAbort();
    }
}
