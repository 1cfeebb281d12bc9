// Stand-in for Google Mobile Ads' ad request, which no registry here serves: an empty request
// that MainActivity builds and hands to the stand-in AdView.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
