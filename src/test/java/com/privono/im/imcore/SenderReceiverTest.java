package com.privono.im.imcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frames Sender emits, read back through Receiver.processReceivedBytes. */
@RunWith(RobolectricTestRunner.class)
public class SenderReceiverTest {

    private final List<Object[]> emitted = new ArrayList<Object[]>();

    private final Sender sender = new Sender(new IMClient() {
        public String getAppId() { return "eep"; }
        public IMProtocol.ClientType getClientType() { return IMProtocol.ClientType.XIAOMI; }
        public void onReceiveMsg(String eventName, JSONObject ret) { }
        public void onReceiveMsgResult(String eventName, JSONObject ret) { }
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
    }, new Socket(null, "/", null) {
        @Override
        public Emitter emit(String event, Object... args) {
            emitted.add(new Object[]{event, args[0]});
            return this;
        }
    });

    private IMProtocol.Packet last(String event) {
        Object[] frame = emitted.get(emitted.size() - 1);
        assertEquals(event, frame[0]);
        return Receiver.processReceivedBytes((byte[]) frame[1]);
    }

    @Test
    public void messageAndLoginFramesParseBackIntoTheSamePacket() throws Exception {
        char[] text = new char[300];
        Arrays.fill(text, '字');
        JSONObject msg = new JSONObject().put("targetType", 1).put("type", 1).put("send_user_id", "A")
                .put("to", "B").put("uuid", "1b4e28ba-2fa1-11d2-883f-0016d3cca427").put("content", new String(text))
                .put("userName", "甲").put("capacity", "null").put("fileOriginalName", "")
                .put("remindUsers", new JSONArray().put("B"));
        sender.message(msg);
        IMProtocol.Packet packet = last(IMEvent.MESSAGE_EVENT);
        assertEquals("1b4e28ba2fa111d2883f0016d3cca427", packet.getRequestId());
        assertEquals(IMProtocol.Packet.MessageType.REQUEST, packet.getMessageType());
        assertEquals(IMProtocol.ClientType.XIAOMI, packet.getClientType());
        assertEquals("eep", packet.getAppId());
        IMProtocol.ImMessage im = IMProtocol.ImMessage.parseFrom(packet.getBody());
        assertEquals(new String(text), im.getContent());
        assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", im.getMsgUUID());
        assertEquals(Arrays.asList("B"), im.getRemindUserList());

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        sender.login(new JSONObject().put("loginName", "A").put("token", "t").put("deviceToken", "reg")
                .put("loginButton", true).put("uuid", "aa-bb"));
        packet = last(IMEvent.LOGIN_ENVENT);
        assertEquals("aabb", packet.getRequestId());
        assertEquals(sender.getLoginRequestId(), packet.getRequestId());
        IMProtocol.Login login = IMProtocol.Login.parseFrom(packet.getBody());
        assertEquals("9774d56d682e549c;reg", login.getDeviceImei());

        byte[] frame = (byte[]) emitted.get(0)[1];
        assertNull(Receiver.processReceivedBytes(Arrays.copyOf(frame, frame.length - 1)));
    }

    // A frame that does not decode is dropped by each handler: nothing is thrown or emitted.
    @Test
    public void framesThatDoNotDecodeAreDropped() {
        Receiver receiver = new Receiver(null, sender, null, null);
        Object bad = new byte[]{5, 1};
        receiver.login(bad);
        receiver.group(bad);
        receiver.messageAction(bad);
        receiver.userAction(bad);
        receiver.push(bad);
    }

    @Test
    public void groupMembersGivenAsNumbersGoOutAsStrings() throws Exception {
        sender.group(new JSONObject().put("type", "CreateGroup").put("uuid", "g-1").put("send_user_id", "A")
                .put("groupName", "").put("operationMembers", new JSONArray().put(10086).put("B")));
        IMProtocol.Packet packet = last(IMEvent.GROUP_EVENT);
        assertEquals("g-1", packet.getRequestId());
        IMProtocol.ImGroup group = IMProtocol.ImGroup.parseFrom(packet.getBody());
        assertEquals(IMProtocol.GroupType.CreateGroup, group.getGroupType());
        assertEquals(Arrays.asList("10086", "B"), group.getOperationMemberList());
        assertEquals("CreateGroup", sender.getMapGroupRequestId2Type().get("g-1"));
    }
}
