package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Appodeal ads SDK, which cannot be had here: it loads no ads and makes no
 * network call. show() makes the activity's view of the set banner id visible when it has one.
 */
public class Appodeal {

    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;

    private static int bannerViewId;

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void disableNetwork(Context context, String network) {
    }

    /**
     * Does nothing here, unlike Appodeal, which starts loading ads.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void show(Activity activity, int adTypes) {
        View banner = activity.findViewById(bannerViewId);
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }

    public static void onResume(Activity activity, int adTypes) {
    }
}
