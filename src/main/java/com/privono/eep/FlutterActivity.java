/*
 * Adds flutterView as a content view sized to the full screen width and to a height reduced by the
 * virtual navigation bar height. destroyFlutter runs before the superclass's onDestroy.
 */
package com.privono.eep;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FlutterActivity extends AppCompatActivity {
    private View flutterView=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFlutter();
    }

    private void initFlutter(){
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        // Example: if getMetrics reports 1794 and the real height is 1920, the bar height is 126,
        // so height = 1794 − 126 = 1668.
        int height = displayMetrics.heightPixels - getVirtualBarHeightIfRoom();

        FrameLayout.LayoutParams flutterLayoutParams = new FrameLayout.LayoutParams(width, height);

        addContentView(flutterView,flutterLayoutParams);
    }

    /**
     * Height of the system bars, taken as the real display height minus the height reported to the
     * app; 0 when the two are equal.
     */
    private int getVirtualBarHeightIfRoom(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels - heightPixels;
    }

    private void destroyFlutter(){
        if(flutterView!=null){

        }

    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy so that flutterView is handled while the activity is still
        // alive.
        destroyFlutter();
        super.onDestroy();
    }
}
