/*
 * Bound service that owns a socket client, a repeating heartbeat Timer and a connectivity
 * receiver, and opens the camera, gallery and file pickers and runs uploads for an IMClient.
 * createSocket tears down any previous client and receiver, reads the upload settings, builds and
 * connects a new SocketClient, starts the heartbeat and registers a new receiver. app2Foreground
 * and app2Background reconnect or disconnect the socket and start or stop the heartbeat. The
 * receiver reads the appIsForeground flag and does not reconnect while the app is in the
 * background. setIMClient must run before the pickers, because they dereference imClient to get
 * the Activity to launch from.
 */
package com.privono.im.imcore;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.privono.im.imcore.filepicker.FilePickerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Im service.
 */

public class IMService extends Service {

    private static String LogTag = "FS=====IMService=====";

    private ConnectivityManagerReceiver connectivityManagerReceiver = null;
    private SocketClient socketClient = null;
    private IMClient imClient = null;
    private Timer timer = null;
    /**
     * Heartbeat period in milliseconds, used as both the first delay and the interval: the first
     * beat comes 10 s after createTimer, then one every 10 s.
     */
    private long heartbeatSchedule = 10000;
    private TimerTask timerTask;
    /**
     * Read by ConnectivityManagerReceiver before it reconnects. It starts true, so reconnection on
     * network return works before any call to app2Background.
     */
    private Boolean appIsForeground = true;

    /**
     * Set by createSocket from its parameters and passed to each Uploader; it is null until then.
     */
    private String uploadTokenServer = null ;
    private JSONArray headers = null;

    /**
     * Each uploader is created on first use and then reused, one per file type.
     */
    private Uploader voiceUploader = null;
    private Uploader imgsUploader = null;
    private Uploader filesUploader = null;

