// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: once it has a
// request, the banner shows a plain solid placeholder where the ad stands.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xff9e9e9e);
    }
}
