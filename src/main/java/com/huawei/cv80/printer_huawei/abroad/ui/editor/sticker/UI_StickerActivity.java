package com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker;

import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

/**
 * The container activity for holding {@code StickerEditFragment} and applying
 * sticker to image.
 */
public class UI_StickerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain FL_Fragment_Full, the container the editing fragment is placed
        // into below.
        this.setContentView(R.layout.activity_editor_sticker);
        // Extract parameters.
        Bundle extras = getIntent().getExtras();
        // Create editing fragment.
        StickerEditFragment fragment = new StickerEditFragment();
        // Extras are null when the intent carries none; StickerActionHandler.initialize then skips
        // the ratio and base image setup.
        fragment.setExtras(extras);
        // Apply state and display.
        getSupportFragmentManager().beginTransaction().replace(R.id.FL_Fragment_Full, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageUtils.configureWindow(this);
    }
}
