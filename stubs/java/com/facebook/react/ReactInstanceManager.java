/* Stand-in for React Native (served only as an AAR; no JS engine on the JVM): builds the React
 * context on a background thread, registering every package's native modules by name, and keeps
 * the React activity in front for the modules. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

    private static String LogTag = "FS=====ReactInstanceManager=====";

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private volatile ReactContext mCurrentReactContext;
    private boolean mCreating = false;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public synchronized void createReactContextInBackground() {
        if (mCreating) {
            return;
        }
        mCreating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReactApplicationContext context = new ReactApplicationContext(mApplication);
                for (ReactPackage reactPackage : mPackages) {
                    for (NativeModule module : reactPackage.createNativeModules(context)) {
                        context.addNativeModule(module);
                    }
                }
                Log.d(LogTag, "React context ready: " + context.getNativeModuleNames());
                mCurrentReactContext = context;
            }
        }, "create_react_context").start();
    }

    void onHostResume(Activity activity) {
        ReactContext.setCurrentActivity(activity);
    }

    void onHostDestroy(Activity activity) {
        ReactContext.clearCurrentActivity(activity);
    }

    public synchronized void destroy() {
        mCurrentReactContext = null;
        mCreating = false;
    }
}
