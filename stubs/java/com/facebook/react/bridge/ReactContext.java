/* Stand-in for React Native (served only as an AAR; no JS engine on the JVM): the context holding
 * the native modules by name, the JS side's way to reach them, and the event emitter whose events
 * go to the JS listeners registered in DeviceEventManagerModule. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReactContext extends ContextWrapper {

    private static volatile WeakReference<Activity> sCurrentActivity = new WeakReference<Activity>(null);

    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<String, NativeModule>();

    public ReactContext(Context base) {
        super(base);
    }

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = new WeakReference<Activity>(activity);
    }

    public static void clearCurrentActivity(Activity activity) {
        if (sCurrentActivity.get() == activity) {
            sCurrentActivity = new WeakReference<Activity>(null);
        }
    }

    public Activity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    public synchronized void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    /**
     * JS 侧按名字取原生模块，与 bridge 相同。
     */
    public synchronized NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public synchronized Set<String> getNativeModuleNames() {
        return mNativeModules.keySet();
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(DeviceEventManagerModule.EMITTER);
    }
}
