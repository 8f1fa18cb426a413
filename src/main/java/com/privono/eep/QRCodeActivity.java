/*
 * Full-screen QR scanner with a back image and a flashlight toggle around a ZXing scanner view.
 * The camera and recognition start in onStart and the camera stops in onStop. The first decoded
 * result triggers a vibration, an "onReceiveQRCodeMessage" event sent to JavaScript through the
 * main activity, and closes the screen.
 */
package com.privono.eep;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class QRCodeActivity extends Activity implements QRCodeView.Delegate {

  private QRCodeView mQRCodeView = null;
  private Button flashBtn = null;
  private TextView flashTipView = null;
  private ImageView flashBackImg = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_qrcode);

    flashTipView=(TextView)findViewById(R.id.flash_tip);
    flashBackImg=(ImageView)findViewById(R.id.flash_back_img);
    flashBackImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        QRCodeActivity.this.finish();
      }
    });

    flashBtn=(Button)findViewById(R.id.flash_btn);
    flashBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The button's selected state records whether the flashlight is on, and the tip text shows
        // the action the next tap will take.
        if (flashBtn.isSelected()){
          flashBtn.setSelected(false);
          flashTipView.setText("打开手电筒");
          mQRCodeView.closeFlashlight();
        }else {
          flashBtn.setSelected(true);
          flashTipView.setText("关闭手电筒");
          mQRCodeView.openFlashlight();
        }
      }
    });

    // Assigned after the flash listener is attached, which is fine because that listener only runs
    // on a later click.
    mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
    mQRCodeView.setDelegate(this);
  }

  private void vibrate() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // Vibrates for 200 ms, which requires the VIBRATE permission.
    vibrator.vibrate(200);
  }

  @Override
  public void onScanQRCodeSuccess(String result) {
    vibrate();
    WritableMap params = Arguments.createMap();
    params.putString("qrCode", result);
    ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveQRCodeMessage", params);
    finish();
  }

  @Override
  public void onScanQRCodeOpenCameraError() {
    // On a camera error the screen stays open after the toast.
    Toast.makeText(this, "打开相机出错", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Preview starts first, then the scan frame is drawn, then recognition begins on the live
    // preview.
    mQRCodeView.startCamera();
    mQRCodeView.showScanRect();

    /// 开始识别
    mQRCodeView.startSpot();
  }

  @Override
  protected void onStop() {
    // The camera is released before the superclass stops the activity, so it is free whenever this
    // screen is not visible.
    mQRCodeView.stopCamera();

    super.onStop();
  }

  @Override
  protected void onDestroy() {
    mQRCodeView.onDestroy();
    super.onDestroy();
  }

}
