// Stand-in for the Facebook SDK's AccessTokenTracker (onCurrentAccessTokenChanged); tracks from construction, as the SDK does.
package com.facebook;

import java.util.ArrayList;

public abstract class AccessTokenTracker {
    static final ArrayList<AccessTokenTracker> tracking = new ArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!tracking.contains(this))
            tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }
}
