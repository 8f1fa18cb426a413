package com.privono.im.imcore;

/**
 * IM 事件名：socket.io 上收发的事件，以及发给 JS 的事件。
 */
public class IMEvent {

    // socket.io 事件（SocketClient 监听，Sender 发送）
    public static final String LOGIN_ENVENT = "login";//登录
    public static final String HEARTBEAT_ENVENT = "heartbeat";//心跳
    public static final String USER_ACTION_EVENT = "userAction";//用户操作
    public static final String MESSAGE_EVENT = "message";//聊天消息
    public static final String GROUP_EVENT = "group";//群操作
    public static final String PUSH_EVENT = "push";//服务推送
    public static final String Message_Action_Event = "messageAction";//离线/历史消息等

    // 发给 JS 的事件
    public static final String IM_EVENT_EMITTER = "IMEventEmitter";
    public static final String SOCKET_DISCONNECT_EVENT = "SocketDisconnectEvent";
    public static final String CREATE_GROUP_EVENT = "CreateGroupEvent";
    public static final String ADD_GROUP_MEMBERS_EVENT = "AddGroupMembersEvent";
    public static final String DELETE_GROUP_MEMBERS_EVENT = "DeleteGroupMembersEvent";
}
