// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: no network, no account.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
