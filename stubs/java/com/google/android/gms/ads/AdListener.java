/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), an ad service that is
 * not rebuilt here. No ad loads, so it is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
