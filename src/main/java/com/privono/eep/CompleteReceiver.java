/*
 * Handles DownloadManager completion broadcasts by opening the package installer for the update
 * APK. It gets MainActivity through MainApplication and checks that its myDownloadId has a
 * downloaded file. It then builds the install URI from the eepDownload folder on external storage
 * and newVersion.
 */
package com.privono.eep;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CompleteReceiver extends BroadcastReceiver {
    private static String LogTag="FS=====CompleteReceiver=====";

    public CompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MainActivity mainActivity=((MainApplication)context.getApplicationContext()).getMainActivity();
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                && mainActivity != null) {

            DownloadManager dm = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // DownloadManager returns null here when that download did not finish successfully, so
            // the installer is not opened.
            Uri uri = dm.getUriForDownloadedFile(mainActivity.myDownloadId);
            if (uri == null) {
                Log.v(LogTag, "下载错误，检查是否地址不对");
            }else{
                //下载完毕并自动安装
                uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/eepDownload/", mainActivity.newVersion + ".apk"));
                Log.v(LogTag, "下载完成了，路径为：" + uri.toString() + "\n准备安装....");
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                // Needed because the activity is started from a receiver context, not from an
                // activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        }
    }
}
