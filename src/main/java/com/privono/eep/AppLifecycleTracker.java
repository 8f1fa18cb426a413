/*
 * Counts how many activities are started to tell when the whole app moves between foreground and
 * background, and relays each move to the service reached through the main activity's
 * imServiceConnection. When the last started activity stops, the time is recorded. When the first
 * activity starts again more than TimeLimit milliseconds later, it either sends a timeout event to
 * the React side (no stored "glock" value) or opens GestureLockActivity. Nothing happens if the
 * starting activity is the lock screen itself.
 */
package com.privono.eep;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Date;

class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static String LogTag="FS=====AppLifecycleTracker=====";
    /**
     * 30000 ms, so an app left in the background for more than 30 seconds takes the lock or login
     * path on return; public static, so other code can change it.
     */
    public static int TimeLimit=30*1000;//单位毫秒
    /**
     * Activities between onActivityStarted and onActivityStopped; zero means the app is in the
     * background.
     */
    private int numStarted;
    private MainActivity mainActivity;
    /**
     * Wall-clock millis of the last move to the background; 0 means the app has not been
     * backgrounded yet.
     */
    private long timeStamp;

    AppLifecycleTracker() {
        mainActivity = null;
        numStarted = 0;
        timeStamp = 0;
    }

    public void setMainActivity(MainActivity ma)
    {
        this.mainActivity = ma;
    }

    private void app2Foreground(){
        if(mainActivity!=null&&mainActivity.imServiceConnection!=null&&mainActivity.imServiceConnection.getService() != null)
            mainActivity.imServiceConnection.getService().app2Foreground();
    }

    private void app2Background(){
        if(mainActivity!=null&&mainActivity.imServiceConnection!=null&&mainActivity.imServiceConnection.getService() != null)
            mainActivity.imServiceConnection.getService().app2Background();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the 0-to-1 step counts as a return to the foreground, because Android starts the
        // next activity before it stops the previous one, so switching screens inside the app
        // keeps the count above zero.
        if (numStarted == 0) {
            // app went to foreground
            Log.d(LogTag,"app went to foreground");

            long d=new Date().getTime() - timeStamp;
            // Example: backgrounded at 1,000,000 and returned at 1,045,000 gives d = 45,000 >
            // 30,000, a timeout. The timeStamp > 0 test stops the first launch from counting,
            // where d would equal the current time.
            if(d>TimeLimit&&timeStamp>0){
                String s = activity.getComponentName().toString();
                Log.d(LogTag,"超时了" + s);
                // When the lock screen itself is what starts, no second lock or login event is
                // triggered.
                if(s.indexOf("GestureLockActivity")>=0){
                    Log.d(LogTag,"包含GestureLockActivity关键字所以啥都不干");
                }else{

                    SharedPreferences runInfo_SP_pdt = activity.getSharedPreferences("fseep", Activity.MODE_PRIVATE);
                    String glockPassword=runInfo_SP_pdt.getString("glock", "");
                    // An empty string means no gesture password is saved, so the React side is
                    // told to go to login instead.
                    if(glockPassword.equals("")){
                        WritableMap resultData = Arguments.createMap();
                        mainActivity.sendEvent("onReceiveTimeoutAndNoGlockGotoLogin", resultData);
                    }else{
                        // Static field that GestureLockActivity sends back as "type" in its
                        // success event.
                        GestureLockActivity.UnlockType="background2active";
                        Intent intent = new Intent(activity, GestureLockActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }else{
                // Reached only without a timeout; on the lock path, GestureLockActivity makes this
                // call after a successful unlock.
                app2Foreground();
            }
        }
        // Incremented after the check, so the check sees the count from before this activity.
        numStarted++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        numStarted--;
        if (numStarted == 0) {
            // app went to background

            Log.d(LogTag,"app went to background");
            timeStamp = new Date().getTime();
            app2Background();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
