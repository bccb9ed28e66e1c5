// Stand-in for Google Mobile Ads, which is not served here: an ad service, so it fetches and shows
// nothing. Only the members that the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
