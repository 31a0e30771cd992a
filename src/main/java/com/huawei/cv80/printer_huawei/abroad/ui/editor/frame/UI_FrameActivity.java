/*
 * Sets the editor layout and places a FrameEditFragment, given this intent's extras as launch
 * arguments, into FL_Fragment_Full. ImageUtils reconfigures the window on every resume.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.frame;

import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

public class UI_FrameActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_sticker);

        FrameEditFragment motionViewFragment = new FrameEditFragment();
        // Launch args are set before the transaction commits so the fragment has them by
        // onViewCreated. getExtras may be null.
        motionViewFragment.setLaunchArgs(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.FL_Fragment_Full, motionViewFragment)
                .commit();


    }




    @Override
    protected void onResume() {
        super.onResume();
        ImageUtils.configureWindow(this);
    }


}
