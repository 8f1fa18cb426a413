/*
 * Walks the user through setting a gesture lock: the first valid gesture is remembered and the
 * second must match it. A match is saved under glock in the fseep preferences, then
 * onReceiveGlockSetSuccess is sent to JS through MainActivity along with RouterType. Mismatches
 * are counted, and the third one shows a dialog that restarts the flow. Gestures shorter than four
 * characters are rejected at any step.
 */
package com.privono.eep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.AliPayPainter;

/**
 * Sets the first gesture lock: the new gesture is drawn twice, then stored and JS is told with
 * the route type.
 */
public class SettingGestureLockActivity extends AppCompatActivity implements OnGestureLockListener {
    private static String LogTag = "FS=====SettingGestureLockActivity=====";

    /** Set by UtilsModule before the screen starts; sent back to JS when the gesture is saved. */
    public static String RouterType = "";

    GestureLockView mGestureLockView;
    private TextView tipTextView = null;
    /**
     * Empty until the first valid gesture is drawn; the empty string marks that the flow is on its
     * first step.
     */
    private String firstPassword = "";
    /**
     * Counts mismatched second attempts; only the dialog's button resets it to 0.
     */
    private int settingTimes = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settinggesturelock);

        tipTextView = (TextView) findViewById(R.id.setting_glock_tip_text);
        mGestureLockView = (GestureLockView) findViewById(R.id.glv);
        mGestureLockView.setPainter(new AliPayPainter());
        mGestureLockView.setGestureLockListener(this);

        ImageView backImg = (ImageView) findViewById(R.id.glock_back_img);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingGestureLockActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(String password) {
    }

    @Override
    public void onComplete(String password) {
        // An empty gesture is ignored and leaves the current step unchanged.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // Same rules as the second step of ResettingGestureLockActivity.
        if (password.length() < 4) {
            // Short gestures are rejected without counting as a mismatch and without moving to the
            // next step.
            Toast.makeText(this, "请设置至少三条连接线", Toast.LENGTH_SHORT).show();
            mGestureLockView.showErrorStatus(400);
        } else if (firstPassword.equals("")) {
            firstPassword = password;
            tipTextView.setText("请再次绘制手势密码");
            mGestureLockView.clearView();
        } else if (firstPassword.equals(password)) {
            mGestureLockView.clearView();
            // commit writes synchronously, so the stored gesture is in place before JS is told and
            // the screen closes.
            SharedPreferences.Editor editor = getSharedPreferences("fseep", MODE_PRIVATE).edit();
            editor.putString("glock", password);
            editor.commit();
            Log.d(LogTag, "手势已设置 " + RouterType);
            WritableMap params = Arguments.createMap();
            params.putString("type", RouterType);
            ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveGlockSetSuccess", params);
            finish();
        } else {
            settingTimes++;
            // Mismatches 1 and 2 only show a toast; the third shows the dialog. firstPassword is
            // kept until the dialog button clears it.
            if (settingTimes < 3) {
                Toast.makeText(this, "与上一次手势录入不一致", Toast.LENGTH_SHORT).show();
                mGestureLockView.showErrorStatus(400);
            } else {
                mGestureLockView.clearView();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("手势录入失败");
                builder.setMessage("你可以尝试重新设置");
                builder.setPositiveButton("重新设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tipTextView.setText("请设置一个解锁手势");
                        firstPassword = "";
                        settingTimes = 0;
                    }
                });
                // Not cancelable, so the dialog closes only through its reset button.
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }
}
