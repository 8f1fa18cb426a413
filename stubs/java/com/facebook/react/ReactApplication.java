/* Stand-in for React Native (served only as an AAR, and its JS engine cannot run on the JVM): the
 * application interface through which ReactActivity finds the ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
