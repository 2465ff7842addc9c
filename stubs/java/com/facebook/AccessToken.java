// Stand-in for the Facebook SDK's AccessToken (getCurrentAccessToken); the current token is kept in a private SharedPreferences file.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static AccessToken current;

    final String token;
    final String applicationId;
    final String userId;

    /**
     * This stub keeps only the token string, app id and user id; the SDK's AccessToken also
     * carries permissions and an expiry date.
     */
    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Keeps the token (null after a log-out) and tells every tracking AccessTokenTracker. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (FacebookSdk.applicationContext != null) {
            SharedPreferences.Editor editor = FacebookSdk.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (accessToken == null) {
                editor.remove("token");
            } else {
                try {
                    editor.putString("token", new JSONObject().put("token", accessToken.token)
                            .put("applicationId", accessToken.applicationId).put("userId", accessToken.userId).toString());
                } catch (JSONException e) {
                    Log.e("error", "facebook stand-in - failed to save the token:" + e);
                }
            }
            editor.apply();
        }
        if (old != accessToken) {
            for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.tracking)) {
                // Trackers are called at once on the calling thread here, whereas the SDK passes
                // the change to them through a local broadcast.
                tracker.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
    }

    /** The token of the last log-in, kept over restarts as the SDK keeps it. */
    static void loadCurrentAccessToken() {
        current = null;
        String saved = FacebookSdk.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
        if (saved != null) {
            try {
                JSONObject o = new JSONObject(saved);
                current = new AccessToken(o.getString("token"), o.optString("applicationId"), o.getString("userId"));
            } catch (JSONException e) {
                Log.e("error", "facebook stand-in - failed to read the saved token:" + e);
            }
        }
    }
}
