/*
 * Callbacks for each stage of an activity's life cycle, from creation to destruction.
 */
package com.drasarex.sdk.listener;

public interface ActivityLifeListener {
    /**
     * 启动
     */
    void onCreate();

    /**
     * 启动
     */
    void onStart();

    /**
     * 恢复
     */
    void onResume();

    /**
     * 暂停
     */
    void onPause();

    /**
     * 停止
     */
    void onStop();

    /**
     * 销毁
     */
    void onDestory();
}
