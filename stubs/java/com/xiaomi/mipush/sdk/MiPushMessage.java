/* Stand-in for the Xiaomi push SDK's message (the SDK is not served from Maven Central): the content of a pushed message. */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage " + content;
    }
}
