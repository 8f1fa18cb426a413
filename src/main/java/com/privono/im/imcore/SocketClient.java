/*
 * Keeps one socket.io connection to the login server and routes traffic in both directions.
 * initConnection stores the login data and opens a websocket-only socket. The connect event builds
 * a fresh Sender and Receiver and sends the login, and server events are then handed to that
 * Receiver. Outgoing requests go through the Sender only while canSend holds, that is, after a
 * connect event and before a disconnect. A disconnect event, or a heartbeat that finds the link
 * down, calls reconnection, which reuses the stored login data. setJsonResult and
 * setChangeAnnounceAndRun store a JSON result in a shared field and then run the one-shot callback
 * registered under the same key.
 */
package com.privono.im.imcore;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
	private static String LogTag = "FS=====SocketClient=====";
	
	private IMService imService = null;
	private IMClient imClient = null;
	/**
	 * Set true only by the connect event, and cleared by disconnection or by a new connectHandler;
	 * canSend needs it together with a Sender.
	 */
	private Boolean isConnect = false; //socket连接状态 
	private Socket socket = null;
	private Sender sender = null;
	private Receiver receiver = null;
	private JSONObject loginJson = null; //登录数据
	private SocketCallbackBack socketCallbackBack = null;
	private JSONObject jsonCallBack = null;
	private JSONObject groupAnnounce = null; //群公告
	/**
	 * Time of the last reconnection call in milliseconds. Set at construction, so a reconnection
	 * right after creation is ignored.
	 */
	private long beforeDate = System.currentTimeMillis();
	private ConnectivityManagerReceiver connectivityManagerReceiver = null;
	/**
	 * Callbacks keyed by request; each is run at most once by returnResult (or, for an
	 * announcement, returnChangeAnnounceResult) and then removed.
	 */
	private HashMap<String, Object> socket_callback = new HashMap<String, Object>();


	
	public SocketClient(IMClient imClient, IMService imService) {
		this.imClient = imClient;  
		this.imService = imService;
		Log.d("ContentValues", "SocketClient: imClient="+imClient+"==imService=="+imService);
	}

public ConnectivityManagerReceiver getConnectivityManagerReceiver() {
	Log.d("ContentValues", "getConnectivityManagerReceiver: ");
	return connectivityManagerReceiver;
}

public void setConnectivityManagerReceiver(ConnectivityManagerReceiver connectivityManagerReceiver) {
	this.connectivityManagerReceiver = connectivityManagerReceiver;
}

public interface SocketCallbackBack{
		void run();
	}
	
/**
 * Registers a one-shot callback under a request key; registering the same key again replaces the
 * earlier callback.
 */
public void setSocketCallbackBack(String key, SocketCallbackBack socketCallbackBack) {
		socket_callback.put(key, socketCallbackBack);
}
	
/**
 * Runs and drops the callback for key, and an unknown key does nothing. Exceptions from the
 * lookup, the cast or the callback are only logged.
 */
