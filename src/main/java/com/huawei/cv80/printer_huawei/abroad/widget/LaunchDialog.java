/*
 * Shows a full-screen dialog that the user cannot cancel, with text from string resources, a
 * positive and a negative button, and an optional line of linked text that opens the legal
 * statement screen. Callers fill a LaunchDialogBuilder, whose create() hands its LaunchParams to a
 * new dialog. onViewCreated then reads those params to fill the inflated layout, and onStart sizes
 * the window. Each button first calls its listener with this dialog and its button constant, then
 * dismisses the dialog.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.home.LegalStatementActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.HtmlTextBuilder;

/**
 * Implements DialogInterface so that it can be passed to the OnClickListener callbacks as the
 * dialog argument; its cancel() only dismisses.
 */
public class LaunchDialog extends DialogFragment implements DialogInterface {

    private View content;
    /**
     * Set only through the builder; a dialog created any other way, including one the framework
     * recreates through the no-argument constructor, has null params and keeps its layout
     * unfilled.
     */
    private LaunchParams params;

    private void setParams(LaunchParams params) {
        this.params = params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_launch, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The transparent background lets the layout draw its own shape, and the window is
        // stretched over the whole screen with bottom gravity, so the layout decides where its
        // card sits.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without params nothing below runs, so no text, listeners or non-cancelable flag are set.
        if (params != null) {
            content = view.findViewById(R.id.content);
            // A content_4 of "NULL" means only content_5 is shown
            String str = getString(R.string.content_4).equals("NULL") ? getString(R.string.content_5) : getString(R.string.content_4) + "\n\n" + getString(R.string.content_5);
            ((TextView) view.findViewById(R.id.textView)).setText(str);
            ((Button) view.findViewById(R.id.positive_button)).setText(params.positiveText);
            view.findViewById(R.id.positive_button).setOnClickListener(v -> {
                // The listener is called without a null check, so both buttons need a listener
                // from the builder; the dialog dismisses itself after the callback returns.
                params.positiveListener.onClick(LaunchDialog.this, BUTTON_POSITIVE);
                dismiss();
            });
            ((Button) view.findViewById(R.id.negative_button)).setText(params.negativeText);
            view.findViewById(R.id.negative_button).setOnClickListener(v -> {
                params.negativeListener.onClick(LaunchDialog.this, BUTTON_NEGATIVE);
                dismiss();
            });
            // When hyper text is off, the view is made INVISIBLE rather than GONE, so it still
            // takes its space in the layout.
            if (params.hyperTextEnabled) {
                ((TextView) view.findViewById(R.id.hyper_text)).setText(buildHyperText());
                ((TextView) view.findViewById(R.id.hyper_text)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
                view.findViewById(R.id.hyper_text).setVisibility(View.INVISIBLE);

            // Back presses and outside touches are ignored, so the user can close the dialog only
            // through the two buttons.
            setCancelable(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLogger.logError("LaunchDialog", "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.logError("LaunchDialog", "onDetach");
    }

    private CharSequence buildHyperText() {
        // Builds the linked text from the resource and routes link clicks by their tag. Only the
        // tag "aaa" is handled: it opens LegalStatementActivity with the user contract link as
        // "url" and a title string as "title". Any other tag does nothing.
        return HtmlTextBuilder.of(getContext())
                .appendText(R.string.S01001_03)
                .setOnLinkClickListener(link -> {
                    switch (link) {
                        case "aaa":
                            Intent intent = new Intent(getContext(), LegalStatementActivity.class);
                            intent.putExtra("url", getString(R.string.file_link_user_contract));
                            intent.putExtra("title", getString(R.string.A01002_00));
                            startActivity(intent);
                            break;
                    }
                })
                .buildSpannable(false);
    }

    @Override
    public void cancel() {
        // DialogInterface.cancel maps to a plain dismiss, so the fragment's onCancel does not run.
        dismiss();
    }

    public static class LaunchDialogBuilder {
        /**
         * There is one params object per builder, so calling create() twice gives both dialogs the
         * same object.
         */
        private LaunchParams params = new LaunchParams();
        private Context context;

        public LaunchDialogBuilder(Context context) {
            this.context = context;
        }

        public LaunchDialogBuilder setPositiveButton(int textResId, OnClickListener listener) {
            params.positiveListener = listener;
            params.positiveText = context.getString(textResId);
            return this;
        }

        public LaunchDialogBuilder setNegativeButton(int textResId, OnClickListener listener) {
            params.negativeText = context.getString(textResId);
            params.negativeListener = listener;
            return this;
        }

        public LaunchDialogBuilder setHyperTextEnabled(boolean enabled) {
            params.hyperTextEnabled = enabled;
            return this;
        }

        public LaunchDialog create() {
            LaunchDialog launchDialog = new LaunchDialog();
            launchDialog.setParams(params);
            return launchDialog;
        }
    }

    private static class LaunchParams {
        private CharSequence positiveText;
        private CharSequence negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        /**
         * Defaults to true, so the linked text shows unless the builder turns it off.
         */
        private boolean hyperTextEnabled = true;
    }
}
