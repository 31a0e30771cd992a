/*
 * Shows a spinner dialog that cannot be cancelled, on a transparent background, optionally with
 * full-screen window settings, and adds itself to the fragment manager with a commit that
 * tolerates state loss.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

public class LoadingDialog extends DialogFragment {
    /**
     * Read only in onCreateView; when true, the window gets ImageUtils' window settings before the
     * layout is inflated.
     */
    private boolean fullScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (fullScreen)
            ImageUtils.applyWindowSettings(getDialog().getWindow());
        return inflater.inflate(R.layout.progress_bar, container, false);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing while allowing state loss means showing the dialog after the host saved its
        // state does not throw, though the dialog is not restored with that state.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
