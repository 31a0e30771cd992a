/*
 * Wraps the HttpUtil download that sends no authorization header and uses the five-minute read
 * timeout, so callers get the saved file, or null after the IOException is printed.
 */
package com.drasarex.sdk.net;

import java.io.File;
import java.io.IOException;

public class NetworkUtil {

    public static final String DB_BASE_URL = "http://cdn.example/";
    /**
     * Ends with an empty time= parameter, so a value must be appended before use.
     */
    public static final String DB_LIST_URL = DB_BASE_URL + "list.txt?time=";

    /**
     * 下载文件
     *
     * @param url          ---下载地址
     * @param path         ---保存到本地的地址
     * @param downloadListener      ---下载改变监听器
     * @return ---成功时返回下载得到的文件
     */
    public static File downloadFile(String url, String path, DownloadListener downloadListener) {
        File file = null;
        try {
            file = HttpUtil.doGetDownloadFile(url, path, downloadListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
