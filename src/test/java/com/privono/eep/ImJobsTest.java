/*
 * Exercises the app's IM module against a local backend under Robolectric. User A acts through
 * IMModule inside the harness-started app, user B is a second IMService whose IMClient is the
 * nested User, and StubServer answers both the socket and HTTP traffic on two free ports. A's
 * events are read from the harness event stream with imEvent and B's from its queue with
 * User.next; both filter on the event's content type and wait up to five seconds for each event.
 * Promise-based module calls are captured by Result, which polls the harness until a value
 * arrives. setUp and tearDown build and stop the stub, the harness and B's service around every
 * test, so nothing carries over between tests.
 */
package com.privono.eep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Promise;
import com.privono.im.imcore.IMClient;
import com.privono.im.imcore.IMEvent;
import com.privono.im.imcore.IMEventConfig;
import com.privono.im.imcore.IMProtocol;
import com.privono.im.imcore.IMService;
import com.privono.im.imcore.UserActionType;
import com.privono.stubserver.StubServer;

import io.socket.client.Socket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The IM jobs (J24-J30, J38): the app as user A, a second IM client as user B, the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

    /**
     * Answers the IM socket on imPort and HTTP (upload tokens, /push) on httpPort; its im() side
     * keeps the receipts and push results that several tests assert on.
     */
    private StubServer stub;
    /**
     * Both ports are picked fresh by freePort for each test and written into every login request
     * by loginJson.
     */
    private int imPort;
    private int httpPort;
    /**
     * Every action of user A goes through this module, fetched from the harness after it starts.
     */
    private IMModule im;
    /**
     * Created by the first loginB and reused by later ones, so B keeps a single IMService; it
     * stays null in tests without B, and tearDown then has nothing to destroy.
     */
    private User b;

    /** User B: the app's own IM classes (IMService, SocketClient, Sender, Receiver) with a test IMClient. */
    static class User implements IMClient {
        /**
         * Results and pushed messages both land here in arrival order; the queue is unbounded, so
         * nothing is lost while the test is busy elsewhere.
         */
        final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<JSONObject>();
        /**
         * A separately built service, so B's socket and heartbeat are independent of the one the
         * app runs for A.
         */
        final IMService service = Robolectric.buildService(IMService.class).create().get();

        public String getAppId() { return "eep"; }
        public IMProtocol.ClientType getClientType() { return IMProtocol.ClientType.OTHERRS; }
        /**
         * Pushes and command results share one queue, so next() sees them interleaved and has to
         * filter by type.
         */
        public void onReceiveMsg(String eventName, JSONObject ret) { events.add(ret); }
        public void onReceiveMsgResult(String eventName, JSONObject ret) { events.add(ret); }
        public Context getContext() { return RuntimeEnvironment.getApplication(); }

        /** The next IM event whose content type is type. */
        JSONObject next(int type) throws Exception {
            JSONObject event;
            // Each poll waits up to five seconds; events of any other type are taken off and
            // dropped, so a later next() for that type will not see them; null means five quiet
            // seconds passed.
            while ((event = events.poll(5, TimeUnit.SECONDS)) != null) {
                // An event without a content object makes getJSONObject throw, which fails the
                // test rather than skipping the event.
                if (event.getJSONObject("content").getInt("type") == type) {
                    return event.getJSONObject("content").getJSONObject("body");
                }
            }
            return null;
        }
    }

    /**
     * Keeps the settled value as text; a rejection becomes "reject <code>", which get() cannot
     * parse as JSON, so any rejected call fails the test.
     */
    private static class Result implements Promise {
        /**
         * volatile, so a resolve on another thread is seen by the polling loop in get().
         */
        volatile String value;
        public void resolve(Object v) { value = String.valueOf(v); }
        public void reject(String code, String message) { value = "reject " + code; }

        JSONObject get() throws Exception {
            // Up to 300 rounds of idle(10) give the module time to answer; if value is still null,
            // the JSONObject constructor fails and the test errors.
            for (int i = 0; i < 300 && value == null; i++) {
                AppHarness.idle(10);
            }
            return new JSONObject(value);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Ports are fixed before the stub starts, so loginJson can point both the IM server and
        // the upload-token URL at it.
        imPort = freePort();
        httpPort = freePort();
        stub = StubServer.start(imPort, httpPort);
        AppHarness.start();
        im = AppHarness.module(IMModule.class);
    }

    @After
    public void tearDown() {
        // Shuts B's service down before the stub stops, so B is not left talking to a closed
        // server.
        if (b != null) {
            b.service.onDestroy();
        }
        AppHarness.stop();
        stub.stop();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose an unused port; the socket is closed at once so the stub can
        // bind the same number.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private String loginJson(String name, String token) throws Exception {
        // Shared login request for A and B: server and upload-token URL aim at the stub,
        // loginButton is true, deviceToken is empty, and each call gets a new random uuid.
        return new JSONObject().put("server", "http://127.0.0.1:" + imPort).put("loginName", name).put("token", token)
                .put("loginButton", true).put("uuid", UUID.randomUUID().toString()).put("deviceToken", "")
                .put("uploadTokenServer", "http://127.0.0.1:" + httpPort + "/uploadToken").toString();
    }

    /** The body of A's next IM event whose content type is type. */
    private JSONObject imEvent(int type) throws Exception {
        String params;
        // IM_EVENT_EMITTER events carry a JSON string under data, hence the double parse; events
        // of other types are dropped, and null comes back after 5000 without a match.
        while ((params = AppHarness.waitEvent(IMEvent.IM_EVENT_EMITTER, 5000)) != null) {
            JSONObject event = new JSONObject(new JSONObject(params).getString("data"));
            if (event.getJSONObject("content").getInt("type") == type) {
                return event.getJSONObject("content").getJSONObject("body");
            }
        }
        return null;
    }

    private void loginA() throws Exception {
        im.login(loginJson("A", "t"));
        // The login event nests a second body; a responseCode of 2000 there is what the tests take
        // as a successful login.
        assertEquals(2000, imEvent(IMEventConfig.PacketHeadLogin).getJSONObject("body").getInt("responseCode"));
    }

    /** User B logged in as name with token; stopped in tearDown. */
    private User loginB(String name, String token) throws Exception {
        // First use registers B as its own service's IMClient so results reach its queue; later
        // calls only open a new socket, which is how the kick test logs B in again as A.
        if (b == null) {
            b = new User();
            b.service.setIMClient(b);
        }
        // B's request is parsed from the same loginJson text, so it has the same server and
        // upload-token URL as A.
        b.service.createSocket(new JSONObject(loginJson(name, token)));
        return b;
    }

    private static String uuid() {
        // UUID text is 36 characters with four dashes, so this yields 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String msg(String from, String to, int targetType, String content) throws Exception {
        // Text chat message: type is 1, targetType comes from the caller (1 in every call here),
        // userName equals the sender id, and uuid is fresh per message.
        return new JSONObject().put("targetType", targetType).put("type", 1).put("send_user_id", from).put("to", to)
                .put("uuid", UUID.randomUUID().toString()).put("content", content).put("userName", from).toString();
    }

    @Test
    public void deviceChecksPrintTheirEvents() throws Exception {
        im.getAndroidVersion();
        String version = AppHarness.waitEvent("GetAndroidVersionEvent", 2000);
        // The version event's data is itself a JSON string; 35 is the deviceVersion expected in
        // this test environment.
        assertEquals(35, new JSONObject(new JSONObject(version).getString("data")).getInt("deviceVersion"));

        // The fresh Robolectric app has not been granted RECORD_AUDIO, so the first check must
        // report false and the check after granting must report true.
        im.checkRecordAudioPermission();
        String denied = AppHarness.waitEvent("CheckRecordAudioPermissionEvent", 2000);
        assertFalse(new JSONObject(new JSONObject(denied).getString("data")).getBoolean("permission"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        im.checkRecordAudioPermission();
        String granted = AppHarness.waitEvent("CheckRecordAudioPermissionEvent", 2000);
        assertTrue(new JSONObject(new JSONObject(granted).getString("data")).getBoolean("permission"));
    }

    @Test
    public void loginIsAnsweredAndALoginElsewhereKicksTheFirst() throws Exception {
        loginA();
        // B logs in as X with an empty token; the very first item in B's queue must carry
        // FS_TOKEN_INVALID, read directly because it is checked by code rather than content type.
        User other = loginB("X", "");
        JSONObject invalid = other.events.poll(5, TimeUnit.SECONDS);
        assertEquals(IMEventConfig.FS_TOKEN_INVALID, invalid.getInt("code"));

        // B's service reconnects with A's own name and token; the app's socket for A must then
        // report a disconnect of type KICKED.
        loginB("A", "t");
        String kicked = AppHarness.waitEvent(IMEvent.SOCKET_DISCONNECT_EVENT, 5000);
        assertEquals("KICKED", new JSONObject(new JSONObject(kicked).getString("data")).getString("type"));
    }

    @Test
    public void chatMessagesReachTheOtherUserAndReceiptsGoOut() throws Exception {
        loginA();
        loginB("B", "t");
        // Waiting for B's login reply first means A's message reaches a user who is already
        // online.
        assertNotNull(b.next(IMEventConfig.PacketHeadLogin));
        im.sendMsg(msg("A", "B", 1, "你好"));
        // A's own send result comes back as an IM message event with responseCode 0 in the inner
        // body.
        assertEquals(0, imEvent(IMEventConfig.PacketHeadImMessage).getJSONObject("body").getInt("responseCode"));
        JSONObject got = b.next(IMEventConfig.PacketHeadImMessage);
        assertEquals("你好", got.getJSONObject("body").getString("content"));
        // B's receipt is recorded by the stub as message:B:<requestId>, checked at the end.
        b.service.getSocketClient().roger(got);

        // Sending straight through SocketClient.message, the test adds capacity, fileOriginalName
        // and remindUsers to the msg JSON itself.
        b.service.getSocketClient().message(new JSONObject(msg("B", "A", 1, "收到")).put("capacity", "")
                .put("fileOriginalName", "").put("remindUsers", new JSONArray()));
        JSONObject toA = imEvent(IMEventConfig.PacketHeadImMessage);
        assertEquals("收到", toA.getJSONObject("body").getString("content"));
        im.rogerMsg(toA.toString());
        // Gives both receipts time to reach the stub before its list is read.
        AppHarness.idle(300);
        assertTrue(stub.im().receipts().contains("message:B:" + got.getString("requestId")));
        // Receipts are stored as kind:user:requestId, with the acknowledging user in the middle.
        assertTrue(stub.im().receipts().contains("message:A:" + toA.getString("requestId")));
    }

    @Test
    public void offlineHistoryAndRecoveryComeFromTheServer() throws Exception {
        // Only B is online here, so both messages to A must be held by the stub until A asks for
        // them.
        loginB("B", "t");
        assertNotNull(b.next(IMEventConfig.PacketHeadLogin));
        for (String text : new String[]{"一", "二"}) {
            b.service.getSocketClient().message(new JSONObject(msg("B", "A", 1, text)).put("capacity", "")
                    .put("fileOriginalName", "").put("remindUsers", new JSONArray()));
        }
        AppHarness.idle(300);
        loginA();
        // maxServerTime 0 requests everything held; the two messages come back in send order, the
        // first one at index 0.
        im.getOfflineMsg("{\"maxServerTime\":\"0\"}");
        JSONArray offline = imEvent(IMEventConfig.MessageActionEvent).getJSONArray("messageArray");
        assertEquals(2, offline.length());
        assertEquals("一", offline.getJSONObject(0).getJSONObject("body").getString("content"));

        Result his = new Result();
        // History for chat B comes back newest first: index 0 holds the second message, the
        // reverse of the offline list.
        im.getHisMessage("{\"type\":2,\"roleId\":\"A\",\"chatId\":\"B\",\"lastMessageServerTime\":\"0\"}", his);
        JSONArray page = his.get().getJSONObject("data").getJSONArray("messageHis");
        assertEquals("二", page.getJSONObject(0).getJSONObject("body").getString("content"));
        assertEquals(2, page.length());

        Result recover = new Result();
        // Recovery groups messages per chat; the only chat for A is B's, holding both messages.
        im.messageRecover("{\"type\":7,\"roleId\":\"A\"}", recover);
        JSONObject chat = recover.get().getJSONObject("data").getJSONArray("chatMessageArray").getJSONObject(0);
        assertEquals("B", chat.getString("chatId"));
        assertEquals(2, chat.getJSONArray("messageArray").length());

        Result dot = new Result();
        // The request's content is a JSON string inside JSON, hence the escaped quotes; the
        // reply's content is also a string and is parsed again to read unread = 2.
        im.messageAction("{\"type\":6,\"content\":\"{\\\"roleId\\\":\\\"A\\\",\\\"chatId\\\":\\\"B\\\"}\"}", dot);
        assertEquals(2, new JSONObject(dot.get().getJSONObject("data").getString("content")).getInt("unread"));
    }

    @Test
    public void userActionsAreAnswered() throws Exception {
        loginA();
        loginB("B", "t");
        assertNotNull(b.next(IMEventConfig.PacketHeadLogin));
        // B creates a group holding A; A must receive a task-group event before asking for its
        // group list.
        b.service.getSocketClient().group(new JSONObject().put("type", "CreateGroup").put("uuid", uuid())
                .put("send_user_id", "B").put("groupName", "项目组").put("operationMembers", new JSONArray().put("A")));
        assertNotNull(imEvent(IMEventConfig.PacketHeadTaskGroup));

        im.getGroupList("{\"uuid\":\"" + uuid() + "\",\"roleId\":\"A\",\"groupInfo\":{}}");
        JSONObject list = imEvent(IMEventConfig.PacketHeadUserAction).getJSONObject("body");
        // responseContent is a JSON array held as text; its first entry is the group B just
        // created.
        assertEquals("项目组", new JSONArray(list.getString("responseContent")).getJSONObject(0).getString("groupName"));

        Result members = new Result();
        // g1 is the id the stub gives this group; the member list lists B, the creator, before A.
        im.getGroupMembersByGroupId("{\"uuid\":\"" + uuid() + "\",\"groupId\":\"g1\"}", members);
        String content = members.get().getJSONObject("data").getJSONObject("body").getString("responseContent");
        assertEquals("[\"B\",\"A\"]", new JSONObject(content).getJSONArray("groupMember").toString());
        Result unknown = new Result();
        // Unknown group g9 still resolves, with FS_RESPONE_FWQ_ERROR as the top-level code; a
        // reject would fail in get().
        im.userAction(new JSONObject().put("type", UserActionType.GET_GROUP_MEMBERS_BY_GROUP_ID)
                .put("content", "{\"groupId\":\"g9\"}").toString(), unknown);
        assertEquals(IMEventConfig.FS_RESPONE_FWQ_ERROR, unknown.get().getInt("code"));

        Result remind = new Result();
        im.messageChatRemindSwitch("{\"roleId\":\"A\",\"chatId\":\"g1\",\"mute\":true}", remind);
        assertEquals(0, remind.get().getInt("code"));
        Result accept = new Result();
        im.acceptAppPushMsg("{\"roleId\":\"A\",\"uuid\":\"" + uuid() + "\",\"operationType\":1}", accept);
        assertEquals(0, accept.get().getInt("code"));

        // After logout, B's next message must not reach A: imEvent waits its full five seconds and
        // returns null.
        im.logout("{\"roleId\":\"A\",\"uuid\":\"" + uuid() + "\"}");
        AppHarness.idle(300);
        b.service.getSocketClient().message(new JSONObject(msg("B", "A", 1, "在吗")).put("capacity", "")
                .put("fileOriginalName", "").put("remindUsers", new JSONArray()));
        assertNull(imEvent(IMEventConfig.PacketHeadImMessage));
    }

    @Test
    public void groupOperationsReachTheMembersAndFailWhileOffline() throws Exception {
        // 还从未连上服务器：建群即报无法发送
        im.login(new JSONObject(loginJson("A", "t")).put("server", "http://127.0.0.1:" + freePort()).toString());
        // freePort closes its socket right away, so the login above aims at a port with no
        // listener and A has never had a connection when createGroup runs.
        im.createGroup(new JSONObject().put("uuid", uuid()).put("operationMembers", new JSONArray().put("B")).toString());
        // The first emitter event is that failure; it is read without a type filter because it
        // carries a code, not content.
        String never = AppHarness.waitEvent(IMEvent.IM_EVENT_EMITTER, 2000);
        assertEquals(IMEventConfig.FS_NET_CHANNEL_INVALID, new JSONObject(new JSONObject(never).getString("data")).getInt("code"));

        // A logs in again through the same module, this time to the stub's IM port.
        loginA();
        loginB("B", "t");
        assertNotNull(b.next(IMEventConfig.PacketHeadLogin));
        im.createGroup(new JSONObject().put("uuid", uuid()).put("operationMembers", new JSONArray().put("B")).toString());
        JSONObject created = imEvent(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body");
        // responseContent is JSON text holding the new groupId used by every later group call.
        String groupId = new JSONObject(created.getString("responseContent")).getString("groupId");
        JSONObject notice = b.next(IMEventConfig.PacketHeadTaskGroup);
        // A's results number the operation in type while B's notices use groupType; create is 1 on
        // B's side.
        assertEquals(1, notice.getJSONObject("body").getInt("groupType"));
        // B's acknowledgement is recorded as group:B:<requestId> and checked after the group is
        // deleted.
        b.service.getSocketClient().rogerGroupMsg(notice);

        String group = new JSONObject().put("groupId", groupId).toString();
        im.updateGroupName(new JSONObject(group).put("uuid", uuid()).put("groupName", "新名字").toString());
        im.addGroupMembers(new JSONObject(group).put("uuid", uuid()).put("operationMembers", new JSONArray().put("C")).toString());
        im.deleteGroupMembers(new JSONObject(group).put("uuid", uuid()).put("operationMembers", new JSONArray().put("C")).toString());
        // Rename, add member and remove member must arrive as 2, 4 and 5 in call order; each round
        // reads one event from A and one notice from B.
        for (int type : new int[]{2, 4, 5}) {
            assertEquals(type, imEvent(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body").getInt("type"));
            assertEquals(type, b.next(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body").getInt("groupType"));
        }
        Result announce = new Result();
        im.changeAnnounce(new JSONObject(group).put("uuid", uuid()).put("announce", "明天开会").toString(), announce);
        // The announcement result arrives through the promise with type 6, and B's notice carries
        // the new text.
        assertEquals(6, announce.get().getJSONObject("data").getJSONObject("body").getInt("type"));
        assertEquals("明天开会", b.next(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body").getString("groupAnnounce"));
        im.deleteGroup(new JSONObject(group).put("uuid", uuid()).toString());
        assertEquals(3, imEvent(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body").getInt("type"));
        assertEquals(3, b.next(IMEventConfig.PacketHeadTaskGroup).getJSONObject("body").getInt("groupType"));
        AppHarness.idle(300);
        assertTrue(stub.im().receipts().contains("group:B:" + notice.getString("requestId")));

        // Dropping A's socket directly must make the next createGroup fail with the same code as
        // before any connection.
        AppHarness.service().getSocketClient().disconnection();
        im.createGroup(new JSONObject().put("uuid", uuid()).put("operationMembers", new JSONArray().put("B")).toString());
        String params = AppHarness.waitEvent(IMEvent.IM_EVENT_EMITTER, 2000);
        assertEquals(IMEventConfig.FS_NET_CHANNEL_INVALID, new JSONObject(new JSONObject(params).getString("data")).getInt("code"));
    }

    @Test
    public void servicePushReachesTheUserAndIsAcknowledged() throws Exception {
        loginA();
        // Form-encoded POST to the stub's /push for A; from=oa becomes the chatId used for the
        // history query below.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/push?to=A").openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write("title=%E9%80%9A%E7%9F%A5&content=hello&from=oa".getBytes("UTF-8"));
        out.close();
        assertEquals(200, http.getResponseCode());
        JSONObject push = imEvent(IMEventConfig.PacketHeadServicePushAction);
        // The percent-encoded UTF-8 title must arrive decoded, matching the asserted text.
        assertEquals("通知", push.getJSONObject("body").getString("title"));
        im.rogerServicePushMsg(push.toString());
        AppHarness.idle(300);
        // Exactly two push:A receipts with this requestId must be recorded once
        // rogerServicePushMsg has run; frequency counts duplicates that contains would hide.
        assertEquals(2, Collections.frequency(stub.im().receipts(), "push:A:" + push.getString("requestId")));

        Result his = new Result();
        // Type 9 reads push history for chat oa from server time 0; here the reply's content is an
        // object, not a string as in type 6.
        im.messageAction("{\"type\":9,\"content\":\"{\\\"roleId\\\":\\\"A\\\",\\\"chatId\\\":\\\"oa\\\",\\\"lastServerTime\\\":\\\"0\\\"}\"}", his);
        JSONArray pushes = his.get().getJSONObject("data").getJSONObject("content").getJSONArray("serverPushArray");
        assertEquals("hello", pushes.getJSONObject(0).getString("content"));
    }

    @Test
    public void networkLossDropsTheSocketAndNetworkBackLogsInAgain() throws Exception {
        loginA();
        // Looper threads are counted before the network drops and must be equal afterwards, so
        // dropping the socket leaves no extra looper thread running.
        int loopers = looperThreads();
        network(false);
        AppHarness.idle(500);
        // With A's socket gone, the stub has nobody to push to and returns false.
        assertFalse(stub.im().push("oa", "A", "t", "c"));
        assertEquals("当前网络状态：不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(loopers, looperThreads());

        network(true);
        // Restoring Wi-Fi must bring a new successful login without another im.login call, after
        // which pushes to A get through again.
        assertEquals(2000, imEvent(IMEventConfig.PacketHeadLogin).getJSONObject("body").getInt("responseCode"));
        assertTrue(stub.im().push("oa", "A", "t", "c"));
    }

    // J37/J38: reported in the foreground while connected, the app logs in on a new socket and
    // closes the old one, and the old heartbeat stops.
    @Test
    public void foregroundWhileConnectedLeavesOneSocketAndOneHeartbeat() throws Exception {
        loginA();
        // Lets the first login settle before the current socket and heartbeat timer are read by
        // reflection, ahead of app2Foreground replacing them.
        AppHarness.idle(250);
        Socket socket = ReflectionHelpers.getField(AppHarness.service().getSocketClient(), "socket");
        Timer heartbeat = ReflectionHelpers.getField(AppHarness.service(), "timer");
        AppHarness.service().app2Foreground();
        assertEquals(2000, imEvent(IMEventConfig.PacketHeadLogin).getJSONObject("body").getInt("responseCode"));
        // The socket read before the foreground switch must now be closed.
        assertFalse(socket.connected());
        try {
            // java.util.Timer throws IllegalStateException on schedule once cancelled, so
            // scheduling a no-op task tests whether the old heartbeat was stopped.
            heartbeat.schedule(new TimerTask() {
                public void run() { }
            }, 0);
            fail("the old heartbeat still runs");
        } catch (IllegalStateException cancelled) {
            // 旧心跳已停
        }
    }

    /** Threads that run a Looper besides the main one. */
    private static int looperThreads() {
        int count = 0;
        // A thread counts when any frame of its current stack is Looper.loop; the break counts
        // each thread once however many such frames it has.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** A Wi-Fi-only phone: it has no mobile NetworkInfo. */
    private static void network(boolean up) {
        // Wi-Fi is set to connected or disconnected with matching detailed and plain states.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Clearing the mobile entry makes Wi-Fi the only network the app can find.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // CONNECTIVITY_ACTION tells the app's receivers about the change; idle(300) lets the
        // receiver and any reconnect work run before the caller checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle(300);
    }
}
