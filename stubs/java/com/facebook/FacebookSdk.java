// Stand-in for the Facebook SDK's FacebookSdk (sdkInitialize, setApplicationId); no network to Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context applicationContext;
    static String applicationId;

    /** A new application (a new app process) starts from the token its own storage kept, with no trackers. */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        if (applicationContext != app) {
            applicationContext = app;
            AccessTokenTracker.tracking.clear();
            AccessToken.loadCurrentAccessToken();
        }
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
