/*
 * Bottom-sheet dialog that lists nearby BLE printers during a scan, with a hint row (text plus
 * spinner) and exit and rescan buttons. The host must set a BleScanListener and an
 * ItemClickListener, which the buttons and list taps call without null checks. The dialog
 * registers itself with BleDeviceListAdapter, so a tap on a device reaches onDeviceChosen and is
 * forwarded to the item click listener. setHint, hideHint and updateDevices use views that exist
 * only after onCreateView has run.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.scan.DeviceEntry;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.BleDeviceListAdapter;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.DeviceChooserListener;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.ListDividerDecoration;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.ArrayList;

public class BleScanDialog extends DialogFragment implements DeviceChooserListener {
    /**
     * Called on button taps; it must be set before the dialog is shown.
     */
    private BleScanListener scanListener;
    private ItemClickListener itemClickListener;
    private BleDeviceListAdapter adapter;

    private TextView hintText;
    private ProgressBar progressBar;
    private LinearLayout hintLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ble_scan, container, false);

        ((TextView) view.findViewById(R.id.dialog_ble_scan_title)).setText(getString(R.string.S02004_00));
        hintText = view.findViewById(R.id.dialog_ble_scan_hint);
        hintText.setText(getString(R.string.S02004_01));
        progressBar = view.findViewById(R.id.dialog_ble_scan_progress);
        hintLayout = view.findViewById(R.id.dialog_ble_scan_hint_layout);

        Button exitButton = view.findViewById(R.id.dialog_ble_scan_exit);
        Button rescanButton = view.findViewById(R.id.dialog_ble_scan_rescan);

        exitButton.setText(getString(R.string.S02004_03));
        rescanButton.setText(getString(R.string.S02004_02));

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first and then tells the listener, so the listener's work runs with
                // the dialog already closing.
                dismissAllowingStateLoss();
                scanListener.onExit();
            }
        });
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rescan leaves the dialog open and only notifies the listener.
                scanListener.onRescan();
            }
        });

        RecyclerView list = view.findViewById(R.id.dialog_ble_scan_list);
        list.addItemDecoration(new ListDividerDecoration(getActivity(), 1));
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BleDeviceListAdapter();
        // The dialog is the adapter's chooser listener, which routes item taps through
        // onDeviceChosen.
        adapter.setListener(this);
        list.setAdapter(adapter);

        // The initial hint shows with the spinner hidden, because isDevicesNearby is false.
        setHint(getString(R.string.S02004_01), false);
        return view;
    }

    /**
     * isDevicesNearby controls only the spinner, for example setHint(text, true) shows the text
     * with the progress bar visible.
     */
    public void setHint(String hint, boolean isDevicesNearby) {
        hintLayout.setVisibility(View.VISIBLE);
        hintText.setText(hint);
        progressBar.setVisibility(isDevicesNearby ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as the String overload but keeps the spans, so styled hint text can be shown.
     */
    public void setHint(SpannableString hint, boolean isDevicesNearby) {
        hintLayout.setVisibility(View.VISIBLE);
        hintText.setText(hint);
        progressBar.setVisibility(isDevicesNearby ? View.VISIBLE : View.GONE);
    }

    public void hideHint() {
        // INVISIBLE rather than GONE keeps the hint row's space, so the list does not shift when
        // it hides.
        hintLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A transparent window background lets the layout's own background show, and full width
        // with wrapped height keeps the dialog edge to edge.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    public void setScanListener(BleScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The first batch of results hides the hint, and both lists are then handed to the adapter
     * together.
     */
    public void updateDevices(ArrayList<DeviceEntry> single, ArrayList<DeviceEntry> multiple) {
        if (hintText.getVisibility() == View.VISIBLE) {
            hideHint();
        }
        adapter.setDeviceLists(single, multiple);
    }

    @Override
    public void onDeviceChosen(int i, DeviceEntry deviceEntry) {
        AppLogger.logError("AAAAAA", "onItemClickListener " + i);
        itemClickListener.onItemClick(i, deviceEntry);
    }

    public interface ItemClickListener {
        public void onItemClick(int i, DeviceEntry entry);
    }

    public interface BleScanListener {
        public void onExit();

        public void onRescan();
    }
}