public void returnResult(String key) {
		try {
		
			SocketCallbackBack socketCancbackBack = (SocketCallbackBack) socket_callback.get(key);
			if(socketCancbackBack != null) {
				socketCancbackBack.run();
			}
			socket_callback.remove(key);
			
		} catch (Exception e) {
			Log.d(LogTag, e.toString());
		}

	}
	
	public JSONObject getJsonObject() {
			return jsonCallBack;
	}

	/**
	 * Only the latest result is kept, because each call overwrites jsonCallBack. A callback should
	 * therefore read getJsonObject while it runs, not later.
	 */
	public void setJsonResult(String key,JSONObject returnResult) { //保存结果并执行对应回调
			this.jsonCallBack = returnResult;
			returnResult(key);
	}
	
	public void reconnection() { //尝试重连（200ms内重复调用则忽略）
		long date = System.currentTimeMillis();
		// Milliseconds since the previous call; under 200 the call is ignored.
		long timeDifference = date - beforeDate;
		// beforeDate moves on even for ignored calls, so a burst keeps being ignored: with calls
		// at 0, 150 and 300 ms, the last one sees a gap of 150 ms and is ignored too.
		beforeDate = date;
		if(timeDifference < 200) {
			return;
		}
		// Reconnects only after a login has succeeded on an earlier connection and only while the
		// app is in the foreground; otherwise the call does nothing.
		if(receiver != null && receiver.getIsLogin()) {
			if(!imService.getAppIsForeground()) return;
			try {
				// The stored login data is changed in place, and initConnection hands that same
				// object on to the new socket's login, so loginButton false and a new uuid go out
				// with it.
				loginJson.put("loginButton", false);
				loginJson.put("uuid", UUID.randomUUID().toString());
				Log.d(LogTag, "尝试重连!!!!!!!!!!"+loginJson.toString());
				initConnection(loginJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Acts only on a live connection. isConnect is cleared before disconnect so that canSend fails
	 * at once, and off removes every listener from this socket.
	 */
	public void disconnection() { //断开连接
		if(socket != null && isConnect) {
			isConnect = false;
			Log.d(LogTag, "disconnection Function run !!!!!!!!!!");
			socket.disconnect();
			socket.off();
		}
	}
	
	
	
	
	/*
	 * 连接login服务
	 * */
	public void initConnection(JSONObject loginJson) {
		// Needs a "server" entry holding the URL; without it the JSONException is printed and
		// nothing connects. The object is kept as loginJson for login, reconnection and
		// getOfflineMsg.
		this.loginJson = loginJson;
		Log.d(LogTag, "initConnection: "+loginJson.toString());
		try {
			connectHandler(this.loginJson.getString("server"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void connectHandler(String serverUrl) {
		Log.d(LogTag, "connectHandler: "+serverUrl);
		try {
			// The options are websocket transport only, a 5 s connect timeout, and forceNew, so
			// each call gets its own connection instead of sharing the earlier one.
			IO.Options socketOpts = new IO.Options();
			socketOpts.transports = new String[] { "websocket" };
			socketOpts.timeout = 5 * 1000;
			socketOpts.forceNew = true;
			
			// The old socket, connected or still connecting, is detached and closed, so no
			// connection is left behind.
			if(socket != null) {
				socket.off();
				socket.disconnect();
				isConnect = false;
			}
			Log.d(LogTag, "socket------------>"+serverUrl);

			socket = IO.socket(serverUrl, socketOpts);
			socket
				.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						// Each connect, including one after a reconnection, replaces Sender and
						// Receiver with ones bound to this socket and then logs in with the stored
						// loginJson.
						isConnect = true;
						Log.d(LogTag, "socket connect event");
						sender = new Sender(imClient, socket);
						receiver = new Receiver(imClient, sender, imService, SocketClient.this);
						login(loginJson);
					}
				})
				.on(IMEvent.LOGIN_ENVENT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						receiver.login(args);
					}
				})
				.on(IMEvent.USER_ACTION_EVENT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						receiver.userAction(args);
					}
				})
				.on(IMEvent.PUSH_EVENT, new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						receiver.push(args);
					}
				})
				.on(IMEvent.MESSAGE_EVENT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						receiver.message(args);
					}
				})
				.on(IMEvent.GROUP_EVENT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						receiver.group(args);
					}
				})
				.on(IMEvent.Message_Action_Event, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.d(LogTag, "离线消息或历史消息获取");
						receiver.messageAction(args);
					}
				})
				.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.d(LogTag, "socket disconnect event");
						// disconnection clears isConnect and detaches the listeners before
						// reconnection opens a new socket.
						disconnection();
						reconnection(); //尝试重连
					}
				});
				socket.connect();
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a connect event has made a Sender and the connection is still live.
	 */
	private Boolean canSend() {
		if (sender != null && isConnect) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * 请求
	 * */
	private void login(JSONObject json) { //登录
		Log.d(LogTag, "login开始: ");
		if (canSend()) {
			sender.login(json);
		}
	}
	
	public void heartBeat() { //心跳监测
		
		// A heartbeat doubles as a link check. When nothing can be sent it asks for a
		// reconnection, which the 200 ms guard or the login check may still ignore.
		if (canSend()) {
			sender.heartBeat();
		} else {
			Log.d(LogTag, "心跳发现socket断开了");
			reconnection(); //尝试重连
		}
	}
	
	public void userAction(JSONObject json) { //用户操作(如拉取离线消息)
		Log.d(LogTag, "userAction开始: ");
		// A request made while disconnected is dropped without notice here and in message and
		// messageAction; only group reports the failure.
		if (canSend()) {
			sender.userAction(json);
		}
	}
	
	public void messageAction(JSONObject json) { //历史消息获取
		Log.d(LogTag, "messageAction开始: ");
		if (canSend()) {
			sender.messageAction(json);
		}
	}
	
	public void message(JSONObject json) {
		Log.d(LogTag, "message: ");
		if (canSend()) {
			sender.message(json);
		}
	}
	
	/*
	 * 消息回复
	 * */
	public void roger(JSONObject json) {
		Log.d(LogTag, "roger: ");
		if(canSend()) {
			try {
				// Only the requestId is acknowledged. A message without one throws a
				// JSONException, which is printed, and no receipt is sent.
				String requestId = json.getString("requestId");
				sender.messageReceived(requestId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void rogerGroupMsg(JSONObject json) {
		if(canSend()) {
			try {
				String requestId = json.getString("requestId");
				sender.groupMessageReceived(requestId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void rogerServicePushMsg(JSONObject json) {
		if(canSend()) {
			try {
				String requestId = json.getString("requestId");
				sender.pushReceived(requestId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * 群聊
	 * */
	public void group(JSONObject json) {
		Log.d(LogTag, "canSend===="+canSend());
		if(canSend()) {
			Log.d(LogTag, "requestsucc===="+json.toString());
			sender.group(json);
		}else {
			Log.d(LogTag, "requesterr===="+json.toString());
				// Before the first connect there is no receiver yet; one is made to report it.
				(receiver != null ? receiver : new Receiver(imClient, sender, imService, this)).cannotSend(json);

		}
	}
	
	/**
	 * Builds a REQUEST_OFFLINE_DATA user action from a JSON string that carries maxServerTime. The
	 * parameters go into content as a serialized string, not a nested object. roleId comes from
	 * the loginName of the stored login data, so initConnection must have run first, and each
	 * request gets a fresh uuid.
	 */
	public void getOfflineMsg(String json) {
		Log.d(LogTag, "getOfflineMsg: ");
		JSONObject userActionJson = new JSONObject();
		try {
			userActionJson.put("type", UserActionType.REQUEST_OFFLINE_DATA);
			JSONObject param = new JSONObject();
			JSONObject json_child = new JSONObject(json);
			String loginName = loginJson.getString("loginName");

			String uuid = UUID.randomUUID().toString();
			param.put("roleId", loginName);
			param.put("maxServerTime", json_child.getString("maxServerTime"));
			userActionJson.put("content", param.toString());
			userActionJson.put("uuid", uuid);
			userAction(userActionJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}
	/******************************群公告******************************/
	
	public JSONObject getChangeAnnounce() {
		return groupAnnounce;
	}
	/**
	 * Follows the same pattern as setJsonResult but uses its own field, so announcement results
	 * never overwrite getJsonObject.
	 */
	public void setChangeAnnounceAndRun(String key, JSONObject returnResult) {
		this.groupAnnounce = returnResult;
		returnChangeAnnounceResult(key);
	}
	public void setChangeAnnounceCallback(String key, ChangeAnnounceCallback changeAnnounceCallback) {
		socket_callback.put(key, changeAnnounceCallback);
	}
	/**
	 * Both callback kinds share socket_callback, so the key must have been stored by
	 * setChangeAnnounceCallback. The entry is removed before the cast, and an entry of the other
	 * kind makes the cast throw.
	 */
	private void returnChangeAnnounceResult(String key){
		// One-shot: each announcement's callback runs once, found by its request id.
		ChangeAnnounceCallback changeAnnounceCallback = (ChangeAnnounceCallback) socket_callback.remove(key);
		if(changeAnnounceCallback != null) {
			changeAnnounceCallback.run();
		}
	}
	public interface ChangeAnnounceCallback{
		void run();
	}
}
