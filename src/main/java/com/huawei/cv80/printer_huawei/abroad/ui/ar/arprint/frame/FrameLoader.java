/*
 * Extracts video frames at evenly spaced timestamps, saves each as a JPEG in a folder and passes
 * decoded bitmaps to a callback for the list's view holders. loadFrame runs on the caller's
 * thread. On a cache hit it decodes the saved file at once. On a miss it puts a request in a
 * bounded queue and posts a message to a background HandlerThread. The loop on that thread polls
 * the queue and drops requests whose index left the visible list. When no request arrives in time
 * it prefetches one frame past the visible range. release stops the loop, empties the path map,
 * quits the thread and releases the extractor.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.LongSparseArray;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Extract frames from video and save them to folder
 */
class FrameLoader {
    private final static String TAG = "FrameLoader";
    /**
     * Spacing between consecutive frame timestamps: index 3 maps to 3 × 500000 = 1500000.
     */
    private static final long CYCLE_TIME = 500000L;
    private HandlerThread thread = null;
    private Handler handler = null;
    private String folder;
    private FrameExtractor source;
    private FrameCallback callback;
    /**
     * Maps a timestamp to its saved JPEG path; writes in saveFrame and release, and the read in
     * loadFrame, lock on this object.
     */
    private LongSparseArray<String> pathCache;
    /**
     * Capacity 250: when full, the put in loadFrame blocks the calling thread until the loop takes
     * a request.
     */
    private BlockingQueue<FrameRequest> requestQueue;
    /**
     * Volatile because release sets it on the caller's thread while processQueue reads it on the
     * loader thread.
     */
    private volatile boolean stopped;
    private ArrayList<Integer> visibleIndices;
    private long currentTime;

    FrameLoader(String folder, FrameExtractor source, FrameCallback callback) {
        this.folder = folder;
        this.source = source;
        this.callback = callback;
        // Messages are only sent from loadFrame, after construction, so the queue and map below
        // exist before processQueue can run.
        startThread();
        pathCache = new LongSparseArray<>();
        requestQueue = new ArrayBlockingQueue<>(250);
        visibleIndices = new ArrayList<>();
        stopped = false;
    }

    void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Kept by reference, so later changes the caller makes to this list are seen by isVisible and
     * prefetchFrame.
     */
    void setVisibleIndices(ArrayList<Integer> visibleIndices) {
        this.visibleIndices = visibleIndices;
    }

    private boolean isVisible(int index) {
        return visibleIndices.contains(index);
    }

    private void startThread() {
        thread = new HandlerThread("HandlerThread");
        thread.start();
        handler = createHandler(thread);
    }

