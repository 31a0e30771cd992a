/*
 * Base for activities that counts started activities in a static counter to detect when the app as
 * a whole enters or leaves the foreground. On each transition it informs the printer link and
 * MyApplication. It can block touch and back input until the next resume, and it pins the font
 * scale to 1.0 so text ignores the system font-size setting. It can also report whether
 * ConnectionService is running.
 */
package com.huawei.cv80.printer_huawei.abroad.ui;

import ability.AbilityInterface;
import ability.event.ControlMessages;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.huawei.cv80.printer_huawei.abroad.application.MyApplication;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every BaseActivity instance: onStart raises it and onStop lowers it, so it counts
     * activities between those two calls across the app.
     */
    private static int activityCount = 0;
    private boolean inputEnabled = true;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFontScale();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onCreate() ");
        // A DialogFragment restored under the tag "dialog" is dismissed instead of shown again.
        // Allowing state loss avoids the exception a plain dismiss throws after state has been
        // saved.
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment != null && (dialogFragment instanceof DialogFragment)) {
            ((DialogFragment) dialogFragment).dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onDestroy() ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onStart()");
        trackForeground();
    }

    public void onEnterForeground() {
    }

    /**
     * Only the 0 to 1 step counts as entering the foreground. Android starts the next activity
     * before stopping the previous one, so switching screens goes 1 → 2 → 1 and never reaches 0 in
     * between.
     */
    public void trackForeground() {
        if (activityCount == 0) {
            AppLogger.logError(BaseActivity.class.getSimpleName(), "Enter foreground!!!");
            onEnterForeground();
            if (AbilityInterface.getInstance().isBtcConnected()) {
                AbilityInterface.getInstance().sendRequest(new ControlMessages.EmptyControlF02());
            }
            ((MyApplication) getApplication()).setAppForeground(true);
            EventRouter.post(new DeviceEvent(40960));
        }
        activityCount++;
    }

    public void onEnterBackground() {
    }

    /**
     * The count never drops below 0. Reaching 0 marks the app as background and sends
     * EmptyControlF01 if the classic link is connected; otherwise it sends the EmptyControl2A
     * request that ConnectionService uses to stop BLE advertising. A call made when the count is
     * already 0 repeats these steps.
     */
    public void trackBackground() {
        if (activityCount > 0) {
            activityCount--;
        }
        if (activityCount == 0) {
            ((MyApplication) getApplication()).setAppForeground(false);
            AppLogger.logError(BaseActivity.class.getSimpleName(), "Enter background!!");
            onEnterBackground();
            if (AbilityInterface.getInstance().isBtcConnected()) {
                AbilityInterface.getInstance().sendRequest(new ControlMessages.EmptyControlF01());
            } else {
                AbilityInterface.getInstance().sendRequest(new ControlMessages.EmptyControl2A());
            }
        }
    }

    public boolean hasVisibleActivity() {
        return activityCount > 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onStop()");
        trackBackground();
    }

    public boolean isAppForeground() {
        AppLogger.logError(BaseActivity.class.getSimpleName(), "isAppForeground() " + ((MyApplication) getApplication()).isAppForeground());
        return ((MyApplication) getApplication()).isAppForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        markPaused();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Input blocked by disableInput is enabled again on every resume.
        this.inputEnabled = true;
        markResumed();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onResume()");
        ((MyApplication) getApplication()).setCurrentActivityName(getLocalClassName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logError(BaseActivity.class.getSimpleName(), "Activity " + getLocalClassName() + " onActivityResult()");
        ((MyApplication) getApplication()).setCurrentActivityName(getLocalClassName());
    }

    public boolean isResumedState() {
        return this.resumed;
    }

    public void markResumed() {
        this.resumed = true;
    }

    public void markPaused() {
        this.resumed = false;
    }

    /**
     * Matches running services by ConnectionService's class name; a null manager or list gives
     * false.
     */
    public boolean isConnectionServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                    if (ConnectionService.class.getName().equals(serviceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean isInputEnabled() {
        return this.inputEnabled;
    }

    public void disableInput() {
        this.inputEnabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While input is disabled, touches are consumed here and never reach any view, and back
        // presses are dropped too.
        if (!isInputEnabled()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (isInputEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the fixed scale before the superclass handles the change.
        if (newConfig.fontScale != 1.0f) {
            initFontScale();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Forces fontScale to 1.0 and sets scaledDensity equal to density, so sp sizes render like dp.
     * For example, with density 2.75 and a system scale of 1.3, scaledDensity becomes 2.75 instead
     * of 3.575.
     */
    private void initFontScale() {
        Configuration configuration = getResources().getConfiguration();
        AppLogger.logError(BaseActivity.class.getSimpleName(), "initFontScale() " + configuration.fontScale);
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }
}
