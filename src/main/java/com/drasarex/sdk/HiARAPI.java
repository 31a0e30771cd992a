package com.drasarex.sdk;

import android.content.Context;
import android.content.Intent;

import com.drasarex.sdk.core.KeyUtil;
import com.drasarex.sdk.data.ARConfigManager;
import com.drasarex.sdk.database.DBUtil;
import com.drasarex.sdk.listener.ActivityLifeListener;
import com.drasarex.sdk.listener.GeneratesKeyListener;
import com.drasarex.sdk.listener.RecognitionListener;

import java.io.File;
import java.util.List;

/**
 * The SDK's entry: keys made from printed photos (with the video each one shows) and the scan screen
 * that recognises them.
 */
public class HiARAPI {
    private static final HiARAPI instance = new HiARAPI();

    public static HiARAPI getInstance() {
        return instance;
    }

    private ActivityLifeListener activityLifeListener;
    private RecognitionListener recoListener;

    private HiARAPI() {
    }

    public void init(Context context) {
        ARConfigManager.getInstance().init(context);
    }

    public void release() {
        ARConfigManager.getInstance().release();
        DBUtil.getInstance().release();
    }

    /**
     * Removes every key, its files and the database rows, and the temporary keys.
     */
    public void clearData() {
        ARConfigManager.getInstance().clearFileOrDB();
        ARConfigManager.getInstance().deleteTempFile();
    }

    /**
     * Makes a key from the photo at imagePath that shows videoPath when recognised; the listener
     * is called before this returns.
     */
    public void generateKeyWithImage(String imagePath, String videoPath, GeneratesKeyListener listener) {
        ARConfigManager.getInstance().GeneratesKeyAndInsert(imagePath, videoPath, listener);
    }

    /**
     * @return true when no key of these names is left
     */
    public boolean removeKeysByName(List<String> keyNames) {
        ARConfigManager config = ARConfigManager.getInstance();
        config.removeKeyByKeyName(keyNames);
        for (String name : keyNames) {
            if (new File(config.getmDbPath(true) + name + KeyUtil.keyNamePostfix).exists()) {
                return false;
            }
        }
        return true;
    }

    public void setActivityLifeListener(ActivityLifeListener listener) {
        activityLifeListener = listener;
    }

    ActivityLifeListener getActivityLifeListener() {
        return activityLifeListener;
    }

    public void setRecoListener(RecognitionListener listener) {
        recoListener = listener;
    }

    public RecognitionListener getRecoListener() {
        return recoListener;
    }

    /**
     * Opens the scan screen.
     *
     * @param keyNames   keys to scan for alone (copied into the temporary db), or null for all
     * @param formal     true to scan the formal db, false the temporary one
     * @param showDialog whether the screen first shows its tips dialog
     */
    public void startScan(List<String> keyNames, Context context, boolean formal, boolean showDialog) {
        if (keyNames != null) {
            ARConfigManager.getInstance().initTempHafAndCb(keyNames);
            KeyUtil.GenerateCodeViewForHafPath(ARConfigManager.getInstance().getmDbPath(false), false);
        }
        Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra(ScanActivity.EXTRA_FORMAL, formal);
        intent.putExtra(ScanActivity.EXTRA_SHOW_DIALOG, showDialog);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
