/*
 * Shows a dialog whose content is inflated from layout_dialog in onCreate, and whose tv_know view
 * closes the dialog when clicked. The constructors only pass the context, theme or cancel settings
 * on to Dialog.
 */
package com.drasarex.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.drasarex.sdk.R;

public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
    }

    public MyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog, null);

        setContentView(view);

        // Looked up after setContentView; if the layout lacks tv_know, know is null and
        // setOnClickListener throws a NullPointerException.
        View know = view.findViewById(R.id.tv_know);
        know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDialog.this.dismiss();
            }
        });
    }
}
