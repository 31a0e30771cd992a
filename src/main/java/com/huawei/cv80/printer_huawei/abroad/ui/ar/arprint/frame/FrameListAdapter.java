/*
 * Feeds a horizontal list of video thumbnails, one item per 500 ms of video. The constructor reads
 * the size and duration with MediaMetadataRetriever, prepares an empty cache folder, and builds a
 * FrameLoader around a FrameExtractorPlayer sized to a small pixel budget. Attaching and detaching
 * item views keeps a list of visible adapter positions; a copy goes to the loader, and the
 * fragment takes its minimum as the first visible item. Each attached holder has its frame
 * requested, and bitmapCallback sets the image on the UI thread. Detaching from the RecyclerView
 * deletes the folder and releases the loader and the retriever.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import lombok.SneakyThrows;

public class FrameListAdapter extends RecyclerView.Adapter {
    private FrameLoader frameExtractor;
    private String videoPath;
    private MediaMetadataRetriever retriever;
    private String frameFolder;
    private int videoWidth;
    private int videoHeight;
    private long durationMs;
    private Activity activity;
    private int screenWidth;
    private ItemListener itemListener;
    private ArrayList<Integer> visiblePositions;
    private FrameListFragment fragment;
    private boolean loadFailed;

    FrameListAdapter(final Activity context, FrameListFragment fragment, String videoPath) {
        this.activity = context;
        this.videoPath = videoPath;
        this.fragment = fragment;
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this.videoPath);

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoWidth = Integer.valueOf(width);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            videoHeight = Integer.valueOf(height);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            this.durationMs = Long.valueOf(duration);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            loadFailed = true;
            if (itemListener != null) {
                itemListener.onLoadError();
            }
        }

        String name = FileUtil2.getFileNameWithoutExtension(this.videoPath);
        File picturePath = context.getExternalCacheDir();
        if (picturePath != null) {
            // Frames go under the external cache in ar/<video name>, and any existing folder is
            // deleted so the new one starts empty.
            frameFolder = picturePath.getAbsolutePath() + "/ar/" + name;
            File f = new File(frameFolder);
            if (f.exists()) {
                FileUtil2.deleteFolder(frameFolder);
            }
            AppLogger.logInfo("FrameListRecyclerViewAdapter", "frameFolder mkdirs:" + f.mkdirs());
        } else {
            AppLogger.logError("FrameListRecyclerViewAdapter", "pictureFolder == null");
        }

        // Scale the extraction size so that width * height is about 67200 pixels
        float scaled = (float) Math.sqrt(60.0F * 70 * 16 / (videoWidth * videoHeight));
        // A 1920x1080 video gives a scale of about 0.18 and a 345x194 extraction size. If the
        // metadata read failed, both sizes are 0, the scale is infinite, and 0 times it is NaN,
        // which casts to 0.
        int w = (int) (videoWidth * scaled);
        int h = (int) (videoHeight * scaled);
        FrameExtractor frameExtractor = new FrameExtractorPlayer(context, w, h);
        frameExtractor.setDataSource(videoPath);
        this.frameExtractor = new FrameLoader(frameFolder, frameExtractor, bitmapCallback);
        // The duration is passed in microseconds, the unit that FrameExtractor times use.
        this.frameExtractor.setCurrentTime(durationMs * 1000);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        visiblePositions = new ArrayList<>();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public FrameViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.framelist_recycler_item, parent, false);
        return new FrameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        bindItem((FrameViewHolder) holder, position);
    }

    public void bindItem(FrameViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Clears the image so that a reused holder does not show its previous frame until the new
        // one arrives.
        holder.image.setImageResource(0);
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    // The position is captured at bind time and passed to the listener unchanged.
                    itemListener.onItemClick(position);
                }
            }
        });
        holder.setIsRecyclable(true);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((FrameViewHolder) holder);
    }

    public void recycleItem(FrameViewHolder holder) {
        super.onViewRecycled(holder);
        // The ImageView is cleared before the bitmap is recycled, so it no longer draws it.
        holder.image.setImageResource(0);
        if (holder.bitmap != null) {
            holder.bitmap.recycle();
        }
    }

    @Override
    public int getItemCount() {
        // One item per 500000 µs plus one: a 3200 ms video gives 3200000 / 500000 = 6, plus 1 is 7
        // items, for 0 through 3000 ms.
        return (int) (durationMs * 1000 / (1000 * 1000 / 2)) + 1;

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachItem((FrameViewHolder) holder);
    }

    public void attachItem(FrameViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A copy is handed to the loader, so later edits to visiblePositions do not change what it
        // holds.
        visiblePositions.add(holder.getAdapterPosition());
        frameExtractor.setVisibleIndices(new ArrayList<Integer>(visiblePositions));
        frameExtractor.loadFrame(holder.getAdapterPosition(), holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachItem((FrameViewHolder) holder);
    }

    public void detachItem(FrameViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The cast selects remove(Object), which removes the value, not the element at that index.
        visiblePositions.remove((Integer) holder.getAdapterPosition());
        frameExtractor.setVisibleIndices(new ArrayList<Integer>(visiblePositions));
    }

    @SneakyThrows
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The folder is deleted and the extractor-backed loader and the retriever are released
        // here, so the adapter is unusable after it leaves the RecyclerView.
        FileUtil2.deleteFolder(frameFolder);
        frameExtractor.release();
        retriever.release();
        retriever = null;
    }

    private FrameLoader.FrameCallback bitmapCallback = new FrameLoader.FrameCallback() {
        @Override
        public void onFrameLoaded(final FrameViewHolder vh, final Bitmap mBitmap) {
            // The callback may arrive off the UI thread, so the view update is posted to it, and
            // it is skipped once the activity is finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        vh.image.setImageBitmap(mBitmap);
                        vh.bitmap = mBitmap;
                    }
                }
            });
        }
    };

    int getMinVisiblePosition() {
        // Collections.min throws NoSuchElementException while no item is attached.
        return Collections.min(visiblePositions);
    }


    void setItemListener(ItemListener listener) {
        this.itemListener = listener;
        // Reports a metadata failure recorded by the constructor as soon as a listener exists.
        if (loadFailed && listener != null) {
            listener.onLoadError();
        }
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Bitmap bitmap;
        View itemView;

        FrameViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.item_img);
            itemView = v;
            updateImageSize();
        }

        private void updateImageSize() {
            android.view.ViewGroup.LayoutParams p = image.getLayoutParams();
            // Ten thumbnails span the screen width, the same cell size as FrameSelectPanel, so
            // each item lines up with one panel slot.
            int width = screenWidth / 10;
            p.width = width;
            p.height = screenWidth / 5;
        }

        void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

    public interface ItemListener {
        void onItemClick(int position);

        void onLoadError();
    }
}
