/*
 * Hosts a text editor fragment in the shared sticker editor layout, handing it the launching
 * intent's extras.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

/**
 * The container activity for holding {@code TextEditorFragment}.
 */
public class UI_TextActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_editor_sticker);

        // Create editing fragment.
        TextEditorFragment fragment = new TextEditorFragment();
        // The fragment receives the launching intent's extras unchanged.
        fragment.setArgs(this.getIntent().getExtras());

        // Apply state and display.
        getSupportFragmentManager().beginTransaction().replace(R.id.FL_Fragment_Full, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the window settings are applied again after the activity
        // returns to the foreground.
        ImageUtils.configureWindow(this);
    }
}
