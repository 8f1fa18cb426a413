/*
 * Turns JSON requests from the app into protobuf packets and emits them over a Socket.IO socket,
 * with one method per kind of traffic: heartbeat, login, user actions, message actions, chat
 * messages, group operations and receipt acknowledgements. Each sending method builds an inner
 * protobuf body, wraps it in a Packet with a request ID, a REQUEST or RESPONSE type and, except
 * for the heartbeat, the client type and app ID from IMClient. The packet bytes are then prefixed
 * with a varint length by processPushBytes and emitted on the event for that kind of traffic.
 * State shared across calls is the login name and login request ID set by login, and the group
 * request-ID-to-type map filled by group, which other code reads through the getters.
 */
package com.privono.im.imcore;

import android.util.Log;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Socket 消息发送, protobuf 序列化
 */
public class Sender
{
    /**
     * Tag used for every Log.d call in the class, so all sender output can be filtered together.
     */
    private static String LogTag = "FS=====Sender=====";
    
    /**
     * Every send method emits on this socket without checking it, so it must be non-null and set
     * through the constructor before any method runs.
     */
    private Socket socket = null;
    /**
     * Supplies the client type, app ID and Android context for each packet; it is dereferenced on
     * every send except the heartbeat.
     */
    private IMClient client = null;
    /**
     * Stripped request ID of the last login that got as far as building its packet, so a login
     * response can be matched against it.
     */
    private String loginRequestId = null;
    /**
     * Set by login and reused as the sender of UpdateGroupAnnounce requests, so that group call
     * depends on login having run first.
     */
    private String login_name = null;

    // 群操作的 request ID -> 操作类型
    private HashMap<String, String> mapGroupRequestId2Type = new HashMap<String, String>();

    // 在消息前写入 varint32 长度头
    private static byte[] processPushBytes(byte[] messages) {
        // The frame is the varint32 encoding of the body length followed by the raw body; for a
        // 300-byte body the header is the 2 bytes 0xAC 0x02, so 302 bytes are returned.
        try
        {
            // The length is taken from the array itself, so an empty array still gets a one-byte
            // header of 0 and nothing after it.
            int msgSize = messages.length;

            int headerSize = CodedOutputStream.computeRawVarint32Size(msgSize);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The coded stream's buffer size is set to the header size; the body bytes are written
            // past that buffer straight into the underlying stream.
            CodedOutputStream mos = CodedOutputStream.newInstance(output, headerSize);

            mos.writeRawVarint32(msgSize);

            mos.writeRawBytes(messages);
            // Without the flush the buffered header bytes would stay in the coded stream and be
            // missing from the returned array.
            mos.flush();

            return output.toByteArray();

        } catch (Exception e) {
            // Any exception is rethrown unchecked with a fixed message and no cause, so the send
            // that called this fails with it and nothing is emitted.
            throw new RuntimeException("processPushBytes err");
        }
    }

    public Sender(IMClient client, Socket socket) {
        this.socket = socket;
        this.client = client;
    }
    
    /**
     * Returns the live map, not a copy, so callers that read or remove entries change the state
     * that group writes to.
     */
    public HashMap<String, String> getMapGroupRequestId2Type() {
		return mapGroupRequestId2Type;
	}

	public String getLoginRequestId() {

        return loginRequestId;
    }

    public void setLoginRequestId(String loginRequestId) {
        this.loginRequestId = loginRequestId;
    }

    /**
     * Removes every hyphen, turning a 36-character UUID string such as 8-4-4-4-12 hex groups into
     * 32 hex characters; a null argument throws NullPointerException.
     */
    public String uuidformater(String  uuid){
        return  uuid.replace("-","");

    }


    /**
     * heart packet
     */
    public void heartBeat() {

        // The heartbeat body is just the UTF-8 string "1".
        IMProtocol.HeartBeat.Builder builder = IMProtocol.HeartBeat.newBuilder();
        builder.setHeartBeat(ByteString.copyFromUtf8("1"));

        IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
        // Each heartbeat gets a fresh random request ID in the same hyphen-free form as the other
        // requests.
        p_packet_builder.setRequestId(uuidformater(UUID.randomUUID().toString()));
        p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
        // Unlike the other packets, this one carries no client type or app ID.
        p_packet_builder.setBody(builder.build().toByteString());

        socket.emit(IMEvent.HEARTBEAT_ENVENT, processPushBytes(p_packet_builder.build().toByteArray()));


    }

