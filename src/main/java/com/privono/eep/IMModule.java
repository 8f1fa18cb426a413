/*
 * Bridges React Native calls to the messaging service that MainActivity reaches through its
 * imServiceConnection. Each exposed method parses a JSON string from JavaScript, adds or reshapes
 * fields, and passes the object to the service or its socket client. Results go back in one of two
 * ways: as events through MainActivity, or by resolving a Promise from a callback that is stored
 * before the request goes out. Request-reply calls key that callback by a uuid, with dashes
 * removed, that also travels in the request. login stores the user object whose loginName the
 * group calls read, so it must run before them.
 */
package com.privono.eep;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.privono.im.imcore.IMEventConfig;
import com.privono.im.imcore.SocketClient;
import com.privono.im.imcore.UserActionType;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with React Native under the name returned by getName; it keeps the activity and
 * context it was built with.
 */
public class IMModule extends ReactContextBaseJavaModule {

    /**
     * Prefix shared by every log line in this module, so its output can be filtered together.
     */
    private static String LogTag = "FS=====IMModule=====";

    /**
     * Read once in the constructor and never reassigned, so every call uses the activity
     * MainApplication held at that moment.
     */
    private MainActivity mMainActivity = null;
    /**
     * Null until login succeeds in parsing its input; it then holds the login JSON plus
     * deviceToken, and the group methods read loginName from it.
     */
    private JSONObject user = null;

    /**
     * Values of the "type" field checked by photoManager; any other number makes that call do
     * nothing.
     */
    private static final int CAMERA = 1;
    private static final int GALLERY = 2;

    /**
     * Single slot, filled by setSocketCallbackBack and run by returnResult; a later set replaces
     * the earlier callback.
     */
    private SocketCallbackBack socketCallbackBack = null;
    private ReactApplicationContext reactContext = null;

