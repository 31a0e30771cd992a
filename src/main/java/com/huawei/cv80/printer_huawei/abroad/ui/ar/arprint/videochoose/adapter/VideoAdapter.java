/*
 * Grid adapter of video thumbnails, each square one third of the screen width. Binding only resets
 * the cover and duration; the thumbnail load waits until the holder is attached. On attach the
 * position is recorded and a runnable is posted to the item view. It loads through Glide only if
 * that position is still attached when it runs. A successful load shows the video cover and the
 * duration text. A click passes the bind-time position and its item to the listener. setItems
 * replaces the list contents in place and redraws everything.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.gallery.VideoItem;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryItem;
import com.huawei.cv80.printer_huawei.abroad.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Adapter for RecyclerView of fragment
 *
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Context context;
    private int screenWidth;
    private int screenHeight;
    private ArrayList<VideoItem> items;
    private OnItemClickListener listener;
    /**
     * One builder and formatter are shared; formatDuration empties the builder before each use and
     * copies the result out with toString.
     */
    private Formatter timeFormatter;
    private StringBuilder timeBuilder;
    /**
     * Positions of holders attached and not yet detached. A posted load is skipped if its position
     * left this list first.
     */
    private ArrayList<Integer> attachedPositions;

    /**
     * The list is kept by reference; setItems mutates it, so the caller's list changes too.
     */
    public VideoAdapter(Context context, ArrayList<VideoItem> items) {
        this.context = context;
        this.items = items;
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
        initFormatter();
        attachedPositions = new ArrayList<>();
    }

    /**
     * Init formatter of the duration text
     */
    private void initFormatter() {
        timeBuilder = new StringBuilder();
        // Locale.US keeps the digits ASCII whatever the device locale.
        timeFormatter = new Formatter(timeBuilder, Locale.US);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context)
                .inflate(R.layout.video_choose_recycler_item, parent, false);
        return new VideoViewHolder(root);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        configureItemLayout(holder);
        // Clears a cover left from a recycled holder until onResourceReady sets it again.
        holder.coverView.setImageResource(0);
        clearDurationText(holder.durationView);
        // The click reports the position captured at bind time.
        holder.bindClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(position, items.get(position));
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(VideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // getAdapterPosition gives -1 when the holder has no adapter position, and that -1 is
        // stored like any other.
        attachedPositions.add(Integer.valueOf(holder.getAdapterPosition()));
        // Posting delays the load until after this attach pass; the check skips holders detached
        // in between, as in a fast fling.
        holder.root.post(() -> {
            if (attachedPositions.contains(holder.getAdapterPosition())) {
                ImageLoader.loadImageWithListener(context,
                        Uri.fromFile(new File(items.get(holder.getAdapterPosition()).path)), new RequestListener() {
                            // Returning false in both methods lets Glide go on with its normal
                            // handling of the target.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                                             boolean isFirstResource) {
                                // Cover and duration are set only when the adapter position is not -1. That
                                // same value indexes items.
                                if (holder.getAdapterPosition() != -1) {
                                    holder.coverView.setImageResource(R.drawable.gallery_video);
                                    setDurationText(holder.durationView, holder.getAdapterPosition());
                                }
                                return false;
                            }
                        }, holder.thumbnail);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(VideoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Integer.valueOf selects remove(Object), so the matching value is removed, not the
        // element at that index.
        attachedPositions.remove(Integer.valueOf(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets the size and scale type of the thumbnail and the padding of the item.
     *
     * @param holder the recycler item to configure
     */
    private void configureItemLayout(VideoViewHolder holder) {
        // configure thumbnail, image is cropped to center when video is bigger than the thumbnail
        ViewGroup.LayoutParams lpItem = holder.thumbnail.getLayoutParams();
        // A 1080 px wide screen gives a 360 × 360 px thumbnail.
        lpItem.width = screenWidth / 3;
        lpItem.height = screenWidth / 3;
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
        holder.root.setPadding(5,0,5,10);
    }

    /**
     * duration title of video item, present top of the background
     *
     * @param durationView view that shows the duration
     * @param position     position of the video item
     */
    private void setDurationText(TextView durationView, int position) {
        // Sizes scale with screen width: at 1080 px, text is 43 px, right padding 13 px and bottom
        // padding 9 px, by integer division.
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 25);
        durationView.setPadding(0, 0, screenWidth / 80, screenWidth / 120);
        durationView.setTextColor(context.getResources().getColor(R.color.white, null));
        durationView.setText(formatDuration((int)items.get(position).duration));
    }

    /**
     * Same styling as setDurationText but with empty text, so a recycled view shows no stale
     * duration.
     */
    private void clearDurationText(TextView durationView) {
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 25);
        durationView.setPadding(0, 0, screenWidth / 80, screenWidth / 120);
        durationView.setTextColor(context.getResources().getColor(R.color.white, null));
        durationView.setText("");
    }

    /**
     * Takes milliseconds and truncates to whole seconds: 65000 gives "01:05", 3725000 gives 3725 s
     * and "1:02:05"; hours keep growing while minutes wrap at 60.
     */
    private String formatDuration(int duration) {
        int totalSeconds = duration / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * items is cleared before copying, so the argument must be a different list object from the
     * one given to the constructor.
     */
    public void setItems(ArrayList<VideoItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail, coverView;
        TextView durationView;
        View root;

        VideoViewHolder(View root) {
            super(root);
            this.thumbnail = root.findViewById(R.id.item_img);
            this.coverView = root.findViewById(R.id.item_cover);
            this.durationView = root.findViewById(R.id.item_duration);
            this.root = root;
        }

        void bindClickListener(View.OnClickListener listener) {
            root.setOnClickListener(listener);
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives a VideoItem typed as GalleryItem; the call in onBindViewHolder compiles, so
         * VideoItem is a GalleryItem.
         */
        void onItemClick(int position, GalleryItem path);
    }

}
