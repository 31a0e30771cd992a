/*
 * Connection prompt dialog with a message, a close button and one positive button that can be
 * greyed out, placed at a configured window gravity. Builder makes the dialog and attaches a fresh
 * Params to it, so its setters fill the object onCreateView and onStart later read. The close
 * button and cancel both run onCancel, which calls the cancel listener, and then dismiss. Both the
 * positive and the cancel listener are called without null checks, so they must be set before
 * those actions.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

public class ConnectionDialog extends DialogFragment implements DialogInterface {
    private ConnectionDialog.Params params;
    /**
     * Reset on each onCreateView and set by the close button; isShowing uses it.
     */
    private boolean cancelledByUser;
    private Button positiveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ConnectionDialogTheme);
        // A dialog the system recreates (a turned phone, a restored process) has no params or
        // listeners, so it closes; Home asks again when it next comes to the foreground.
        if (params == null) {
            params = new Params();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connection, container, false);
        // A recreated view starts as not cancelled by the user.
        cancelledByUser = false;

        view.findViewById(R.id.dialog_connection_cancel).setVisibility(View.VISIBLE);
        ((ImageButton) view.findViewById(R.id.dialog_connection_cancel)).setImageResource(R.drawable.ic_clear);
        ((ImageButton) view.findViewById(R.id.dialog_connection_cancel)).setOnClickListener(
                v -> {
                    cancelledByUser = true;
                    cancel();
                });

        if (params.message != null) {
            ((TextView) view.findViewById(R.id.dialog_connection_content)).setText(params.message);
        }
        positiveButton = view.findViewById(R.id.dialog_connection_positive_button);
        positiveButton.setText(params.positiveText);
        positiveButton.setOnClickListener(
                v -> {
                    // The listener runs before the dialog dismisses itself, and receives
                    // BUTTON_POSITIVE.
                    params.positiveListener.onClick(ConnectionDialog.this, DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                });
        // positiveEnabled defaults to false, so the button starts disabled unless the builder
        // enables it.
        if (params.positiveEnabled) {
            enablePositive();
        } else {
            disablePositive();
        }
        // Only Gravity.BOTTOM adds 40 px to the layout's existing bottom padding.
        if (params.gravity == Gravity.BOTTOM) {
            LinearLayout layout = view.findViewById(R.id.dialog_connection);
            layout.setPadding(
                    layout.getPaddingLeft(),
                    layout.getPaddingTop(),
                    layout.getPaddingRight(),
                    layout.getPaddingBottom() + 40
            );
        }
        // cancelable defaults to false, so back presses and outside taps leave the dialog open.
        setCancelable(params.cancelable);

        return view;
    }

    /**
     * Disabled is shown with half opacity; this and enablePositive need the view from
     * onCreateView.
     */
    public void disablePositive() {
        positiveButton.setEnabled(false);
        positiveButton.setAlpha(0.5f);
    }

    public void enablePositive() {
        positiveButton.setEnabled(true);
        positiveButton.setAlpha(1f);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window takes its gravity from params, filling the width with wrapped height.
        params.gravity = this.params.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void cancel() {
        // Calls onCancel directly rather than through the Dialog, so the cancel listener runs
        // before the dismissal.
        onCancel(this);
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        params.cancelListener.onCancel(dialog);
    }

    public boolean isShowing() {
        // After a close-button tap this returns false even while the fragment is still visible;
        // otherwise it follows isVisible.
        return cancelledByUser ? false : isVisible();
    }

    /**
     * As with the sibling dialogs, the setters write into the one dialog that build() returns.
     */
    public static class Builder {
        private ConnectionDialog dialog = new ConnectionDialog();
        /**
         * Field initializers run in order, so the dialog exists before its Params is created and
         * assigned; onCreate then finds params set and keeps the dialog.
         */
        private Params params = dialog.params = dialog.new Params();
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int messageResId) {
            params.message = context.getString(messageResId);
            return this;
        }

        public Builder setPositiveButton(int textResId, OnClickListener listener) {
            params.positiveText = context.getString(textResId);
            params.positiveListener = listener;
            return this;
        }

        public Builder setPositiveEnabled(boolean enabled) {
            params.positiveEnabled = enabled;
            return this;
        }

        public Builder setCancelListener(OnCancelListener listener) {
            params.cancelListener = listener;
            return this;
        }

        public ConnectionDialog build() {
            return dialog;
        }
    }

    /**
     * A non-static inner class, so it is created with a ConnectionDialog instance, as in
     * dialog.new Params().
     */
    private class Params {
        private CharSequence message;
        private boolean cancelable;
        private int gravity;
        private boolean positiveEnabled;
        private CharSequence positiveText;
        private OnClickListener positiveListener;
        private OnCancelListener cancelListener;
    }
}
