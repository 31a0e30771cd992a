/*
 * Modal busy indicator: an animated icon with an optional title and a percentage line, laid out
 * full width in a transparent window. Builder creates the dialog up front and writes into that
 * same dialog's params, and build returns it. onCreateView and onStart read those params when the
 * dialog is shown. Showing and cancelling both allow state loss, so they can run after the host
 * has saved its state.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;

public class BusyDialog extends DialogFragment implements DialogInterface {
    /**
     * Created with the dialog, so Builder's setters fill this instance before it is displayed.
     */
    private BusyDialog.DialogParams params = new BusyDialog.DialogParams();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_busy, container, false);
        if (params.title != null) {
            ((TextView) view.findViewById(R.id.dialog_busy_title)).setText(params.title);
        }

        // Text size scales with screen width: a 1080 px wide screen gives 1080 / 25 = 43 px,
        // converted to sp by DensityUtils, for both the title and the percentage.
        int fontSize = DensityUtils.pxToSp(inflater.getContext(),
                inflater.getContext().getResources().getDisplayMetrics().widthPixels / 25);
        ((TextView) view.findViewById(R.id.dialog_busy_title)).setTextSize(fontSize);
        ((TextView) view.findViewById(R.id.dialog_busy_progress)).setTextSize(fontSize);

        ImageView icon = view.findViewById(R.id.dialog_busy_icon);
        icon.setImageResource(R.drawable.anim_busy_white);
        ((AnimationDrawable) icon.getDrawable()).start();
        // Not cancelable by default, so back presses and outside taps leave it open unless
        // setCancelable(true) was used.
        setCancelable(params.cancelable);
        return view;
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        FragmentTransaction ts = manager.beginTransaction();
        ts.add(this, tag);
        ts.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = this.params.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Works only while the dialog exists; for example 42 shows "42%".
     */
    public void setProgress(int progress) {
        ((TextView) getDialog().findViewById(R.id.dialog_busy_progress)).setText(progress + "%");
    }

    @Override
    public void cancel() {
        dismissAllowingStateLoss();
    }

    private class DialogParams {
        private CharSequence title;
        private boolean cancelable = false;
        private int gravity = 0;
    }

    public static class Builder {
        private BusyDialog dialog;
        private BusyDialog.DialogParams params;
        private Context context;

        public Builder(Context context) {
            dialog = new BusyDialog();
            params = dialog.params;
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // Resolves the string with the builder's context, so the title is fixed at build time.
            params.title = context.getString(titleId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public BusyDialog build() {
            return dialog;
        }
    }
}
