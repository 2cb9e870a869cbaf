// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: a request for no real ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
