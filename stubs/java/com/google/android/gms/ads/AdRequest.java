/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), an ad service that is not
 * rebuilt here: it only carries the calls that the app makes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
