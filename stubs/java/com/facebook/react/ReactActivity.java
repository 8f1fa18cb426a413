/* Stand-in for React Native (served only as an AAR): the host activity. The React context is built
 * in the background once onCreate has returned; the hardware back key goes to JS first. */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }

    /**
     * 与 React Native 相同：返回键先交给 JS（hardwareBackPress），由 JS 决定是否退出。
     */
    @Override
    public void onBackPressed() {
        if (getReactInstanceManager().getCurrentReactContext() == null) {
            super.onBackPressed();
            return;
        }
        getReactInstanceManager().getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("hardwareBackPress", Arguments.createMap());
    }
}
