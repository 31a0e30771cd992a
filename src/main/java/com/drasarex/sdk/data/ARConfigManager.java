/*
 * Singleton that owns the on-disk layout under the app's external files directory. It has a formal
 * db folder and a tempDb folder, each meant for a codebook, a code view and .haf key files. init
 * must run first, since the path-based methods use the paths it sets. Creating a key scores an
 * image natively, then rebuilds the formal code view, then records the key name and video path
 * through DBUtil. Removing a key undoes these steps in the database, the code view and the file
 * system.
 */
package com.drasarex.sdk.data;

import android.content.Context;
import android.util.Log;

import com.drasarex.sdk.core.KeyUtil;
import com.drasarex.sdk.database.DBUtil;
import com.drasarex.sdk.entry.HiARKeyItem;
import com.drasarex.sdk.listener.GeneratesKeyListener;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ARConfigManager {

    private String mWorkRootPath;

    private String mDbPath;

    private String mTempDbPath;

    private String mCodeBookPath;

    private String mTempCodeBookPath;

    private String mCodeViewPath;

    private String mTempCodeViewPath;

    private Context mContext;

    /**
     * Built eagerly; every path stays null until init runs.
     */
    private static final ARConfigManager ourInstance = new ARConfigManager();

    public static ARConfigManager getInstance() {
        return ourInstance;
    }

    private ARConfigManager() {
    }

    public String getmDbPath(boolean formal) {
        if (formal) {
            // Recreates the folder when it is missing, for example after clearFileOrDB or
            // deleteTempFile has removed it.
            File dirShot = new File(mDbPath);
            if (!dirShot.exists()) {
                dirShot.mkdirs();
            }
            return mDbPath;
        } else {
            File temDbPath = new File(mTempDbPath);
            if (!temDbPath.exists()) {
                temDbPath.mkdirs();
            }
            return mTempDbPath;
        }
    }

    /**
     * Unlike getmDbPath, this creates no directory.
     */
    public String getmCodeViewPath(boolean formal) {
        return formal ? mCodeViewPath : mTempCodeViewPath;
    }

    public void init(Context context) {
        // Paths are set only on the first call; every call still re-runs the DBUtil init below.
        if (mContext == null) {
            mContext = context.getApplicationContext();
            mWorkRootPath = mContext.getExternalFilesDir(null).getPath();
            mDbPath = mWorkRootPath + "/db/";
            mCodeBookPath = mWorkRootPath + "/db/" + KeyUtil.codeBookFileName;
            mCodeViewPath = mWorkRootPath + "/db/" + KeyUtil.codeViewFileName;
            FileUtil.makeFile(mDbPath);
            mTempDbPath = mWorkRootPath + "/tempDb/";
            mTempCodeBookPath = mWorkRootPath + "/tempDb/" + KeyUtil.codeBookFileName;
            mTempCodeViewPath = mWorkRootPath + "/tempDb/" + KeyUtil.codeViewFileName;
            FileUtil.makeFile(mTempDbPath);
        }
        DBUtil.getInstance().init(context);
    }

    /**
     * @param formal 表示正式环境,true.
     * @return CodeBookPath
     */
    public String initCodeBook(boolean formal) {
        // Only the formal codebook is checked and copied from assets, while the returned path
        // depends on formal.
        if (!new File(mCodeBookPath).exists()) {
            FileUtil.copyAssetsFile2SDCard(mContext, KeyUtil.codeBookFileName, mDbPath, false);
        }
        return formal ? mCodeBookPath : mTempCodeBookPath;
    }

    public void initTempHafAndCb(List<String> dbName) {
        // Clears the temp folder, then copies the asset codebook and each named formal .haf file
        // into it.
        deleteTempFile();
        FileUtil.copyAssetsFile2SDCard(mContext, KeyUtil.codeBookFileName, mTempDbPath, false);
        for (String dbN : dbName) {
            String newDbPath = mTempDbPath + dbN + KeyUtil.keyNamePostfix;
            FileUtil.coptyFile(mDbPath + dbN + KeyUtil.keyNamePostfix, newDbPath);
        }
    }

    public HiARKeyItem getVideoInfoByDBName(String dbName) {
        HiARKeyItem item = null;
        // A null name logs an error and returns null instead of an item.
        if (dbName == null) {
            Log.e("HiAR", "getVideoInfoByDBName: dbname is null");
        } else {
            String vPath = DBUtil.getInstance().qureyVideoPathByKeyName(dbName);
            item = new HiARKeyItem(dbName, vPath);
        }
        return item;
    }


    /**
     * 根据关键字列表移除对应的关键字资源
     * @param dbNames 关键字列表
     */
    public void removeKeyByKeyName(List<String> dbNames) {
        // Database rows go first; then each key is removed from the formal code view and its .haf
        // file is deleted.
        DBUtil.getInstance().deleteImage(dbNames);
        for (String dbN : dbNames) {
            KeyUtil.deleteHafForCodeView(dbN);
            FileUtil.deleteFile(new File(mDbPath + dbN + KeyUtil.keyNamePostfix));
        }
    }

    /**
     * Collects the names and delegates, so removal follows the same order as removeKeyByKeyName.
     */
    public void removeKeyByHiARItem(List<HiARKeyItem> items) {
        List<String> dbNames = new ArrayList<>();
        for (HiARKeyItem item : items) {
            dbNames.add(item.getName());
        }
        removeKeyByKeyName(dbNames);
    }

    /**
     * @param imgPath     生成关键字的path
     * @param videoPath   关键字匹配成功展示的资源
     * @param keyListener 关键字生成回调
     */
    public void GeneratesKeyAndInsert(String imgPath, String videoPath, GeneratesKeyListener keyListener) {
        String dbName = generateKeyName();
        //评分
        int score = KeyUtil.GeneratesKey(imgPath, dbName);
        LogUtil.Logi("score:" + score);
        // Scores of 20 or more proceed and negative scores mean key generation failed; 0 to 19 are
        // rejected. For example, 35 rebuilds the code view, while 12 reports a low score.
        if (score >= 20) {
            //生成.cv文件
            int result = KeyUtil.GenerateCodeViewForHafPath(mDbPath, true);
            // Only a result of 0 records the key and calls onSucceed; any other result calls
            // onError with the result code.
            if (result == 0) {
                //成功
                DBUtil.getInstance().insertImage(dbName, videoPath);
                keyListener.onSucceed(dbName);
            } else {
                keyListener.onError("生成codeview错误 RESULT:" + result);
            }
        } else if (score < 0) {
            keyListener.onError("生成识别key错误");
            //生成haf错误
        } else {
            keyListener.onError("评分过低 SCORE:" + score);
        }
    }

    /**
     * 删除临时文件
     */
    public void deleteTempFile() {
        // Null before init, in which case nothing is deleted.
        if (mTempDbPath != null) {
            FileUtil.deleteFile(new File(mTempDbPath));
        }
    }

    /**
     * 清除所有文件以及数据库
     */
    public void clearFileOrDB() {
        // Removes the formal folder with its codebook, code view and keys, then calls
        // DBUtil.deleteAll; the folder comes back on the next getmDbPath(true).
        FileUtil.deleteFile(new File(mDbPath));
        DBUtil.getInstance().deleteAll();

    }

    public int getAllKeyItemSize() {
        return DBUtil.getInstance().queryCount();
    }

    public List<HiARKeyItem> getAllKeyItem() {
        return DBUtil.getInstance().queryAllHiarItem();
    }

    public void release() {
    }

    //通过时间戳
    private String generateKeyName(){
        // Epoch milliseconds as a decimal string, used both as the .haf file name and as the
        // database key name.
        return System.currentTimeMillis()  + "";
    }

}
