/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), an ad service that is not
 * rebuilt here: a plain View that layouts can hold. No ad ever loads into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
