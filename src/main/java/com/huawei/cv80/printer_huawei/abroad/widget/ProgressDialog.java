/*
 * Shows a progress dialog with a progress bar, a percentage label, an optional message and a
 * cancel image button, configured through a builder that writes into the dialog's own params. The
 * builder creates the dialog up front, so create() returns that same instance. onCreateView sizes
 * the bar and the text to the screen width and wires the cancel button, and onStart places the
 * window. updateProgress looks up its views through getDialog(), so it works only while the dialog
 * exists.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;

import java.util.Objects;

public class ProgressDialog extends DialogFragment implements DialogInterface {

    /**
     * Shared by reference with the builder; a dialog recreated by the framework starts from the
     * defaults here.
     */
    private ProgressParams params = new ProgressParams();

    private class ProgressParams {
        private CharSequence message;
        private OnClickListener cancelListener;
        private boolean cancelable = true;
        private int gravity = Gravity.NO_GRAVITY;
    }

    public static class ProgressDialogBuilder {
        private ProgressDialog dialog = new ProgressDialog();
        private ProgressParams params = dialog.params;
        private Context context;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessageResId(int messageResId) {
            params.message = context.getString(messageResId);
            return this;
        }

        public ProgressDialogBuilder setCancelListener(OnClickListener listener) {
            params.cancelListener = listener;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public ProgressDialog create() {
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        DisplayMetrics dm = new DisplayMetrics();
        // requireNonNull throws if the fragment has no activity. The bar is then set to 80% of the
        // screen width using integer math: 1080 pixels gives 864.
        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        ((ProgressBar) view.findViewById(R.id.dialog_progress_progressBar)).getLayoutParams().width = dm.widthPixels * 8 / 10;

        if (params.message != null) {
            ((TextView) view.findViewById(R.id.dialog_progress_content)).setText(params.message);
            ((TextView) view.findViewById(R.id.dialog_progress_content)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        // widthPixels / 25 uses integer division: 1080 gives 43. The pxToSp result is then passed
        // to setTextSize, which reads it as sp.
        int unit = DensityUtils.pxToSp(inflater.getContext(), inflater.getContext().getResources().getDisplayMetrics().widthPixels / 25);
        ((TextView) view.findViewById(R.id.dialog_progress_content)).setTextSize(unit);
        ((TextView) view.findViewById(R.id.dialog_progress_number)).setTextSize(unit);
        ((ImageButton) view.findViewById(R.id.dialog_progress_cancel)).setImageResource(R.drawable.ic_cancel);
        ((ImageButton) view.findViewById(R.id.dialog_progress_cancel)).setOnClickListener(v -> {
            // The cancel button does not dismiss the dialog. Only the listener runs, reported as
            // BUTTON_POSITIVE, and without a listener the tap does nothing.
            if (params.cancelListener != null) {
                params.cancelListener.onClick(ProgressDialog.this, BUTTON_POSITIVE);
            }
        });
        if (params.gravity == Gravity.BOTTOM) {
            LinearLayout contentView = view.findViewById(R.id.dialog_huawei);
            // Adds 40 raw pixels of bottom padding when the window gravity is BOTTOM.
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom() + 40);
        }
        // Cancelable defaults to true, so back presses and outside touches close the dialog; there
        // is no onCancel override here, so closing that way does not call the cancel listener.
        setCancelable(params.cancelable);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window spans the screen width, wraps its height and takes its gravity from the
        // params field, reached through this.params because the local name shadows it.
        params.gravity = this.params.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void cancel() {
        // Dismisses while allowing state loss, so cancel() can be called after the host saved its
        // state without throwing.
        dismissAllowingStateLoss();
    }

    /**
     * Sets both the bar and the label, so 42 shows as "42%". ProgressBar clamps values outside its
     * range, but the label shows them as given. Call this only while the dialog exists, since both
     * views come from getDialog().
     */
    public void updateProgress(int progress) {
        ((ProgressBar) getDialog().findViewById(R.id.dialog_progress_progressBar)).setProgress(progress);
        ((TextView) getDialog().findViewById(R.id.dialog_progress_number)).setText(progress + "%");
    }
}
