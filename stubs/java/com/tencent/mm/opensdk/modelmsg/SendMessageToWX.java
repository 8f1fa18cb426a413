/* Stand-in for the WeChat open SDK's share request (the SDK is served only as an AAR): the message and the scene (chat or moments) it goes to. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
