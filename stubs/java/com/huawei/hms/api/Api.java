/* Stand-in for HMS's API descriptor (HMS is not served from Maven Central): names an API a HuaweiApiClient is built with. */
package com.huawei.hms.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
