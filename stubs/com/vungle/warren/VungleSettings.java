/*
 * Stand-in for Vungle's settings: holds what the adapters set, for the log.
 */
package com.vungle.warren;

public class VungleSettings {
    private final String values;

    private VungleSettings(String values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "VungleSettings(" + values + ")";
    }

    public static class Builder {
        private String values = "";

        public Builder setAndroidIdOptOut(boolean optOut) {
            values += " androidIdOptOut=" + optOut;
            return this;
        }

        public Builder setMinimumSpaceForAd(long bytes) {
            values += " minimumSpaceForAd=" + bytes;
            return this;
        }

        public Builder setMinimumSpaceForInit(long bytes) {
            values += " minimumSpaceForInit=" + bytes;
            return this;
        }

        /**
         * These minimums only reach toString here; Vungle checks free space against them.
         */
        public VungleSettings build() {
            return new VungleSettings(values.trim());
        }
    }
}
