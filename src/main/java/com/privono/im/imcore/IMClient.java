package com.privono.im.imcore;

import android.content.Context;

import org.json.JSONObject;

/**
 * IM 核心的使用方：提供应用标识、客户端类型和界面上下文，并接收 IM 事件与结果。
 */
public interface IMClient {

    String getAppId();

    IMProtocol.ClientType getClientType();

    /**
     * 发给 JS 的 IM 事件，eventName 见 IMEvent。
     */
    void onReceiveMsg(String eventName, JSONObject ret);

    /**
     * 以回调返回给调用方的结果，如 UploadFileEvent、FileReviewEvent。
     */
    void onReceiveMsgResult(String eventName, JSONObject ret);

    Context getContext();
}
