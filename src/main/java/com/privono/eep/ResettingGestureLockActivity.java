/*
 * Two-step screen for changing the gesture password saved under "glock" in the "fseep"
 * preferences. In step 1 a drawn gesture must match the saved one. In step 2 a new gesture is
 * drawn twice and saved only when both drawings match, with a dialog after three mismatches. While
 * in step 1, tapping the sub-text sends "onReceiveGlockForgotten" to JavaScript and closes the
 * screen.
 */
package com.privono.eep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.wangnan.library.GestureLockThumbnailView;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.AliPayPainter;

public class ResettingGestureLockActivity extends AppCompatActivity implements OnGestureLockListener {

    GestureLockView mGestureLockView;
    GestureLockThumbnailView mGestureLockThumbnailView;
    private ImageView backImg = null;
    private TextView tipTextView = null;
    private TextView subTextView = null;
    /**
     * Empty means the first drawing of the new gesture has not been taken yet.
     */
    private String firstPassword = "";
    /**
     * Counts confirmation drawings that differed from the first one; on the third, a dialog
     * replaces the toast.
     */
    private int resettingTimes = 0;
    private AlertDialog.Builder alertDialogBuilder = null;
    /// 手势步骤：输入原密码，然后设置并确认新手势密码
    private int step = 1;//1:原密码，2:设置新手势
    /**
     * Read once in onCreate and defaults to "" when nothing is saved. Since empty gestures are
     * ignored, step 1 can then never pass, and only the forgotten link leads out.
     */
    private String glockPassword = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resettinggesturelock);

        tipTextView = (TextView) findViewById(R.id.resetting_glock_tip_text);
        subTextView = (TextView) findViewById(R.id.resetting_glock_sub_text);
        subTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only step 1 reacts; in step 2 the tap does nothing.
                if (step == 1){
                    WritableMap params = Arguments.createMap();
                    ((MainApplication)getApplication()).getMainActivity().sendEvent("onReceiveGlockForgotten", params);
                    ResettingGestureLockActivity.this.finish();
                    return;
                }
            }
        });
        mGestureLockView = (GestureLockView) findViewById(R.id.glv);
        mGestureLockView.setPainter(new AliPayPainter());
        mGestureLockView.setGestureLockListener(this);

        backImg = (ImageView) findViewById(R.id.glock_back_img);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResettingGestureLockActivity.this.finish();
            }
        });

        SharedPreferences sp = getSharedPreferences("fseep",MODE_PRIVATE);
        glockPassword = sp.getString("glock", "");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            // Back simply closes the screen; nothing is saved.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(String password) {
    }

    @Override
    public void onComplete(String password) {
        // An empty gesture is ignored and leaves the step unchanged.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        if (step == 1){
            if (glockPassword.equals(password)){
                mGestureLockView.clearView();
                step = 2;
                tipTextView.setText("请设置一个解锁手势");
                subTextView.setText("至少三条连接线");
            }else {
                mGestureLockView.showErrorStatus(400);
                Toast.makeText(this, "手势错误", Toast.LENGTH_SHORT).show();
            }
        }else {
            // A gesture whose password string has fewer than 4 characters is rejected before it
            // can become the first drawing or be confirmed.
            if (password.length() < 4) {
                Toast.makeText(this, "请设置至少三条连接线", Toast.LENGTH_SHORT).show();
                mGestureLockView.showErrorStatus(400);
            } else if (firstPassword.equals("")) {
                firstPassword = password;
                tipTextView.setText("请再次绘制手势密码");
                mGestureLockView.clearView();
            } else if (firstPassword.equals(password)) {
                mGestureLockView.clearView();
                SharedPreferences.Editor editor = getSharedPreferences("fseep", MODE_PRIVATE).edit();
                editor.putString("glock", password);
                // commit writes synchronously, so the new gesture is stored before the screen
                // closes.
                editor.commit();
                finish();
            } else {
                // Example: the first and second mismatches show a toast, and the third opens the
                // dialog.
                resettingTimes++;
                if (resettingTimes < 3) {
                    Toast.makeText(this, "与上一次手势录入不一致", Toast.LENGTH_SHORT).show();
                    mGestureLockView.showErrorStatus(400);
                } else {
                    mGestureLockView.clearView();
                    alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("手势录入失败");
                    alertDialogBuilder.setMessage("你可以尝试重新设置");
                    // The dialog cannot be cancelled, so this button is the only way out. It
                    // clears the first drawing and the counter, so the next drawing starts a new
                    // pair.
                    alertDialogBuilder.setPositiveButton("重新设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tipTextView.setText("请设置一个解锁手势");
                            firstPassword = "";
                            resettingTimes = 0;
                        }
                    });
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                }
            }
        }
    }

}
