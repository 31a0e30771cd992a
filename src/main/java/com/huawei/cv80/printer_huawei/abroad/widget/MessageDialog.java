/*
 * Shows a message dialog with an optional title, a message, up to two buttons and a cancelable
 * flag, all read from a MessageParams object that the builder fills directly. The builder creates
 * the dialog up front and writes into that dialog's params, so create() and build() return the
 * same instance, and a setter called afterwards still changes it. onCreateView shows only the
 * parts that were set, onStart sizes and places the window, and onCancel turns a back press or
 * outside touch into a button callback.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

public class MessageDialog extends DialogFragment implements DialogInterface {
    public enum TextAlignment {LEFT, CENTER}

    /**
     * Created with the dialog and shared with the builder by reference; a dialog recreated by the
     * framework starts from these defaults.
     */
    private MessageParams params = new MessageParams();

    private class MessageParams {
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private TextAlignment alignment = TextAlignment.CENTER;
        /**
         * Defaults to true, so back presses and outside touches cancel the dialog and reach
         * onCancel unless the builder turns this off.
         */
        private boolean cancelable = true;
        /**
         * NO_GRAVITY leaves window placement to the system; onStart copies this value into the
         * window, and BOTTOM also adds extra bottom padding in onCreateView.
         */
        private int gravity = Gravity.NO_GRAVITY;
    }

    public static class MessageDialogBuilder {
        /**
         * The dialog is created along with the builder, so each builder yields exactly one dialog,
         * and every create() or build() call returns that instance.
         */
        private MessageDialog dialog = new MessageDialog();
        private MessageParams params = dialog.params;
        private Context context;

        public MessageDialogBuilder(Context context) {
            this.context = context;
        }

        public MessageDialogBuilder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public MessageDialogBuilder setTitleResId(int titleResId) {
            // Resource setters resolve the string at once with the builder's context, so the
            // dialog stores plain text rather than the id.
            params.title = context.getString(titleResId);
            return this;
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public MessageDialogBuilder setMessageResId(int messageResId) {
            params.message = context.getString(messageResId);
            return this;
        }

        public MessageDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setPositiveButtonResId(int textResId, DialogInterface.OnClickListener listener) {
            params.positiveText = context.getString(textResId);
            params.positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeButtonResId(int textResId, DialogInterface.OnClickListener listener) {
            params.negativeText = context.getString(textResId);
            params.negativeListener = listener;
            return this;
        }

        public MessageDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public MessageDialogBuilder setAlignment(TextAlignment alignment) {
            params.alignment = alignment;
            return this;
        }

        public MessageDialog create() {
            return dialog;
        }

        // The same builder under the second set of names its callers use.
        public MessageDialogBuilder setMessage(int messageResId) {
            return setMessageResId(messageResId);
        }

        public MessageDialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            return setPositiveButtonResId(textResId, listener);
        }

        public MessageDialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            return setNegativeButtonResId(textResId, listener);
        }

        public MessageDialogBuilder setCancelable3(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public MessageDialog build() {
            return create();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates (a turned phone, a restored process) has lost what its
        // builder set, listeners included, so it closes; its screen shows a new one when needed.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_huawei, container, false);
        TextView content = view.findViewById(R.id.dialog_content);
        // With a title, the title bar is shown. Without one, the message gets 16dp side margins
        // and 32dp top and bottom margins instead, converted to pixels for the current density: at
        // density 3 that is 48px and 96px.
        if (params.title != null) {
            view.findViewById(R.id.dialog_title_layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.dialog_title)).setText(params.title);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
            int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
            int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
            lp.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            content.setLayoutParams(lp);
        }
        // Centered by default; the layout listener below may switch this to START once the real
        // width and line count are known.
        content.setGravity(Gravity.CENTER);
        if (params.message != null) {
            content.setText(params.message);
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The width of the whole message drawn on one line with the view's paint, or 0 with no
        // message; it is compared with the laid-out width below.
        int textWidth = params.message != null
                ? (int) content.getPaint().measureText(params.message.toString()) : 0;

        // Text that does not fit on a single line is aligned to the start
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The check has to wait for layout, because getWidth and getLineCount are 0 before
                // it. The listener runs on every layout pass and is never removed, so once the
                // text wraps or is wider than the view, gravity stays START.
                if (textWidth > content.getWidth() || content.getLineCount() > 1)
                    content.setGravity(Gravity.START);
            }
        });

        // A button stays hidden unless text was given; its listener is optional, and the dialog
        // dismisses itself after the listener returns either way.
        if (params.positiveText != null) {
            view.findViewById(R.id.positive_button).setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.positive_button)).setText(params.positiveText);
            ((Button) view.findViewById(R.id.positive_button)).setOnClickListener(v -> {
                if (params.positiveListener != null)
                    params.positiveListener.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            });
        }
        if (params.negativeText != null) {
            view.findViewById(R.id.negative_button).setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.negative_button)).setText(params.negativeText);
            ((Button) view.findViewById(R.id.negative_button)).setOnClickListener(v -> {
                if (params.negativeListener != null)
                    params.negativeListener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            });
        }

        if (params.gravity == Gravity.BOTTOM) {
            LinearLayout contentView = view.findViewById(R.id.dialog_huawei);
            // Adds 40 raw pixels, not dp, below the content when the window gravity is BOTTOM.
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom() + 40);
        }

        // Applied to the DialogFragment itself, because its cancelable flag is what decides
        // whether back presses and outside touches close the dialog.
        setCancelable(params.cancelable);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The local params shadows the field, so the dialog's gravity is read through this.params;
        // the window spans the screen width and wraps its height.
        params.gravity = this.params.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported as the negative button when that button has a listener, otherwise
        // as the positive one; with neither listener, cancelling only closes the dialog.
        if (params.negativeListener != null)
            params.negativeListener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
        else if (params.positiveListener != null)
            params.positiveListener.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void cancel() {
        // Maps DialogInterface.cancel to a plain dismiss, so onCancel and its button callback do
        // not run.
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Allows state loss, so showing the dialog after the host saved its state does not throw.
        transaction.commitAllowingStateLoss();
    }
}
