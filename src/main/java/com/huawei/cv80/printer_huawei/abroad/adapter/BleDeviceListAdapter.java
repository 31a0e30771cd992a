/*
 * Shows two lists of scanned Bluetooth devices as one continuous RecyclerView list and reports
 * taps to a DeviceChooserListener. Rows index into firstList first and then into secondList,
 * offset by firstList's size. Binding and click handling use the same mapping, so a change to one
 * must be made in the other too. setDeviceLists swaps both lists and redraws everything, and the
 * listener set through setListener is read at click time, so it can be set or replaced at any
 * point.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.DeviceChooserListener;
import app.ble.scan.DeviceEntry;

import java.util.ArrayList;

public class BleDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows 0 to firstList.size()-1 come from this list and the rest from secondList;
     * setDeviceLists stores the caller's lists by reference.
     */
    private ArrayList<DeviceEntry> firstList = new ArrayList<>();
    private ArrayList<DeviceEntry> secondList = new ArrayList<>();

    private DeviceChooserListener listener;

    public void setListener(DeviceChooserListener listener) {
        this.listener = listener;
    }


    /**
     * Type 1 inflates the header layout and type 0 a device row; any other type throws a
     * RuntimeException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //如果是头部
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.connection_ble_list_header_layout, parent, false);
            return new HeaderViewHolder(v);

        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.connection_ble_list_item_layout, parent, false);
            return new DeviceViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only device rows get data; a header holder keeps whatever its layout inflated. Example:
        // with 3 entries in firstList, position 4 reads secondList.get(4 - 3) = secondList.get(1).
        if (holder instanceof DeviceViewHolder) {
            // 获取对应的数据
            if (position < firstList.size()) {
                DeviceEntry data = firstList.get(position);
                // 绑定数据
                ((DeviceViewHolder) holder).nameView.setText(data.name);
            } else {
                DeviceEntry data = secondList.get(position - firstList.size());
                // 绑定数据
                ((DeviceViewHolder) holder).nameView.setText(data.name);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count covers both lists, so a null list here would throw instead of counting as
        // empty.
        return firstList.size() + secondList.size();
    }


    /**
     * Replaces both lists at once and calls notifyDataSetChanged, so the item count and every row
     * are recomputed from the new lists.
     */
    public void setDeviceLists(ArrayList<DeviceEntry> newFirstList, ArrayList<DeviceEntry> newSecondList) {
        firstList = newFirstList;
        secondList = newSecondList;
        notifyDataSetChanged();
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.TV_bleListItemName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            //如果接口存在的话
            if (listener != null && getAdapterPosition() >= 0) {
                int position = getAdapterPosition();
                // 与绑定时相同的方式取得对应的数据
                DeviceEntry data = position < firstList.size()
                        ? firstList.get(position)
                        : secondList.get(position - firstList.size());
                // The position passed is the combined list position, not the index inside
                // firstList or secondList.
                listener.onDeviceChosen(position, data);
            }

        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.TV_headerName);
        }


    }
}
