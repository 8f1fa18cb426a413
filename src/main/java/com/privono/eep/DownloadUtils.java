/*
 * Queues an APK download with the system DownloadManager into an eepDownload folder at the root of
 * external storage. The id it returns is stored on the passed MainActivity, so a completion
 * handler can match the finished download. Each call overwrites that id, so only the most recent
 * download is tracked.
 */
package com.privono.eep;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 自动更新下载：交给系统DownloadManager，保存到外部存储 eepDownload/<文件名>
 */
public class DownloadUtils {
    private static String LogTag = "FS=====DownloadUtils=====";
    private MainActivity mainActivity;

    public DownloadUtils(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void download(String url, String fileName, String title) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 即setDestinationInExternalPublicDir("eepDownload", fileName)的位置（Android 10起该方法只接受系统标准目录），与CompleteReceiver安装的路径一致
        File dir = new File(Environment.getExternalStorageDirectory(), "eepDownload");
        // Creates the folder if it is missing; if it already exists, the call changes nothing and
        // its result is ignored.
        dir.mkdirs();
        request.setDestinationUri(Uri.fromFile(new File(dir, fileName)));
        DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // CompleteReceiver按此id确认下载结果
        mainActivity.myDownloadId = downloadManager.enqueue(request);
        Log.d(LogTag, "下载开始 id:" + mainActivity.myDownloadId + " " + url + " -> eepDownload/" + fileName);
    }
}
