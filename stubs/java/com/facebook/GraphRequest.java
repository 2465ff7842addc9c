// Stand-in for the Facebook SDK's GraphRequest (newMeRequest, newGraphPathRequest for me/photos, setParameters, executeAsync): answers from the identity file, no network to Facebook.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvizo.trydate.AppDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null)
                    callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The answer comes on the main thread after the caller returns, as the SDK's does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null)
                    callback.onCompleted(response);
            }
        });
    }

    /** The identity the stand-in logs in as: {"id","first_name","birthday","email","photos":[{"id","thumb","full"}]}. */
    static JSONObject readIdentity() {
        try {
            File file = new File(System.getProperty("trydate.facebook.identity", "stubs/data/facebook.json"));
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("error", "facebook stand-in - cannot read the identity:" + e);
            return null;
        }
    }

    private JSONObject answer() {
        JSONObject identity = readIdentity();
        // A failed request gives only a null JSON object here; the SDK's GraphResponse also
        // carries a FacebookRequestError for it.
        if (identity == null || accessToken == null || !accessToken.userId.equals(identity.optString("id")))
            return null;
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me")) {
                JSONObject me = new JSONObject(identity.toString());
                me.remove("photos");
                return fields(me);
            }
            if (path.equals("me/photos")) {
                String base = AppDelegate.imgBaseUrl() + "fb/";
                JSONArray photos = identity.optJSONArray("photos");
                int total = photos == null ? 0 : photos.length();
                int start = Integer.parseInt(parameters.getString("after", "0"));
                int end = Math.min(total, start + Integer.parseInt(parameters.getString("limit", "25")));
                JSONArray data = new JSONArray();
                for (int i = start; i < end; i++) {
                    JSONObject photo = photos.getJSONObject(i);
                    JSONObject image = new JSONObject().put("source", base + photo.getString("full") + ".jpeg");
                    data.put(fields(new JSONObject().put("id", photo.getString("id"))
                            .put("picture", base + photo.getString("thumb") + ".jpeg")
                            .put("images", new JSONArray().put(image))));
                }
                // Cursors here are plain offsets and next is a relative path, whereas Graph API
                // cursors are opaque strings and its next link is a full URL.
                JSONObject paging = new JSONObject().put("cursors",
                        new JSONObject().put("before", String.valueOf(start)).put("after", String.valueOf(end)));
                if (end < total)
                    paging.put("next", "me/photos?after=" + end);
                return new JSONObject().put("data", data).put("paging", paging);
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e("error", "facebook stand-in - failed to answer " + graphPath + ":" + e);
        }
        return null;
    }

    /** Keeps "id" and the keys named in the "fields" parameter (all keys without it). */
    private JSONObject fields(JSONObject all) throws JSONException {
        String fields = parameters.getString("fields");
        // Without a fields parameter every identity key comes back here, whereas the Graph API
        // gives only its default fields.
        if (fields == null)
            return all;
        List<String> wanted = Arrays.asList(fields.split(","));
        JSONObject some = new JSONObject();
        for (String key : wanted) {
            key = key.trim();
            if (all.has(key))
                some.put(key, all.get(key));
        }
        some.put("id", all.get("id"));
        return some;
    }
}
