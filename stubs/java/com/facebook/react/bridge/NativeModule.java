/* Stand-in for React Native (served only as an AAR): a native module is reached from JS by its name. */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
