/*
 * Splits camera frames between a background recognition loop and tracking done on the thread that
 * delivers frames. onNewFrame hands a frame to run once the previous recognition has finished, and
 * tracks existing targets itself. The run loop calls the recognizer only while no target is
 * recognized or tracked. Results are sorted into recognized, tracked and lost lists under a shared
 * lock, and each ProcessListener receives shallow copies of them.
 */
package com.drasarex.sdk.thread;

import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.data.ARConfigManager;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessThread extends Thread {

	private final int STOP = -1;
	private final int SUSPEND = 0;
	private final int RUNNING = 1;
	private final int SUSPENDIMMDIATELY = 2;

	static final int maxTargets = 1;

	/**
	 * Written by the suspend and resume methods from other threads and read on every loop pass,
	 * hence volatile.
	 */
	private volatile int status = RUNNING;
	/**
	 * Guards the three result lists, which both the run loop and the frame thread clear and
	 * refill.
	 */
	ReentrantLock lock = new ReentrantLock();

	Recognizer mRecognizer;
	Tracker mTracker;
	Gallery mGallery;
	RunnableSateCallback callback;

	ArrayList<TargetInfo> recognizerList;
	ArrayList<TargetInfo> trackerList;
	ArrayList<TargetInfo> lostList;
	TargetInfo[] recogTargets;
	TargetInfo[] trackTargets;

	private boolean callbackStop = false;
	/**
	 * A tracked target must keep the same id over consecutive frames until trackerCountIndex
	 * reaches this value before onTracking is reported.
	 */
	private int needTrackerCount = 3;
	private int trackerCountIndex;
	private long oldTrackerID;

	byte[] camData;
	int picWidth;
	int picHeight;

	volatile int needTracks = 0;
	boolean hasUpdate = false;

	public ProcessThread(Recognizer r, Tracker t, Gallery g, RunnableSateCallback cb) {
		super("hiar process thread");
		mRecognizer = r;
		mTracker = t;
		mGallery = g;
		callback = cb;
		recognizerList = new ArrayList<TargetInfo>();
		trackerList = new ArrayList<TargetInfo>();
		lostList = new ArrayList<TargetInfo>();
		recogTargets = new TargetInfo[maxTargets];
		trackTargets = new TargetInfo[maxTargets];
		for (int i = 0; i < maxTargets; ++i) {
			recogTargets[i] = new TargetInfo();
			trackTargets[i] = new TargetInfo();
		}
	}

	public synchronized void myResume() {
		if (status != RUNNING) {
			status = RUNNING;
			notify();
		}
	}

	public void mySuspend() {
		status = SUSPEND;
	}

	public void mySuspendImmediately() {
		status = SUSPENDIMMDIATELY;
	}

	public synchronized void myStop() {
		LogUtil.i("ProcessThread", "myStop: " + this.getId());
		callbackStop = true;
		notify();
	}

	/**
	 * Clearing recognizerList here means that once tracking starts, only trackerList decides
	 * whether the run loop recognizes again.
	 */
	void generateTrackResult(int track) {
		lock.lock();

		recognizerList.clear();
		trackerList.clear();
		lostList.clear();

		// State 2 marks a tracked target and any other state counts as lost; the lists hold
		// references to trackTargets entries, which the next track call reuses.
		for (int i = 0; i < track; ++i) {
			if (trackTargets[i].state == 2) {
				trackerList.add(trackTargets[i]);
			}
			else {
				lostList.add(trackTargets[i]);
			}
		}

		int trackerListSize = trackerList.size();
		int lostListSize = lostList.size();

		if( trackerListSize > 0 ) {
			if( trackerList.get(0).targetId == oldTrackerID ) {
				// From a count of 0 with a new id, the first frame stores the id, the next three
				// raise the count to 3, and the fifth frame is the first to report onTracking.
				if( trackerCountIndex >= needTrackerCount ) {
					for (ProcessListener p : ListenerManager.Instance().getProcessListeners()) {
						p.onTracking((ArrayList<TargetInfo>) trackerList.clone());
					}
				}
				else {
					++trackerCountIndex;
				}
			}
			oldTrackerID = trackerList.get(0).targetId;
		}

		if( lostListSize > 0 ) {
			if( lostList.get(0).targetId == oldTrackerID ) {
				// Losing the counted target restarts its confirmation count.
				trackerCountIndex = 0;
			}
			for (ProcessListener p : ListenerManager.Instance().getProcessListeners()) {
				p.onLost((ArrayList<TargetInfo>) lostList.clone());
			}
		}

		lock.unlock();
	}

	void generateRecognizerResult(int recog) {
		lock.lock();
		recognizerList.clear();

		for (int i = 0; i < recog; ++i) {
			// State 1 marks a recognized target; its model name selects the config entry attached
			// as hiARKeyItem.
			if( recogTargets[i].state == 1 ) {
				ModelInfo modelInfo = mGallery.getModelInfo(recogTargets[i].modelId);
				LogUtil.Logi("recognize model: " + modelInfo.name);
				recogTargets[i].hiARKeyItem = ARConfigManager.getInstance().getVideoInfoByDBName(modelInfo.name);
				recognizerList.add(recogTargets[i]);
			}
		}

		if (recognizerList.size() > 0) {
			for (ProcessListener p : ListenerManager.Instance().getProcessListeners()) {
				p.onRecognized((ArrayList<TargetInfo>) recognizerList.clone());
			}
		}
		lock.unlock();
	}

	/**
	 * Synchronized so that wait releases the monitor to myResume and myStop; the loop ends only
	 * when the immediate-suspend branch sees callbackStop set.
	 */
	public synchronized void run() {
		try {
			while (status != STOP) {
				// A plain suspend waits only while nothing is tracked, so tracking of current
				// targets goes on while suspended.
				if (status == SUSPEND && needTracks < 1) {
					if (callback != null) {
						callback.onRunnableSuspend();
					}
					wait();
				}
				else if (status == SUSPENDIMMDIATELY) {
					if (callback != null) {
						callback.onRunnableSuspend();
					}

					lock.lock();
					recognizerList.clear();
					trackerList.clear();
					lostList.clear();
					Global.clearTargets();
					lock.unlock();

					if (callbackStop) {
						status = STOP;
					}
					else {
						wait();
					}

				} else {
					if (recognizerList.size() == 0 && trackerList.size() <= 0) {
						lock.lock();
						// With maxTargets of 1 and both lists empty at this point, leave is 1.
						int leave = maxTargets - (recognizerList.size() + trackerList.size());
						lock.unlock();
						if (leave > 0  && hasUpdate ) {
							int recog;
							LogUtil.i("ProcessThread", "run: recognize 1 " + this.getId());
							recog = mRecognizer.recognize(camData, picWidth, picHeight, recogTargets);

							LogUtil.i("ProcessThread", "run: recognize 2 " + this.getId());
							generateRecognizerResult(recog);
							// Clearing hasUpdate and setting hasRecognized lets onNewFrame hand in
							// the next frame.
							hasUpdate = false;
							hasRecognized = true;
						}
					}
				}
				// The timed wait releases the monitor and makes the loop poll for new work about
				// every 10 ms.
				wait(10);
			}
		} catch (Exception e) {
			LogUtil.Logi(e.getMessage());
		} finally {
			this.threadFinally();
		}
	}

	private void threadFinally() {
		LogUtil.i("ProcessThread", "threadFinally: " + " " + this.getId());
		lock.lock();
		recognizerList.clear();
		trackerList.clear();
		lostList.clear();
		if (callback != null)
			callback.onRunnableStop();
		callback = null;
		lock.unlock();
	}

	boolean hasRecognized = true;

	public void onNewFrame(byte[] frame, int width, int height) {
		RendererController.Instance().onFrame(frame, width, height);
		picWidth = width;
		picHeight = height;

		if (status == RUNNING || status == SUSPEND) {
			// camData is replaced only after the previous frame was recognized, so each frame
			// handed to run is used for one recognition before the next replaces it.
			if(status == RUNNING && hasRecognized) {
				camData = frame;
				hasRecognized = false;
				hasUpdate = true;
			}

			lock.lock();
			needTracks = recognizerList.size() + trackerList.size();
			lock.unlock();

			if( needTracks > 0 ) {
				// Tracking runs on the caller's thread, not in the run loop.
				int track = mTracker.track(frame, width, height, trackTargets);
				generateTrackResult(track);
			}
		}
	}
}