    public IMModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The cast requires the application object to be a MainApplication; any other class throws
        // ClassCastException and the module is not built.
        MainApplication mainApplication = ((MainApplication) reactContext.getApplicationContext());
        mMainActivity = mainApplication.getMainActivity();
    }

    @ReactMethod
    public void getAndroidVersion() {
        Log.d(LogTag, "getAndroidVersion");
        // The JSON is sent as a string under "data", so the listener receives text such as
        // {"deviceVersion":30} and parses it itself.
        WritableMap result = Arguments.createMap();
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("deviceVersion", android.os.Build.VERSION.SDK_INT);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
        result.putString("data", jsonResult.toString());
        // No promise is involved; JavaScript gets the answer only by listening for this event
        // name.
        mMainActivity.sendEvent("GetAndroidVersionEvent", result);
    }

    // 检查录音权限
    @ReactMethod
    public void checkRecordAudioPermission() {
        Log.d(LogTag, "checkRecordAudioPermission");

        // Starts as true because before API 23 (Android M) permissions are granted at install
        // time, so only newer devices need the runtime check.
        boolean permission = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Checked against the activity; the flag is true only for PERMISSION_GRANTED.
            permission = PermissionChecker.checkSelfPermission(mMainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            Log.d(LogTag, permission + ">= M");
        } else {
            Log.d(LogTag, permission + "< M");
        }

        // The reply carries both the flag and the SDK level, e.g.
        // {"permission":false,"deviceVersion":33}.
        WritableMap result = Arguments.createMap();
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("permission", permission);
            jsonResult.put("deviceVersion", android.os.Build.VERSION.SDK_INT);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
        result.putString("data", jsonResult.toString());
        // Like getAndroidVersion, the answer goes out only as an event.
        mMainActivity.sendEvent("CheckRecordAudioPermissionEvent", result);
    }

    @ReactMethod
    public void uploadImgs(String data) {
        Log.d(LogTag, data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            // The input must hold a "files" array; if it is missing or not an array, the exception
            // is logged and nothing is uploaded or reported back.
            JSONArray jsonArray = jsonObject.getJSONArray("files");
            // uploadNum is the number of entries, so three files give uploadNum 3.
            jsonObject.put("uploadNum", jsonArray.length());
            jsonObject.put("files", jsonArray);
            // When the activity is missing the call returns without an upload and without telling
            // JavaScript.
            if (mMainActivity != null) {
                mMainActivity.imServiceConnection.getService().uploadImgs(jsonObject);
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 文件上传
    @ReactMethod
    public void uploadFile(String data, Promise promise) {
        Log.d(LogTag, data);
        String fileName = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A single file is wrapped in a one-item array, so the service receives the same shape
            // as uploadImgs, with uploadNum 1.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject.get("fileName"));
            // The key is the text form of fileName; a missing fileName has already thrown at the
            // line above and leads to a rejection.
            fileName = jsonObject.get("fileName").toString();
            jsonObject.put("uploadNum", jsonArray.length());
            jsonObject.put("files", jsonArray);

            // The promise settles when MainActivity runs the callback stored under this fileName.
            // It is stored before the upload starts, so a quick result still finds it.
            mMainActivity.setFileUploadResulteCallback(fileName, new MainActivity.FileUploadResulteCallback() {

                @Override
                public void run() {
                    // The promise is resolved on a new thread, and the result is taken from
                    // MainActivity's getter when that thread runs, not passed in by the callback.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject jsonResult = mMainActivity.getFilUploadResulteResult();
                            promise.resolve(jsonResult.toString());
                        }
                    }).start();

                }
            });
            if (mMainActivity != null) {
                mMainActivity.imServiceConnection.getService().uploadFiles(jsonObject);
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
            // Every failure in this method is reported with the same code, including one thrown by
            // the upload call itself.
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    @ReactMethod
    public void voiceManager(String data) {
        Log.d(LogTag, data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = new JSONArray();
            // filePath must be present and is sent as the only entry of "files"; without it the
            // exception is logged and no voice upload starts.
            jsonArray.put(jsonObject.getString("filePath"));
            jsonObject.put("files", jsonArray);

            if (mMainActivity != null) {
                mMainActivity.imServiceConnection.getService().uploadVoice(jsonObject);
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 大图浏览
    @ReactMethod
    public void reviewPhotoManager(String param) {
        // The intent is built first, so the viewer opens even when param is not valid JSON, just
        // without imageUrl and with a null index.
        Intent it = new Intent(mMainActivity, PicViewerActivity.class);
        Log.d(LogTag, "reviewPhotoManager:" + param);
        JSONObject jsonObj = null;

        String index = null;

        try {
            jsonObj = new JSONObject(param);
            Log.d(LogTag, "reviewPhotoManager: param" + jsonObj);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
        }

        if (jsonObj != null) {
            try {
                JSONArray datas = jsonObj.getJSONArray("datas");
                // Android's org.json turns a number into text here, so the integer 0 that
                // fileReviewManagerHandler sends arrives as "0".
                index = jsonObj.getString("index");

                // The array is copied into a String[] because that is the extra type stored under
                // imageUrl; if reading fails, imageUrl is never added.
                String[] urlList = new String[datas.length()];
                for (int i = 0; i < datas.length(); i++) {
                    urlList[i] = datas.getString(i);
                }

                it.putExtra("imageUrl", urlList);

            } catch (JSONException e) {
                Log.d(LogTag, e.toString());
            }
        }
        it.putExtra("index", index);
        // The download button is requested for every image viewed through this method.
        it.putExtra("showDownloadBtn", true);
        mMainActivity.startActivity(it);
    }

    @ReactMethod
    public void photoManager(String param) {
        try {
            Log.d(LogTag, "photoManager:" + param);

            JSONObject jsonObj = new JSONObject(param);

            // A missing or non-numeric type throws, and the error is only logged.
            int type = jsonObj.getInt("type");
            if (type == GALLERY) {
                // Both branches hand the whole parsed object to the service, so any extra fields
                // reach the gallery or camera call.
                mMainActivity.imServiceConnection.getService().openGallery(jsonObj);
            } else if (type == CAMERA) {
                mMainActivity.imServiceConnection.getService().openCamera(jsonObj);
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // app文件下载管理
    @ReactMethod
    public void fileManager(String param, Promise promise) {
        final String jsonStr = param;
        if (!mMainActivity.storagePermission()) {
            mMainActivity.setFilePermissionCallback(new MainActivity.FilePermissionCallback() {
                @Override
                public void run() {
                    fileManagerHandler(jsonStr, promise);
                }
            });
            // fileManager and previewFile use the same request code, so MainActivity cannot tell
            // which of the two asked.
            ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            fileManagerHandler(jsonStr, promise);
        }
    }

    /**
     * The promise settles only when MainActivity runs the FileCallback, using whatever
     * getFileResult returns at that time.
     */
    private void fileManagerHandler(String param, Promise promise) {
        // The callback is set before the picker opens, so its result is not lost.
        mMainActivity.setFileCallback(new MainActivity.FileCallback() {

            @Override
            public void run() {
                JSONObject jsonResult = mMainActivity.getFileResult();
                promise.resolve(jsonResult.toString());
            }
        });
        try {
            Log.d(LogTag, "fileManager:" + param);

            JSONObject jsonObj = new JSONObject(param);
            mMainActivity.imServiceConnection.getService().openFile(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
            // Invalid JSON or a failing openFile rejects the promise with the parameter-error
            // code.
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }


    // 打开文件
    @ReactMethod
    public void previewFile(String param, Promise promise) {
        final String jsonStr = param;
        if (!mMainActivity.storagePermission()) {
            mMainActivity.setFilePermissionCallback(new MainActivity.FilePermissionCallback() {
                @Override
                public void run() {
                    fileReviewManagerHandler(jsonStr, promise);
                }
            });
            ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.SAVE_IMG_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            fileReviewManagerHandler(jsonStr, promise);
        }
    }

    /**
     * Images go to the in-app viewer and report success through an event; every other file goes to
     * FileDisplayActivity. The promise settles when MainActivity runs the
     * FileReviewResulteCallback.
     */
    private void fileReviewManagerHandler(String param, Promise promise) {
        mMainActivity.setFileReviewResulteCallback(new MainActivity.FileReviewResulteCallback() {
            @Override
            public void run() {
                JSONObject jsonResult = mMainActivity.getFilReviewResulteResult();
                promise.resolve(jsonResult.toString());
            }
        });
        try {
            Log.d(LogTag, "fileManager:" + param);
            JSONObject jsonObj = new JSONObject(param);

            // Both fileName and fileUlr are required, with the key spelled exactly as written; if
            // either is missing the promise is rejected.
            String fileName = jsonObj.getString("fileName");
            String fileUlr = jsonObj.getString("fileUlr");
            JSONArray list = new JSONArray();
            list.put(fileUlr);
            // Everything after the last dot, in lower case, is taken as the format, for example
            // "a.tar.GZ" gives "gz". A name without a dot gives the whole name, because
            // lastIndexOf returns -1 and substring starts at 0.
            String fileFormat = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();//获取文件后缀名
            //判断是否是图片格式
            if (fileFormat.equals("png") || fileFormat.equals("jpg") || fileFormat.equals("jpeg") || fileFormat.equals("gif") || fileFormat.equals("bmp")) {
                JSONObject args = new JSONObject();
                // The list holds just the one URL, so the viewer opens at index 0 on that image.
                args.put("index", 0);
                args.put("datas", list);
                reviewPhotoManager(args.toString());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    // Android's org.json removes a key when its value is null, so the event
                    // carries only code 0 and the description.
                    jsonObject.put("data", null);
                    jsonObject.put("description", "打开成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 通知react，打开成功
                mMainActivity.onReceiveMsgResult("FileReviewEvent",jsonObject);
            } else {
                // The whole parsed request, including fileName and fileUlr, is passed on to the
                // activity.
                FileDisplayActivity.openActivity(mMainActivity, jsonObj);
            }

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }


    // 用户登录
    @ReactMethod
    public void login(String param) {
        try {
            Log.d(LogTag, "login:" + param);

            String token = "";
            // Only the exact brand strings "HUAWEI" and "HONOR" use the Huawei token; every other
            // brand gets the Xiaomi registration id, whatever those static fields hold at this
            // moment.
            if (android.os.Build.BRAND.equals("HUAWEI") || android.os.Build.BRAND.equals("HONOR")) {
                token = HuaweiPushReceiver.mToken;
            } else {
                token = XiaoMiMessageReceiver.mRegId;
            }

            // The user is stored before createSocket, so group calls can read loginName even if
            // socket creation then throws.
            user = new JSONObject(param);
            user.put("deviceToken", token);
            mMainActivity.imServiceConnection.getService().createSocket(user);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }


    /**
     * 方法用途: 消息恢复
     */
    @ReactMethod
    public void messageRecover(String params, Promise promise) {

        try {
            // A random UUID has 36 characters, four of them dashes, so this leaves 32 hex
            // characters; the same value is the callback key and the request's uuid.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {
                    // The reply is read from the socket client's shared getJsonObject when the
                    // callback runs, not handed to the callback.
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                    promise.resolve(jsonResult.toString());
                }
            });

            // Here the callback is registered before params is parsed; invalid JSON rejects the
            // promise after registration.
            JSONObject jsonObject = new JSONObject(params);
            jsonObject.put("uuid", uuid);

            mMainActivity.imServiceConnection.getService().getSocketClient().messageAction(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    /**
     * 方法用途: 获取离线消息
     */
    @ReactMethod
    public void getOfflineMsg(String params) {
        // The raw string is passed on unparsed, with no uuid and no promise, so any result reaches
        // JavaScript by some other route.
        mMainActivity.imServiceConnection.getService().getSocketClient().getOfflineMsg(params);
    }

    // 获取历史消息
    @ReactMethod
    public void getHisMessage(String param, Promise promise) {

        try {
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // Unlike messageRecover, the input is parsed before the callback is registered, so bad
            // JSON rejects without storing anything.
            JSONObject jsonObject = new JSONObject(param);
            jsonObject.put("uuid", uuid);

            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {

                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();

                    promise.resolve(jsonResult.toString());
                }
            });

            mMainActivity.imServiceConnection.getService().getSocketClient().messageAction(jsonObject);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    @ReactMethod
    public void messageAction(String param, Promise promise) {
        try {
            //生成uuid
            String uuid = UUID.randomUUID().toString().replace("-", "");
            JSONObject params = new JSONObject(param);
            JSONObject jsonObject = new JSONObject(params.getString("content"));
            jsonObject.put("type", params.getInt("type"));
            jsonObject.put("uuid", uuid);
            // Nothing is sent unless the whole chain from activity to socket client exists; without
            // it the promise is rejected.
            if (mMainActivity != null
                    && mMainActivity.imServiceConnection != null
                    && mMainActivity.imServiceConnection.getService() != null
                    && mMainActivity.imServiceConnection.getService().getSocketClient() != null) {
                mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                    @Override
                    public void run() {
                        JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                        promise.resolve(jsonResult.toString());
                    }
                });
                mMainActivity.imServiceConnection.getService().getSocketClient().messageAction(jsonObject);
            } else {
                // A missing connection uses its own reject code, so JavaScript can tell it apart
                // from malformed input.
                promise.reject(String.valueOf(IMEventConfig.FS_NET_CHANNEL_INVALID), "IM服务未连接");
            }
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }


    /**
     * 方法用途: 客户端请求通用方法
     *
     * @param params 参数
     */
    @ReactMethod
    public void userAction(String params, Promise promise) {
        Log.d(LogTag, "userAction：" + params);

        try {
            String uuid = UUID.randomUUID().toString().replace("-", "");
            JSONObject jsonObject = new JSONObject(params);
            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                    WritableMap result = Arguments.createMap();
                    Log.d(LogTag, "run: jsonResult=" + jsonResult);
                    result.putString("data", jsonResult.toString());
                    // The promise gets the reply as a JSON string.
                    promise.resolve(jsonResult.toString());
                }
            });
            // Any uuid the caller supplied is replaced by the generated one, so the reply key
            // always matches.
            jsonObject.put("uuid", uuid);
            mMainActivity.imServiceConnection.getService().getSocketClient().userAction(jsonObject);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }


    // 退出登录
    @ReactMethod
    public void logout(String params) {
        try {

            JSONObject requestCont = new JSONObject();
            requestCont.put("type", UserActionType.LOGOUT);

            JSONObject content = new JSONObject();
            JSONObject jsonObject = new JSONObject(params);
            //获取roleId
            String roleId = jsonObject.getString("roleId");
            //获取uuid
            String uuid = jsonObject.getString("uuid");

            content.put("roleId", roleId);
            // content is nested as a string, e.g.
            // {"type":LOGOUT,"content":"{\"roleId\":\"r1\"}","uuid":"u1"}.
            requestCont.put("content", content.toString());
            requestCont.put("uuid", uuid);

            // When any link from activity to socket client is missing, the logout is skipped
            // without notice.
            if (mMainActivity != null
                    && mMainActivity.imServiceConnection != null
                    && mMainActivity.imServiceConnection.getService() != null
                    && mMainActivity.imServiceConnection.getService().getSocketClient() != null) {
                mMainActivity.imServiceConnection.getService().getSocketClient().userAction(requestCont);
            }
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
        }
    }

    //消息发送
    @ReactMethod
    public void sendMsg(String param) {
        try {
            // Fills in default fields before sending. For example, {"text":"hi"} is sent with
            // capacity "null", remindUsers [] and fileOriginalName "".
            JSONObject jsonObj = new JSONObject(param);

            if (!jsonObj.has("capacity")) {
                // The default is the four-letter string "null", not a JSON null.
                jsonObj.put("capacity", "null");
            }
            if (!jsonObj.has("remindUser")) {
                jsonObj.put("remindUsers", new JSONArray());
            } else {
                // The array is copied from remindUser to remindUsers and remindUser stays in the
                // object; if remindUser is not an array, the exception is logged and nothing is
                // sent.
                jsonObj.put("remindUsers", jsonObj.getJSONArray("remindUser"));
            }

            if (!jsonObj.has("fileOriginalName")) {
                jsonObj.put("fileOriginalName", "");
            }

            mMainActivity.imServiceConnection.getService().getSocketClient().message(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }


    // 会话消息接收确认
    @ReactMethod
    public void rogerMsg(String param) {
        try {
            JSONObject jsonObj = new JSONObject(param);
            // The acknowledgement is passed on unchanged; parse or send failures are only logged.
            mMainActivity.imServiceConnection.getService().getSocketClient().roger(jsonObj);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 群聊消息接收
    @ReactMethod
    public void rogerGroupMsg(String param) {
        try {
            JSONObject jsonObj = new JSONObject(param);
            Log.d(LogTag, "rogerGroupMsg: " + param);
            // Group acknowledgements go through their own socket-client method, with no fields
            // added here.
            mMainActivity.imServiceConnection.getService().getSocketClient().rogerGroupMsg(jsonObj);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 服务通告消息接收确认
    @ReactMethod
    public void rogerServicePushMsg(String param) {
        try {
            JSONObject jsonObj = new JSONObject(param);
            Log.d(LogTag, "rogerServicePushMsg: " + param);
            // Same pattern for service push notices; no reply is awaited.
            mMainActivity.imServiceConnection.getService().getSocketClient().rogerServicePushMsg(jsonObj);
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    @ReactMethod
    public void createGroup(String param) {
        Log.d(LogTag, "createGroup");
        try {
            JSONObject jsonObj = new JSONObject(param);
            jsonObj.put("type", "CreateGroup");
            jsonObj.put("send_user_id", user.getString("loginName"));
            // Any groupName the caller passed is replaced with an empty string.
            jsonObj.put("groupName", "");

            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 群聊更新
    @ReactMethod
    public void updateGroupName(String param) {
        Log.d(LogTag, "updateGroupName");
        try {
            JSONObject jsonObj = new JSONObject(param);
            jsonObj.put("type", "UpdateGroupName");
            jsonObj.put("send_user_id", user.getString("loginName"));

            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    // 删除群聊
    @ReactMethod
    public void deleteGroup(String param) {
        Log.d(LogTag, "deleteGroup");
        try {
            JSONObject jsonObj = new JSONObject(param);
            // Group removal uses the same group() channel, told apart only by the type string.
            jsonObj.put("type", "DissolveGroup");
            jsonObj.put("groupName", "");
            jsonObj.put("send_user_id", user.getString("loginName"));
            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    @ReactMethod
    public void addGroupMembers(String param) {
        Log.d(LogTag, "addGroupMembers");
        try {
            JSONObject jsonObj = new JSONObject(param);
            // The group name is blanked and the sender is taken from the login user, as in
            // createGroup.
            jsonObj.put("type", "AddMember");
            jsonObj.put("groupName", "");
            jsonObj.put("send_user_id", user.getString("loginName"));
            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }


    @ReactMethod
    public void deleteGroupMembers(String param) {
        Log.d(LogTag, "deleteGroupMembers");
        try {
            JSONObject jsonObj = new JSONObject(param);
            // Same shape as addGroupMembers, differing only in type.
            jsonObj.put("type", "DeleteMember");
            jsonObj.put("groupName", "");
            jsonObj.put("send_user_id", user.getString("loginName"));
            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
    }

    @ReactMethod
    public void getGroupMembersByGroupId(String param, Promise promise) {
        Log.d(LogTag, "getGroupMembersByGroupId：" + param);
        try {
            JSONObject jsonObject = new JSONObject(param);
            // The caller's uuid is sent as given, but the callback key drops its dashes, so
            // "ab-12" is sent as "ab-12" and keyed as "ab12".
            String uuid = jsonObject.getString("uuid");
            String groupId = jsonObject.getString("groupId");

            JSONObject content = new JSONObject();
            content.put("groupId", groupId);

            JSONObject requestCont = new JSONObject();
            requestCont.put("type", UserActionType.GET_GROUP_MEMBERS_BY_GROUP_ID);
            requestCont.put("content", content.toString());
            requestCont.put("uuid", uuid);

            // The callback is registered before the request is sent, so a quick reply finds it.
            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                    promise.resolve(jsonResult.toString());
                }
            });
            mMainActivity.imServiceConnection.getService().getSocketClient().userAction(requestCont);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    @ReactMethod
    public void getGroupList(String params) {
        Log.d(LogTag, "getGroupList：" + params);
        try {
            //创建JSON object json字符串转json
            JSONObject jsonObject = new JSONObject(params);
            // 获取uuid
            String uuid = jsonObject.getString("uuid");
            // 获取roleId
            String roleId = jsonObject.getString("roleId");
            // 获取groupInfo
            JSONObject groupInfo = jsonObject.getJSONObject("groupInfo");

            JSONObject content = new JSONObject();
            content.put("roleId", roleId);
            // The content is turned into a string below, so groupInfo travels as JSON text inside
            // it.
            content.put("groupInfo", groupInfo);

            JSONObject requestCont = new JSONObject();
            requestCont.put("type", UserActionType.GET_GROUP_LIST);
            requestCont.put("content", content.toString());
            requestCont.put("uuid", uuid);

            mMainActivity.imServiceConnection.getService().getSocketClient().userAction(requestCont);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
        }
    }

    //设置消息提示开关
    @ReactMethod
    public void messageChatRemindSwitch(String param, Promise promise) {
        Log.d(LogTag, "messageChatRemindSwitch: ");
        try {
            JSONObject jsonObj = new JSONObject();
            // The type is the numeric code shown; the caller's whole object becomes the content
            // string.
            jsonObj.put("type", 10006);
            JSONObject jsonObject = new JSONObject(param);
            //生成uuid
            String uuid = UUID.randomUUID().toString().replace("-", "");
            jsonObj.put("content", jsonObject.toString());
            jsonObj.put("uuid", uuid);
            // The callback is registered before the request is sent, so a quick reply finds it.
            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                    WritableMap result = Arguments.createMap();
                    Log.d(LogTag, "run: jsonResult=" + jsonResult);
                    result.putString("data", jsonResult.toString());
                    promise.resolve(jsonResult.toString());
                }
            });
            mMainActivity.imServiceConnection.getService().getSocketClient().userAction(jsonObj);
        } catch (JSONException e) {
            Log.d(LogTag, "messageChatRemindSwitch: ");
            e.printStackTrace();
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    /**
     * 方法用途: 更改公告
     *
     * @param param 参数
     */
    @ReactMethod
    public void changeAnnounce(String param, Promise promise) {
        Log.d(LogTag, "messageChatRemindSwitch: ");
        try {

            JSONObject jsonObj = new JSONObject(param);
            // Keyed by the request's uuid, which the group request sends as its request id, so
            // each announcement settles its own promise.
            mMainActivity.imServiceConnection.getService().getSocketClient().setChangeAnnounceCallback(jsonObj.getString("uuid"), new SocketClient.ChangeAnnounceCallback() {
                @Override
                public void run() {
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getChangeAnnounce();

                    Log.d(LogTag, "run: jsonResult=" + jsonResult);

                    promise.resolve(jsonResult.toString());
                }
            });

            // The type is added after the callback is stored, and every other caller field goes to
            // group() as it is.
            jsonObj.put("type", "UpdateGroupAnnounce");
            mMainActivity.imServiceConnection.getService().getSocketClient().group(jsonObj);

        } catch (JSONException e) {
            Log.d(LogTag, "messageChatRemindSwitch: ");
            e.printStackTrace();
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    // 同意APP消息发送
    @ReactMethod
    public void acceptAppPushMsg(String params, Promise promise) {
        try {
            JSONObject requestCont = new JSONObject();
            requestCont.put("type", UserActionType.ACCEPT_APP_PUSH_MSG);

            JSONObject content = new JSONObject();
            JSONObject jsonObject = new JSONObject(params);
            //获取roleId
            String roleId = jsonObject.getString("roleId");
            //获取uuid
            String uuid = jsonObject.getString("uuid");
            // 操作类型
            int operationType = jsonObject.getInt("operationType");

            content.put("roleId", roleId);
            content.put("operationType", operationType);

            requestCont.put("content", content.toString());
            requestCont.put("uuid", uuid);

            // The callback key is the caller's uuid with dashes removed, as Sender removes them
            // from the request id. It is registered before the request is sent, so a quick reply
            // finds it.
            mMainActivity.imServiceConnection.getService().getSocketClient().setSocketCallbackBack(uuid.replace("-", ""), new SocketClient.SocketCallbackBack() {
                @Override
                public void run() {
                    JSONObject jsonResult = mMainActivity.imServiceConnection.getService().getSocketClient().getJsonObject();
                    promise.resolve(jsonResult.toString());
                }
            });

            mMainActivity.imServiceConnection.getService().getSocketClient().userAction(requestCont);
        } catch (JSONException e) {
            Log.d(LogTag, e.toString());
            promise.reject(String.valueOf(IMEventConfig.FS_PARAM_STYLE_INVALID), e.toString());
        }
    }

    /**
     * Stores a single callback for returnResult; calling it again replaces the earlier one.
     */
    public void setSocketCallbackBack(SocketCallbackBack socketCallbackBack) {
        this.socketCallbackBack = socketCallbackBack;
    }

    /**
     * Runs the stored callback if there is one; with none set it does nothing.
     */
    private void returnResult() {
        if (this.socketCallbackBack != null) {
            this.socketCallbackBack.run();
        }
    }

    @Override
    public String getName() {
        return "IMModule";
    }

    /**
     * The module's own callback type, separate from SocketClient.SocketCallbackBack, which the
     * request methods use.
     */
    interface SocketCallbackBack {
        void run();
    }
}
