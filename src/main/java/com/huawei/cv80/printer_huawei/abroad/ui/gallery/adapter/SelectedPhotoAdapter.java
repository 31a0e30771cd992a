/*
 * Keeps an ordered list of selected file paths and shows each one as a thumbnail; tapping an item
 * removes its path. Both adding and removing go through notifySizeChanged, which refreshes the
 * whole list and reports the new count to the listener.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.SelectedViewHolder> {

    private Context context;
    /**
     * Starts empty, and addPath does no duplicate check, so the same path can appear more than
     * once.
     */
    private ArrayList<String> paths;
    private OnCountChangedListener listener;

    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }

    public SelectedPhotoAdapter(Context context) {
        this.context = context;
        this.paths = new ArrayList<>();
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup viewGroup, int variety) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.select_recycler_item, viewGroup, false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SelectedViewHolder holder, final int position) {
        // The cancel icon is put on the cover only once Glide reports the image ready. Both
        // callbacks return false, so Glide still sets the loaded image or the error on the
        // thumbnail.
        ImageLoader.loadImageWithListener(context, Uri.fromFile(new File(paths.get(position))), new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                holder.cover.setImageResource(R.drawable.ic_cancel);
                return false;
            }
        }, holder.thumbnail);

        holder.setClickListener(view -> {
            // Removal uses the position captured at bind. The full refresh that follows rebinds
            // the holders, so the captured positions are renewed after every removal.
            paths.remove(position);
            notifySizeChanged();
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Returns the live list, so changes a caller makes through it alter the adapter's content
     * without any notification.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    public void addPath(String path) {
        paths.add(path);
        notifySizeChanged();
    }

    /**
     * Public so that code which changes the list through getPaths can refresh the view and report
     * the count.
     */
    public void notifySizeChanged() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.onCountChanged(paths.size());
        }
    }

    public void setListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    class SelectedViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView cover;
        View container;

        SelectedViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.item_img);
            cover = view.findViewById(R.id.item_cover);
            container = view;
        }

        void setClickListener(View.OnClickListener listener) {
            container.setOnClickListener(listener);
        }
    }
}
