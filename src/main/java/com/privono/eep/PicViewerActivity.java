/*
 * Shows one image at a time from the imageUrl array, starting at the string index, with prev and
 * next buttons and an optional save button. Each show call clears the view, updates the n/total
 * label and decodes the image on a new thread. The decoded result is posted back and applied only
 * if the user has not moved to another image. Saving stores the last decoded bitmap through
 * UtilsModule.saveBmp2Gallery.
 */
package com.privono.eep;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 大图浏览：extras imageUrl（地址数组）、index（字符串）、showDownloadBtn（显示保存按钮）。
 */
public class PicViewerActivity extends Activity {
    private static String LogTag = "FS=====PicViewerActivity=====";

    /**
     * Never null after onCreate: a missing extra becomes an empty array, so every bounds check
     * below simply fails.
     */
    private String[] urls;
    private int current;
    /**
     * The bitmap currently on screen, or null while loading or after a failed load; saveShown
     * reads it.
     */
    private Bitmap shown;
    private ImageView imageView;
    private TextView indexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_viewer);
        imageView = (ImageView) findViewById(R.id.pic_viewer_image);
        indexView = (TextView) findViewById(R.id.pic_viewer_index);

        urls = getIntent().getStringArrayExtra("imageUrl");
        if (urls == null) {
            urls = new String[0];
        }
        // index 为字符串，无效时从第一张开始
        try {
            // parseInt throws on null or non-numeric text, and the catch turns that into 0; "2"
            // opens the third image.
            current = Integer.parseInt(getIntent().getStringExtra("index"));
        } catch (Exception e) {
            current = 0;
        }
        // Out-of-range values also fall back to 0. With an empty array, show(0) returns at once
        // and the screen stays blank.
        if (current < 0 || current >= urls.length) {
            current = 0;
        }

        findViewById(R.id.pic_viewer_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current - 1);
            }
        });
        findViewById(R.id.pic_viewer_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current + 1);
            }
        });
        View download = findViewById(R.id.pic_viewer_download);
        if (getIntent().getBooleanExtra("showDownloadBtn", false)) {
            download.setVisibility(View.VISIBLE);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveShown();
                }
            });
        }
        show(current);
    }

    private void show(int index) {
        // Prev on the first image or next on the last lands here and does nothing, so browsing
        // does not wrap around.
        if (index < 0 || index >= urls.length) {
            return;
        }
        current = index;
        // Cleared before loading so that saving during the wait reports not-loaded instead of
        // saving the previous picture.
        shown = null;
        imageView.setImageDrawable(null);
        indexView.setText((index + 1) + "/" + urls.length);
        // Captures the requested index so the callback can compare it with current once decoding
        // finishes.
        final int loading = index;
        final String url = urls[index];
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 已翻到别的图片时丢弃
                        if (loading != current || isFinishing()) {
                            return;
                        }
                        if (bitmap == null) {
                            Toast.makeText(PicViewerActivity.this, R.string.viewer_load_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            shown = bitmap;
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    // 网络地址用 HttpURLConnection，其余按本地文件（路径或 file://）读取
    private Bitmap loadBitmap(String url) {
        if (url == null) {
            return null;
        }
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Uses 15-second connect and read timeouts. A non-200 status returns null, which
                // the caller shows as a load-failure toast.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.d(LogTag, "load " + url + " http " + conn.getResponseCode());
                        return null;
                    }
                    InputStream in = conn.getInputStream();
                    try {
                        // decodeStream returns null for data it cannot decode, which also leads to
                        // the failure toast.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    conn.disconnect();
                }
            }
            String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            Log.d(LogTag, "load " + url + " failed: " + e.toString());
            return null;
        }
    }

    private void saveShown() {
        if (shown == null) {
            Toast.makeText(this, R.string.viewer_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        // The current time in milliseconds gives each saved image a distinct name.
        boolean success = UtilsModule.saveBmp2Gallery(shown, "fsPic" + System.currentTimeMillis());
        Log.d(LogTag, "saveBmp2Gallery:" + success);
        Toast.makeText(this, success ? R.string.viewer_save_ok : R.string.viewer_save_fail, Toast.LENGTH_SHORT).show();
    }
}
