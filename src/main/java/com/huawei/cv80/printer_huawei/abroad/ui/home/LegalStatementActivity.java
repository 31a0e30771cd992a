/*
 * Shows a web page whose address and toolbar title come from the "url" and "title" intent extras,
 * with JavaScript, file, content and geolocation access turned off. Leaving through the toolbar's
 * navigation icon or the Back key runs onBackPressed in both cases, which adds a
 * slide-in-from-left transition.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;

/**
 * Legal statement activity page
 */
public class LegalStatementActivity extends BaseActivity {

    /**
     * Invoked when the activity is starting.
     *
     * @param savedInstanceState the saved state, or null if there is none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_statement);
        String statementUrl = getIntent().getStringExtra("url");
        String statementTitle = getIntent().getStringExtra("title");
        WebView statementPage = findViewById(R.id.webview);
        statementPage.loadUrl(statementUrl);
        statementPage.getSettings().setAllowFileAccess(false);
        statementPage.getSettings().setJavaScriptEnabled(false);
        statementPage.getSettings().setAllowFileAccessFromFileURLs(false);
        statementPage.getSettings().setAllowUniversalAccessFromFileURLs(false);
        statementPage.getSettings().setGeolocationEnabled(false);
        statementPage.getSettings().setAllowContentAccess(false);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(statementTitle);
        // The navigation icon reuses onBackPressed, so it gets the same transition as the Back
        // key.
        toolbar.setNavigationOnClickListener((et_Id) -> onBackPressed());
    }

    /**
     * Method triggered on Back button pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is applied right after the default back handling has run.
        ActivityTransition.slideInFromLeft(this);
    }
}
