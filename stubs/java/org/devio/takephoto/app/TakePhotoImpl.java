/* Stand-in for the TakePhoto library (served only as an AAR): asks Android's camera (1003, then crops in-process) and gallery (1008, multiple), compresses each photo for real and reports TImage/TResult. */
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TakePhotoImpl implements TakePhoto {
    private static String LogTag = "FS=====TakePhotoImpl=====";
    public static final int PICK_FROM_CAPTURE = 1003;
    public static final int PICK_MULTIPLE = 1008;

    private Activity activity;
    private TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;
    private int limit;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Android 7起不能把file://交给相机，改用应用的FileProvider
        if (Build.VERSION.SDK_INT >= 24 && "file".equals(outPutUri.getScheme())) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(outPutUri.getPath())));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        }
        activity.startActivityForResult(intent, PICK_FROM_CAPTURE);
    }

    @Override
    public void onPickMultiple(int limit) {
        this.limit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, PICK_MULTIPLE);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // The showCompressDialog flag is ignored here, so no progress dialog is shown while photos
        // are compressed, unlike the library, which shows one when the flag is true.
        this.compressConfig = config;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outPutUri != null) {
            outState.putParcelable("takephoto_outPutUri", outPutUri);
        }
        outState.putInt("takephoto_limit", limit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_FROM_CAPTURE && requestCode != PICK_MULTIPLE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        ArrayList<TImage> images = new ArrayList<TImage>();
        try {
            if (requestCode == PICK_FROM_CAPTURE) {
                // The crop is done in-process as a centred crop with no screen for the user, and
                // isWithOwnCrop is never read; the library opens a crop screen instead.
                crop(outPutUri);
                String path = toFile(outPutUri, 0);
                images.add(new TImage(path, compress(path)));
            } else {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                ClipData clipData = data == null ? null : data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }
                // The limit applies only after Android's own multi-select picker returns; the
                // library's onPickMultiple opens its own album screen, which enforces the limit
                // while picking.
                for (int i = 0; i < uris.size() && (limit <= 0 || i < limit); i++) {
                    String path = toFile(uris.get(i), i);
                    images.add(new TImage(path, compress(path)));
                }
            }
        } catch (IOException e) {
            Log.d(LogTag, e.toString());
            listener.takeFail(new TResult(images), e.toString());
            return;
        }
        if (images.isEmpty()) {
            listener.takeFail(new TResult(images), "没有选择图片");
        } else {
            listener.takeSuccess(new TResult(images));
        }
    }

    // 拍照结果按裁剪尺寸居中裁剪并缩放，写回拍照文件
    private void crop(Uri uri) throws IOException {
        Bitmap src = decode(uri);
        int outX = cropOptions.getOutputX();
        int outY = cropOptions.getOutputY();
        int w = src.getWidth();
        int h = src.getHeight();
        if ((long) w * outY > (long) h * outX) {
            w = (int) ((long) h * outX / outY);
        } else {
            h = (int) ((long) w * outY / outX);
        }
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : activity.getContentResolver().openOutputStream(uri);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
    }

    private Bitmap decode(Uri uri) throws IOException {
        InputStream in = open(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("不是图片：" + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("无法读取：" + uri);
        }
        return in;
    }

    // 文件Uri直接用其路径，其他Uri复制到缓存目录
    private String toFile(Uri uri, int index) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(workDir(), "pick_" + System.currentTimeMillis() + "_" + index + ".jpg");
        InputStream in = open(uri);
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getPath();
    }

    // 长边缩到maxPixel以内，再降低JPEG质量直到不超过maxSize(KB)
    private String compress(String path) throws IOException {
        if (compressConfig == null) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("不是图片：" + path);
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int maxPixel = compressConfig.getMaxPixel();
        if (maxPixel > 0 && longer > maxPixel) {
            float scale = maxPixel / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // maxSize is counted in kilobytes here, whereas the library's CompressConfig counts bytes,
        // for example setMaxSize(50*1024) for about 50 KB.
        while (compressConfig.getMaxSize() > 0 && out.size() > compressConfig.getMaxSize() * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(workDir(), "compress_" + System.currentTimeMillis() + "_" + new File(path).getName());
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            out.writeTo(fileOut);
        } finally {
            fileOut.close();
        }
        Log.d(LogTag, "compress " + path + " -> " + file + " " + out.size() + "B q" + quality);
        return file.getPath();
    }

    private File workDir() {
        File dir = new File(activity.getCacheDir(), "takephoto");
        dir.mkdirs();
        return dir;
    }
}