    public Boolean getAppIsForeground() {
        return appIsForeground;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LogTag, "onBind触发");
        return new ServiceBinder();
    }

    /**
     * Configures the picker through its static fields for a single camera shot, then starts it
     * from imClient's context, which must be an Activity. The result comes back to that Activity
     * with TAKE_PHOTO_CAMERA_REQUEST_CODE.
     */
    public void openCamera(JSONObject mapParams){
        IMTakePhotoActivity.IsCameraMode = true;
        IMTakePhotoActivity.PhotoNumLimit = 1;
        Intent intent = new Intent(this, IMTakePhotoActivity.class);
        Context mContext = imClient.getContext();
        if (mContext != null){
            ((Activity)mContext).startActivityForResult(intent, IMRequestCodes.TAKE_PHOTO_CAMERA_REQUEST_CODE);
        }
    }

    public void openGallery(JSONObject jsonObject){
        // Stays 1 when "limit" is missing or not an int, because the exception is only logged.
        int limit = 1;
        try {
            Log.d(LogTag, "openGallery"+jsonObject.toString());
            limit = jsonObject.getInt("limit");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LogTag, "openGalleryerr"+e.toString());
        }

        IMTakePhotoActivity.PhotoNumLimit = limit;
        IMTakePhotoActivity.IsCameraMode = false;
        Intent intent = new Intent(this, IMTakePhotoActivity.class);
        Context mContext = imClient.getContext();
        if (mContext != null){
            ((Activity)mContext).startActivityForResult(intent, IMRequestCodes.TAKE_PHOTO_REQUEST_CODE);
        }
    }

    public void openFile(JSONObject jsonObject){
        try {
            Log.d(LogTag, "openGallery"+jsonObject.toString());
            jsonObject.getInt("limit");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LogTag, "openGalleryerr"+e.toString());
        }

        Intent intent = new Intent(this, FilePickerActivity.class);
        Context mContext = imClient.getContext();
        if (mContext != null){
            ((Activity)mContext).startActivityForResult(intent, IMRequestCodes.UPLOAD_FILES_REQUEST_CODE);
        }
    }



    /*************上传*/

    public void uploadVoice(JSONObject jsonObject){
        if (voiceUploader == null){
            voiceUploader = new Uploader(imClient, Uploader.FILE_TYPE_VOICE);
        }

        JSONArray files = null;
        String uuid = null;
        try {
            files = jsonObject.getJSONArray("files");
            uuid =  jsonObject.getString("uuid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If parsing failed, files or uuid stay null and are still passed on. Only voice uploads
        // send a uuid; images and files send null.
        voiceUploader.upload(files, uuid, uploadTokenServer, headers);

    }

    public void uploadImgs(JSONObject jsonObject){

        if (imgsUploader == null){
            imgsUploader = new Uploader(imClient, Uploader.FILE_TYPE_IMG);
        }

        JSONArray files = null;
        int uploadNum = 0;
        try {
            uploadNum =  jsonObject.getInt("uploadNum");
            files =  jsonObject.getJSONArray("files");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(LogTag, "uploadNum:"+uploadNum+" files:"+files);
        imgsUploader.upload(files, null, uploadTokenServer, headers);

    }


    public void uploadFiles(JSONObject jsonObject){
        if (filesUploader == null){
            filesUploader = new Uploader(imClient, Uploader.FILE_TYPE_FILES);
        }

        JSONArray files = null;
        int uploadNum = 0;
        try {
            uploadNum =  jsonObject.getInt("uploadNum");
            files =  jsonObject.getJSONArray("files");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(LogTag, "uploadNum:"+uploadNum+" files:"+files);
        filesUploader.upload(files, null, uploadTokenServer, headers);

    }

    /*创建SocketClient*/
    public void createSocket(JSONObject mapParams){
        // Clearing the old client, which also stops its heartbeat, and unregistering the old
        // receiver keeps a repeated createSocket call from leaving two heartbeats or two
        // receivers.
        destroySocketClient();
        destroyConnectivityManagerReceiver();

        //上传相关
        try {
            uploadTokenServer = mapParams.getString("uploadTokenServer") ;

            // An empty array is the fallback when "headers" is missing. If "uploadTokenServer" is
            // missing, the outer catch skips this step, and headers keeps its previous value,
            // which is null on the first call.
            headers = new JSONArray();
            try {
                headers = mapParams.getJSONArray("headers");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            socketClient = new SocketClient(imClient, this);
            Log.d(LogTag, "createSocket执行");
            socketClient.initConnection(mapParams);
            // Runs only if the constructor and initConnection did not throw; the receiver below is
            // registered either way.
            createTimer();
        } catch (Exception e) {
            Log.d(LogTag, "createSocket执行3" + e.toString());
            e.printStackTrace();
        }

        createConnectivityManagerReceiver();
    }

    /**
     * Each call stops the running Timer first, so only one heartbeat runs.
     */
    public void createTimer(){
        destroyTimer();
        //创建新的TimerTask
        timerTask = new TimerTask(){
            @Override
            public void run() {
                // Skips the beat once destroySocketClient has cleared the client.
                if (socketClient != null){
                    socketClient.heartBeat();
                }
            }
        };
        //创建新的Timer实例
        timer = new Timer();
        // Uses the delay-and-period form of Timer.schedule, so beats repeat with a fixed delay of
        // heartbeatSchedule between runs.
        timer.schedule(timerTask, heartbeatSchedule, heartbeatSchedule);
    }

    public void destroyTimer(){
        if (timer != null) {
            timer.cancel();//终止计时器，并丢弃所有已安排的任务。
            timer.purge();//从计时器任务队列中移除所有已取消的任务。
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null; // 完成计时器任务关闭
        }
    }

    public void setIMClient(IMClient client){
        Log.d(LogTag, "setIMClient"+client);
        this.imClient = client;
    }

    public SocketClient getSocketClient(){
        return  socketClient;
    }

    /**
     * Returned by onBind. A client in the same process casts the IBinder and calls getService to
     * reach this instance directly.
     */
    class ServiceBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }

    /**
     * The heartbeat restarts even when there is no socket client; each beat then does nothing
     * because of the null check in the task.
     */
    public void app2Foreground(){
        Log.d(LogTag, "前台");
        appIsForeground = true;
        if (socketClient != null){
            socketClient.reconnection();
        }
        createTimer();
    }

    /**
     * Clears the flag first, so a connectivity broadcast that arrives afterwards does not
     * reconnect.
     */
    public void app2Background(){
        Log.d(LogTag, "后台");
        appIsForeground = false;
        if (socketClient != null){
            socketClient.disconnection();
        }
        destroyTimer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        this.destroySocketClient();
        destroyConnectivityManagerReceiver();
        stopSelf();
        super.onDestroy();
    }

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so a newly registered receiver soon gets the
     * current state. With a network it only logs, since its flag starts true; without one it
     * disconnects the new socket.
     */
    private void createConnectivityManagerReceiver(){
        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityManagerReceiver = new ConnectivityManagerReceiver();
        registerReceiver(connectivityManagerReceiver, filter);
        connectivityManagerReceiver.setIMService(this);//设置Service
    }

    private  void destroyConnectivityManagerReceiver(){
        if (connectivityManagerReceiver != null){
            unregisterReceiver(connectivityManagerReceiver);
        }
    }

    /**
     * Stops the heartbeat before disconnecting and clears the field, so a heartbeat task that is
     * still running sees null and skips its beat.
     */
    private void destroySocketClient(){
        destroyTimer();
        if (socketClient != null){
            socketClient.disconnection();
            socketClient = null;
        }
    }

}
