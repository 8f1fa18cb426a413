/* Stand-in for React Native (served only as an AAR; no JS engine on the JVM): RCTDeviceEventEmitter
 * hands each event to the JS side, here the listeners that the start (AppRun) and the tests
 * register. */
package com.facebook.react.modules.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    /**
     * JS 侧的事件监听。
     */
    public interface JSListener {
        void onEvent(String eventName, Object data);
    }

    private static final List<JSListener> sListeners = new CopyOnWriteArrayList<JSListener>();

    public static final RCTDeviceEventEmitter EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            for (JSListener listener : sListeners) {
                listener.onEvent(eventName, data);
            }
        }
    };

    public static void addJSListener(JSListener listener) {
        sListeners.add(listener);
    }

    public static void removeJSListener(JSListener listener) {
        sListeners.remove(listener);
    }
}
