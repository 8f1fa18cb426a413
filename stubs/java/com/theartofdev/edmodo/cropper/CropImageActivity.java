/* Stand-in for the Android Image Cropper library (served only as an AAR): the crop screen; its button crops the centre to the aspect ratio, resizes to the requested size and returns a JPEG in cache (RESULT_OK), or 204 with the exception. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library's crop screen, where the user drags and resizes a crop window, this activity
 * has no window to adjust: its button always takes the largest centred area of the requested
 * aspect ratio, or the whole picture when no positive ratio was set.
 */
public class CropImageActivity extends Activity {
    private static String LogTag = "FS=====CropImageActivity=====";

    private Bitmap source;
    private Exception loadError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        CropImageView cropImageView = new CropImageView(this);
        try {
            source = load((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
            cropImageView.setImageBitmap(source);
        } catch (Exception e) {
            loadError = e;
        }

        Button cropButton = new Button(this);
        cropButton.setId(android.R.id.button1);
        CharSequence title = intent.getCharSequenceExtra("cropMenuCropButtonTitle");
        cropButton.setText(title == null ? "Crop" : title);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropAndFinish(intent);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private Bitmap load(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("没有要裁剪的图片");
        }
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("无法读取：" + uri);
        }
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

    private void cropAndFinish(Intent intent) {
        Intent result = new Intent();
        try {
            if (loadError != null) {
                throw loadError;
            }
            int ratioX = intent.getIntExtra("aspectRatioX", 0);
            int ratioY = intent.getIntExtra("aspectRatioY", 0);
            int w = source.getWidth();
            int h = source.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                // For a 4000x3000 picture at 1:1, 4000*1 > 3000*1, so w becomes 3000 and the crop
                // starts at x = 500, y = 0.
                if ((long) w * ratioY > (long) h * ratioX) {
                    w = (int) ((long) h * ratioX / ratioY);
                } else {
                    h = (int) ((long) w * ratioY / ratioX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
            int reqWidth = intent.getIntExtra("reqWidth", 0);
            int reqHeight = intent.getIntExtra("reqHeight", 0);
            if (intent.getSerializableExtra("reqSizeOptions") == CropImageView.RequestSizeOptions.RESIZE_EXACT
                    && reqWidth > 0 && reqHeight > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
            }
            File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            Log.d(LogTag, "cropped " + cropped.getWidth() + "x" + cropped.getHeight() + " -> " + file);
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
