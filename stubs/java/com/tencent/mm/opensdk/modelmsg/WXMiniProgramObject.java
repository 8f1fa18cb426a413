/* Stand-in for the WeChat open SDK's mini program share object (the SDK is served only as an AAR): the fields UtilsModule.doThirdShare fills in. */
package com.tencent.mm.opensdk.modelmsg;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
    public String userName;
    public String path;
}
