/* Stand-in for the MTA analytics SDK's start failure (the SDK is not served from Maven Central): thrown when the stats service cannot start. */
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
