/* Stand-in for React Native (served only as an AAR): the view manager type that packages list; no
 * JS view tree exists on the JVM. */
package com.facebook.react.uimanager;

public abstract class ViewManager {

    public abstract String getName();
}
