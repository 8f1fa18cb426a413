/*
 * Hosts the React Native screen named "app" and bridges native features to its JavaScript side by
 * emitting device events through sendEvent. onCreate shows a splash dialog, watches the content
 * frame for height changes, connects Huawei push on Huawei and Honor devices, registers two
 * broadcast receivers, sets up WeChat, QQ and MTA, binds the IM service and forwards a Xiaomi push
 * payload. Results come back through onActivityResult, onRequestPermissionsResult, the location
 * listener, TakePhoto callbacks, Qiniu upload handlers and IM callbacks, and each is turned into
 * an event or handed to a registered callback. Several flows run in two steps: a public method
 * checks a permission, requests it with its own code, and the matching branch in
 * onRequestPermissionsResult resumes the work. onDestroy undoes the registrations made in
 * onCreate.
 */
package com.privono.eep;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.privono.im.imcore.IMClient;
import com.privono.im.imcore.IMEvent;
import com.privono.im.imcore.IMProtocol;
import com.privono.im.imcore.IMRequestCodes;
import com.privono.im.imcore.IMService;
import com.privono.im.imcore.IMServiceConnection;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.tencent.tauth.Tencent;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatReportStrategy;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener, TakePhoto.TakeResultListener, InvokeListener, IMClient {

    /**
     * Tag used by most Log.d calls in this class.
     */
    private static String LogTag = "FS=====MainActivity=====";

    /**
     * Read by onRNContentResize. While false, height changes still update usableHeightPrevious but
     * send nothing, so a change made in that time is not sent once the flag is true again.
     */
    public Boolean canSendResizeEvent = true;

    /**
     * Written by autoUpdate with the same version string that names the downloaded apk.
     */
    public  String newVersion = "";//app版本号
    //消息免打扰开关
    public JSONObject messageChatRemindSwitchobj = null;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private FsPushMessageReceiver fsPushMessageReceiver;
    private AutoUpdateReceiver autoUpdateReceiver;

    public IWXAPI wxApi;//微信实例
    /**
     * Intent extra key read from the HMS error-resolution result in onActivityResult.
     */
    private static final String EXTRA_RESULT = "intent.extra.RESULT";
    /**
     * Built only when Build.BRAND is exactly "HUAWEI" or "HONOR", and null otherwise;
     * destroyHuaWeiPush repeats that brand check before using it.
     */
    private HuaweiApiClient client;

    public Promise promise;

    public Tencent mTencent;//qq实例
    /**
     * One listener instance is passed to both the QQ and the Qzone share calls in shareToQQ.
     */
    private MyIUiListener mIUiListener =  new MyIUiListener(this);

    /**
     * Passed to resolveError; onActivityResult matches this code to handle the outcome.
     */
    private static final int REQUEST_HMS_RESOLVE_ERROR = 1000;//huawei错误解决返回码
    /**
     * Each request code routes onRequestPermissionsResult back to the flow that asked for the
     * permission.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1100001;//自动更新权限返回code
    public static final int CAMERA_REQUEST_CODE = 1100002;//相机权限返回code
    private static final int LOCATION_REQUEST_CODE = 1100003;//定位权限返回code
    public static final int SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1100009;//保存图片到相册权限返回code

    /**
     * Created in showSplash and dismissed by hideSplash or onDestroy; it is not cancelable, so it
     * cannot be dismissed another way.
     */
    private Dialog mSplashDialog = null;//闪屏幕

    /**
     * Created on first use by initLocation and released by destroyLocation, which resets it to
     * null so the next startLocation builds a new client.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    // 定位结果回调，成功时发送 "经度_纬度"，失败时发送空字符串
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A null location still produces an event with an empty string. On success, longitude
            // comes first: longitude 116.4 and latitude 39.9 give "116.4_39.9".
            String result = "";
            if (location != null) {
                StringBuffer sb = new StringBuffer();
                if (location.getErrorCode() == 0) {
                    sb.append(location.getLongitude() + "_");
                    sb.append(location.getLatitude());
                } else {
                    sb.append("");
                }
                result = sb.toString();
            }
            WritableMap params = Arguments.createMap();
            params.putString("location", result);
            sendEvent("onReceiveLocation", params);
        }
    };

    /**
     * The window's content frame. It is set in onCreate, so getInitHeight and computeUsableHeight
     * need onCreate to have run first.
     */
    private FrameLayout rnContent = null;
    /**
     * Last measured bottom of the visible frame, in pixels; an event is considered only when a new
     * measurement differs from it.
     */
    private int usableHeightPrevious;

    public long myDownloadId; //下载id

    /**
     * Time of the last back press that did not emit onExitApp; it starts at 0, so the first press
     * only records the time.
     */
    private long exitTime = 0;

    private TakePhoto takePhoto;
    private InvokeParam invokeParam;
    /**
     * Set from the "url" field in photoManager and prefixed to each uploaded key in the upload
     * success event.
     */
    private String imageUrlHost;
    /**
     * Indexed by image position: takeSuccess uses entry i for the i-th picked image.
     */
    private JSONArray uploadTokensArrary; //七牛云上传token列表
    /**
     * Polled by the upload cancellation signal for every upload in progress; it stays true until
     * recoverUploadImage clears it, so later uploads are cancelled too.
     */
    private boolean isCancelUploadImage = false; //判断用户是否取消图片上传

    /**
     * Kept so removeRNContentResizeEventListener can detach the same listener object.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    /**
     * Latest file selection built in onActivityResult, read by fileCallback through getFileResult.
     */
    private JSONObject fileResult = null;
    private FileCallback fileCallback;
    private FilePermissionCallback filePermissionCallback;
    private JSONObject fileUploadResult = null;
    private FileUploadResulteCallback fileUploadResulteCallback;

    private JSONObject fileReviewResult = null;
    private FileReviewResulteCallback fileReviewResulteCallback;

    /**
     * Maps a file name to its upload callback; onReceiveMsgResult runs the entry for an
     * UploadFileEvent and then removes it.
     */
    private HashMap<String,Object> file_callback = new HashMap<String,Object>();


    //增加消息管理

    public IMServiceConnection imServiceConnection = null;

    /**
     * Unbinds any earlier connection before binding a new one, so repeated calls keep only one
     * binding. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    private void createService() {
        destroyIMService();
        Intent it = new Intent(this, IMService.class);
        imServiceConnection = new IMServiceConnection(this);
        bindService(it, imServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public String getAppId() {
        return MainApplication.EEP_APP_ID;
    }

    /**
     * Brand matching is exact and case-sensitive: "HUAWEI" or "HONOR" gives HUAWEI, "Xiaomi" gives
     * XIAOMI, and any other value, such as "huawei" in lower case, gives OTHERRS.
     */
    @Override
    public IMProtocol.ClientType getClientType() {
        IMProtocol.ClientType clientType = IMProtocol.ClientType.OTHERRS;

        if ((Build.BRAND.equals("HUAWEI")) || (Build.BRAND.equals("HONOR"))) {
            clientType = IMProtocol.ClientType.HUAWEI;
        } else if (Build.BRAND.equals("Xiaomi")) {
            clientType = IMProtocol.ClientType.XIAOMI;
        }
        return clientType;
    }

    @Override
    public void onReceiveMsg(String eventName, JSONObject ret) {
        Log.d(LogTag, eventName + "->" + ret.toString());
        WritableMap params = Arguments.createMap();
        params.putString("data", ret.toString());
        sendEvent(eventName, params);
    }

    @Override
    public void onReceiveMsgResult(String eventName, JSONObject ret) {
        if (eventName.equals("UploadFileEvent")) {
            fileUploadResult = ret;
            //上传成功则发送成功消息
            try {
                FileUploadResulteCallback fileUploadResulteCallbackResult = (FileUploadResulteCallback)file_callback.get(ret.get("fileName").toString());
                if(fileUploadResulteCallbackResult != null){
                    fileUploadResulteCallbackResult.run();
                }
                // Removes the entry even when no callback was registered, so each registration
                // fires at most once.
                file_callback.remove(ret.get("fileName").toString());
            }catch (Exception e){
                Log.d(LogTag, e.toString());
            }
        } else if (eventName.equals("FileReviewEvent")) {
            // The review callback is a single slot that stays set after running, so it fires for
            // every later FileReviewEvent until it is replaced.
            fileReviewResult = ret;
            if (null != fileReviewResulteCallback){
                fileReviewResulteCallback.run();
            }
        }
    }

    /**
     * Run after the SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE permission is granted, alongside
     * savePictureToPhotoCallback.
     */
    public void setFilePermissionCallback(FilePermissionCallback callback) {
        filePermissionCallback = callback;
    }
    interface FilePermissionCallback {
        void run();
    }

    /**
     * Holds the selection built for IMRequestCodes.UPLOAD_FILES_REQUEST_CODE. It is set just
     * before fileCallback runs and stays until the next selection.
     */
    public JSONObject getFileResult() {
        return this.fileResult;
    }

    public void setFileCallback(FileCallback callback) {
        fileCallback = callback;
    }

    interface FileCallback {
        void run();
    }

    /**
     * Latest UploadFileEvent payload. Each event overwrites it, so a callback should read it while
     * it runs.
     */
    public JSONObject getFilUploadResulteResult() {
        return this.fileUploadResult;
    }

    /**
     * A second registration for the same file name replaces the first.
     */
    public void setFileUploadResulteCallback(String fileName, FileUploadResulteCallback callback) {
        file_callback.put(fileName,callback);
    }

    interface FileUploadResulteCallback {
        void run();
    }

    public JSONObject getFilReviewResulteResult() {
        return this.fileReviewResult;
    }

    /**
     * Replaces any earlier review callback; only one can be registered at a time.
     */
    public void setFileReviewResulteCallback(FileReviewResulteCallback callback) {

        fileReviewResulteCallback = callback;
    }

    interface FileReviewResulteCallback {
        void run();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if ((System.currentTimeMillis() - exitTime) > 200) {
            exitTime = System.currentTimeMillis();
        } else {
            this.sendEvent("onExitApp", Arguments.createMap());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(LogTag, "--------onCreate------");
        ((MainApplication) this.getApplication()).setMainActivity(this);



        //增加闪屏幕
        this.showSplash();

        //初始化监听键盘遮挡事件
        this.addRNContentResizeEventListener();


        //华为push 初始化
        this.initHuaWeiPush();
        this.registerAutoUpdateReceiver();
        this.registerPushMessageReceiver();
        this.regToWx();
        this.createQQInstance();
        this.initMTA();
        // 创建消息链接
        this.createService();
        //处理推送
        this.xiaomiPushMsgIntentHandler();
        // Matches API level 19 only, not later levels.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            //只有透明时 window对象才加fitsystemwindows
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * Every event goes through the current React context's RCTDeviceEventEmitter. Until that
     * context exists, callers on other threads are held here, and an event sent on the main
     * thread, where the context finishes its setup, is posted again later. The params map may be
     * null.
     */
    public void sendEvent(final String eventName, @Nullable final WritableMap params) {
        Log.d(LogTag, "sendEvent:" + eventName);

        // The repost goes through a Handler on the main looper, so the retry runs every 100 ms
        // until the React context exists.
        if (this.getReactInstanceManager().getCurrentReactContext() == null
                && Looper.myLooper() == Looper.getMainLooper()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEvent(eventName, params);
                }
            }, 100);
            return;
        }
        // 等待 React 上下文就绪
        while (this.getReactInstanceManager().getCurrentReactContext() == null) {
        }

        // params is passed through as given, including null.
        this.getReactInstanceManager()
                .getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void rnCallBack(final Promise promise, final JSONObject obj) {

    }

    /**
     * Reads only the intent that created this activity, and only on devices whose brand is exactly
     * "Xiaomi". The 1500 ms delay comes before sendEvent, which may still repost if the React
     * context is not ready.
     */
    private void xiaomiPushMsgIntentHandler() {
        if (Build.BRAND.equals("Xiaomi")) {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                final String pushMessageArgs = bundle.getString("pushMessageArgs");
                if (pushMessageArgs != null) {
                    Log.d(LogTag, pushMessageArgs);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WritableMap params = Arguments.createMap();
                            params.putString("pushMessageArgs", pushMessageArgs);
                            sendEvent("NotificationeEvent", params);
                        }
                    }, 1500);
                }
            }
        }
    }

    private void initMTA() {
        // The report strategy is set before the service starts; a start failure is only logged,
        // with no retry.
        StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);//设置为实时发送策略
        try {
            StatService.startStatService(this, MainApplication.MTA_App_Key, "3.4.4");
            Log.d(LogTag, "MTA初始化成功:" + MainApplication.MTA_App_Key);
        } catch (MtaSDkException e) {
            Log.d(LogTag, "MTA初始化失败" + e);
        }
    }

    private void createQQInstance() {
        // Uses the application context so the QQ instance does not keep a reference to this
        // activity.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
    }

    private void registerPushMessageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This receiver and the auto-update one are unregistered in onDestroy.
        intentFilter.addAction("com.privono.eep.pushmessage");
        this.fsPushMessageReceiver = new FsPushMessageReceiver();
        this.registerReceiver(this.fsPushMessageReceiver, intentFilter);
    }


    private void registerAutoUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The action is derived from the package name, so "com.privono.eep" listens for
        // "com.privono.eep.autoupdate".
        intentFilter.addAction(this.getPackageName() + ".autoupdate");
        this.autoUpdateReceiver = new AutoUpdateReceiver(this);
        this.registerReceiver(this.autoUpdateReceiver, intentFilter);
    }

    private void addRNContentResizeEventListener() {

        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onRNContentResize();
            }
        };

        rnContent = (FrameLayout) findViewById(android.R.id.content);
        // Records the starting height before attaching the listener, so layout passes that do not
        // change the height send nothing.
        usableHeightPrevious = computeUsableHeight();
        rnContent.getViewTreeObserver().addOnGlobalLayoutListener(
                onGlobalLayoutListener
        );
    }

    //华为push
    private void initHuaWeiPush() {
        if ((Build.BRAND.equals("HUAWEI")) || (Build.BRAND.equals("HONOR"))) {
            // connect(this) reports back through onConnected, onConnectionSuspended and
            // onConnectionFailed on this activity.
            client = new HuaweiApiClient.Builder(this)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            client.connect(this);
        }
    }

    public void getInitHeight() {
        // Posting to the view defers the measurement until after layout. This sends the view's
        // height, not the visible-frame bottom, and ignores canSendResizeEvent.
        rnContent.post(new Runnable() {
            @Override
            public void run() {
                //获取当前屏幕宽高
                DisplayMetrics dm = new DisplayMetrics();
                MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                float scale = dm.density;

                // Converts pixels to density-independent units: 1920 px at density 3.0 gives 640.
                int rnh = Math.round(rnContent.getHeight() / scale);
                WritableMap params = Arguments.createMap();
                params.putInt("height", rnh);
                MainActivity.this.sendEvent("onScreenResize", params);
            }
        });
    }

    private void onRNContentResize() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {

            //获取当前屏幕宽高
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float scale = dm.density;

            // Example: the bottom drops to 1300 px when a keyboard opens at density 2.75, and 1300
            // / 2.75 = 472.7 rounds to 473.
            int rnh = Math.round(usableHeightNow / scale);

            WritableMap params = Arguments.createMap();
            params.putInt("height", rnh);
            if (canSendResizeEvent) {
                this.sendEvent("onScreenResize", params);
            }

            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 计算content区域可用高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        // The top of the frame is not subtracted, so the value includes any area above the
        // content, such as the status bar.
        rnContent.getWindowVisibleDisplayFrame(r);
        return r.bottom; //得到的就是应用可用的屏幕高度
    }

    public void startLocation() {
        // Without permission this only asks for it and returns. The LOCATION_REQUEST_CODE branch
        // of onRequestPermissionsResult repeats the create-and-start steps on a grant.
        if (!locationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.LOCATION_REQUEST_CODE);
        } else {
            if (locationClient == null) {
                this.initLocation();
            }
            locationClient.startLocation();
        }
    }

    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位参数
        locationOption = getDefaultOption();
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(2000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        // Once-location mode makes each startLocation call yield a single fix.
        mOption.setOnceLocation(true);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        // setLocationProtocol is a static call, so it sets the protocol for the option class as a
        // whole, not just for mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //设置是否使用缓存定位
        return mOption;
    }

    private void destroyLocation() {
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    //连接暂停连接断开
    @Override
    public void onConnectionSuspended(int suse) {
        // Reconnects only while the activity is neither destroyed nor finishing; the suspension is
        // logged in either case.
        if(!this.isDestroyed()) //判断Activity的状态
        {
            if(!this.isFinishing())
            {
                client.connect(this); //重新建立华为Api客户端连接
            }
        }
        Log.d(LogTag, "HuaweiApiClient 连接断开");

    }
    //连接成功 华为推送获取token
    @Override
    public void onConnected() {
        Log.d(LogTag, "HuaweiApiClient 连接成功");

        //异步接口获取push token
        getTokenAsyn();
    }

    //异步接口获取push token
    private void getTokenAsyn() {
        Log.d(LogTag, "huawei异步接口获取push token");
        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
        tokenResult.setResultCallback(new ResultCallback<TokenResult>() {

            @Override
            public void onResult(TokenResult result) {
                Log.d("TbsReaderView", "getTokenAsyn: " + result.toString());
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LogTag, "HuaweiApiClient连接失败，错误码：" + connectionResult.getErrorCode());
        if(HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode()))
        {
            final int errorCode = connectionResult.getErrorCode();
            Handler handler = new Handler(this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuaweiApiAvailability.getInstance().resolveError(MainActivity.this, errorCode, REQUEST_HMS_RESOLVE_ERROR); //解决Hms Core的错误
                }
            });
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LogTag, "onActivityResult->requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_HMS_RESOLVE_ERROR) {
            if (resultCode == RESULT_OK) {
                // A missing extra defaults to 0 and is handled like success, which reconnects only
                // when the client is neither connecting nor connected. Every other flag is only
                // logged.
                int resultFlg = data.getIntExtra(EXTRA_RESULT, 0);
                /**
                 * 华为error解决成功，返回码为success
                 */
                if(resultFlg == 0) {
                    Log.d(LogTag, "huawei错误成功解决");
                    if (!client.isConnecting() && !client.isConnected()) {
                        client.connect(this);
                    }
                }else if(resultFlg == 13) {
                    Log.d(LogTag, "huawei解决错误过程被用户取消");

                }else if(resultFlg == 8) {
                    Log.d(LogTag, "huawei发生内部错误，重试可以解决");

                }else {
                    Log.d(LogTag, "huawei未知返回码");
                }

            } else {
                Log.d(LogTag, "huawei调用解决方案发生错误");
            }
        } else if (requestCode == 1008 || requestCode == 1003) {
            // TakePhoto reports back through takeSuccess, takeFail or takeCancel.
            this.getTakePhoto().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == IMRequestCodes.TAKE_PHOTO_REQUEST_CODE || requestCode == IMRequestCodes.TAKE_PHOTO_CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                int selectedNum = data.getIntExtra("selectedNum", 0);
                String selected = data.getStringExtra("selected");
                String fileArray = data.getStringExtra("fileArray");

                Log.d(LogTag, "selectedNum:" + selectedNum);
                // The local event is sent first so the chat can show the photos before uploading:
                // code 0, event_type 3, content {type 1, body {result, files: fileArray, type 0}}.
                // The "selected" paths, not fileArray, go to uploadImgs. A parse error in either
                // array stops both steps and is only logged.
                if (selectedNum > 0) {
                    try {
                        // 将本地消息 传到头部
                        JSONObject eventResult = new JSONObject();
                        JSONObject underloopResult = new JSONObject();
                        eventResult.put("code", 0);
                        eventResult.put("event_type", 3);

                        // 照片url的数组
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", selectedNum);
                        JSONArray jsonArray = new JSONArray(selected);
                        JSONArray photoTagArray = new JSONArray(fileArray);
                        jsonObject.put("files", photoTagArray);
                        jsonObject.put("type", 0);


                        WritableMap params = Arguments.createMap();


                        // 将本地消息 传到头部

                        underloopResult.put("body", jsonObject);
                        underloopResult.put("type", 1);

                        eventResult.put("content", underloopResult);

                        params.putString("data", eventResult.toString());

                        sendEvent(IMEvent.IM_EVENT_EMITTER, params);
                        Log.d(LogTag, jsonObject.toString());

                        // 上传照片
                        if (null != this.imServiceConnection) {
                            JSONObject uploadMessages = new JSONObject();
                            uploadMessages.put("uploadNum", selectedNum);
                            uploadMessages.put("files", jsonArray);
                            Log.d(LogTag, "onActivityResult: " + uploadMessages.toString());
                            this.imServiceConnection.getService().uploadImgs(uploadMessages);
                        }
                    } catch (Exception e) {
                        Log.d(LogTag, e.toString());
                    }
                }
            }
        } else if (requestCode == MainActivity.CROP_PICK_IMAGE_CAREMA){//截取头像拍照
            if(resultCode == RESULT_OK) {
                // cropImageUri was set by openCaremaHandler, since the camera writes to that URI.
                // The crop is square and resized to exactly 800 by 800, and it returns under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(cropImageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(800,800,CropImageView.RequestSizeOptions.RESIZE_EXACT)
                        .setCropMenuCropButtonTitle("完成")
                        .setAllowFlipping(false)
                        .start(MainActivity.this);
            }else{
                Log.d(LogTag, "crop image 拍照失败");
            }

        } else if (requestCode == MainActivity.CROP_PICK_IMAGE_GALLERY){//截取头像 相册选择
            if(resultCode == RESULT_OK) {
                // The gallery flow crops the URI returned in data, with the same square,
                // 800-by-800 settings as the camera flow.
                CropImage.activity(data.getData())
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(800,800,CropImageView.RequestSizeOptions.RESIZE_EXACT)
                        .setCropMenuCropButtonTitle("完成")
                        .setAllowFlipping(false)
                        .start(MainActivity.this);

            }else{
                Log.d(LogTag, "crop image 选取图片失败");
            }

        } else if (requestCode == IMRequestCodes.UPLOAD_FILES_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                int selectedNum = data.getIntExtra("selectedNum", 0);
                String selected = data.getStringExtra("selected");
                String sizes = data.getStringExtra("sizes");
                // Pairs selected[i] with sizes[i]: ["a.pdf","b.doc"] with [1024,2048] gives files
                // [{size:1024,fileName:"a.pdf"},{size:2048,fileName:"b.doc"}]. "result" is
                // selectedNum, not the array length. If sizes is shorter, get throws, so
                // fileResult is unchanged and fileCallback does not run.
                if (selectedNum > 0) {
                    try {
                        // 符合格式的对象
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jobjctArray = new JSONArray();
                        JSONArray jsonArray = new JSONArray(selected);
                        JSONArray sizesArray = new JSONArray(sizes);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = new JSONObject();
                            object.put("size", sizesArray.get(i));
                            object.put("fileName", jsonArray.get(i));
                            jobjctArray.put(object);
                        }
                        jsonObject.put("files", jobjctArray);

                        jsonObject.put("result", selectedNum);
                        this.fileResult = jsonObject;
                        if(null!= this.fileCallback){
                            this.fileCallback.run();
                        }

                    } catch (Exception e) {
                        Log.d(LogTag, e.toString());
                    }
                }
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { //剪切图片
            // The result is read before checking resultCode. A plain cancel matches neither branch
            // and sends nothing.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                String imageRealPath = RealPathFromUriUtils.getRealPathFromUri(this,resultUri);
                Bitmap newBitmap = Utils.getimage(imageRealPath);
                byte[] bitmapByte = Utils.getBitmapByte(newBitmap);
                // Base64.DEFAULT inserts line breaks in the output, so the JavaScript side
                // receives a wrapped string.
                final String encodedBitmap = Base64.encodeToString(bitmapByte, Base64.DEFAULT);

                WritableMap params = Arguments.createMap();
                params.putString("result", encodedBitmap);
                this.sendEvent("CropPhotoResult", params);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.d(LogTag, error.toString());
            }
        }
    }

    public void shareToQQ(final Bundle params, final String mType) {


        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mType.equals("3")){
                    mTencent.shareToQQ(MainActivity.this, params, mIUiListener);
                } else {
                    mTencent.shareToQzone(MainActivity.this, params, mIUiListener);
                }
            }
        });




    }

    private void unregisterAutoUpdateReceiver() {
        // The null check covers the receiver not having been registered.
        if (this.autoUpdateReceiver != null) {
            this.unregisterReceiver(this.autoUpdateReceiver);
        }
    }

    private void unregisterPushMessageReceiver() {
        if (this.fsPushMessageReceiver != null) {
            this.unregisterReceiver(this.fsPushMessageReceiver);
        }
    }

    private void removeRNContentResizeEventListener() {

        if (rnContent != null && onGlobalLayoutListener != null) {
            rnContent.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    private void destroyHuaWeiPush() {
        // Uses the same brand test as initHuaWeiPush, so client is non-null whenever this reaches
        // disconnect.
        if ((Build.BRAND.equals("HUAWEI")) || (Build.BRAND.equals("HONOR"))) {
            client.disconnect();
        }
    }

    private void destroyIMService() {
        // Unbinds but leaves the field set, so a later createService call would unbind the same
        // connection again.
        if (null != this.imServiceConnection) {
            this.unbindService(this.imServiceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        this.removeRNContentResizeEventListener();
        this.destroyLocation();
        this.destroyHuaWeiPush();
        this.unregisterAutoUpdateReceiver();
        this.unregisterPushMessageReceiver();

        this.destroyIMService();

        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected String getMainComponentName() {
        return "app";
    }

    private void showSplash() {
        // Called from onCreate on the main thread, so runOnUiThread runs it at once. It is skipped
        // if the activity is already finishing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.this.isFinishing()) {
                    mSplashDialog = new Dialog(MainActivity.this, R.style.SplashScreen);
                    mSplashDialog.setCancelable(false);
                    if (!mSplashDialog.isShowing()) {
                        mSplashDialog.show();
                    }
                }
            }
        });
    }

    public void hideSplash() {
        // Can be called from any thread; it does nothing if the splash is absent or already
        // hidden.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("TbsReaderView", "run: xiaoshishibao");
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    Log.d("TbsReaderView", "run: xiaoshi");
                    mSplashDialog.dismiss();
                }
            }
        });
    }

    /**
     * Stored so that the download can start from onRequestPermissionsResult after a storage grant.
     */
    private String autoUpdateUrl = null;
    private String autoUpdateVersion = null;

    public void autoUpdate(String url, String version) {
        // When the permission is missing, the download waits for the
        // WRITE_EXTERNAL_STORAGE_REQUEST_CODE branch, which calls autoUpdateHandler on a grant.
        autoUpdateUrl = url;
        autoUpdateVersion = version;
        newVersion = version;
        if (!this.storagePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            this.autoUpdateHandler();
        }
    }

    private void autoUpdateHandler() {
        DownloadUtils download = new DownloadUtils(this);
        // Version "2.1.0" gives the file name "2.1.0.apk", with a title made of a fixed label
        // followed by the version.
        download.download(autoUpdateUrl, autoUpdateVersion + ".apk", "员圈：" + autoUpdateVersion);
    }

    public boolean storagePermission() {
        // Returns true only when WRITE_EXTERNAL_STORAGE is currently granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean cameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private boolean locationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void regToWx() {
        // Creates the WeChat API object and registers the same app id with it; wxApi is public for
        // use outside this class.
        this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        this.wxApi.registerApp("YOUR_WX_APP_ID");
    }

    // 拍照或从相册选取图片，并准备上传到七牛云
    public void photoManager(String json){
        // A new temp file named by the current milliseconds is prepared on every call, and the
        // capture-with-crop path writes into it.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Uri imageUri = Uri.fromFile(file);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                // Expects string fields, for example
                // {"type":"1","limit":"9","url":…,"tokens":[{"token":…,"key":…}]}. "1" captures
                // with crop, "2" picks up to limit images, and any other type does nothing after
                // the host and tokens are stored.
                String type = jsonObject.getString("type"); //1拍照2相册
                int limit = Integer.parseInt(jsonObject.getString("limit")); //上传最大数量
                imageUrlHost = jsonObject.getString("url");
                uploadTokensArrary = jsonObject.getJSONArray("tokens");

                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The crop output is a square the size of the shorter screen side: a 1080 × 1920
                // screen gives 1080 × 1080.
                int minPixel = Math.min(dm.widthPixels, dm.heightPixels);
                CropOptions cropOptions = new CropOptions.Builder().setOutputX(minPixel).setOutputY(minPixel).setWithOwnCrop(false).create();
                TakePhoto takePhoto = getTakePhoto();
                takePhoto.onEnableCompress(new CompressConfig.Builder().setMaxSize(1).setMaxPixel(800).create(), true);
                if (type.equals("1")) {
                    takePhoto.onPickFromCaptureWithCrop(imageUri, cropOptions);
                } else if (type.equals("2")) {
                    takePhoto.onPickMultiple(limit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelUploadImage() {
        this.isCancelUploadImage = true;
    }

    public void recoverUploadImage() {
        this.isCancelUploadImage = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto saves its own state first so it can finish a capture if the activity is
        // recreated.
        this.getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is first given to TakePhoto's permission manager, which uses the
        // invokeParam stored by invoke to resume a waiting TakePhoto call. The branches below then
        // handle this activity's own codes.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
        if (requestCode == MainActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.autoUpdateHandler();
            } else {
                Toast.makeText(this, "文件权限获取失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == MainActivity.CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openQRCode();
            } else {
                Toast.makeText(this, "相机权限获取失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == MainActivity.LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (locationClient == null) {
                    initLocation();
                }
                locationClient.startLocation();
            } else {
                Toast.makeText(this, "定位权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == MainActivity.SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Both callbacks run on a grant and neither is cleared, so each stays set for
                // later grants.
                if(null!=savePictureToPhotoCallback){
                    savePictureToPhotoCallback.run();
                }
                if(null!=filePermissionCallback){
                    filePermissionCallback.run();
                }
            } else {
                Toast.makeText(this, "文件权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == CROP_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // openCropCarema checks the storage permission again and, if it is still missing,
                // requests it under CROP_WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
                openCropCarema();
            } else {
                Toast.makeText(this, "相机权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == CROP_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCaremaHandler();
            } else {
                Toast.makeText(this, "文件权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Request codes for the avatar crop flow, matched in onRequestPermissionsResult and
     * onActivityResult.
     */
    public static final int CROP_CAMERA_REQUEST_CODE = 997;//截取头像相机权限返回code
    public static final int CROP_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 996;//截取头像文件权限返回code
    public static final int CROP_PICK_IMAGE_CAREMA= 999;//截取头像
    public static final int CROP_PICK_IMAGE_GALLERY= 998;//截取头像

    private SavePictureToPhotoCallback savePictureToPhotoCallback;

   /**
    * Run after the SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE permission is granted.
    */
   public void setSavePictureToPhotoCallback(SavePictureToPhotoCallback callback){
       savePictureToPhotoCallback  = callback;
   }

    interface SavePictureToPhotoCallback {
        void run();
    }

    public void openQRCode() {

        Intent intent = new Intent(MainActivity.this, QRCodeActivity.class);
        MainActivity.this.startActivity(intent);
    }

    /**
     * Kept in a field because a capture that uses EXTRA_OUTPUT gives no usable URI in the result
     * intent, so the CROP_PICK_IMAGE_CAREMA branch reads it from here.
     */
    private Uri cropImageUri = null;

    public void openCropCarema() {
        // Checks only WRITE_EXTERNAL_STORAGE before starting the capture; a grant resumes through
        // openCaremaHandler.
        if (!this.storagePermission()) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.CROP_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            return;
        } else {
            openCaremaHandler();
        }
    }

    private void openCaremaHandler() {
        // 创建文件以存储拍照图片
        File photoFile = new File(MainActivity.this.getExternalCacheDir(), "eep_crop.jpg");
        try {
            if (photoFile.exists()) {
                photoFile.delete();
            }
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // From API 23 the URI comes from a FileProvider whose authority is the package name plus
        // ".provider", which must match a provider declared in the manifest; older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= 23) {
            cropImageUri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getPackageName()+".provider", photoFile);
        } else {
            cropImageUri = Uri.fromFile(photoFile);
        }
        Intent cropPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 将URI用于extra
        cropPhoto.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        startActivityForResult(cropPhoto, MainActivity.CROP_PICK_IMAGE_CAREMA);
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Created once and wrapped by TakePhotoInvocationHandler, which checks permissions
            // through invoke before the wrapped calls run.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        Log.d(LogTag, "takeSuccess：" + result.getImage().getCompressPath());
        // 上传个数
        ArrayList<TImage> photos = result.getImages();
        // photoNum is sent first with the count, then one upload starts per image, and each upload
        // emits its own takePhotoResult.
        if (photos.size() >= 1) {
            WritableMap params = Arguments.createMap();
            params.putInt("result", photos.size());
            this.sendEvent("photoNum", params);
        }
        for (int i = 0;i < photos.size();i++){
            TImage item = photos.get(i);
            // Uploads the bytes at the original path, while the log above shows the compressed
            // path.
            byte[] imageBytes = imageToByteArray(item.getOriginalPath());
            // 获取对应图片的七牛云token
            String token = null;
            String keyString = null;
            try {
                // If tokens has fewer entries than images, token and key stay null for the extra
                // images and the upload is still attempted with them.
                JSONObject tokenObject = uploadTokensArrary.getJSONObject(i);
                token = tokenObject.getString("token");
                keyString = tokenObject.getString("key");
            }catch (Exception e){
                e.printStackTrace();
            }
            // 上传至七牛云
            upLoadImageToQN(imageBytes, token, keyString);
        }
    }

    public void upLoadImageToQN(byte[] data, String token, String keyString){
        // A new UploadManager is built on every call, with the upload region chosen automatically.
        Configuration config = new Configuration.Builder().zone(AutoZone.autoZone).build();
        UploadManager uploadManager = new UploadManager(config);
        UpCompletionHandler completeHandler= new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    Log.d(LogTag, "Upload Success");
                    WritableMap params = Arguments.createMap();
                    // A successful upload reports the host prefix followed by the key. A failure
                    // reports the string "0", while takeFail reports the integer 0.
                    params.putString("result", imageUrlHost + key);
                    sendEvent("takePhotoResult", params);
                } else {
                    Log.d(LogTag, "Upload Fail");
                    WritableMap params = Arguments.createMap();
                    params.putString("result", "0");
                    sendEvent("takePhotoResult", params);
                }
                Log.d(LogTag, key + ",\r\n " + info + ",\r\n " + response);
            }

        };
        uploadManager.put(data, keyString, token, completeHandler, new UploadOptions(null,
                null, false, null, new UpCancellationSignal(){
            @Override
            public boolean isCancelled() {
                return isCancelUploadImage;
            }
        }));
    }

    public static byte[] imageToByteArray(String imagePath) {
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(imagePath));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads the file in 1024-byte chunks into memory; an IOException makes the method
            // return null.
            byte[] imageByte = new byte[1024];
            int len;
            while((len=bufferedInputStream.read(imageByte)) != -1) {
                byteArrayOutputStream.write(imageByte, 0, len);
            }
            bufferedInputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Log.d(LogTag, "takeFail:" + msg);
        WritableMap params = Arguments.createMap();
        params.putInt("result", 0);
        this.sendEvent("takePhotoResult", params);
    }

    @Override
    public void takeCancel() {
        Log.d(LogTag, getResources().getString(R.string.msg_operation_canceled));


    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
