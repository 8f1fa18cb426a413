package com.privono.im.imcore;

public class IMEventConfig {

    public static int PacketHeadLogin = 2;//登录
    public static int PacketHeadImMessage = 3;//聊天纯文本消息
    public static int PacketHeadTaskGroup = 4;//群操作
    public static int PacketHeadUserAction = 5;//资料设置/获取
    public static int PacketHeadMsgAckAction = 6;//聊天感叹号操作
    public static int PacketHeadServicePushAction = 7;//公众号相关
    public static int MessageActionEvent = 8;//消息动作‘撤回’‘阅读数’‘设置promotion’
    /**
     * Shares the value 3 with PacketHeadImMessage, so a head of 3 alone does not tell the two
     * apart.
     */
    public static int OtherType = 3; // 扩展(预)

    public static int RequestType = 0;//服务器发来的请求（event_type）
    public static int ResponseType = 1;//对本端请求的应答（event_type）

    /**
     * The local error codes are 100004 to 100008. Being positive, they stay apart from the zero and
     * negative result codes below.
     */
    public static int FS_NET_CHANNEL_INVALID = 100005;//通道信息无效
    public static int FS_NET_TIME_OUT = 100006;//请求超时
    public static int FS_NOT_LOGIN = 100007;//未登录
    public static int FS_PARAM_STYLE_INVALID = 100008;//参数类型错误
    public static int FS_RESPONE_DATA_FORMAT_ERROR = 100004;//拉取的时候数据解析出错

    /**
     * Login success is 2000, while other responses report success as 0.
     */
    public static int FS_LOGIN_SUCCESS = 2000;//登录成功
    public static int FS_RESPONE_SUCCESS =  0;//成功
    public static int FS_RESPONE_FWQ_ERROR = -1 ;//失败


    public static int FS_ERRORCODE_UNKNOWN = -100;
    public static int FS_TOKEN_INVALID = -1001;
    public static int FS_KICKED_OUT = -1003;
    public static int FS_PARAM_IS_EMPTY = -1004;
    public static int FS_FWQ_ADD_GROUP_FAILED = -3001;
    public static int FS_FWQ_RECEIVE_FAILED = -2001;//A服务器正规不接收
    public static int FS_FW_OTHER_ERROR = -10000;//服务器上不是我们的API


}
