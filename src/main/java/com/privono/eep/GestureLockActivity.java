/*
 * Shows a gesture pattern lock drawn with AliPayPainter and checks each finished pattern against
 * the "glock" value saved in "fseep" preferences. A match sends "onReceiveGlockSuccess" with
 * UnlockType, tells the service the app is in the foreground, and closes the screen. A third
 * mismatch, or a tap on the login text, sends a go-to-login event instead. Each of these exits
 * clears MainApplication.hasGestureLock, which onCreate sets.
 */
package com.privono.eep;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.AliPayPainter;

public class GestureLockActivity extends AppCompatActivity implements OnGestureLockListener {
  GestureLockView mGestureLockView;
  private TextView settingGlockPasswordLoginText;
  private String glockPassword = null;
  /**
   * Wrong patterns entered in this activity instance; a new instance starts again at 0.
   */
  private int retryTimes = 0;

  /**
   * "openAPP" by default; AppLifecycleTracker sets it to "background2active" before opening this
   * screen, and this class never resets it.
   */
  public static String UnlockType = "openAPP";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gesturelock);
    MainApplication.hasGestureLock=true;
    settingGlockPasswordLoginText = (TextView) findViewById(R.id.setting_glock_password_login_text);
    settingGlockPasswordLoginText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Toast.makeText(GestureLockActivity.this, "click", Toast.LENGTH_SHORT).show();
        WritableMap resultData = Arguments.createMap();
        ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveGlockGotoLogin", resultData);
        MainApplication.hasGestureLock=false;
        finish();
      }
    });
    mGestureLockView = (GestureLockView) findViewById(R.id.glv);
    mGestureLockView.setPainter(new AliPayPainter());
    mGestureLockView.setGestureLockListener(this);
    SharedPreferences runInfo_SP_pdt = getSharedPreferences("fseep", MODE_PRIVATE);
    // Read once at creation; an empty string when no pattern is saved.
    glockPassword = runInfo_SP_pdt.getString("glock", "");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // Returning without calling super stops the default back handling, so the back key
              // cannot close the lock screen.
              return false;
      }
          return super.onKeyDown(keyCode, event);
      }

  private void app2Foreground(){
    if(((MainApplication)getApplication()).getMainActivity()!=null&&((MainApplication)getApplication()).getMainActivity().imServiceConnection!=null&&((MainApplication)getApplication()).getMainActivity().imServiceConnection.getService() != null)
        ((MainApplication)getApplication()).getMainActivity().imServiceConnection.getService().app2Foreground();
  }

  @Override
  public void onStarted() {
  }

  @Override
  public void onProgress(String password) {
  }

  @Override
  public void onComplete(String password) {
      if (TextUtils.isEmpty(password)) {
          // An empty pattern is ignored and does not use up a retry.
          return;
      }
      if (glockPassword.equals(password)) {
        mGestureLockView.clearView();
        WritableMap resultData = Arguments.createMap();
        resultData.putString("type", UnlockType);
        ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveGlockSuccess", resultData);
        // The lifecycle tracker skips this call on the timeout path, so it is made here once the
        // unlock succeeds.
        app2Foreground();
        MainApplication.hasGestureLock=false;
        finish();
      } else {

        retryTimes++;
        // Example: the first and second wrong patterns give retryTimes 1 and 2, each showing a
        // toast and a 400 ms error state; the third makes it 3 and sends the user to login.
        if (retryTimes < 3) {
          Toast.makeText(GestureLockActivity.this, "手势错误，请重试", Toast.LENGTH_SHORT).show();
          mGestureLockView.showErrorStatus(400L);
        } else {
          mGestureLockView.clearView();
          WritableMap resultData = Arguments.createMap();
          ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveGlockFailGotoLogin", resultData);
          MainApplication.hasGestureLock=false;
          finish();
        }
      }
  }

}
