/* Stand-in for the Qiniu storage SDK's Configuration (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): carries the zone that names the upload host. */
package com.qiniu.android.storage;

import com.qiniu.android.common.AutoZone;

public final class Configuration {
    public final AutoZone zone;

    private Configuration(Builder builder) {
        zone = builder.zone;
    }

    public static class Builder {
        private AutoZone zone = AutoZone.autoZone;

        public Builder zone(AutoZone zone) {
            this.zone = zone;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
