/*
 * Turns length-prefixed protobuf frames from the socket into nested JSON objects and passes them
 * on, with one handler per packet category: login, group, message, messageAction, userAction and
 * push. Each handler first calls processReceivedBytes to get an IMProtocol.Packet. It then
 * branches on whether the packet is a REQUEST pushed by the server or a Response to something this
 * client sent. Server-initiated packets and some responses are emitted through
 * imClient.onReceiveMsg, while other responses are stored on socketClient under their request id.
 * Login state lives in isLogin, which login and userAction change; sender supplies the request ids
 * and group operation names that responses are matched against.
 */
package com.privono.im.imcore;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ProtocolStringList;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collaborators are assigned once in the constructor and never replaced, so every handler works
 * against the same client, sender and socket client for the lifetime of this object.
 */
public class Receiver {
    /**
     * Shared tag for every Log.d call in this class, so all receiver output can be filtered
     * together.
     */
    private static String LogTag = "FS=====Receiver=====";
    private IMClient imClient = null;
    private Sender sender = null;
    /**
     * Boxed flag that starts false. A successful login response sets it to true. A kick (from
     * login or userAction), an invalid token, a login error or a LOGOUT response sets it back to
     * false.
     */
    private Boolean isLogin = false;
    private IMService imService = null;
    private SocketClient socketClient = null;