    private Handler createHandler(HandlerThread thread) {
        return new Handler(thread.getLooper()) {
            // Each message enters processQueue, which does not return until stopped; later
            // messages wait in the looper and return at once after release.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                processQueue();
            }
        };
    }

    /**
     * The request timestamp comes from the list index, so index 7 looks up 3500000; a hit delivers
     * only if that index is still visible.
     */
    void loadFrame(int index, FrameListAdapter.FrameViewHolder holder) {
        FrameRequest request = new FrameRequest(index, holder);
        String cachedPath;
        synchronized (pathCache) {
            cachedPath = pathCache.get(request.timestamp);
        }
        if (cachedPath == null) {
            long start = System.currentTimeMillis();
            try {
                requestQueue.put(request);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long cost = System.currentTimeMillis() - start;
            // A put slower than 10 ms means the queue was full and this thread waited.
            if (cost > 10) {
                AppLogger.logDebug(TAG, "blockingQueue.put cost " + cost + "ms , queue size: " + requestQueue.size());
            }
            handler.sendEmptyMessage(0);
        } else {
            Bitmap thumb = BitmapFactory.decodeFile(cachedPath);
            if (isVisible(request.index)) {
                notifyCallback(holder, thumb);
            }
        }
    }

    /**
     * A 50 ms poll that times out gives null, which dispatch treats as idle time for a prefetch.
     */
    private void processQueue() {
        while (!stopped) {
            FrameRequest request;
            // Wait a short time for a request; null means none came in
            try {
                request = requestQueue.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // interrupted, should let current request be null to prefetch frame
                e.printStackTrace();
                request = null;
            }

            // Checked again because release may set stopped while poll is waiting.
            if (!stopped) {
                dispatch(request);
            }
        }
    }

    /**
     * Requests for indices no longer visible are only logged; they are not queued again.
     */
    private void dispatch(FrameRequest request) {
        if (request == null) {
            prefetchFrame();
        } else if (isVisible(request.index)) {
            deliverFrame(request);
        } else {
            AppLogger.logDebug(TAG, "not in the visible view:" + request.index + ",time:" + request.timestamp);
        }
    }

    /**
     * Saves at most one frame per call. Example: visible {4,5,6} starts at index 7 (3500000); if
     * that is cached it tries 8, 9 and so on, wraps to 0 once the timestamp reaches currentTime,
     * and the loop also ends when the index comes back to 6 or on the currentTime check.
     */
    private void prefetchFrame() {
        if (visibleIndices == null || visibleIndices.size() <= 0) {
            return;
        }

        int maxVisible = Collections.max(visibleIndices);
        int nextIndex = maxVisible + 1;
        while (true) {
            long timeUs = CYCLE_TIME * nextIndex;
            if (pathCache.get(timeUs) == null) {
                saveFrame(timeUs);
                break;
            }
            nextIndex += 1;

            // restart from the first frame once the set time is reached
            if (currentTime <= timeUs) {
                nextIndex = 0;
            }

            if (currentTime <= maxVisible) {
                break;
            }

            if (nextIndex == maxVisible) {
                break;
            }
        }
    }

    /**
     * A missing frame is extracted and saved on this thread. A null path from a failed save
     * delivers nothing. Visibility is checked again after the slow extract and decode.
     */
    private void deliverFrame(FrameRequest request) {
        String path;
        if (pathCache.get(request.timestamp) == null) {
            // frame not in path cache, need load from source
            path = saveFrame(request.timestamp);
        } else {
            // frame in path cache, decode file to display
            path = pathCache.get(request.timestamp);
        }
        if (path != null) {
            Bitmap thumb = BitmapFactory.decodeFile(path);
            // make sure the target is in visible items
            if (isVisible(request.index)) {
                notifyCallback(request.target, thumb);
            }
        }
    }

    /**
     * Returns the saved path, or null on failure. A file already on disk is reused without
     * extraction and only added to the map. Frames are written as JPEG at quality 100, and a
     * failed write deletes the partial file.
     */
    private String saveFrame(long timeUs) {
        String fileName = folder + "/" + timeUs + ".jpg";
        File file = new File(fileName);
        String result = null;
        if (!file.exists()) {
            Bitmap bitmap = fetchFrame(timeUs);
            if (!file.getParentFile().exists()) {
                AppLogger.logWarn(TAG, "saveFrameAtTime FAIL! folder is deleted");
                return result;
            }
            if (bitmap == null) {
                AppLogger.logWarn(TAG, "saveFrameAtTime FAIL! bitmap is NULL");
                return result;
            }
            try {
                OutputStream os = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                file.delete();
                return result;
            }
        }
        synchronized (pathCache) {
            pathCache.put(timeUs, fileName);
        }
        result = fileName;
        return result;
    }

    Bitmap fetchFrame(long timeUs) {
        // Read into a local so a concurrent releaseSource setting source to null cannot land
        // between the check and the call.
        FrameExtractor extractor = source;
        return extractor != null ? extractor.getFrame(timeUs) : null;
    }

    /**
     * Order matters: stopped is set first so the loop exits at its next check, then the map is
     * emptied under its lock, the thread quits, the extractor is released and pending requests are
     * dropped.
     */
    void release() {
        stopped = true;
        synchronized (pathCache) {
            clearCache();
        }
        quitThread();
        releaseSource();
        requestQueue.clear();
    }

    private void quitThread() {
        if (null != thread) {
            thread.quit();
            thread = null;
        }
        handler = null;
    }

    /**
     * Only map entries are removed; the JPEG files stay in the folder, and the final clear empties
     * whatever the loop leaves.
     */
    private void clearCache() {
        if (pathCache != null) {
            for (int i = 0; i < pathCache.size(); i++) {
                long timeUs = pathCache.keyAt(i);
                if (pathCache.get(timeUs) != null) {
                    pathCache.delete(timeUs);
                }

                pathCache.remove(timeUs);
            }
            pathCache.clear();
        }
    }

    private void releaseSource() {
        // After this, fetchFrame returns null, so any further save fails with a log.
        source.release();
        source = null;
    }

    private void notifyCallback(FrameListAdapter.FrameViewHolder target, Bitmap frame) {
        callback.onFrameLoaded(target, frame);
    }

    /**
     * Callback interface of FrameLoader. Will be called after each image frame successfully extracted
     */
    interface FrameCallback {
        /**
         * An image frame has been loaded
         *
         * @param target used to locate which thumb is current used
         * @param frame  loaded bitmap image
         */
        void onFrameLoaded(FrameListAdapter.FrameViewHolder target, Bitmap frame);
    }

    class FrameRequest {
        long timestamp;
        int index;
        FrameListAdapter.FrameViewHolder target;

        FrameRequest(int index, FrameListAdapter.FrameViewHolder target) {
            this.index = index;
            this.target = target;
            // index is widened to long before multiplying, so large indices do not overflow int.
            this.timestamp = index * CYCLE_TIME;
        }
    }
}
