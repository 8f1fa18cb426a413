/* Stands in for the app's backend IM server (the real backend is not part of this project, and the
 * IM jobs need a server to talk to): socket.io (netty-socketio) on IMEvent's event names, each frame
 * a varint32 length plus an IMProtocol.Packet, as Sender writes and Receiver reads them.
 * ImMessage.targetType: 1 = chat with one user (to = user), 2 = group chat (to = groupId).
 * The chatId of a chat is the other user's name, or the groupId.
 * Chat remind switch (UserAction 10006): content {roleId, chatId, mute}. */
package com.privono.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.privono.im.imcore.IMEvent;
import com.privono.im.imcore.IMEventConfig;
import com.privono.im.imcore.IMProtocol;
import com.privono.im.imcore.LoginResponseCode;
import com.privono.im.imcore.UserActionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImServer {

    public static final int CHAT = 1;
    public static final int GROUP_CHAT = 2;
    public static final int CHAT_REMIND_SWITCH = 10006;
    private static final int PAGE = 20;

    private final SocketIOServer server;
    private final Map<String, SocketIOClient> online = new HashMap<String, SocketIOClient>();
    private final Map<UUID, String> userOf = new HashMap<UUID, String>();
    private final Map<String, String> appIdOf = new HashMap<String, String>();
    private final List<IMProtocol.ImMessage> messages = new ArrayList<IMProtocol.ImMessage>();
    private final Map<String, List<IMProtocol.ImMessage>> offline = new HashMap<String, List<IMProtocol.ImMessage>>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Boolean> mute = new HashMap<String, Boolean>();
    private final Map<String, Integer> acceptPush = new HashMap<String, Integer>();
    private final Map<String, Long> readTime = new HashMap<String, Long>();
    private final List<IMProtocol.ServerPush> pushes = new ArrayList<IMProtocol.ServerPush>();
    private final List<String> receipts = new ArrayList<String>();
    private long lastTime = 0;
    private int groupSeq = 0;

    public ImServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        String[] events = {IMEvent.LOGIN_ENVENT, IMEvent.HEARTBEAT_ENVENT, IMEvent.USER_ACTION_EVENT,
                IMEvent.MESSAGE_EVENT, IMEvent.GROUP_EVENT, IMEvent.PUSH_EVENT, IMEvent.Message_Action_Event};
        for (final String event : events) {
            server.addEventListener(event, byte[].class, new DataListener<byte[]>() {
                @Override
                public void onData(SocketIOClient client, byte[] data, AckRequest ack) throws Exception {
                    onPacket(client, event, data);
                }
            });
        }
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                unregister(client);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** Receipts (event:user:requestId) the clients sent back. */
    public synchronized List<String> receipts() {
        return new ArrayList<String>(receipts);
    }

    private synchronized void onPacket(SocketIOClient client, String event, byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        IMProtocol.Packet packet = IMProtocol.Packet.parseFrom(in.readRawBytes(in.readRawVarint32()));
        String user = userOf.get(client.getSessionId());
        StubServer.log("<- " + event + " " + user + " " + packet.getMessageType() + " " + packet.getRequestId());
        if (packet.getMessageType() == IMProtocol.Packet.MessageType.RESPONSE) {
            receipts.add(event + ":" + user + ":" + packet.getRequestId());
        } else if (event.equals(IMEvent.LOGIN_ENVENT)) {
            login(client, packet, IMProtocol.Login.parseFrom(packet.getBody()));
        } else if (user == null) {
            if (!event.equals(IMEvent.HEARTBEAT_ENVENT)) {
                answer(client, event, packet, IMEventConfig.FS_NOT_LOGIN, 0, ByteString.EMPTY);
            }
        } else if (event.equals(IMEvent.MESSAGE_EVENT)) {
            message(user, client, packet, IMProtocol.ImMessage.parseFrom(packet.getBody()));
        } else if (event.equals(IMEvent.GROUP_EVENT)) {
            group(user, client, packet, IMProtocol.ImGroup.parseFrom(packet.getBody()));
        } else if (event.equals(IMEvent.USER_ACTION_EVENT)) {
            userAction(user, client, packet, IMProtocol.UserAction.parseFrom(packet.getBody()));
        } else if (event.equals(IMEvent.Message_Action_Event)) {
            messageAction(user, client, packet, IMProtocol.MessageAction.parseFrom(packet.getBody()));
        }
    }

    private void login(SocketIOClient client, IMProtocol.Packet packet, IMProtocol.Login login) {
        String name = login.getLoginName();
        int code = IMEventConfig.FS_LOGIN_SUCCESS;
        if (login.getToken().isEmpty()) {
            code = LoginResponseCode.TOKEN_INVALID;
        } else if (name.isEmpty()) {
            code = LoginResponseCode.LOGIN_ERROR;
        } else {
            SocketIOClient old = online.get(name);
            if (old != null && !old.getSessionId().equals(client.getSessionId())) {
                IMProtocol.UserAction kick = IMProtocol.UserAction.newBuilder()
                        .setType(UserActionType.KICKED).setContent(login.getDeviceImei()).build();
                send(old, IMEvent.USER_ACTION_EVENT, newId(), appIdOf.get(name), IMProtocol.Packet.MessageType.REQUEST, kick);
                userOf.remove(old.getSessionId());
            }
            online.put(name, client);
            userOf.put(client.getSessionId(), name);
            appIdOf.put(name, packet.getAppId());
        }
        JSONObject content = new JSONObject();
        content.put("loginName", name);
        answer(client, IMEvent.LOGIN_ENVENT, packet, code, 0, ByteString.copyFromUtf8(content.toJSONString()));
    }

    private void unregister(SocketIOClient client) {
        synchronized (this) {
            String user = userOf.remove(client.getSessionId());
            if (user != null && online.containsKey(user) && online.get(user).getSessionId().equals(client.getSessionId())) {
                online.remove(user);
            }
        }
    }

    private void message(String user, SocketIOClient client, IMProtocol.Packet packet, IMProtocol.ImMessage in) {
        IMProtocol.ImMessage msg = in.toBuilder().setFrom(user).setServerTime(now())
                .setAppId(packet.getAppId()).setRequestId(packet.getRequestId()).build();
        List<String> to = new ArrayList<String>();
        if (msg.getTargetType() == GROUP_CHAT) {
            JSONObject group = groups.get(msg.getTo());
            if (group == null || !members(group).contains(user)) {
                answer(client, IMEvent.MESSAGE_EVENT, packet, IMEventConfig.FS_RESPONE_FWQ_ERROR, 0, ByteString.copyFromUtf8(msg.getMsgUUID()));
                return;
            }
            to.addAll(members(group));
            to.remove(user);
        } else {
            to.add(msg.getTo());
        }
        messages.add(msg);
        answer(client, IMEvent.MESSAGE_EVENT, packet, IMEventConfig.FS_RESPONE_SUCCESS, 0, ByteString.copyFromUtf8(msg.getMsgUUID()));
        for (String member : to) {
            if (online.containsKey(member)) {
                sendTo(member, IMEvent.MESSAGE_EVENT, msg.getRequestId(), msg);
            } else {
                if (!offline.containsKey(member)) {
                    offline.put(member, new ArrayList<IMProtocol.ImMessage>());
                }
                offline.get(member).add(msg);
            }
        }
    }

    private void group(String user, SocketIOClient client, IMProtocol.Packet packet, IMProtocol.ImGroup in) {
        IMProtocol.GroupType type = in.getGroupType();
        JSONObject group = groups.get(in.getGroupId());
        Set<String> notify = new LinkedHashSet<String>();
        if (type == IMProtocol.GroupType.CreateGroup) {
            group = new JSONObject(true);
            group.put("groupId", "g" + (++groupSeq));
            Set<String> members = new LinkedHashSet<String>();
            members.add(user);
            members.addAll(in.getOperationMemberList());
            group.put("groupName", in.getGroupName().isEmpty() ? String.join("、", members) : in.getGroupName());
            group.put("creator", user);
            group.put("groupAnnounce", "");
            group.put("groupMember", new JSONArray(new ArrayList<Object>(members)));
            groups.put(group.getString("groupId"), group);
        } else if (group == null || !members(group).contains(user)
                || (type == IMProtocol.GroupType.dissolveGroup && !user.equals(group.getString("creator")))) {
            answer(client, IMEvent.GROUP_EVENT, packet, IMEventConfig.FS_RESPONE_FWQ_ERROR, 0, ByteString.copyFromUtf8("群不存在或无权限"));
            return;
        } else if (type == IMProtocol.GroupType.UpdateGroupName) {
            group.put("groupName", in.getGroupName());
        } else if (type == IMProtocol.GroupType.UpdateGroupAnnounce) {
            group.put("groupAnnounce", in.getGroupAnnounce());
        } else if (type == IMProtocol.GroupType.AddMember) {
            Set<String> members = new LinkedHashSet<String>(members(group));
            members.addAll(in.getOperationMemberList());
            group.put("groupMember", new JSONArray(new ArrayList<Object>(members)));
        } else if (type == IMProtocol.GroupType.DeleteMember) {
            notify.addAll(members(group));
            List<String> members = members(group);
            members.removeAll(in.getOperationMemberList());
            group.put("groupMember", new JSONArray(new ArrayList<Object>(members)));
        } else if (type == IMProtocol.GroupType.dissolveGroup) {
            groups.remove(group.getString("groupId"));
        }
        notify.addAll(members(group));
        long time = now();
        answer(client, IMEvent.GROUP_EVENT, packet, IMEventConfig.FS_RESPONE_SUCCESS, 0, ByteString.copyFromUtf8(group.toJSONString()));
        IMProtocol.ImGroup notice = IMProtocol.ImGroup.newBuilder().setGroupId(group.getString("groupId"))
                .setGroupType(type).addAllGroupMember(members(group)).setFrom(user)
                .addAllOperationMember(in.getOperationMemberList()).setCreator(group.getString("creator"))
                .setGroupName(group.getString("groupName")).setGroupAnnounce(group.getString("groupAnnounce"))
                .setServerTime(time).build();
        notify.remove(user);
        for (String member : notify) {
            sendTo(member, IMEvent.GROUP_EVENT, newId(), notice);
        }
    }

    private void userAction(String user, SocketIOClient client, IMProtocol.Packet packet, IMProtocol.UserAction action) {
        int type = action.getType();
        JSONObject content = JSON.parseObject(action.getContent().isEmpty() ? "{}" : action.getContent());
        String roleId = content.containsKey("roleId") ? content.getString("roleId") : user;
        Object answer = null;
        if (type == UserActionType.LOGOUT) {
            userOf.remove(client.getSessionId());
            online.remove(user);
            answer = roleId;
        } else if (type == UserActionType.GET_GROUP_LIST) {
            answer = groupsOf(roleId);
        } else if (type == UserActionType.GET_GROUP_MEMBERS_BY_GROUP_ID) {
            answer = groups.get(content.getString("groupId"));
        } else if (type == UserActionType.ACCEPT_APP_PUSH_MSG) {
            acceptPush.put(roleId, content.getInteger("operationType"));
            answer = content;
        } else if (type == CHAT_REMIND_SWITCH) {
            mute.put(roleId + "|" + content.getString("chatId"), content.getBooleanValue("mute"));
            answer = content;
        } else if (type == UserActionType.REQUEST_OFFLINE_DATA) {
            long since = content.getLongValue("maxServerTime");
            List<IMProtocol.ImMessage> batch = new ArrayList<IMProtocol.ImMessage>();
            List<IMProtocol.ImMessage> queued = offline.remove(roleId);
            for (int i = 0; queued != null && i < queued.size(); i++) {
                if (queued.get(i).getServerTime() > since) {
                    batch.add(queued.get(i));
                }
            }
            answer(client, IMEvent.USER_ACTION_EVENT, packet, IMEventConfig.FS_RESPONE_SUCCESS, type, ByteString.copyFromUtf8("" + batch.size()));
            IMProtocol.MessageAction offlineBatch = IMProtocol.MessageAction.newBuilder()
                    .setType(IMProtocol.MessageActionType.MESSAGE_OFFLINE).addAllMessage(batch).build();
            send(client, IMEvent.Message_Action_Event, newId(), packet.getAppId(), IMProtocol.Packet.MessageType.REQUEST, offlineBatch);
            return;
        }
        int code = answer == null ? IMEventConfig.FS_RESPONE_FWQ_ERROR : IMEventConfig.FS_RESPONE_SUCCESS;
        String text = answer == null ? "" : answer instanceof String ? (String) answer : JSON.toJSONString(answer);
        answer(client, IMEvent.USER_ACTION_EVENT, packet, code, type, ByteString.copyFromUtf8(text));
    }

    private void messageAction(String user, SocketIOClient client, IMProtocol.Packet packet, IMProtocol.MessageAction action) {
        JSONObject content = JSON.parseObject(action.getContent().isEmpty() ? "{}" : action.getContent());
        String roleId = content.containsKey("roleId") ? content.getString("roleId") : user;
        String chatId = content.getString("chatId");
        int offset = content.getIntValue("scrollId");
        Message result = null;
        if (action.hasType() && action.getType() == IMProtocol.MessageActionType.MESSAGE_HIS) {
            List<IMProtocol.ImMessage> found = chat(roleId, chatId, content.getLongValue("lastMessageServerTime"));
            int end = Math.min(found.size(), offset + PAGE);
            result = IMProtocol.ImMessageHis.newBuilder().addAllMessage(found.subList(Math.min(offset, end), end))
                    .setScrollId(end < found.size() ? "" + end : "").build();
        } else if (action.getType() == IMProtocol.MessageActionType.MESSAGE_RECOVER) {
            IMProtocol.MessageRecover.Builder recover = IMProtocol.MessageRecover.newBuilder();
            Set<String> chats = new LinkedHashSet<String>();
            for (IMProtocol.ImMessage msg : messages) {
                if (msg.getTargetType() == GROUP_CHAT) {
                    if (groups.containsKey(msg.getTo()) && members(groups.get(msg.getTo())).contains(roleId)) {
                        chats.add(msg.getTo());
                    }
                } else if (msg.getFrom().equals(roleId) || msg.getTo().equals(roleId)) {
                    chats.add(msg.getFrom().equals(roleId) ? msg.getTo() : msg.getFrom());
                }
            }
            for (String chat : chats) {
                List<IMProtocol.ImMessage> found = chat(roleId, chat, 0);
                if (!found.isEmpty()) {
                    recover.addChatMessage(IMProtocol.ChatMessage.newBuilder().setChatId(chat)
                            .setMute(Boolean.TRUE.equals(mute.get(roleId + "|" + chat)))
                            .addAllMessage(found.subList(0, Math.min(PAGE, found.size()))));
                }
            }
            for (JSONObject group : groupsOf(roleId)) {
                recover.addGroup(group.toJSONString());
            }
            result = recover.build();
        } else if (action.getType() == IMProtocol.MessageActionType.MESSAGE_REDDOT) {
            Long since = readTime.get(roleId + "|" + chatId);
            int unread = 0;
            for (IMProtocol.ImMessage msg : chat(roleId, chatId, 0)) {
                if (!msg.getFrom().equals(roleId) && (since == null || msg.getServerTime() > since)) {
                    unread++;
                }
            }
            readTime.put(roleId + "|" + chatId, now());
            JSONObject dot = new JSONObject(true);
            dot.put("chatId", chatId);
            dot.put("unread", unread);
            answer(client, IMEvent.Message_Action_Event, packet, IMEventConfig.FS_RESPONE_SUCCESS, action.getType().getNumber(), ByteString.copyFromUtf8(dot.toJSONString()));
            return;
        } else if (action.getType() == IMProtocol.MessageActionType.MESSAGE_SERVERPUSH_HIS) {
            long before = content.getLongValue("lastServerTime");
            int size = content.containsKey("size") ? content.getIntValue("size") : PAGE;
            List<IMProtocol.ServerPush> found = new ArrayList<IMProtocol.ServerPush>();
            for (int i = pushes.size() - 1; i >= 0; i--) {
                IMProtocol.ServerPush push = pushes.get(i);
                if (push.getTo().equals(roleId) && (chatId == null || chatId.isEmpty() || push.getFrom().equals(chatId))
                        && (before <= 0 || push.getServerTime() < before)) {
                    found.add(push);
                }
            }
            int end = Math.min(found.size(), offset + size);
            result = IMProtocol.ServerPushHis.newBuilder().addAllServerPush(found.subList(Math.min(offset, end), end))
                    .setScrollId(end < found.size() ? "" + end : "").build();
        }
        int code = result == null ? IMEventConfig.FS_RESPONE_FWQ_ERROR : IMEventConfig.FS_RESPONE_SUCCESS;
        answer(client, IMEvent.Message_Action_Event, packet, code, action.getType().getNumber(), result == null ? ByteString.EMPTY : result.toByteString());
    }

    /** A push from the backend's own side; kept for MESSAGE_SERVERPUSH_HIS. Returns whether it was delivered. */
    public synchronized boolean push(String from, String to, String title, String content) {
        IMProtocol.ServerPush push = IMProtocol.ServerPush.newBuilder().setFrom(from).setTo(to)
                .setTitle(title).setContent(content).setServerTime(now()).build();
        pushes.add(push);
        return sendTo(to, IMEvent.PUSH_EVENT, newId(), push);
    }

    /** Messages of one chat seen by roleId, newest first, older than before (when before > 0). */
    private List<IMProtocol.ImMessage> chat(String roleId, String chatId, long before) {
        List<IMProtocol.ImMessage> found = new ArrayList<IMProtocol.ImMessage>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            IMProtocol.ImMessage msg = messages.get(i);
            boolean inChat = msg.getTargetType() == GROUP_CHAT ? msg.getTo().equals(chatId)
                    : (msg.getFrom().equals(roleId) && msg.getTo().equals(chatId)) || (msg.getFrom().equals(chatId) && msg.getTo().equals(roleId));
            if (inChat && (before <= 0 || msg.getServerTime() < before)) {
                found.add(msg);
            }
        }
        return found;
    }

    private List<JSONObject> groupsOf(String user) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject group : groups.values()) {
            if (members(group).contains(user)) {
                found.add(group);
            }
        }
        return found;
    }

    private static List<String> members(JSONObject group) {
        return new ArrayList<String>(group.getJSONArray("groupMember").toJavaList(String.class));
    }

    private void answer(SocketIOClient client, String event, IMProtocol.Packet request, int code, int type, ByteString content) {
        IMProtocol.Response response = IMProtocol.Response.newBuilder().setResponseCode(code)
                .setResponseContent(content).setServerTime(now()).setType(type).build();
        send(client, event, request.getRequestId(), request.getAppId(), IMProtocol.Packet.MessageType.RESPONSE, response);
    }

    private boolean sendTo(String user, String event, String requestId, Message body) {
        SocketIOClient client = online.get(user);
        if (client != null) {
            send(client, event, requestId, appIdOf.get(user), IMProtocol.Packet.MessageType.REQUEST, body);
        }
        return client != null;
    }

    private void send(SocketIOClient client, String event, String requestId, String appId, IMProtocol.Packet.MessageType type, Message body) {
        byte[] packet = IMProtocol.Packet.newBuilder().setRequestId(requestId).setMessageType(type)
                .setBody(body.toByteString()).setAppId(appId == null ? "" : appId).build().toByteArray();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            out.writeUInt32NoTag(packet.length);
            out.writeRawBytes(packet);
            out.flush();
            StubServer.log("-> " + event + " " + userOf.get(client.getSessionId()) + " " + type + " " + requestId);
            client.sendEvent(event, (Object) bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Server time in ms, strictly increasing so that paging by time never ties. */
    private long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
