// Replacement for Logan's configuration (Logan is not served on any registry here).
package com.dianping.logan;

public class LoganConfig {
    final String path;

    private LoganConfig(Builder builder) {
        this.path = builder.path;
    }

    public static class Builder {
        private String path;

        /** The replacement writes straight to the log folder, so it keeps no cache. */
        public Builder setCachePath(String cachePath) {
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /** The replacement writes plain text, so the key is not used. */
        public Builder setEncryptKey16(byte[] key) {
            return this;
        }

        public Builder setEncryptIV16(byte[] iv) {
            return this;
        }

        public LoganConfig build() {
            return new LoganConfig(this);
        }
    }
}
