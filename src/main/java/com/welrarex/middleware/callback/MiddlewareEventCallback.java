/*
 * Every hook is an empty method, so a subclass overrides just the events it handles; PROGRESS_LOAD
 * and PROGRESS_LEARN are the int constants 0 and 1.
 */
package com.welrarex.middleware.callback;

public class MiddlewareEventCallback {

    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;

    /**
     * 初始化回调
     */
        public void onInit(int exceptionCode){

    }
    public void onBatchLearn(){

    }
    public void onClearFeature(){

    }

    public void onLoadProgressChange(int progress, int type){

    }

    /**
     * 模型更新回调
     */
    public void onUpgradeModel(boolean success, int error){

    }


}
