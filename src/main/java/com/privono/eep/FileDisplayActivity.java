/*
 * Downloads the file named by the fileName and fileUlr extras on a background thread into the
 * app's external download folder, or into its cache folder when that is unavailable. A progress
 * bar is updated as bytes arrive, and the file is then opened with a viewer app through
 * FileProvider. Each outcome ends in report, which passes a code and description as
 * FileReviewEvent to the MainActivity held by MainApplication, and then the activity finishes.
 * Failures go through fail, which also deletes any partial file and shows a toast.
 */
package com.privono.eep;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privono.im.imcore.IMEventConfig;
import com.privono.im.imcore.file.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 文件预览：下载 fileUlr 到应用目录，显示名称与进度，再交给能打开该类型的应用。
 * 结果以 FileReviewEvent 报给 MainActivity：0 打开成功；IMEventConfig.FS_NET_TIME_OUT 下载超时；
 * IMEventConfig.FS_RESPONE_FWQ_ERROR 下载失败；OPEN_NO_APP 没有能打开该类型的应用。
 */
public class FileDisplayActivity extends Activity {
    private static String LogTag = "FS=====FileDisplayActivity=====";

    /**
     * Result code for when no installed app can view the file; it sits beside the IMEventConfig
     * codes and 0 for success.
     */
    public static final int OPEN_NO_APP = -2;

    private String fileName;
    private String fileUrl;
    private ProgressBar progressBar;

    /**
     * optString yields an empty string for a missing key, so the extras are never null when the
     * activity is started this way.
     */
    public static void openActivity(Activity activity, JSONObject jsonObject) {
        Intent intent = new Intent(activity, FileDisplayActivity.class);
        intent.putExtra("fileName", jsonObject.optString("fileName"));
        intent.putExtra("fileUlr", jsonObject.optString("fileUlr"));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_display);
        fileName = FileUtil.getFileName(getIntent().getStringExtra("fileName"));
        fileUrl = getIntent().getStringExtra("fileUlr");
        ((TextView) findViewById(R.id.file_display_name)).setText(fileName);
        progressBar = (ProgressBar) findViewById(R.id.file_display_progress);

        // getExternalFilesDir returns null when shared storage is not mounted, hence the cache
        // fallback.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = getCacheDir();
        }
        dir.mkdirs();
        final File file = new File(dir, fileName);
        // Network I/O may not run on the main thread, so the download runs on its own thread and
        // posts UI work back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(file);
            }
        }).start();
    }

    private void download(final File file) {
        Log.d(LogTag, "download " + fileUrl + " -> " + file);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            // Connect and read timeouts are both 15 seconds; expiry raises SocketTimeoutException,
            // which is reported as FS_NET_TIME_OUT.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(LogTag, "http " + conn.getResponseCode());
                fail(IMEventConfig.FS_RESPONE_FWQ_ERROR, "文件下载失败", file);
                return;
            }
            // getContentLength is -1 when the server sends no length; per-chunk progress is then
            // skipped and the bar jumps to 100 at the end.
            final long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Multiplying before dividing keeps whole percents: 4096 of 8192 bytes
                        // gives 409600 / 8192 = 50. Long arithmetic keeps the product from
                        // overflowing on large files.
                        final int percent = (int) (done * 100 / total);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(100);
                    openFile(file);
                }
            });
        } catch (SocketTimeoutException e) {
            Log.d(LogTag, e.toString());
            fail(IMEventConfig.FS_NET_TIME_OUT, "文件下载超时", file);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
            fail(IMEventConfig.FS_RESPONE_FWQ_ERROR, "文件下载失败", file);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // 按后缀取 MIME 类型，经 FileProvider 交给查看应用
    private void openFile(File file) {
        // The extension is the text after the last dot, lowercased, so report.PDF gives pdf. With
        // no dot, lastIndexOf is -1 and the whole name is looked up.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An unknown extension falls back to a wildcard type so that any viewer may offer to
        // handle it.
        if (mime == null) {
            mime = "*/*";
        }
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) == null) {
            fail(OPEN_NO_APP, "没有可以打开此文件的应用", null);
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(LogTag, e.toString());
            fail(OPEN_NO_APP, "没有可以打开此文件的应用", null);
            return;
        }
        report(0, "打开成功");
        finish();
    }

    /**
     * Callable from any thread. The partial file is deleted on the caller's thread, while report,
     * the toast and finish are posted to the UI thread. openFile passes null because the
     * downloaded file is complete and kept.
     */
    private void fail(final int code, final String description, File partial) {
        if (partial != null) {
            partial.delete();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                report(code, description);
                Toast.makeText(FileDisplayActivity.this, description, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void report(int code, String description) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("description", description);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
        }
        // When MainApplication holds no MainActivity, the result is dropped without notice.
        MainActivity mainActivity = ((MainApplication) getApplication()).getMainActivity();
        if (mainActivity != null) {
            mainActivity.onReceiveMsgResult("FileReviewEvent", jsonObject);
        }
    }
}
