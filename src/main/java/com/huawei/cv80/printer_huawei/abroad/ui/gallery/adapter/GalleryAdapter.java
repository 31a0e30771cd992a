/*
 * Binds a list of gallery entries to a RecyclerView where the entry at position 0 hosts a live
 * camera preview and every other entry shows a thumbnail loaded from its file path.
 * onBindViewHolder records the position-0 holder in cameraHolder, and the attach and detach
 * callbacks then start and stop the camera only for that holder; detaching the adapter from its
 * RecyclerView destroys the camera view. cameraPending is set by startCamera and cleared when the
 * camera opens or is stopped, so a close that arrives while a start is pending calls resumeCamera.
 * updateSubGallery swaps in a new list and chooses between per-item change notices and a full
 * refresh.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryEntry;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageLoader;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    private Context context;
    private ArrayList<GalleryEntry> items;
    private OnItemClickListener listener;

    /**
     * Width of the display in pixels, read once in the constructor and never updated; holders use
     * it to size the thumbnail and camera views.
     */
    private int screenWidth;

    /**
     * The holder last bound at position 0, or null before the first bind and after releaseHolder.
     * startCamera, stopCamera and releaseHolder act only when the holder they are given matches
     * this one.
     */
    private GalleryViewHolder cameraHolder;
    /**
     * Set when a camera start is requested and cleared in onCameraOpened or stopCamera; if the
     * camera closes while this is still true, it is started again.
     */
    private boolean cameraPending = false;

    /**
     * Receives the adapter position and the entry's index field when a thumbnail is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, int index);
    }

    public GalleryAdapter(Context context, ArrayList<GalleryEntry> items) {
        this.context = context;
        this.items = items;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context)
                        .inflate(R.layout.gallery_recycler_item, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, @SuppressLint("RecyclerView") int position) {
        GalleryEntry entry = items.get(position);

        // setPadding takes pixels, so the 10 bottom padding does not scale with screen density.
        holder.container.setPadding(0 ,0 , 0, 10);
        if (position == 0) {
            holder.cameraView.setVisibility(View.VISIBLE);
            holder.thumbnail.setImageResource(R.drawable.gallery_camera);
            holder.thumbnail.setBackgroundColor(context.getResources().getColor(R.color.camera_foreground, null));
            // Remembering the holder lets the attach, detach and release callbacks recognise the
            // camera item later.
            cameraHolder = holder;

            // Listeners are cleared first so that rebinding position 0 does not stack a second set
            // of callbacks on the same CameraView.
            holder.cameraView.clearCameraListeners();
            holder.cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onCameraOpened(CameraOptions options) {
                    super.onCameraOpened(options);
                    AppLogger.logDebug("GalleryAdapter", "onCameraOpened:" + cameraPending);
                    cameraPending = false;
                }

                @Override
                public void onCameraClosed() {
                    super.onCameraClosed();
                    AppLogger.logDebug("GalleryAdapter", "onCameraClosed:" + cameraPending);
                    if (cameraPending) {
                        resumeCamera();
                    }
                }

                @Override
                public void onCameraError(CameraException exception) {
                    super.onCameraError(exception);
                    AppLogger.logDebug("GalleryAdapter", "onCameraError:" + exception);
                    exception.printStackTrace();
                }
            });

            // The camera item is kept out of recycling
            holder.setIsRecyclable(false);
            holder.title.setText(entry.name);
            holder.subtitle.setText(context.getString(R.string.A04001_11));
        } else {
            // The flag is reset for holders bound at any other position.
            holder.setIsRecyclable(true);
            holder.title.setText(entry.name);
            // The subtitle is a formatted string that takes the entry's kind.
            holder.subtitle.setText(context.getString(R.string.A04001_10, entry.kind));
        }

        // The lambda captures the position at bind time and reads that entry's index when the
        // thumbnail is tapped.
        holder.setClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(position, items.get(position).index);
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(GalleryViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Every attach can call startCamera, because it does nothing for holders other than
        // cameraHolder.
        startCamera(holder);
        if (holder.getAdapterPosition() != 0) {
            // The load is posted to the view's message queue, so it runs after the attach
            // completes and not inside this callback.
            GalleryEntry entry = items.get(holder.getAdapterPosition());
            holder.container.post(() -> ImageLoader.loadImage(context, Uri.fromFile(new File(entry.path)), holder.thumbnail));
        }
    }

    @Override
    public void onViewDetachedFromWindow(GalleryViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the preview when the camera item leaves the window; other holders are ignored.
        stopCamera(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // When the adapter is removed from its RecyclerView, the camera view is destroyed and
        // cameraHolder is cleared.
        releaseHolder(cameraHolder);
    }

    /**
     * Restarts the preview on the remembered holder. onCameraClosed also calls it while a start is
     * pending. If cameraHolder is null, the null check in startCamera short-circuits.
     */
    public void resumeCamera() {
        startCamera(cameraHolder);
    }

    private void startCamera(GalleryViewHolder holder) {
        if (cameraHolder != null && holder.hashCode() == cameraHolder.hashCode()) {
            //Only the camera item's holder drives the camera
            AppLogger.logDebug("GalleryAdapter", "startCamera B:" + cameraPending);
            // The flag is set before start(), so a close reported before the camera opens triggers
            // a restart.
            cameraPending = true;
            cameraHolder.cameraView.start();
        }
    }

    private void stopCamera(GalleryViewHolder holder) {
        if (cameraHolder != null && holder.hashCode() == cameraHolder.hashCode()) {
            AppLogger.logDebug("GalleryAdapter", "stopCamera:" + cameraPending);
            // The flag is cleared before stop(), so the close event that stop causes does not
            // restart the camera through onCameraClosed.
            cameraPending = false;
            cameraHolder.cameraView.stop();
        }
    }

    /**
     * Destroys the camera view but keeps the cameraHolder reference, unlike releaseHolder.
     */
    public void releaseCamera() {
        if (cameraHolder != null) { cameraHolder.cameraView.destroy(); }
    }

    private void releaseHolder(GalleryViewHolder holder) {
        if (cameraHolder != null && holder.hashCode() == cameraHolder.hashCode()) {
            cameraHolder.cameraView.destroy();
            // With the reference cleared, later start and stop calls do nothing until position 0
            // is bound again.
            cameraHolder = null;
        }
    }

    /**
     * An inner, non-static class, because setupLayout reads the adapter's screenWidth.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder{

        ImageView thumbnail;
        CameraView cameraView;
        LinearLayout textLayout;
        TextView title;
        TextView subtitle;
        View container;

        GalleryViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.item_img);
            cameraView = view.findViewById(R.id.camera_view);
            textLayout = view.findViewById(R.id.TV_layout);
            title = view.findViewById(R.id.item_text);
            subtitle = view.findViewById(R.id.item_sub_text);
            container = view;

            setupLayout();
        }

        private void setupLayout() {
            ViewGroup.LayoutParams iconParams = thumbnail.getLayoutParams();
            // The thumbnail is square at two fifths of the screen width: on a 1080-pixel screen,
            // 1080/2.5 gives 432 pixels.
            iconParams.width = (int) (screenWidth/2.5);
            iconParams.height = (int) (screenWidth/2.5);

            ViewGroup.LayoutParams cameraParams = cameraView.getLayoutParams();
            cameraParams.width = (int) (screenWidth/2.5);
            cameraParams.height = (int) (screenWidth/2.5);

            // The text is indented by half the gap between half the screen and the thumbnail
            // width; for 1080 pixels that is (540 - 432) / 2 = 54.
            int leftPadding = ((screenWidth/2) - (int) (screenWidth/2.5))/2;
            textLayout.setPaddingRelative(leftPadding,0,0,0);
        }

        /**
         * Only the thumbnail receives taps, not the whole item view.
         */
        void setClickListener(View.OnClickListener listener) {
            thumbnail.setOnClickListener(listener);
        }
    }

    /**
     * Replaces the list with updates and matches entries by whether their path contains the given
     * path. Example: if the old and new lists both have 5 entries and only index 2 contains the
     * path in both, only item 2 is rebound.
     */
    public void updateSubGallery(ArrayList<GalleryEntry> updates, String path) {
        AppLogger.logInfo("GalleryAdapter","updateSubGalleryList " + path);

        ArrayList<GalleryEntry> olds = items;
        items = updates;
        boolean notifyAll = true;

        for (int i = 0; i < olds.size(); i++) {
            // Matching is by substring of path, and only counts when both lists are the same size.
            if (olds.get(i).path.contains(path) && updates.size() == olds.size() && updates.get(i).path.contains(path)) {
                AppLogger.logInfo("GalleryAdapter","updateSubGalleryList notifyItemChanged " + i);
                notifyItemChanged(i);
                notifyAll = false;
            }
        }

        for (int i = 0; i < updates.size(); i++) {
            // When exactly one entry was added, each new entry whose path contains the given path
            // issues a full refresh rather than an item insert.
            if (updates.get(i).path.contains(path) && olds.size() == updates.size() - 1) {
                AppLogger.logInfo("GalleryAdapter","updateSubGalleryList notifyItemInserted " + i);
                notifyDataSetChanged();
                notifyAll = false;
            }
        }

        // This full refresh is the fallback when neither loop matched, for example after a removal
        // or an unrelated size change.
        if (notifyAll) {
            AppLogger.logInfo("GalleryAdapter","updateSubGalleryList notifyDataSetChanged");
            notifyDataSetChanged();
        }
    }

    /**
     * Mutates the current list object in place, so the list the caller handed in earlier changes
     * as well.
     */
    public void replaceItems(ArrayList<GalleryEntry> update) {
        items.clear();
        items.addAll(update);
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
