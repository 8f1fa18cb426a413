/*
 * Takes broadcasts whose action is the package name plus ".autoupdate" and passes their "url" and
 * "version" extras to MainActivity.autoUpdate. Without a MainActivity instance it only logs.
 */
package com.privono.eep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 自动升级的
 */
public class AutoUpdateReceiver extends BroadcastReceiver {
    private static String LogTag="FS=====AutoUpdateReceiver=====";
    private MainActivity mainActivity;

    public AutoUpdateReceiver(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(mainActivity!=null){
            String packageName=mainActivity.getPackageName();
            // Extras that are absent come through as null and are passed on unchanged.
            if(intent.getAction().equals(packageName+ ".autoupdate")){
                String downloadUrl = intent.getStringExtra("url");
                String newVersion = intent.getStringExtra("version");
                mainActivity.autoUpdate(downloadUrl, newVersion);
            }
        }else{
            Log.v(LogTag,"!!!!!!!!!!!!!!!没有拿到MainActivity实例!!!!!!!!!!!!!!!");
        }
    }
}
