package com.privono.im.imcore;

/**
 * UserAction.type 的取值（10006 为会话提醒开关，由 IMModule 直接发送）。
 */
public class UserActionType {

    public static final int LOGOUT = 10001;//退出登录
    public static final int GET_GROUP_MEMBERS_BY_GROUP_ID = 10002;//获取群成员
    public static final int GET_GROUP_LIST = 10003;//获取群列表
    public static final int ACCEPT_APP_PUSH_MSG = 10004;//同意APP消息推送
    public static final int REQUEST_OFFLINE_DATA = 10005;//拉取离线消息
    public static final int KICKED = 10007;//被踢下线（服务器发起）
}
