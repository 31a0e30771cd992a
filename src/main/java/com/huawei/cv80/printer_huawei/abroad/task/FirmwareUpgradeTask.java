/*
 * Asks a connected device to apply its firmware and waits up to five minutes for the outcome,
 * reporting through an UpgradeCallback. onPreExecute subscribes to device events and takes the
 * single permit; doInBackground sends the start request, starts a timeout timer and blocks until a
 * device reply or the timer releases the permit. With no device connected it instead reports
 * progress from 1 to 100 over about five seconds and finishes. Both onPostExecute and onCancelled
 * stop the timer and unsubscribe.
 */
package com.huawei.cv80.printer_huawei.abroad.task;

import android.os.AsyncTask;

import ability.AbilityInterface;
import ability.event.Messages;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmwareUpgradeTask extends AsyncTask<Void, Integer, Integer> {

    private Semaphore semaphore = new Semaphore(1);
    private boolean upgradeDone = false;
    private UpgradeCallback callback;
    private Timer timer;

    public void setCallback(UpgradeCallback callback) {
        this.callback = callback;
    }

    public FirmwareUpgradeTask() {
    }

    @Override
    protected Integer doInBackground(Void ...pragmas) {

        if (AbilityInterface.getInstance().isBtcConnected()) {
            startUpgrade();
            // Blocks until a device response or the timeout releases the permit taken in onPreExecute
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // 100 steps of 50 ms, about five seconds; each step reaches onProgressUpdate on the
            // main thread.
            for (int i = 1; i <= 100; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(i);
            }
        }
        return 0;
    }

    private void startUpgrade() {
        // Reset so that code 328 cancels the task until code 12563 reports a successful upgrade.
        upgradeDone = false;
        Messages.EmptyPayload3012 bootUp = new Messages.EmptyPayload3012();
        AbilityInterface.getInstance().sendRequest(bootUp);
        timer = new Timer();
        AppLogger.logError("FwUpgradeTask", "Start timer!");
        // The timer runs on its own thread, so onTimeout is called off the main thread, unlike the
        // event callbacks.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.logError("FwUpgradeTask", "Timer timeout...");
                callback.onTimeout();
                semaphore.release();
            }
        }, 5 * 60 * 1000); // 5 minutes
    }

    /**
     * onProgress comes only from the run without a device; onTimeout comes from the timer thread.
     */
    public interface UpgradeCallback {
        void onUpgradeDone();

        void onProgress(int percent);

        void onUpgradeFailed();

        void onTimeout();

        void onAborted();
    }

    @Override
    protected void onPreExecute() {
        EventRouter.register(this);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The timer is null when no device was connected, since only startUpgrade creates it.
        if (timer != null) {
            timer.cancel();
        }
        EventRouter.unregister(this);
        AppLogger.logError("FwUpgradeTask", "onPostExecute");
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        handleEvent(event);
    }

    private void handleEvent(DeviceEvent event) {
        switch (event.getCode()) {
            case 328:
                // After a successful upgrade, code 328 is ignored.
                if (!upgradeDone) {
                    cancel(true);
                }
                break;
            case 12562:
                Messages.Request3112 startResponse = (Messages.Request3112) event.getPayload();
                // A zero flag only acknowledges the start and leaves the task waiting for code
                // 12563.
                if (startResponse.getFlags() != 0) {
                    callback.onUpgradeFailed();
                    semaphore.release();
                }
                break;
            case 12563:
                Messages.Request3113 doneEvent = (Messages.Request3113) event.getPayload();
                if (doneEvent.getFlags() == 0) {
                    upgradeDone = true;
                    callback.onUpgradeDone();
                } else {
                    callback.onUpgradeFailed();
                }
                // Success or failure, this reply ends the wait and leads to onPostExecute, which
                // cancels the timer.
                semaphore.release();
                break;
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        if (timer != null) {
            timer.cancel();
        }
        // Cancellation reports onAborted, not onUpgradeFailed; code 328 before a successful finish
        // ends up here.
        if (callback != null) {
            callback.onAborted();
        }
        EventRouter.unregister(this);
    }
}
