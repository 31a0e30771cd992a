/*
 * Turns key names into .haf paths under the formal database directory supplied by ARConfigManager.
 * It passes these paths to native key and code view routines and returns their int results
 * unchanged.
 */
package com.drasarex.sdk.core;

import com.drasarex.sdk.data.ARConfigManager;

public class KeyUtil {

    public static final String codeBookFileName = "codebook.cb";

    public static final String codeViewFileName = "codeview.cv";

    public final static String keyNamePostfix = ".haf";

    public static int GeneratesKey(String imgPath, String dbPath) {
        return NativeInterface.generatesKey(imgPath, ARConfigManager.getInstance().getmDbPath(true) + dbPath + keyNamePostfix);
    }

    public static int GenerateCodeViewForHafPath(String dbPath, boolean formal) {
        // Makes sure codebook.cb has been copied from assets before the code view is generated.
        ARConfigManager.getInstance().initCodeBook(formal);
        return NativeInterface.generatesCodeView(dbPath);
    }

    public static int deleteHafForCodeView(String dbName) {
        return NativeInterface.deleteKeyForCodeView(ARConfigManager.getInstance().getmDbPath(true) + codeViewFileName, dbName + keyNamePostfix);
    }

}
