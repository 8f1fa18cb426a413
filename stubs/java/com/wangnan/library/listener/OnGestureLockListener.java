/* Stand-in for the gesture lock view library's listener (the library is served only as an AAR): what the view reports while a gesture is drawn. */
package com.wangnan.library.listener;

public interface OnGestureLockListener {
    void onStarted();

    void onProgress(String password);

    void onComplete(String password);
}
