/*
 * Runs posted Runnables, optionally delayed, on one background looper thread started in the
 * constructor. After release quits that thread, post only logs an error and drops the task.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class GLHandler {

	private Queue<Runnable> taskQueue = new LinkedBlockingQueue<>();
	private Queue<Runnable> waitingQueue = new LinkedBlockingQueue<>();

	private final Object lock = new Object();
	private HandlerThread thread = new HandlerThread("GLThread");
	private Handler handler;
	private boolean released;

	public GLHandler() {
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * A null runnable is logged and ignored rather than handed to the Handler.
	 */
	public void post(Runnable runnable, long delay) {
		if (released) {
			AppLogger.logError("GLHandler", "die");
			return;
		}
		if (runnable == null) {
			AppLogger.logError("GLHandler", "runnable is null");
			return;
		}
		handler.postDelayed(runnable, delay);
	}
	
	/**
	 * A second call skips quit because thread is already null.
	 */
	public void release() {
		released = true;
		if (thread != null) {
			thread.quit();
			thread = null;
		}
	}
}
