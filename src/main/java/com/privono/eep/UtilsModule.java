/*
 * Exposes a React Native native module named UtilsModule that the JavaScript side calls to reach
 * Android features: exiting, the splash screen, update and dial intents, web view, QR and photo
 * screens, gesture-lock screens, cookies, soft-input mode, the push token and device type,
 * third-party sharing, saving a base64 image to the gallery, image preview, and analytics. Most
 * methods hand work to the MainActivity fetched at construction. Results never come back as return
 * values; they go out as named events through that activity's sendEvent. The image helpers form a
 * chain: returnBitmap downloads, createScaledBitmap and bmpToByteArray shrink and encode for
 * sharing, and base64ToBitmap with saveBmp2Gallery decode and write to storage.
 */
package com.privono.eep;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.stat.StatService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsModule extends ReactContextBaseJavaModule{
	/**
	 * Static so that the static saveBmp2Gallery can reach a content resolver; it is set only in
	 * the constructor, so static helpers that use it depend on a module instance having been built
	 * first.
	 */
	private static ReactContext mReactContext;
	private static String LogTag = "FS=====UtilsModule=====";
	private MainActivity mMainActivity = null;
	/**
	 * Holds the pending image between savePictureToPhotoWithData and its handler, which may run
	 * only later after a permission grant; a new call before that replaces the earlier data.
	 */
	private String base64 = null;

	public UtilsModule(ReactApplicationContext reactContext){
		super(reactContext);
		this.mReactContext = reactContext;
		// Looked up once, so every later call goes to this activity reference, while download and
		// callPhone use getCurrentActivity instead.
		mMainActivity = ((MainApplication)reactContext.getApplicationContext()).getMainActivity();
	}

	@Override
	public String getName(){
		return "UtilsModule";
	}

	@ReactMethod
	public void exit() {
		// Kills this app's own process at once, so no activity lifecycle callbacks run first.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	@ReactMethod
	public void hideSplash() {
		mMainActivity.hideSplash();
	}
	@ReactMethod
	public void download(String url,String version){
		// The action is the package name plus ".autoupdate", so only receivers registered for that
		// exact action get the url and version extras.
		String actionStr = mMainActivity.getPackageName() + ".autoupdate";
		Intent updataIntent = new Intent(actionStr);
		updataIntent.putExtra("url", url);
		updataIntent.putExtra("version", version);
		this.getCurrentActivity().sendBroadcast(updataIntent);
    }
	@ReactMethod
	public void callPhone(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Uri uri = Uri.parse("tel:"+number);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		this.getCurrentActivity().startActivity(intent);
	}
	@ReactMethod
	public void openWebview(String url) {
		Intent agentWebViewIntent = new Intent(mMainActivity,AgentWebviewActivity.class);
		agentWebViewIntent.putExtra("url",url);
		mMainActivity.startActivity(agentWebViewIntent);
	}
	@ReactMethod
	public void openQRCode() {
		// Without camera permission this call only asks for it and does not open the scanner; the
		// request code lets the activity tell this request apart from the crop-camera one.
		if (!mMainActivity.cameraPermission()) {
            ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.CAMERA}, MainActivity.CAMERA_REQUEST_CODE);
		} else {
			mMainActivity.openQRCode();
		}
	}
	@ReactMethod
	public void photoManagerWithCrop(String type) {
		// "1" means crop from the camera; any other value, including an empty one, falls through
		// to picking from the gallery.
		if (type.equals("1")) {
			if (!mMainActivity.cameraPermission()) {
                ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.CAMERA}, MainActivity.CROP_CAMERA_REQUEST_CODE);
			} else {
				mMainActivity.openCropCarema();
			}
		} else {
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			// The picked image comes back to the activity's result handling under
			// CROP_PICK_IMAGE_GALLERY, not to this module.
			mMainActivity.startActivityForResult(intent, MainActivity.CROP_PICK_IMAGE_GALLERY);
		}
	}
	@ReactMethod
	public void cleanGestureLock() {
		SharedPreferences preferences = mMainActivity.getSharedPreferences("fseep",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clearing stores an empty string under "glock" rather than removing the key; commit
		// writes synchronously, so a read right after sees the cleared value.
		editor.putString("glock", "");
		editor.commit();
	}
	@ReactMethod
	public void openGestureLock(String type) {
		// The type goes through a static field set before the start call; it is shared, so if two
		// calls happen before the screen reads it, the last one wins.
		GestureLockActivity.UnlockType = type;
		Intent intent = new Intent(mMainActivity,GestureLockActivity.class);
		mMainActivity.startActivity(intent);
	}
	@ReactMethod
	public void openSettingGestureLock(String type) {
		SettingGestureLockActivity.RouterType = type;
		Intent intent = new Intent(mMainActivity,SettingGestureLockActivity.class);
		mMainActivity.startActivity(intent);
	}
	@ReactMethod
	public void clearWebViewCache() {
		// The sync manager is created before CookieManager is used, then every web view cookie for
		// the app is removed.
		CookieSyncManager.createInstance(mReactContext);
		CookieManager.getInstance().removeAllCookie(); // 清理Cookie  
	}
	@ReactMethod
	public void openResettingGestureLock() {
		Intent intent = new Intent(mMainActivity,ResettingGestureLockActivity.class);
		mMainActivity.startActivity(intent);
	}
	@ReactMethod
	public void getDeviceToken() {
		WritableMap params = Arguments.createMap();
		// The brand test is exact and case-sensitive: HUAWEI or HONOR reads the Huawei receiver's
		// token, and every other brand, not only Xiaomi, reads the Xiaomi registration id,
		// whatever that static field holds right now.
		if (Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR")) {
			params.putString("deviceToken",HuaweiPushReceiver.mToken);
		} else {
			params.putString("deviceToken",XiaoMiMessageReceiver.mRegId);
		}
		mMainActivity.sendEvent("deviceToken",params);
	}
	@ReactMethod
	public void getDeviceType() {
		WritableMap params = Arguments.createMap();
		// For example, a Build.BRAND of "Xiaomi" sends "2", while "xiaomi" or any unlisted brand
		// sends "4".
		if (Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR")) {
			params.putString("deviceType","3");
		} else if (Build.BRAND.equals("Xiaomi")) {
			params.putString("deviceType","2");
		} else {
			params.putString("deviceType","4");
		}
		mMainActivity.sendEvent("deviceType",params);
	}
	@ReactMethod
	public void setSoftInputMode(final String mode) {
		// Resize events are allowed only when the mode is not adjustResize; the flag is set here
		// on the calling thread before the window change is posted.
		if (mode.equals("adjustResize")) {
			mMainActivity.canSendResizeEvent = false;
		} else {
			mMainActivity.canSendResizeEvent = true;
		}
		// Window flags must be changed on the UI thread, so the mode switch is posted there and
		// takes effect a little after this method returns.
		mMainActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if (mode.equals("adjustResize")) {
			    		mMainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		    	} else {
		    			mMainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		    	}
		    }
		});
		
	}
	@ReactMethod
	public void getLocation() {
		mMainActivity.startLocation();
	}
	@ReactMethod
	public void getInitHeight() {
		mMainActivity.getInitHeight();
	}
	@ReactMethod
	public void checkInstallThirdApp(String type) {
		// Types other than "1" and "2" send no event at all.
		if (type.equals("1")) { // 微信
			Boolean status = mMainActivity.wxApi.isWXAppInstalled();
			WritableMap params = Arguments.createMap();
			params.putBoolean("isInstall",status);
			mMainActivity.sendEvent("isInstallWx",params);
		} else if (type.equals("2")) { // QQ
			Boolean status = mMainActivity.mTencent.isQQInstalled(mMainActivity);
			WritableMap params = Arguments.createMap();
			params.putBoolean("isInstall",status);
			mMainActivity.sendEvent("isInstallQQ",params);
		}
	}
	@ReactMethod
	public void doThirdShare(String data) {
		// If data is not valid JSON, the error is only printed and nothing is shared.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (jsonObject != null) {
			try {
				// A missing or mistyped key throws JSONException, which the outer catch prints,
				// abandoning the share with nothing sent.
				String type = jsonObject.getString("shareType");
				JSONObject subJsonObject = jsonObject.getJSONObject("data");
				if (type.equals("1")) {
					WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
					miniProgramObj.webpageUrl = subJsonObject.getString("url");
					miniProgramObj.userName = subJsonObject.getString("userName");     // 小程序原始id
					miniProgramObj.path = subJsonObject.getString("path");            //小程序页面路径
					WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
					msg.title = subJsonObject.getString("title");                    // 小程序消息title
					msg.description = subJsonObject.getString("summary");               // 小程序消息desc
					Bitmap thumb = returnBitmap(subJsonObject.getString("image")); // 小程序消息封面图片，小于128k
					if(thumb == null){
					   	 thumb = returnBitmap("https://dl.vendor.example/eep/image/weixin_xcx.png");
					}
					// Without any cover image there is nothing to share.
					if(thumb == null){
						return;
					}
					// "quality" is really the square side in pixels. Each pass re-encodes as PNG
					// and divides by 1024 with truncation, so 131,071 bytes counts as 127 KB and
					// passes; a 500 px version of 150 KB goes on to 490, 480 and so on until it
					// fits.
					int quality = 500;
					Bitmap bmp = Bitmap.createScaledBitmap(thumb, quality, quality, true);
					while (bmpToByteArray(bmp, false).length / 1024 >= 128) {  //缩小尺寸直到小于128k
						quality -= 10;
						bmp = Bitmap.createScaledBitmap(thumb, quality, quality, true);
					}
					// The original can only be recycled after the loop, because every pass scales
					// from it. A 500x500 original that needed no shrinking is itself the chosen
					// bitmap, recycled below.
					if (thumb != bmp) {
						thumb.recycle();
					}
					// The final bytes are encoded here and the scaled bitmap is recycled in the
					// same call.
					msg.thumbData = bmpToByteArray(bmp, true);						// 设置缩略图
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					// Scene 0 sends to a chat, unlike the timeline scene 1 used for image shares.
					req.scene = 0;
					mMainActivity.wxApi.sendReq(req);
				} else if (type.equals("2")) {
					// The full image comes from base64 data in the request, while the thumbnail is
					// downloaded separately from a URL.
					Bitmap bmp = base64ToBitmap(subJsonObject.getString("imageData"));
					WXImageObject imageObject = new WXImageObject(bmp) ;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imageObject;
					Bitmap thumb = returnBitmap(subJsonObject.getString("image")); // 缩略图原图
					if(thumb == null){
					   	 thumb = returnBitmap("https://dl.vendor.example/eep/image/weixin_pyq.png");
					}
					if(thumb == null){
						return;
					}
					// The thumbnail for an image share is a fixed 100x100; a 100x100 original is
					// itself the thumbnail.
					Bitmap bmpThumb = Bitmap.createScaledBitmap(thumb, 100, 100, true);
					if (thumb != bmpThumb) {
						thumb.recycle();
					}
					msg.thumbData = bmpToByteArray(bmpThumb, true);						// 设置缩略图
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("img");
					req.message = msg;
					req.scene = 1;  //朋友圈
					mMainActivity.wxApi.sendReq(req);
				} else if (type.equals("3")) {
					final Bundle params = new Bundle();
					// Both QQ variants use req_type 1; the share type is passed on so the activity
					// can choose the target.
					params.putInt("req_type", 1);
					params.putString("title", subJsonObject.getString("title"));
					params.putString("summary",subJsonObject.getString("summary"));
					params.putString("targetUrl", subJsonObject.getString("url"));
					params.putString("imageUrl", subJsonObject.getString("image"));
					mMainActivity.shareToQQ(params,type);
				} else if (type.equals("4")) {
					final Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", subJsonObject.getString("title"));
					params.putString("summary",  subJsonObject.getString("summary"));
					params.putString("targetUrl", subJsonObject.getString("url"));
					ArrayList<String> imageUrls = new ArrayList<String>();  
                	// Type "4" takes the image as a one-entry URL list, whereas type "3" passes it
                	// as a single string.
                	imageUrls.add(subJsonObject.getString("image"));
                	params.putStringArrayList("imageUrl", imageUrls);  
					mMainActivity.shareToQQ(params,type);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@ReactMethod	
    public void savePictureToPhotoWithData(String data){
    		base64 = data;
    		if (!mMainActivity.storagePermission()) {
    		    // The callback is registered before the permission request, so the activity can
    		    // resume the save once the result arrives.
    		    mMainActivity.setSavePictureToPhotoCallback(new MainActivity.SavePictureToPhotoCallback() {
    		        @Override
    		        public void run() {
    		        	savePictureToPhotoWithDataHandler();
    		        }
    		    });
            ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    		} else {
    			savePictureToPhotoWithDataHandler();
    		}
    }
    private void savePictureToPhotoWithDataHandler() {
    		// The name is "fsPic" plus the current second formatted as a date, so two saves within
    		// one second get the same file name and the later one overwrites the earlier.
    		boolean success = saveBmp2Gallery(base64ToBitmap(base64), "fsPic" + getStrTime(String.valueOf(getUnixStamp())));
    		WritableMap params = Arguments.createMap();
    		if (success) {
    			params.putInt("result",1);
    		} else {
    			params.putInt("result",0);
    		}
    		mMainActivity.sendEvent("savePictureResult",params);
    }
    /**
     * Takes seconds since the epoch as text and multiplies by 1000 to get milliseconds, formatting
     * in the default time zone; non-numeric text throws NumberFormatException.
     */
    public static String getStrTime(String cc_time) {  
        String  re_StrTime = null;  
   
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");  
        // 例如：cc_time=1291778220  
        long  lcc_time = Long.valueOf(cc_time); 
        re_StrTime = sdf.format(new Date(lcc_time * 1000L));   
        return re_StrTime;  
    
    }
    public static long getUnixStamp(){
        // Integer division truncates, so 1,500 ms past a whole second still gives that second.
        return System.currentTimeMillis() / 1000;
    }
    public static Bitmap base64ToBitmap(String base64Data) {  
        // DEFAULT flags accept line breaks in the input; malformed base64 throws
        // IllegalArgumentException, and bytes that are not an image make decodeByteArray return
        // null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);  
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);  
    }
    public byte[] Stringtobyte(String origal)  {
        // Uses the platform's default charset.
        return origal.getBytes();
    }
    public static boolean saveBmp2Gallery(Bitmap bmp, String picName) {
         String fileName = null;
        //系统相册目录
        String galleryPath = Environment.getExternalStorageDirectory()
        + File.separator + Environment.DIRECTORY_DCIM
        +File.separator+"eepImage"+File.separator;
        // 声明输出流
        FileOutputStream outStream = null;     
         // 目录不存在则创建
        File file=new File(galleryPath);
        // mkdir creates only the last directory; if a parent is missing it fails quietly, the
        // stream open below throws, and the method returns false.
        if (!file.exists()){
            file.mkdir();
        }
        try {
            file = new File(galleryPath, picName+ ".jpg");

            fileName=file.toString();
            outStream = new FileOutputStream(fileName);
            // 把位图输出到指定的文件中
            if (null != outStream) {
                // JPEG at quality 90 is written to the DCIM eepImage folder.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();
            }
        }catch (Exception e){
            e.getStackTrace();
            // 数据不是图片或写入失败：不算保存成功
            return false;
        }finally {
            if(null != outStream){
                try {
                    // After a successful write the stream is already closed, and closing a
                    // FileOutputStream again does nothing.
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Beyond the file, insertImage adds a separate MediaStore entry and the scan broadcast
        // registers the written file; neither outcome changes the true result.
        ContentResolver cr = mReactContext.getContentResolver();  
        MediaStore.Images.Media.insertImage(cr, bmp, fileName,   
                null);
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
        mReactContext.sendBroadcast(intent);
        // Write errors return false above.
        return true;
    }

    public Bitmap getBitmapFromByte(byte[] temp){
        if(temp != null){
            // A null array gives null, and bytes that do not decode also give null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            return bitmap;
        }else{
            return null;
        }
    }
    /**
     * Returns null for a malformed URL, an I/O failure or data that does not decode as an image;
     * the download blocks the calling thread until it ends.
     */
    private Bitmap returnBitmap(String url) {
        URL fileUrl = null;
        Bitmap bitmap = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (fileUrl == null) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; recycling happens only after
        // compress has copied the pixels into the stream, so the returned bytes stay valid.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    private String buildTransaction(final String type) {
    		// Produces the type followed by the current millisecond count, or just the count when
    		// type is null, so requests made in different milliseconds get different ids.
    		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	/**
	 * Lowers JPEG quality by 5 from 100 until the encoded size is under maxSize KB, for example
	 * 300 KB at 100, then 95, 90 and so on. Pixel dimensions never change; only the encoding
	 * shrinks before it is decoded back into a bitmap.
	 */
	private Bitmap compressImage(Bitmap image, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // 逐步降低质量直到小于maxSize(KB)
        while ( baos.toByteArray().length / 1024 >= maxSize ) {
            baos.reset(); 
            options -= 5;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos
                .toByteArray());
        
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }
	@ReactMethod
	public void photoManager(String type) {
		mMainActivity.photoManager(type);
	}
	@ReactMethod
	public void cancelUploadImage() {
		mMainActivity.cancelUploadImage();
	}
	@ReactMethod
	public void recoverUploadImage() {
		mMainActivity.recoverUploadImage();
	}
	@ReactMethod
	public void reviewPhotoManager(String data)throws JSONException {
		Intent intent = new Intent(mMainActivity,PicViewerActivity.class);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONArray array = null;
		String index = null;
		if (jsonObject != null) {
			try {
				array = jsonObject.getJSONArray("datas");
				index = jsonObject.getString("index");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		String[] urls = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			String url = array.getString(i);
			urls[i] = url;
		}
		intent.putExtra("imageUrl", urls);  
		intent.putExtra("index", index);
		mMainActivity.startActivity(intent);
	}

	@ReactMethod
	public void bindUserIdentifier(String data) {
		// The identifier is reported as the "userid" custom property.
		reportCustomProperty(data);
	}
	@ReactMethod
	public void onFragmentResume(String className) {
		// Starts page timing under className; onFragmentPause ends it with the same name.
		StatService.trackBeginPage(mReactContext, className);
	}
	@ReactMethod
	public void onFragmentPause(String className) {
		StatService.trackEndPage(mReactContext, className);
	}
	@ReactMethod
	public void reportCustomProperty(String data) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StatService.reportCustomProperty(mReactContext,jo);

	}
	@ReactMethod
	public void onEvent(String data) {
		StatService.trackCustomEvent(mReactContext, data);
	}
	@ReactMethod
	public void onEventWithJSON(String eventId,String dataMap) throws JSONException {
		trackCustomKeyValueEventWithJSON(eventId, dataMap);
	}

	@ReactMethod
	public void trackCustomKeyValueEventWithJSON(String eventId,String data) throws JSONException {
		// Copies every key of a flat JSON object into Properties; getString turns numbers and
		// booleans into their text, and nested values become their JSON text. Invalid JSON throws
		// JSONException back to the caller.
		Properties dataProperties = new Properties();
		JSONObject json = new JSONObject(data);
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			dataProperties.setProperty(key, json.getString(key));
		}
		StatService.trackCustomKVEvent(this.mReactContext,eventId,dataProperties);
	}
	@ReactMethod
	public void trackCustomKeyValueEventBeginWithJSON(String eventId,String data) throws JSONException {
		Properties dataProperties = new Properties();
		JSONObject json = new JSONObject(data);
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			dataProperties.setProperty(key, json.getString(key));
		}
		StatService.trackCustomBeginKVEvent(this.mReactContext,eventId,dataProperties);
	}
	@ReactMethod
	public void trackCustomKeyValueEventEndWithJSON(String eventId,String data) throws JSONException {
		Properties dataProperties = new Properties();
		JSONObject json = new JSONObject(data);
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			dataProperties.setProperty(key, json.getString(key));
		}
		StatService.trackCustomEndKVEvent(this.mReactContext,eventId,dataProperties);
	}
	
}
