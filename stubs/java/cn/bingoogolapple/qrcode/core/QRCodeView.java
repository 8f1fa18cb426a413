/* Stand-in for the BGAQRCode library (served only as an AAR; the camera is a device): the stand-in camera sees the image file that the system property qrcode.frame names; spotting decodes it on a background thread. */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;

public abstract class QRCodeView extends FrameLayout {
    private static String LogTag = "FS=====QRCodeView=====";
    public static final String FRAME_PROPERTY = "qrcode.frame";

    private Delegate delegate;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private File frameFile;
    private volatile boolean spotting = false;
    private boolean showScanRect = false;
    private boolean flashlightOn = false;
    private Paint paint = new Paint();

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    // 返回画面中的二维码文本，没有时返回null
    protected abstract String decode(File frame);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            Log.d(LogTag, "打开相机失败：" + path);
            frameFile = null;
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        frameFile = new File(path);
    }

    public void stopCamera() {
        spotting = false;
        frameFile = null;
        flashlightOn = false;
    }

    public void showScanRect() {
        showScanRect = true;
        invalidate();
    }

    // 相机打开时在后台线程反复识别画面，识别到后回到主线程通知
    public void startSpot() {
        final File frame = frameFile;
        if (frame == null || spotting) {
            return;
        }
        spotting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (spotting && frame == frameFile) {
                    final String text = decode(frame);
                    if (text != null) {
                        spotting = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (delegate != null && frame == frameFile) {
                                    delegate.onScanQRCodeSuccess(text);
                                }
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    public void openFlashlight() {
        // Only a flag is set here and no torch is switched on, whereas the library turns on the
        // camera's flash.
        flashlightOn = frameFile != null;
    }

    public void closeFlashlight() {
        flashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showScanRect) {
            // The stub draws a fixed green square, two thirds of the smaller side and centred, and
            // reads none of the library's scan-box attributes; a 900x1200 view gets a 600-pixel
            // square at 150,300.
            int size = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            canvas.drawRect(left, top, left + size, top + size, paint);
        }
    }
}
