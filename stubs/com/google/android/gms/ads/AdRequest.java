/*
 * Stand-in for Google Mobile Ads' AdRequest: holds the test device that a request names.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private final String testDevice;

    private AdRequest(String testDevice) {
        this.testDevice = testDevice;
    }

    @Override
    public String toString() {
        return "AdRequest(testDevice=" + testDevice + ")";
    }

    public static class Builder {
        private String testDevice;

        public Builder addTestDevice(String deviceId) {
            testDevice = deviceId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevice);
        }
    }
}
