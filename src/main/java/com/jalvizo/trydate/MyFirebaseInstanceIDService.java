/*
 * Stores each refreshed Firebase instance ID token in the "info" preferences under "tok", with a
 * "1" put in front; MainActivity removes that first character before passing the token to
 * sendFirstTimeInfo.
 */
package com.jalvizo.trydate;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null token leaves the stored "tok" as it is.
        if(refreshedToken != null) {
            try {
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                prefs.edit().putString("tok", "1" + refreshedToken).apply();
            }catch (Exception e){
                // If the service's own context throws, the write is retried through the
                // application context; when both fail, the two exceptions are logged together.
                try {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("info", MODE_PRIVATE);
                    prefs.edit().putString("tok", "1" + refreshedToken).apply();
                }catch (Exception ex2){
                    ex2.printStackTrace();
                    Log.e("error","cant get new tok fire:"+ex2+" ex1:"+e);
                }
            }
        }

    }

}
