/* Stand-in for the MTA analytics SDK's send strategy (the SDK is not served from Maven Central): the strategy MainActivity.initMTA chooses. */
package com.tencent.wxop.stat;

public enum StatReportStrategy {
    INSTANT
}