    /*
     *  param loginName : @String
	 *  param token : @String
     *  param deviceToken : @String
     *  param loginButton : @Boolean
     *  param uuid : @String
         */
    public void login(JSONObject jsonObject) {
        try {
            // The login name is stored before the other keys are read, so if a later key is
            // missing it is still updated even though no login is sent.
            login_name = jsonObject.getString("loginName");
            String  token = jsonObject.getString("token");
            // The device IMEI string sent to the server is the device IMEI, a semicolon, then the
            // deviceToken value from the JSON.
            String  deviceimei = DeviceInfoUtils.getIMEI(client.getContext())+";"+jsonObject.getString("deviceToken");
        	Boolean loginButton = jsonObject.getBoolean("loginButton");

            /*....body 设置......*/
            IMProtocol.Login.Builder loginbuilder = IMProtocol.Login.newBuilder();
            loginbuilder.setLoginName(login_name);
            loginbuilder.setToken(token);
            loginbuilder.setDeviceImei(deviceimei);
            loginbuilder.setLoginButton(loginButton);

            /*....消息头设置......*/
            IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
            // The caller supplies the request ID through the uuid key rather than it being
            // generated here, so the caller can match the server's reply.
            p_packet_builder.setRequestId(uuidformater(jsonObject.getString("uuid")));
            p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
            p_packet_builder.setBody(loginbuilder.build().toByteString());
            p_packet_builder.setClientType(client.getClientType());
            p_packet_builder.setAppId(client.getAppId());
            Log.d(LogTag,"login:" + p_packet_builder.getRequestId());
            Log.d(LogTag,"login body:" + login_name);
            
            // 记录login的request ID
            setLoginRequestId(uuidformater(jsonObject.getString("uuid")));
            
            socket.emit(IMEvent.LOGIN_ENVENT, processPushBytes(p_packet_builder.build().toByteArray()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        param  jsonObject :@JSONObject
             type: @int
             content: @String
             uuid: request ID
        */
    public void userAction(JSONObject jsonObject) {

        try {
            // Both type and content are required; either one missing sends nothing.
            int type = jsonObject.getInt("type");
            String content = jsonObject.getString("content");

            IMProtocol.UserAction.Builder useractionbuilder = IMProtocol.UserAction.newBuilder();
            useractionbuilder.setType(type);
            useractionbuilder.setContent(content);

            IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
            p_packet_builder.setRequestId(uuidformater(jsonObject.getString("uuid")));
            p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
            p_packet_builder.setBody(useractionbuilder.build().toByteString());
            p_packet_builder.setClientType(client.getClientType());
            p_packet_builder.setAppId(client.getAppId());


            // Building the packet here only for the log is separate from the build used for emit
            // below, so both see the same fields.
            Log.d(LogTag,"userAction:" + p_packet_builder.build().toString());
            Log.d(LogTag,"userAction body:" + useractionbuilder.build().toString());


            // The request ID comes from the caller's uuid with hyphens removed, as in login.
            socket.emit(IMEvent.USER_ACTION_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));
        } catch (JSONException e) {

            e.printStackTrace();
        }


    }

    /*
        param  jsonObject :@JSONObject
             type:  MessageActionType 编号
             roleId, chatId, lastMessageServerTime, lastServerTime, scrollId, size: 按类型取用
             uuid: request ID
        */
    public void messageAction(JSONObject jsonObject) {

        // The full incoming JSON is logged before any field is checked.
        Log.d(LogTag,"messageAction，jsonObject"+jsonObject.toString());

        IMProtocol.MessageAction.Builder messageActionBuilder = IMProtocol.MessageAction.newBuilder();
        IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
        // Collects only the keys the chosen action type needs; it is serialized into the
        // MessageAction content as a JSON string.
        JSONObject jsonContent = new JSONObject();
        try {
            // The integer type is compared with the protobuf enum numbers; a number that matches
            // none of the four branches leaves the MessageAction body empty but the packet is
            // still sent.
            int type = jsonObject.getInt("type");

            if (type == IMProtocol.MessageActionType.MESSAGE_HIS.getNumber()) {

                String roleId = jsonObject.getString("roleId");
                String chatId =  jsonObject.getString("chatId");
                String lastMessageServerTime = jsonObject.getString("lastMessageServerTime");
                // scrollId is optional for history requests and copied only when present.
                if(jsonObject.has("scrollId")){
                    jsonContent.put("scrollId",jsonObject.getString("scrollId"));
                }
                jsonContent.put("roleId",roleId);
                jsonContent.put("chatId",chatId);
                jsonContent.put("lastMessageServerTime",lastMessageServerTime);
                
                messageActionBuilder.setContent(jsonContent.toString());
                messageActionBuilder.setType(IMProtocol.MessageActionType.MESSAGE_HIS);

            } else if (type == IMProtocol.MessageActionType.MESSAGE_RECOVER.getNumber()) {
                // A recover request carries only roleId in its content.
                jsonContent.put("roleId",jsonObject.getString("roleId"));
                messageActionBuilder.setContent(jsonContent.toString());
                messageActionBuilder.setType(IMProtocol.MessageActionType.MESSAGE_RECOVER);

            } else if (type == IMProtocol.MessageActionType.MESSAGE_REDDOT.getNumber()) {

                // A red-dot request carries roleId and chatId only.
                String roleId = jsonObject.getString("roleId");
                String chatId =  jsonObject.getString("chatId");
                jsonContent.put("roleId",roleId);
                jsonContent.put("chatId",chatId);
                messageActionBuilder.setContent(jsonContent.toString());
                messageActionBuilder.setType(IMProtocol.MessageActionType.MESSAGE_REDDOT);

            }else if(type == IMProtocol.MessageActionType.MESSAGE_SERVERPUSH_HIS.getNumber()){

                String roleId = jsonObject.getString("roleId");
                String chatId =  jsonObject.getString("chatId");
                // Server-push history uses lastServerTime where MESSAGE_HIS uses
                // lastMessageServerTime; the key names must match the type.
                String lastServerTime = jsonObject.getString("lastServerTime");
                if(jsonObject.has("scrollId")){
                    jsonContent.put("scrollId",jsonObject.getString("scrollId"));

                }
                // size is read as an int only when present, so a non-numeric size throws and sends
                // nothing.
                if(jsonObject.has("size")){
                    jsonContent.put("size",jsonObject.getInt("size"));
                }

                jsonContent.put("roleId",roleId);
                jsonContent.put("chatId",chatId);
                jsonContent.put("lastServerTime",lastServerTime);
                messageActionBuilder.setContent(jsonContent.toString());
                messageActionBuilder.setType(IMProtocol.MessageActionType.MESSAGE_SERVERPUSH_HIS);

            }


            p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
            p_packet_builder.setBody(messageActionBuilder.build().toByteString());
            p_packet_builder.setClientType(client.getClientType());
            p_packet_builder.setAppId(client.getAppId());
            // The uuid is read last, so a request missing uuid still fails after its body is built
            // and nothing is emitted.
            p_packet_builder.setRequestId(uuidformater(jsonObject.getString("uuid")));

            socket.emit(IMEvent.Message_Action_Event, processPushBytes(p_packet_builder.build().toByteArray()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    
    /*
        required  jsonObject :@JSONObject
             targetType, type: 消息类型
             content: 内容
             send_user_id: 发送端ID
             to: 接收端ID
             uuid: 消息 uuid
             userName: 发送端名称
             capacity, fileOriginalName: 文件信息
             remindUsers: 提醒的用户
        */
	public void message(JSONObject jsonObject) {

    	Log.d(LogTag,"message，jsonObject"+jsonObject.toString());

		try{
			// Every key here is required, including capacity, fileOriginalName and remindUsers;
			// for a plain text message the caller must still pass them, for example as empty
			// strings and an empty array.
			int targetType    = jsonObject.getInt("targetType");
			int type          = jsonObject.getInt("type");
			String sendUserId = jsonObject.getString("send_user_id");
			String to         = jsonObject.getString("to");
			String uuid       = jsonObject.getString("uuid");
			String content    = jsonObject.getString("content");
			String userName   = jsonObject.getString("userName");
			String capacity   = jsonObject.getString("capacity");
            String fileOriginalName   = jsonObject.getString("fileOriginalName");
            JSONArray remindUsers   = jsonObject.getJSONArray("remindUsers");
            Log.d(LogTag,"message: ="+remindUsers);
					  
			IMProtocol.ImMessage.Builder imMessageBuilder = IMProtocol.ImMessage.newBuilder();
			imMessageBuilder.setTargetType(targetType);
			imMessageBuilder.setType(type);
			imMessageBuilder.setFrom(sendUserId);
			imMessageBuilder.setTo(to);
			// The message UUID is sent unchanged with its hyphens, while the packet request ID
			// below is the same value with hyphens removed.
			imMessageBuilder.setMsgUUID(uuid);
			imMessageBuilder.setContent(content);
			imMessageBuilder.setUserName(userName);
			imMessageBuilder.setCapacity(capacity);
            imMessageBuilder.setFileOriginalName(fileOriginalName);
            // Each reminded user is added in array order; an empty array adds none.
            if(remindUsers!=null&&remindUsers.length()>0){
                for (int i=0;i<remindUsers.length();i++){
                    Log.d(LogTag,"message: i="+i);

                    imMessageBuilder.addRemindUser(remindUsers.getString(i));
                }
            }
			
			IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
			// Any getString failure inside the remind loop throws before this point, so a
			// non-string element stops the whole message.
			p_packet_builder.setRequestId(uuidformater(uuid));
			p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
			p_packet_builder.setBody(imMessageBuilder.build().toByteString());
			p_packet_builder.setClientType(client.getClientType());
			p_packet_builder.setAppId(client.getAppId());

			socket.emit(IMEvent.MESSAGE_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 
		param  群info :@JSONObject
			   type:  群操作类型 CreateGroup / UpdateGroupName / AddMember / DeleteMember / DissolveGroup / UpdateGroupAnnounce
			   uuid: request ID
			   send_user_id: 发送端ID
			   groupId, groupName, operationMembers, announce: 按类型取用
	*/
	public void group(JSONObject jsonObject) {

		// The raw group request is logged before parsing.
		Log.d(LogTag,jsonObject.toString());
		try{
                IMProtocol.ImGroup.Builder imGroupBuilder = IMProtocol.ImGroup.newBuilder();

                String type   = jsonObject.getString("type");
                // The uuid is used as is in this method: unlike the other senders it is not
                // stripped of hyphens before becoming the request ID.
                String uuid   = jsonObject.getString("uuid");

                // 记录 request ID 对应的群操作类型
                mapGroupRequestId2Type.put(uuid, type);
                // The map entry is written before the type is checked or other keys are read, so a
                // request that then fails or has an unknown type is still recorded; a repeated
                // uuid overwrites the earlier type.
                if (type.equals("CreateGroup")) {

                    String sendUserId = jsonObject.getString("send_user_id");
                    JSONArray operationMembers = jsonObject.getJSONArray("operationMembers");
                    String groupName = jsonObject.getString("groupName");
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.CreateGroup);
                    imGroupBuilder.setFrom(sendUserId);

                    // Member IDs are copied from the JSON array into a list in order and added in
                    // one call.
                    ArrayList<String> operationMemberList = new ArrayList<String>();
                    for (int i = 0; i < operationMembers.length(); i++) {
                        operationMemberList.add(operationMembers.getString(i));
                    }
                    imGroupBuilder.addAllOperationMember(operationMemberList);
                    imGroupBuilder.setGroupName(groupName);

                } else if (type.equals("UpdateGroupName")) {
                    String groupId = jsonObject.getString("groupId");
                    String sendUserId = jsonObject.getString("send_user_id");

                    String groupName = jsonObject.getString("groupName");
                    Log.d(LogTag,"GroupType="+IMProtocol.GroupType.UpdateGroupName);
                    imGroupBuilder.setGroupId(groupId);
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.UpdateGroupName);
                    imGroupBuilder.setFrom(sendUserId);
                    imGroupBuilder.setGroupName(groupName);


                } else if (type.equals("AddMember")) {
                    String sendUserId = jsonObject.getString("send_user_id");
                    JSONArray operationMembers = jsonObject.getJSONArray("operationMembers");
                    String groupId = jsonObject.getString("groupId");
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.AddMember);
                    imGroupBuilder.setFrom(sendUserId);

                    ArrayList<String> operationMemberList = new ArrayList<String>();
                    for (int i = 0; i < operationMembers.length(); i++) {
                        operationMemberList.add(operationMembers.getString(i));
                    }
                    imGroupBuilder.addAllOperationMember(operationMemberList);
                    imGroupBuilder.setGroupId(groupId);

                } else if (type.equals("DeleteMember")) {
                    String sendUserId = jsonObject.getString("send_user_id");
                    JSONArray operationMembers = jsonObject.getJSONArray("operationMembers");
                    String groupId = jsonObject.getString("groupId");
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.DeleteMember);
                    imGroupBuilder.setFrom(sendUserId);

                    ArrayList<String> operationMemberList = new ArrayList<String>();
                    for (int i = 0; i < operationMembers.length(); i++) {
                        operationMemberList.add(operationMembers.getString(i));
                    }
                    imGroupBuilder.addAllOperationMember(operationMemberList);
                    imGroupBuilder.setGroupId(groupId);

                } else if (type.equals("DissolveGroup")) {
                    String sendUserId = jsonObject.getString("send_user_id");
                    String groupId = jsonObject.getString("groupId");
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.dissolveGroup);
                    imGroupBuilder.setFrom(sendUserId);

                    imGroupBuilder.setGroupId(groupId);
                } else if (type.equals("UpdateGroupAnnounce")) {
                    String groupId = jsonObject.getString("groupId");
                    String announce = jsonObject.getString("announce");

                    imGroupBuilder.setGroupAnnounce(announce);
                    imGroupBuilder.setFrom(login_name);
                    imGroupBuilder.setGroupId(groupId);
                    imGroupBuilder.setGroupType(IMProtocol.GroupType.UpdateGroupAnnounce);
                }

                // An unknown type string matches no branch, so an ImGroup with no fields set is
                // still wrapped and sent.
                IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
                p_packet_builder.setRequestId(uuid);
                p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.REQUEST);
                p_packet_builder.setBody(imGroupBuilder.build().toByteString());
                p_packet_builder.setClientType(client.getClientType());
                p_packet_builder.setAppId(client.getAppId());

                socket.emit(IMEvent.GROUP_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));

 			} catch (JSONException e) {
			// Unlike the other senders, a JSON error here is also shown to the user as a long
			// Toast with the exception text, using the client's context.
			Toast.makeText(client.getContext(),e.toString(),Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
    }
	
	/**
	 * Acknowledges a received chat message by sending a RESPONSE packet with code 0 under the same
	 * request ID on the message event.
	 */
	public void messageReceived(String requestId) {

        Log.d(LogTag,"messageReceived->"+requestId);

		IMProtocol.Response.Builder responseBuilder = IMProtocol.Response.newBuilder();
		responseBuilder.setResponseCode(0);
		 
		IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
		// The request ID is echoed back exactly as given, with no hyphen stripping, so the server
		// can match it to its own packet.
		p_packet_builder.setRequestId(requestId);  
		p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.RESPONSE);
		p_packet_builder.setBody(responseBuilder.build().toByteString());
		p_packet_builder.setClientType(client.getClientType());
		p_packet_builder.setAppId(client.getAppId());
		
		socket.emit(IMEvent.MESSAGE_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));
	}

    /**
     * Same acknowledgement as messageReceived, but emitted on the group event for group traffic.
     */
    public void groupMessageReceived(String requestId) {

        Log.d(LogTag,"groupMessageReceived->"+requestId);

        IMProtocol.Response.Builder responseBuilder = IMProtocol.Response.newBuilder();
        responseBuilder.setResponseCode(0);

        IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
        p_packet_builder.setRequestId(requestId);
        p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.RESPONSE);
        p_packet_builder.setBody(responseBuilder.build().toByteString());
        p_packet_builder.setClientType(client.getClientType());
        p_packet_builder.setAppId(client.getAppId());

        socket.emit(IMEvent.GROUP_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));
    }
   
    /**
     * Same code-0 acknowledgement again, emitted on the push event; the three receipt methods
     * differ only in event name and log text.
     */
    public void pushReceived(String requestId) {
        Log.d(LogTag,"pushReceived->"+requestId);

        IMProtocol.Response.Builder responseBuilder = IMProtocol.Response.newBuilder();
        responseBuilder.setResponseCode(0);
 
        IMProtocol.Packet.Builder p_packet_builder = IMProtocol.Packet.newBuilder();
        p_packet_builder.setRequestId(requestId);  
        p_packet_builder.setMessageType(IMProtocol.Packet.MessageType.RESPONSE);
        p_packet_builder.setBody(responseBuilder.build().toByteString());
        p_packet_builder.setClientType(client.getClientType());
        p_packet_builder.setAppId(client.getAppId());
		
        socket.emit(IMEvent.PUSH_EVENT, processPushBytes(p_packet_builder.build().toByteArray()));
    }

}
