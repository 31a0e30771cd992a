/*
 * Sends one request to the device and delivers the first event carrying a chosen message code to a
 * ResultCallback, as a one-shot request and reply. The Builder creates the task, which subscribes
 * to events at once; execute sends the request and takes the single permit on the main thread, and
 * the background step waits for onEvent to release it. Code 328 cancels the task, and then the
 * callback is not called.
 */
package com.huawei.cv80.printer_huawei.abroad.task;

import android.os.AsyncTask;

import ability.AbilityInterface;
import ability.event.BaseMessage;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteTask extends AsyncTask<Object, Void, Integer> {
    private Semaphore semaphore = new Semaphore(1);
    private ResultCallback callback;
    private Object request;
    private DeviceEvent response;
    private int expectedMessageId = -1;

    private RemoteTask() {
        // Subscribes as soon as a Builder is created, not when the task is executed.
        EventRouter.register(this);

    }

    @Override
    protected Integer doInBackground(Object... requests) {
        // Waits until the expected response releases the permit taken in onPreExecute
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPreExecute() {
        // Without withRequest nothing is sent. A matching event that arrives before the acquire
        // below raises the count to 2, so doInBackground does not block. A request the core
        // refuses (no link) gets no answer, so the task is cancelled, as on 328.
        if (request instanceof BaseMessage.Payload) {
            if (!AbilityInterface.getInstance().sendRequest((BaseMessage.Payload) request)) {
                cancel(true);
            }
        } else if (request instanceof DeviceEvent) {
            EventRouter.post(request);
        }
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(DeviceEvent event) {
        // Runs on an event-bus background thread; the event is stored before the release, so
        // onPostExecute reads it after the wait ends.
        if (event.getCode() == expectedMessageId) {
            response = event;
            semaphore.release();
        }else if (event.getCode() == 328) {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        AppLogger.logError("RemoteTask", "onCancelled");
        EventRouter.unregister(this);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // response is the matching DeviceEvent, passed on as a plain Object.
        callback.onResult(response);
        EventRouter.unregister(this);
    }

    public static class Builder{
        private RemoteTask task = new RemoteTask();

        public Builder withCallback(ResultCallback onRemoteTaskResult) {
            task.callback = onRemoteTaskResult;
            return this;
        }

        public Builder withRequest(BaseMessage.Payload payload) {
            task.request = payload;
            return this;
        }

        public Builder withMessageId(int messageId) {
            task.expectedMessageId = messageId;
            return this;
        }

        /**
         * The request is optional; callback and message id are required, and -1 marks an unset id.
         */
        public RemoteTask build() {
            if (task.callback == null) {
                throw new RuntimeException("Update UI Callback is not set");
            }
            if (task.expectedMessageId == -1) {
                throw new RuntimeException("Response Message ID is not set");
            }
            return task;
        }
    }
}
