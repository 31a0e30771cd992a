/*
 * Queues image decode requests and decodes them on a background worker, handing each bitmap to a
 * registered callback. submitImage records each request as the latest and puts it on a bounded
 * queue. The worker polls the queue and decodes a message only if it is still the latest
 * submission, so older queued requests are dropped. Decoding reads the image bounds first, then
 * picks a power-of-two sample size. Callers set the callback and call startWorker before
 * submitting; stopWorker pauses and interrupts the worker and empties the queue.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.huawei.cv80.printer_huawei.abroad.widget.player.source.PlaySource;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageLoader extends Thread {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private ImageCallback callback = null;
    private BlockingQueue<Message> messageQueue;//图片请求队列
    private DecodeThread worker;
    /**
     * Latest submitted request, written by the submitting thread and compared by the worker to
     * skip stale messages.
     */
    private Message lastMessage;
    private Context context;

    public ImageLoader(Context context) {
        // With 90 requests pending, put in submitImage blocks the caller until the worker takes
        // one.
        this.messageQueue = new ArrayBlockingQueue<>(90);
        this.context = context;
    }

    void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    void startWorker() {
        worker = new DecodeThread();
        worker.start();
    }

    /**
     * 客户端调用此方法往队列中添加图片消息
     */
    void submitImage(PlaySource source, int priority) {
        if (source.source != null) {
            Message msg = new Message();
            // arg1 returns to the callback as the hash identifying the source; arg2 (the priority)
            // becomes loadImage's maxTextureSize.
            msg.arg1 = source.hashCode();
            msg.arg2 = priority;
            msg.obj = source.source;
            // Stored before queuing, so any earlier request still in the queue no longer matches
            // and is discarded when polled.
            lastMessage = msg;
            try {
                messageQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // A source with a null path is only logged, never queued.
            log("360 Player can't updateFrame ", 0);
        }
    }

    /**
     * 停止监听，停止解码图片封装工作，并清空请求队列
     */
    public void stopWorker() {
        if (worker != null) {
            // Pausing stops the loop from taking messages, the interrupt ends it, and clearing
            // drops pending requests; startWorker must run again before any further decoding.
            worker.pause();
            worker.interrupt();// 线程中断
            worker = null;
            messageQueue.clear();
        }
    }

    /**
     * 按最大纹理尺寸采样解码图片
     *
     * @param imgPath image path or resource ID
     * @return BitmapHolder containing loaded image
     */
    private BitmapHolder loadImage(String imgPath, int maxTextureSize) {
        long timeGet = System.currentTimeMillis();
        if (imgPath == null) {
            throw new IllegalStateException();
        }
        Bitmap bmp;
        int resourceId = -1;
        try {
            // A string that parses as a positive integer is decoded as a resource ID; anything
            // else, including a failed parse that leaves -1, is treated as a file path.
            resourceId = Integer.parseInt(imgPath);
        } catch (NumberFormatException ignored) {
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the bitmap
        // it returns is overwritten below.
        options.inJustDecodeBounds = true;// 只读取图片尺寸
        if (resourceId > 0) {
            bmp = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(imgPath), options);
        } else {
            bmp = BitmapFactory.decodeFile(imgPath, options);
        }
        final int maxSize = 65536;
        int sampleSize = 1;
        // Doubles the sample until both sides fit under maxTextureSize and 65536, e.g. 5000x3000
        // with 2048: 1 gives 5000, 2 gives 2500, 4 gives 1250x750, so sampleSize is 4.
        while (maxTextureSize < options.outHeight / sampleSize
                || maxTextureSize < options.outWidth / sampleSize
                || maxSize < options.outHeight / sampleSize
                || maxSize < options.outWidth / sampleSize) {
            sampleSize = sampleSize * 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (resourceId > 0) {
            bmp = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(imgPath), options);
        } else {
            bmp = BitmapFactory.decodeFile(imgPath, options);
        }
        if (bmp != null) {//内容被解码的图片大小
            log(" loadImage sampleSize: " + sampleSize
                    + " , BitmapHeight: " + bmp.getHeight()
                    + " , BitmapWidth: " + bmp.getWidth()
                    + " , MaxTextureSize: " + maxTextureSize
                    + " , CostTime: " + (System.currentTimeMillis() - timeGet), 3);
        }
        // The bitmap is null when the second decode fails; the holder is returned either way.
        return new BitmapHolder(bmp, 0, false);
    }

    /**
     * 负责从队列中取出图片消息进行加载的线程
     */
    private class DecodeThread extends Thread {
        /**
         * Once set, the run loop keeps cycling without taking messages until interrupted.
         */
        private boolean paused = false;

        @Override
        public void run() {
            // Thread.interrupted() clears the flag as it tests it; the catch below sets it again
            // so this check ends the loop.
            while (!Thread.interrupted()) {
                // When paused or the queue is empty, the loop goes round again at once without
                // blocking.
                if (!paused && !messageQueue.isEmpty()) {
                    Message msg = null;
                    try {
                        msg = messageQueue.poll(50, TimeUnit.MICROSECONDS);
                        // The callback is read once into a local so a concurrent setCallback(null)
                        // cannot change it between the check and the call; with no callback the
                        // polled message is dropped.
                        ImageCallback cb = callback;
                        if (cb == null) continue;
                        // Message does not override equals, so only the exact object last stored
                        // in lastMessage is decoded.
                        if (msg.equals(lastMessage)) {// 只处理最新提交的请求
                            BitmapHolder bitmap = loadImage((String) msg.obj, msg.arg2);
                            cb.onImageLoaded(bitmap, msg.arg1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        void pause() {
            paused = true;
        }
    }

    /**
     * hash is the submitted source's hashCode, taken from arg1.
     */
    public interface ImageCallback {
        void onImageLoaded(BitmapHolder bitmap, int hash);
    }

    private static void log(String msg, int logLevel) {
        LogFacade.log(TAG, msg, logLevel);
    }
}