    /**
     * Returns null instead of throwing when the frame is malformed, and prints the stack trace.
     * login, group, messageAction, userAction and push all return early on a null packet.
     */
    public static IMProtocol.Packet processReceivedBytes(byte[] bytes) {
        try {
            CodedInputStream codedInputStream = CodedInputStream.newInstance(bytes);
            //开头的 varint 是包的长度，包体位于数据末尾
            int packetLen = codedInputStream.readRawVarint32();
            // A negative value comes from a varint above Integer.MAX_VALUE. A length larger than
            // what follows the prefix is rejected here, which keeps the source offset of the
            // arraycopy from going below zero.
            if (packetLen < 0 || packetLen > bytes.length - codedInputStream.getTotalBytesRead()) {
                throw new IOException("Invalid packet length: " + packetLen);
            }
            byte[] realBytes = new byte[packetLen];
            // The body is taken from the tail of the array, not from just after the prefix. For a
            // 12-byte array with a one-byte prefix of 10, the check passes (10 <= 11) and indexes
            // 2 to 11 are copied, leaving index 1 unread. With a prefix of 11, indexes 1 to 11 are
            // copied.
            System.arraycopy(bytes, bytes.length - packetLen, realBytes, 0, packetLen);
            IMProtocol.Packet packet = IMProtocol.Packet.parseFrom(realBytes);
            return packet;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only stores the references. No handler checks them for null, so all four must be non-null
     * before any packet is dispatched.
     */
    public Receiver(IMClient client, Sender sd, IMService mImService, SocketClient socketClient) {
        imClient = client;
        sender = sd;
        imService = mImService;
        this.socketClient = socketClient;
    }

    public Boolean getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(Boolean isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * Expects args[0] to be the raw frame as a byte[]. The cast sits outside the try, so a wrong
     * type throws ClassCastException to the caller. Only a response whose request id equals
     * sender's login request id produces output; any other packet is decoded into jsonResponse and
     * then dropped.
     */
    public void login(Object... args) {
        Log.d(LogTag, "login");
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet;
        try {
            // 解析网络包
            packet = processReceivedBytes(data);
            if (packet == null) {
                return;
            }
            // appId is converted with toString before being put into JSON, so whatever type the
            // generated getter returns ends up as text.
            String appId = packet.getAppId().toString();
            // The body of every login packet is parsed as a Response, whatever its message type,
            // so a non-Response body ends in the IOException catch.
            IMProtocol.Response response = IMProtocol.Response.parseFrom(packet.getBody());
            int responseCode = response.getResponseCode();
            ByteString content = response.getResponseContent();
            long severTime = response.getServerTime();
            int type = response.getType();
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            JSONObject jsonResponse = new JSONObject();

            try {
                // 包的 body 部分
                jsonResponse.put("appId", appId);
                jsonResponse.put("requestId", packet.getRequestId());
                jsonResponse.put("messageType", packet.getMessageType().getNumber());
                JSONObject body = new JSONObject();
                body.put("responseCode", responseCode);
                body.put("responseContent", content.toStringUtf8());
                body.put("serverTime", severTime);
                body.put("type", type);
                jsonResponse.put("body", body);

                // The login request id comes from sender. A late or stray response with another id
                // falls through without touching isLogin or emitting anything.
                if (packet.getRequestId().equals(sender.getLoginRequestId())) {
                    // A kick is sent as SOCKET_DISCONNECT_EVENT carrying only a type string, not
                    // the code/event_type/content envelope used by the other branches.
                    if (responseCode == LoginResponseCode.KICKED) {
                        setIsLogin(false);
                        JSONObject body_close = new JSONObject();
                        body_close.put("type", LoginResponseCode.KICKED_STRING);
                        imClient.onReceiveMsg(IMEvent.SOCKET_DISCONNECT_EVENT, body_close);
                    } else if (responseCode == LoginResponseCode.TOKEN_INVALID) {
                        setIsLogin(false);
                        // Token-invalid and login-error replies share one envelope shape but
                        // differ in code: this branch uses the FS_TOKEN_INVALID constant, and the
                        // next uses the LOGIN_ERROR_STRING text as its code.
                        jsonResult.put("event_type", IMEventConfig.ResponseType);
                        jsonResult.put("code", IMEventConfig.FS_TOKEN_INVALID);
                        JSONObject inJsonObject = new JSONObject();
                        inJsonObject.put("type", LoginResponseCode.TOKEN_INVALID_STRING);
                        jsonContent.put("body", inJsonObject);
                        jsonContent.put("type", IMEventConfig.PacketHeadLogin);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (responseCode == LoginResponseCode.LOGIN_ERROR) {
                        setIsLogin(false);
                        jsonResult.put("code", LoginResponseCode.LOGIN_ERROR_STRING);
                        jsonResult.put("event_type", IMEventConfig.ResponseType);
                        JSONObject inJsonObject = new JSONObject();
                        inJsonObject.put("type", LoginResponseCode.LOGIN_ERROR_STRING);
                        jsonContent.put("body", inJsonObject);
                        jsonContent.put("type", IMEventConfig.PacketHeadLogin);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else {
                        jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                        jsonResult.put("event_type", IMEventConfig.ResponseType);
                        jsonContent.put("body", jsonResponse);
                        jsonContent.put("type", IMEventConfig.PacketHeadLogin);
                        jsonResult.put("content", jsonContent);

                        // isLogin becomes true before the event is emitted. After that, an empty
                        // JSONObject is stored on socketClient under the login request id.
                        setIsLogin(true);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                        socketClient.setJsonResult(packet.getRequestId(), new JSONObject());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * args[0] must be the frame as a byte[]. A REQUEST packet is a server notification about a
     * group and is emitted at once. Any other packet is a Response that is matched to the group
     * operation this client started, through sender's request-id map.
     */
    public void group(Object... args) {
        Log.d(LogTag, "group");
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet;
        try {
            packet = processReceivedBytes(data);
            if (packet == null) {
                return;
            }
            // Message types are compared by enum name string, not by the enum value itself.
            String type = packet.getMessageType().toString();
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonContent = new JSONObject();
//            成功的时候会返回 response
            if (type.equals(IMProtocol.Packet.MessageType.REQUEST.toString())) {
                // The request path parses the body as ImGroup. All its fields are copied into
                // inJsonObject; fields not set in the message keep protobuf defaults (empty string
                // or zero).
                IMProtocol.ImGroup imGroup = IMProtocol.ImGroup.parseFrom(packet.getBody());
                Log.d(LogTag, "group request body:" + imGroup.toString());
                String groupId = imGroup.getGroupId();
                int groupType = imGroup.getGroupType().getNumber();
                ProtocolStringList groupMemberList = imGroup.getGroupMemberList();
                String from = imGroup.getFrom();
                ProtocolStringList operationMemberArray = imGroup.getOperationMemberList();
                String creator = imGroup.getCreator();
                String groupName = imGroup.getGroupName();
                String groupAnnounce = imGroup.getGroupAnnounce();
                long serverTime = imGroup.getServerTime();
                String groupAvatar = imGroup.getGroupAvatar();
                try {
                    JSONObject body = new JSONObject();
                    JSONObject inJsonObject = new JSONObject();
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("event_type", IMEventConfig.RequestType);
                    body.put("appId", packet.getAppId().toString());
                    body.put("requestId", packet.getRequestId());
                    body.put("messageType", packet.getMessageType().getNumber());
                    inJsonObject.put("groupId", groupId);
                    inJsonObject.put("groupType", groupType);
                    // The member list's toString text, such as "[a, b]", is parsed back into a
                    // JSONArray rather than built element by element. operationMemberArray below
                    // is converted the same way.
                    inJsonObject.put("groupMemberArray", new JSONArray(groupMemberList.toString()));
                    inJsonObject.put("groupAnnounce", groupAnnounce);
                    inJsonObject.put("from", from);
                    inJsonObject.put("operationMemberArray", new JSONArray(operationMemberArray.toString()));
                    inJsonObject.put("creator", creator);
                    inJsonObject.put("groupName", groupName);
                    inJsonObject.put("serverTime", serverTime);
                    inJsonObject.put("groupAvatar", groupAvatar);
                    // The group type number is written twice, under "groupType" and "type", so
                    // consumers reading either key get the same value.
                    inJsonObject.put("type", groupType);
                    body.put("body", inJsonObject);
                    jsonContent.put("body", body);
                    jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                    jsonResult.put("content", jsonContent);
                    imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The response path uses the packet's request id twice: to look up which group
                // operation this answers and to remove that entry afterwards.
                String requestId = packet.getRequestId();
                IMProtocol.Response response = IMProtocol.Response.parseFrom(packet.getBody());
                JSONObject body = new JSONObject();
                try {
                    // Here the code is the server's response code rather than FS_RESPONE_SUCCESS,
                    // so failures reach listeners as the server's own codes.
                    jsonResult.put("code", response.getResponseCode());
                    jsonResult.put("event_type", IMEventConfig.ResponseType);
                    body.put("requestId", requestId);
                    body.put("messageType", packet.getMessageType().getNumber());
                    Log.d(LogTag, "group---" + packet.getMessageType().getNumber() + "---" + response);
                    JSONObject inJsonObject = new JSONObject();
                    inJsonObject.put("responseCode", response.getResponseCode());
                    inJsonObject.put("responseContent", response.getResponseContent().toStringUtf8());
                    inJsonObject.put("serverTime", response.getServerTime());

                    // Non-REQUEST group packets are answers to requests this client sent. The
                    // request id is looked up in sender's map to find which operation it answered,
                    // and that name is mapped to its GroupType number, sent on as "type".
                    if (sender.getMapGroupRequestId2Type().get(requestId).equals("CreateGroup")) {
                        Log.d(LogTag, "CreateGroup:" + body.toString());
                        inJsonObject.put("type", IMProtocol.GroupType.CreateGroup.getNumber());
                        body.put("body", inJsonObject);
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (sender.getMapGroupRequestId2Type().get(requestId).equals("UpdateGroupName")) {
                        Log.d(LogTag, "UpdateGroupName:" + body.toString());
                        inJsonObject.put("type", IMProtocol.GroupType.UpdateGroupName.getNumber());
                        body.put("body", inJsonObject);
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (sender.getMapGroupRequestId2Type().get(requestId).equals("AddMember")) {
                        Log.d(LogTag, "AddMember:" + body.toString());
                        inJsonObject.put("type", IMProtocol.GroupType.AddMember.getNumber());
                        body.put("body", inJsonObject);
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (sender.getMapGroupRequestId2Type().get(requestId).equals("DeleteMember")) {
                        Log.d(LogTag, "DeleteMember:" + body.toString());
                        inJsonObject.put("type", IMProtocol.GroupType.DeleteMember.getNumber());
                        body.put("body", inJsonObject);
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (sender.getMapGroupRequestId2Type().get(requestId).equals("DissolveGroup")) {
                        Log.d(LogTag, "DissolveGroup:" + body.toString());
                        inJsonObject.put("type", IMProtocol.GroupType.dissolveGroup.getNumber());
                        body.put("body", inJsonObject);
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else if (sender.getMapGroupRequestId2Type().get(requestId).equals("UpdateGroupAnnounce")) {
                        // UpdateGroupAnnounce is handled differently from the other operations.
                        // requestId and messageType go directly into jsonContent, appId is left
                        // empty, the envelope is stored under "data" rather than "content", and
                        // the result goes to socketClient.setChangeAnnounceAndRun instead of being
                        // emitted.
                        inJsonObject.put("type", IMProtocol.GroupType.UpdateGroupAnnounce.getNumber());
                        jsonContent.put("appId", "");
                        jsonContent.put("requestId", requestId);
                        jsonContent.put("messageType", packet.getMessageType().getNumber());
                        jsonContent.put("body", inJsonObject);
                        jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
                        jsonResult.put("data", jsonContent);
                        socketClient.setChangeAnnounceAndRun(requestId, jsonResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the JSON try block, so the request id's entry is dropped whether or
                // not building the JSON succeeded. It is also dropped when the operation name
                // matched none of the branches above.
                sender.getMapGroupRequestId2Type().remove(requestId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths turn the whole protobuf into JSON with JsonFormat.printToString, pass the text
     * through ParseProtobufUtils.convert and parse it into a JSONObject. Unlike the other
     * handlers, this one catches every Exception at the outer level, so any failure after the cast
     * only prints a stack trace.
     */
    public void message(Object... args) {
        Log.d(LogTag, "message");
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet;
        try {
            packet = processReceivedBytes(data);
            String type = packet.getMessageType().toString();
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            if (type.equals(IMProtocol.Packet.MessageType.REQUEST.toString())) {
                IMProtocol.ImMessage imMessage = IMProtocol.ImMessage.parseFrom(packet.getBody());
                // These puts are outside the inner try. A JSONException from them would skip the
                // emit and land in the outer catch.
                jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                jsonResult.put("event_type", IMEventConfig.RequestType);
                JSONObject body = new JSONObject();
                try {
                    body.put("appId", packet.getAppId().toString());
                    body.put("requestId", packet.getRequestId());
                    body.put("messageType", packet.getMessageType().getNumber());
                    body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(imMessage))));
                    jsonContent.put("body", body);
                    jsonContent.put("type", IMEventConfig.PacketHeadImMessage);
                    jsonResult.put("content", jsonContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Emitted even when the inner try failed part-way, in which case jsonResult may
                // lack "content".
                imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
            } else {
                IMProtocol.Response response = IMProtocol.Response.parseFrom(packet.getBody());
                JSONObject body = new JSONObject();
                // The code is the server's response code, and the whole Response (code, content,
                // server time and type) is converted into the body.
                jsonResult.put("code", response.getResponseCode());
                jsonResult.put("event_type", IMEventConfig.ResponseType);
                try {
                    body.put("requestId", packet.getRequestId());
                    body.put("messageType", packet.getMessageType().getNumber());
                    body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(response))));
                    jsonContent.put("body", body);
                    jsonContent.put("type", IMEventConfig.PacketHeadImMessage);
                    jsonResult.put("content", jsonContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Like the request path, this emits even if the converted body could not be built.
                imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * processReceivedBytes is called outside any try; its null result for a malformed frame ends
     * the method early. Server requests are emitted as MessageActionEvent. Responses are never
     * emitted here: each is stored on socketClient under its request id.
     */
    public void messageAction(Object... args) {
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet = processReceivedBytes(data);
        if (packet == null) {
            return;
        }
        String type = packet.getMessageType().toString();
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonContent = new JSONObject();
        try {
            if (type.equals(IMProtocol.Packet.MessageType.REQUEST.toString())) {
                try {
                    IMProtocol.MessageAction messageAction = IMProtocol.MessageAction.parseFrom(packet.getBody());
                    // An offline-message action carries a batch of ImMessage. Each one becomes an
                    // object with its converted body, its appId and a fixed clientType of 1, and
                    // the method returns after emitting so the generic branch below does not also
                    // run.
                    if (messageAction.getType() == IMProtocol.MessageActionType.MESSAGE_OFFLINE) {
                        jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                        jsonResult.put("event_type", IMEventConfig.RequestType);
                        List<IMProtocol.ImMessage> list = messageAction.getMessageList();
                        int count = messageAction.getMessageCount();
                        JSONArray jsonArray = new JSONArray();
                        // getMessageCount is the size of the same repeated field that
                        // getMessageList returns, so each index in the loop is in range.
                        for (int i = 0; i < count; i++) {
                            IMProtocol.ImMessage message = list.get(i);
                            JSONObject in_body = new JSONObject();
                            in_body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(message))));
                            in_body.put("appId", message.getAppId());
                            in_body.put("clientType", 1);
                            jsonArray.put(in_body);
                        }
                        JSONObject body = new JSONObject();
                        body.put("messageArray", jsonArray);
                        body.put("type", messageAction.getType().getNumber());
                        body.put("requestId", packet.getRequestId());
                        jsonContent.put("body", body);
                        jsonContent.put("type", IMEventConfig.MessageActionEvent);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                        return;
                    }
                    // Every other action type forwards messageAction's content field unchanged,
                    // together with the action type number and the packet's request id.
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("event_type", IMEventConfig.RequestType);
                    JSONObject body = new JSONObject();
                    body.put("content", messageAction.getContent());
                    body.put("type", messageAction.getType().getNumber());
                    body.put("requestId", packet.getRequestId());
                    jsonContent.put("body", body);
                    jsonContent.put("type", IMEventConfig.MessageActionEvent);
                    jsonResult.put("content", jsonContent);
                    imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                IMProtocol.Response response = IMProtocol.Response.parseFrom(packet.getBody());
                // Responses are split by the Response type number, a MessageActionType. History,
                // recovery and server-push history have their content parsed as ImMessageHis,
                // MessageRecover and ServerPushHis; red dots and every other type pass the content
                // on as UTF-8 text. Every branch hands its result to socketClient under the
                // packet's request id instead of emitting it, and the code is always
                // FS_RESPONE_SUCCESS whatever the response code was.
                if (response.getType() == IMProtocol.MessageActionType.MESSAGE_HIS.getNumber()) {
                    IMProtocol.ImMessageHis imHis = IMProtocol.ImMessageHis.parseFrom(response.getResponseContent());
                    List<IMProtocol.ImMessage> list = imHis.getMessageList();
                    int count = imHis.getMessageCount();
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        IMProtocol.ImMessage message = list.get(i);
                        JSONObject in_body = new JSONObject();
                        in_body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(message))));
                        in_body.put("appId", message.getAppId());
                        // "messageType" here is the packet's message type name (the string from
                        // toString), not the number the other handlers use.
                        in_body.put("messageType", type);
                        in_body.put("clientType", 1);
                        in_body.put("requestId", message.getRequestId());
                        jsonArray.put(in_body);
                    }
                    JSONObject body = new JSONObject();
                    body.put("messageHis", jsonArray);
                    // The server's scrollId is returned beside the messages, so a caller can use
                    // it in a later history request.
                    body.put("scrollId", imHis.getScrollId());
                    jsonResult.put("data", body);
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    // The result goes to socketClient under the packet's request id instead of
                    // onReceiveMsg, so only code waiting on that id sees history.
                    socketClient.setJsonResult(packet.getRequestId(), jsonResult);
                } else if (response.getType() == IMProtocol.MessageActionType.MESSAGE_RECOVER.getNumber()) {
                    // 消息恢复：会话消息与群组列表
                    IMProtocol.MessageRecover messageRecover = IMProtocol.MessageRecover.parseFrom(response.getResponseContent());
                    JSONObject body = new JSONObject();
                    // Each ChatMessage becomes one object holding its chatId, its mute flag and a
                    // messageArray built the same way as in the history branch.
                    int chatCount = messageRecover.getChatMessageCount();
                    JSONArray chatjsonArray = new JSONArray();
                    List<String> groupList = messageRecover.getGroupList();
                    int groupCount = messageRecover.getGroupCount();
                    JSONArray groupJsonArray = new JSONArray();
                    for (int i = 0; i < chatCount; i++) {
                        IMProtocol.ChatMessage chatMessage = messageRecover.getChatMessage(i);
                        List<IMProtocol.ImMessage> list = chatMessage.getMessageList();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject injsonObject = new JSONObject();
                        for (int j = 0; j < list.size(); j++) {
                            IMProtocol.ImMessage message = list.get(j);
                            JSONObject in_body = new JSONObject();
                            in_body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(message))));
                            in_body.put("appId", message.getAppId());
                            in_body.put("messageType", type);
                            in_body.put("clientType", 1);
                            in_body.put("requestId", message.getRequestId());
                            jsonArray.put(in_body);
                        }
                        injsonObject.put("messageArray", jsonArray);
                        injsonObject.put("chatId", chatMessage.getChatId());
                        injsonObject.put("mute", chatMessage.getMute());
                        chatjsonArray.put(injsonObject);
                    }
                    body.put("chatMessageArray", chatjsonArray);

                    // Each group entry is expected to be a JSON object in text form and is parsed
                    // as such. Null entries are skipped, but an entry that is not valid JSON
                    // throws JSONException. The outer catch then handles it, and no result is
                    // stored for the request.
                    for (int i = 0; i < groupCount; i++) {
                        if (groupList.get(i) != null) {
                            JSONObject tempJsonObject = new JSONObject(groupList.get(i));
                            groupJsonArray.put(tempJsonObject);
                        }
                    }
                    body.put("groupArray", groupJsonArray);
                    jsonResult.put("data", body);
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    socketClient.setJsonResult(packet.getRequestId(), jsonResult);
                } else if (response.getType() == IMProtocol.MessageActionType.MESSAGE_REDDOT.getNumber()) {
                    // Red-dot responses are passed on without parsing: the content bytes are read
                    // as UTF-8 text next to the response type number.
                    ByteString content = response.getResponseContent();
                    JSONObject body = new JSONObject();
                    body.put("type", response.getType());
                    body.put("content", content.toStringUtf8());
                    jsonResult.put("data", body);
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("description", "");
                    socketClient.setJsonResult(packet.getRequestId(), jsonResult);
                } else if (response.getType() == IMProtocol.MessageActionType.MESSAGE_SERVERPUSH_HIS.getNumber()) {
                    // Each ServerPush in the history page is converted to a JSONObject the same
                    // way push converts a single one.
                    IMProtocol.ServerPushHis serverPush = IMProtocol.ServerPushHis.parseFrom(response.getResponseContent());
                    List<IMProtocol.ServerPush> list = serverPush.getServerPushList();
                    int len = list.size();
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < len; i++) {
                        IMProtocol.ServerPush push = list.get(i);
                        JSONObject temp = new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(push)));
                        jsonArray.put(temp);
                    }
                    // jsonContent, unused so far on this path, is reused as the inner content
                    // object holding the pushes and the scrollId.
                    jsonContent.put("serverPushArray", jsonArray);
                    jsonContent.put("scrollId", serverPush.getScrollId());

                    JSONObject body = new JSONObject();
                    body.put("type", response.getType());
                    body.put("content", jsonContent);

                    jsonResult.put("data", body);
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("description", "");
                    socketClient.setJsonResult(packet.getRequestId(), jsonResult);
                } else {
                    ByteString content = response.getResponseContent();
                    JSONObject body = new JSONObject();
                    body.put("type", response.getType());
                    body.put("content", content.toStringUtf8());
                    jsonResult.put("data", body);
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("description", "");
                    socketClient.setJsonResult(packet.getRequestId(), jsonResult);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * args[0] must be the frame as a byte[]. Server requests are checked only for a kick.
     * Responses are split by type into logout, group list, offline data and everything else, and
     * each is handled differently: the flag is cleared, the result is emitted, the handler
     * returns, or the result is stored on socketClient.
     */
    public void userAction(Object... args) {
        Log.d(LogTag, "userAction");
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet;
        try {
            packet = processReceivedBytes(data);
            if (packet == null) {
                return;
            }
            String type = packet.getMessageType().toString();
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            if (type.equals(IMProtocol.Packet.MessageType.REQUEST.toString())) {
                IMProtocol.UserAction userAction = IMProtocol.UserAction.parseFrom(packet.getBody());
                // UserActionType.KICKED is compared as a plain int with the parsed action's type.
                // Any other user-action request is parsed and then ignored.
                if (userAction.getType() == UserActionType.KICKED) {
                    try {
                        setIsLogin(false);
                        JSONObject body = new JSONObject();
                        body.put("type", LoginResponseCode.KICKED_STRING);
                        // As in login, a kick is sent as SOCKET_DISCONNECT_EVENT with only a type
                        // string.
                        imClient.onReceiveMsg(IMEvent.SOCKET_DISCONNECT_EVENT, body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                IMProtocol.Response response = IMProtocol.Response.parseFrom(packet.getBody());
                int responseCode = response.getResponseCode();
                ByteString content = response.getResponseContent();
                JSONObject body = new JSONObject();
                try {
                    jsonResult.put("code", responseCode);
                    jsonResult.put("event_type", IMEventConfig.ResponseType);
                    // 包的 body 部分
                    body.put("appId", packet.getAppId().toString());
                    body.put("requestId", packet.getRequestId());
                    body.put("messageType", packet.getMessageType().getNumber());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("responseCode", responseCode);
                    jsonObject.put("responseContent", content.toStringUtf8());
                    // A logout response only clears isLogin. Nothing is emitted or stored, so a
                    // caller waiting on this request id through socketClient gets no result.
                    if (response.getType() == UserActionType.LOGOUT) {
                        setIsLogin(false);
                    } else if (response.getType() == UserActionType.GET_GROUP_LIST) {
                        jsonContent.put("type", IMEventConfig.PacketHeadUserAction);
                        body.put("body", jsonObject);
                        jsonContent.put("body", body);
                        jsonResult.put("content", jsonContent);
                        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                    } else {
                        // Offline-data responses are dropped, and the early return also skips the
                        // log line below.
                        if (response.getType() == UserActionType.REQUEST_OFFLINE_DATA) {
                            return;
                        } else {
                            // All remaining response types are stored under the request id as
                            // {data, code}, with code being the server's response code.
                            body.put("body", jsonObject);
                            JSONObject temp = new JSONObject();
                            temp.put("data", body);
                            temp.put("code", responseCode);
                            socketClient.setJsonResult(packet.getRequestId(), temp);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Logs the body whether or not the JSON was fully built, so a partial object can
                // appear here after a JSONException.
                Log.d(LogTag, body.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * args[0] must be the frame as a byte[]. Only REQUEST packets, which are server pushes, are
     * handled; responses on this channel are parsed into a Packet and then ignored.
     */
    public void push(Object... args) {
        Log.d(LogTag, "push");
        byte[] data = (byte[]) args[0];
        IMProtocol.Packet packet;
        try {
            packet = processReceivedBytes(data);
            if (packet == null) {
                return;
            }
            String type = packet.getMessageType().toString();
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            if (type.equals(IMProtocol.Packet.MessageType.REQUEST.toString())) {
                IMProtocol.ServerPush serverPush = IMProtocol.ServerPush.parseFrom(packet.getBody());
                JSONObject body = new JSONObject();
                try {
                    jsonResult.put("code", IMEventConfig.FS_RESPONE_SUCCESS);
                    jsonResult.put("event_type", IMEventConfig.RequestType);
                    body.put("appId", packet.getAppId().toString());
                    body.put("requestId", packet.getRequestId());
                    body.put("messageType", packet.getMessageType().getNumber());
                    // The entire ServerPush is converted to JSON through the same JsonFormat and
                    // ParseProtobufUtils path that message uses.
                    body.put("body", new JSONObject(ParseProtobufUtils.convert(JsonFormat.printToString(serverPush))));
                    jsonContent.put("body", body);
                    jsonContent.put("type", IMEventConfig.PacketHeadServicePushAction);
                    jsonResult.put("content", jsonContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(LogTag, "receive push");
                imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
                // The push is reported to sender only after the event has been emitted, and it is
                // reported even when building the JSON failed, since that catch does not return.
                sender.pushReceived(packet.getRequestId());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same "network channel unavailable" result every time, with code
     * FS_NET_CHANNEL_INVALID and netConnect false. The content type is PacketHeadTaskGroup
     * whatever operation failed.
     */
    public void cannotSend(JSONObject data) {
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonContent = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject contentJsonObject = new JSONObject();
        try {
            jsonResult.put("code", IMEventConfig.FS_NET_CHANNEL_INVALID);
            jsonResult.put("event_type", IMEventConfig.ResponseType);
            contentJsonObject.put("netConnect", false);
            body.put("body", contentJsonObject);
            jsonContent.put("body", body);
            jsonContent.put("type", IMEventConfig.PacketHeadTaskGroup);
            jsonResult.put("content", jsonContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If data has no string "type", the JSONException is printed and messageType stays null.
        // The null checks below keep that case from throwing.
        String eventName = null;
        String messageType = null;
        try {
            messageType = data.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LogTag, messageType + "=========");
        if (messageType != null && messageType.equals("CreateGroup")) {
            eventName = IMEvent.CREATE_GROUP_EVENT;
        } else if (messageType != null && messageType.equals("AddMember")) {
            eventName = IMEvent.ADD_GROUP_MEMBERS_EVENT;
        } else if (messageType != null && messageType.equals("DeleteMember")) {
            eventName = IMEvent.DELETE_GROUP_MEMBERS_EVENT;
        }
        // The emitted object is the fixed one built above; nothing from data is copied into it.
        imClient.onReceiveMsg(IMEvent.IM_EVENT_EMITTER, jsonResult);
    }
}
