// Stand-in for the Facebook SDK's LoginManager (getInstance, logOut, registerCallback, logInWithReadPermissions); log-in goes through the stand-in FacebookActivity.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    /** The SDK's request code for the log-in activity (CallbackManagerImpl.RequestCodeOffset.Login). */
    static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored here; the SDK asks for them in its log-in dialog and records
        // the granted ones in the token.
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile; this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Impl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                    AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                            data.getStringExtra("application_id"), data.getStringExtra("user_id"));
                    AccessToken.setCurrentAccessToken(token);
                    if (callback != null)
                        callback.onSuccess(new LoginResult(token));
                } else if (callback != null) {
                    if (data != null && data.hasExtra("error"))
                        callback.onError(new FacebookException(data.getStringExtra("error")));
                    else
                        callback.onCancel();
                }
            }
        });
    }
}
