/*
 * Turns a share dialog's outcome into a "shareResult" JavaScript event sent through the main
 * activity: completion sends 3, while error and cancel both send 4.
 */
package com.privono.eep;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class MyIUiListener implements IUiListener {

    private MainActivity mainActivity;

    public MyIUiListener(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @Override
    public void onComplete(Object response) {
        //分享成功
        shareResult(3);
    }

    @Override
    public void onError(UiError e) {
        //分享异常
        shareResult(4);
    }

    @Override
    public void onCancel() {
        //分享取消
        shareResult(4);
    }

    /**
     * Events go to the activity passed to the constructor, even if another instance is current
     * later.
     */
    private void shareResult(int result){
        WritableMap params = Arguments.createMap();
        params.putInt("result", result);
        mainActivity.sendEvent("shareResult", params);
    }

}
