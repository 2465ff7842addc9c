// Stand-in for the Facebook SDK's FacebookActivity (the log-in screen): approves the log-in for the identity file's user at once.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.UUID;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the SDK's FacebookActivity, no screen is shown: it finishes at once with a random
        // token.
        Intent result = new Intent();
        JSONObject identity = GraphRequest.readIdentity();
        if (identity != null && identity.optString("id").length() > 0) {
            result.putExtra("access_token", "EAA" + UUID.randomUUID().toString().replace("-", ""));
            result.putExtra("application_id", FacebookSdk.applicationId);
            result.putExtra("user_id", identity.optString("id"));
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("error", "no Facebook identity to log in with");
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
