/*
 * Runs one capture or pick request chosen by the static IsCameraMode and PhotoNumLimit. Camera
 * mode asks for the CAMERA permission if needed and shoots into a FileProvider-shared file;
 * otherwise the system picker opens. onActivityResult turns the outcome into file paths, copying
 * content Uris into the cache folder. The paths go back as a JSON array string in both selected
 * and fileArray, with the count in selectedNum, or RESULT_CANCELED when no path was obtained. The
 * activity finishes after every result and after a denied permission.
 */
package com.privono.im.imcore;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照或从相册选图，结果交给启动者：selectedNum、selected（待上传的文件路径）、fileArray（给 JS 先显示的图片）。
 * 启动前由 IMService 设置 IsCameraMode 与 PhotoNumLimit。
 */
public class IMTakePhotoActivity extends Activity {
    private static String LogTag = "FS=====IMTakePhotoActivity=====";

    /**
     * Static so a caller can set them before starting the activity; they are never reset here, so
     * each start sees the last values written.
     */
    public static boolean IsCameraMode = false;
    public static int PhotoNumLimit = 1;

    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3;

    /**
     * Target file of the camera shot; it is saved across recreation because this activity may be
     * destroyed while the camera app runs.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity only restores photoFile and waits for the pending result, instead
        // of launching the camera or picker again.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("photoFile");
            photoFile = path == null ? null : new File(path);
            return;
        }
        Log.d(LogTag, "onCreate camera:" + IsCameraMode + " limit:" + PhotoNumLimit);
        if (!IsCameraMode) {
            openGallery();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, and it is treated as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Log.d(LogTag, "camera permission denied");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void openCamera() {
        // 照片写入应用自己的图片目录，经 FileProvider 交给相机
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getCacheDir();
        }
        dir.mkdirs();
        // The timestamp in the name keeps successive shots from overwriting each other.
        photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Both grants let the camera app write to, and read, the content Uri it receives.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Multiple selection is offered only when the limit is above 1; the limit is enforced
        // again on the returned list.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, PhotoNumLimit > 1);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LogTag, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        List<String> paths = new ArrayList<String>();
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // An absent or empty file has a length of 0, so a capture that wrote nothing
                // returns no path.
                if (photoFile != null && photoFile.length() > 0) {
                    paths.add(photoFile.getPath());
                }
            } else if (requestCode == GALLERY_REQUEST_CODE && data != null) {
                List<Uri> uris = new ArrayList<Uri>();
                // Multiple picks arrive as ClipData, while a single pick may come only through
                // getData.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // 超出上限只保留前 PhotoNumLimit 张
                for (int i = 0; i < uris.size() && paths.size() < PhotoNumLimit; i++) {
                    String path = toFilePath(uris.get(i), i);
                    if (path != null) {
                        paths.add(path);
                    }
                }
            }
        }
        // An empty path list, including after a non-OK result code, is reported as cancelled.
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            JSONArray selected = new JSONArray(paths);
            Intent result = new Intent();
            result.putExtra("selectedNum", paths.size());
            result.putExtra("selected", selected.toString());
            // JS 先按相同路径显示图片，上传结果里的 file 也是这个路径
            result.putExtra("fileArray", selected.toString());
            setResult(RESULT_OK, result);
        }
        finish();
    }

    // file 的 Uri 直接取路径，其他（content）复制到缓存目录
    private String toFilePath(Uri uri, int i) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // 后缀按类型取，gif 上传时按后缀原样上传
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // The index i keeps names distinct when several Uris are copied within the same
        // millisecond.
        File out = new File(getCacheDir(), "im_pick_" + System.currentTimeMillis() + "_" + i + "." + (ext == null ? "jpg" : ext));
        InputStream in = null;
        OutputStream os = null;
        try {
            in = getContentResolver().openInputStream(uri);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            // The path is returned only after the whole stream has been copied.
            return out.getPath();
        } catch (Exception e) {
            Log.d(LogTag, "copy " + uri + " failed: " + e.toString());
            return null;
        } finally {
            close(in);
            close(os);
        }
    }

    /**
     * Close failures are logged and swallowed, so an error on one stream does not stop the other
     * from closing.
     */
    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }
}
