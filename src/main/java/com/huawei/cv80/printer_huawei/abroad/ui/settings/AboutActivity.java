package com.huawei.cv80.printer_huawei.abroad.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.LegalStatementActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.HtmlTextBuilder;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.LaunchDialog;

public class AboutActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // An intent whose EXIT extra is true makes the activity finish. finish() only
            // schedules the close, so the steps below still inflate the layout and fill the views.
            if(getIntent().getExtras() != null) {
                if (getIntent().getExtras().getBoolean("EXIT", false)) {
                    finish();
                }
            }

            setContentView(R.layout.activity_about);

            toolbar = findViewById(R.id.my_toolbar);
            toolbar.setNavigationOnClickListener(view-> onBackPressed());

            // Both builds share the same base version. Debug mode adds extra build numbers and a
            // Beta marker after it.
            String versionText = "";
            if(ImageUtils.debugMode) {
                versionText = getString(R.string.A01004_02) + "1.0.0.127 (30.004.00) Beta";
            }
            else
            {
                versionText = getString(R.string.A01004_02) + "1.0.0.127";
            }

            TextView versionTV = findViewById(R.id.version);
            versionTV.setText(versionText);

            TextView copyrightTV = findViewById(R.id.copyright);
            copyrightTV.setText(buildCopyrightText());
            copyrightTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

    /**
     * Dispatches on the view id, and any id not listed does nothing. Each case sends an
     * ACTION_VIEW intent with a fixed web address, so the system picks the app that shows the
     * page.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flower_forum:
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.printer-vendor.example/en/accessories/pocket-photo-printer"));
                startActivity(intent);
                break;
            case R.id.phone_call:
                intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.printer-vendor.example/en/support/hotline/"));
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds one tagged link, then two text lines, each after one line break. The listener
     * switches on the clicked link's tag, so a case reacts only when a link with that tag was
     * appended above; here only "aaa" is appended.
     */
    private CharSequence buildCopyrightText() {

        return HtmlTextBuilder
                .of(this)
                .appendLink(R.string.L01006_03, "aaa")
                .appendLineBreaks(1)
                .appendText(R.string.A01004_03)
                .appendLineBreaks(1)
                .appendText(R.string.A01004_04)
                .setOnLinkClickListener(linkTag -> {
                    switch (linkTag) {
                        case "aaa":
                            Intent intent1 = new Intent(AboutActivity.this, LegalStatementActivity.class);
                            // LegalStatementActivity reads the page to load from "url" and its
                            // heading from "title". This url points into the app's assets folder.
                            intent1.putExtra("url", "file:///android_asset/Android_Open_Source_Software_Notice.htm");
                            intent1.putExtra("title",getString(R.string.L01006_03));
                            startActivity(intent1);
                            break;
                        case "bbb":
                            Intent intent2 = new Intent(AboutActivity.this, LegalStatementActivity.class);
                            intent2.putExtra("url", getString(R.string.file_link_user_contract));
                            intent2.putExtra("title", getString(R.string.A01002_00));
                            startActivity(intent2);
                            break;
                        case "ccc":
                            LaunchDialog dialog = new LaunchDialog
                                    .LaunchDialogBuilder(this)
                                    .setPositiveButton(R.string.S01001_06, (dialogInterface, i) -> {
                                        // The denial flag is stored before the activities close,
                                        // and System.exit runs only 300 ms later, so
                                        // finishAffinity gets its turn before the process ends.
                                        markUserDenied();
                                        finishAffinity(); // 关闭所有activity，退出程序
                                        new Handler().postDelayed(() -> System.exit(0), 300);
                                    })
                                    .setNegativeButton(R.string.S01001_05, (dialogInterface, i) -> {
                                    })
                                    .setHyperTextEnabled(false)
                                    .create();
                            dialog.show(this.getSupportFragmentManager(), "dialog");
                            break;
                    }
                })
                .build();
    }

    /**
     * Writes isUserDenied = true into the app's private preferences file. apply() saves in the
     * background and does not report failure.
     */
    private void markUserDenied() {
        getSharedPreferences("com.huawei.cv80.printer_huawei.abroad", Context.MODE_PRIVATE)
                .edit().putBoolean("isUserDenied", true)
                .apply();
    }

}
