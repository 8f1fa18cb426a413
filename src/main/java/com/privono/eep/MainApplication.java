/*
 * Sets up process-wide state for the React Native app. attachBaseContext installs multidex first.
 * onCreate then registers a lifecycle tracker, reads a key from manifest metadata, registers push
 * on most devices and starts crash reporting. It also loads native libraries, configures the
 * shared HTTP client and starts the X5 web core. The ReactNativeHost lists every native package
 * the JavaScript side can reach. Other code gets the main activity through getMainActivity;
 * setMainActivity also passes it to the tracker once onCreate has created it.
 */
package com.privono.eep;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.BV.LinearGradient.LinearGradientPackage;
import com.anren.webviewex.WebViewExPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.burnweb.rnwebview.RNWebViewPackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.ksyun.media.reactnative.ReactKSYVideoPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.rnim.rn.audio.ReactNativeAudioPackage;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zmxv.RNSound.RNSoundPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import io.realm.react.RealmReactPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class MainApplication extends Application implements ReactApplication {

  private static String LogTag = "FS=====MainApplication=====";
  /// 微信分配的appId
  public final static String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
  /// Bugly上注册的App ID
  public final static String BUGLY_APP_ID = "BUGLY_APP_ID_PLACEHOLDER";
  /// QQ的APP ID
  public final static String QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER";
  /**
   * Not final because onCreate overwrites both values for three known package names; any other
   * package keeps these initial values.
   */
  public static String XIAOMI_APP_ID = "XIAOMI_APP_ID_TEST_PLACEHOLDER";
  public static String XIAOMI_APP_KEY = "XIAOMI_APP_KEY_TEST_PLACEHOLDER";
  /**
   * Filled in onCreate from the "mta_app_key" metadata entry. It stays empty when the manifest has
   * no metadata, and becomes null when metadata exists but lacks that key.
   */
  public static String MTA_App_Key = "";
  /// eep签名验证
  public static String EEP_APP_ID = "eep";
    /// 手势密码标记
  public static Boolean hasGestureLock = false;
  public static Activity gestureLockActivity = null;

  /**
   * Null until onCreate runs, so a call to setMainActivity before then only stores the field and
   * the tracker never receives that activity.
   */
  private AppLifecycleTracker appLifecycleTracker = null;
  private MainActivity mainActivity = null;

  public MainActivity getMainActivity(){return mainActivity;}
  /**
   * Stores the activity that bridge modules and the scanner and gesture screens send events
   * through, and mirrors it into the tracker when one exists.
   */
  public void setMainActivity(MainActivity mainActivity_){
    mainActivity = mainActivity_;
    if(appLifecycleTracker != null){
      appLifecycleTracker.setMainActivity(mainActivity);
    }
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Returning false disables the developer menu and packager connection, so the JavaScript
      // bundle packaged with the app is used.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // A native module or view is visible to JavaScript only if its package appears here;
      // PayReactPackage, UtilsReactPackage and IMReactPackage belong to this app.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(), new ReactKSYVideoPackage(),
              new WebViewExPackage(), new RealmReactPackage(),
              new RNWebViewPackage(), new RNViewShotPackage(),
              new LinearGradientPackage(), new RNDeviceInfo(),
              new PayReactPackage(), new UtilsReactPackage(),
              new IMReactPackage(), new FastImageViewPackage(),
              new ReactNativeAudioPackage(), new RNSoundPackage(),
              new ReactVideoPackage()
              );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate so classes in secondary dex files can be loaded by everything that
    // follows, including the libraries initialised in onCreate.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
      super.onCreate();

      // Registered first so the tracker sees every activity created afterwards.
      appLifecycleTracker = new AppLifecycleTracker();
      registerActivityLifecycleCallbacks(appLifecycleTracker);
    try {
      PackageManager pm = this.getPackageManager();
      ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      if (null != appInfo && null != appInfo.metaData) {
          MTA_App_Key = appInfo.metaData.getString("mta_app_key");
      }
    } catch (PackageManager.NameNotFoundException e) {
      // The app cannot fail to find its own package, so this is turned into an unchecked exception
      // that stops startup.
      throw new RuntimeException("Could not read the name in the manifest file.", e);
    }

    // 初始化推送
    if(!(Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR"))){
        String packageName = getPackageName();
        if(packageName.equals("com.privono.eeptest")){
            XIAOMI_APP_ID = "XIAOMI_APP_ID_TEST_PLACEHOLDER";
            XIAOMI_APP_KEY = "XIAOMI_APP_KEY_TEST_PLACEHOLDER";
        }else if (packageName.equals("com.privono.eeppreview")) {
            XIAOMI_APP_ID = "XIAOMI_APP_ID_PREVIEW_PLACEHOLDER";
            XIAOMI_APP_KEY = "XIAOMI_APP_KEY_PREVIEW_PLACEHOLDER";
        } else if (packageName.equals("com.privono.eep")) {
            XIAOMI_APP_ID = "XIAOMI_APP_ID_RELEASE_PLACEHOLDER";
            XIAOMI_APP_KEY = "XIAOMI_APP_KEY_RELEASE_PLACEHOLDER";
        }
        // The Application is created in every process of the app, so registration happens only in
        // the main process.
        if (shouldInit()) {
            try {
                MiPushClient.registerPush(this, XIAOMI_APP_ID, XIAOMI_APP_KEY);
            }catch (Error e){
                Log.d(LogTag, "MiPushClient.registerPush执行失败:"+e.toString());
            }
        }
    }
    // The last argument turns off the crash reporter's debug mode.
    CrashReport.initCrashReport(getApplicationContext(), BUGLY_APP_ID, false);
    // Must run before React Native loads any native library.
    SoLoader.init(this, /* native exopackage */ false);
    initOkGo();

    /// x5内核初始化接口
      initQbSdk();
  }

    /**
     * Starts X5 core initialisation in the background; the callback only logs whether the view
     * part finished.
     */
    private void initQbSdk() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean initFinished) {

                Log.e("app"," =========onViewInitFinished is " + initFinished);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

  /**
   * Configures the global OkGo singleton. BODY level logs full request and response bodies, and
   * read, write and connect timeouts are each 60 000 ms.
   */
  private void initOkGo(){
    OkGo.getInstance().init(this);
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    //log相关
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
    loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);        //log打印级别，决定了log显示的详细程度
    loggingInterceptor.setColorLevel(Level.INFO);                               //log颜色级别，决定了log在控制台显示的颜色
    builder.addInterceptor(loggingInterceptor);

    //超时时间设置，60秒
    builder.readTimeout(60000, TimeUnit.MILLISECONDS);
    builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
    builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
    OkGo.getInstance().setOkHttpClient(builder.build());

  }

  /**
   * Returns true only when the running-process list holds an entry with this pid whose name equals
   * the package name, which is the main process's name; any other process of the app gets false.
   */
  private boolean shouldInit() {
    ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
    String mainProcessName = getPackageName();
    int myPid = android.os.Process.myPid();
    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
      if (info.pid == myPid && mainProcessName.equals(info.processName)) {
        return true;
      }
    }
    return false;
  }

}
