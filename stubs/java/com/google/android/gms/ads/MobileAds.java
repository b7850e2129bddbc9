// Stand-in for the Google Mobile Ads SDK: initialization entry point; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
