/*
 * Lets the user pick photos from their Facebook account and returns them to the caller. onCreate
 * reads the "max" and "prevImgs" extras and sets up the grid, adaptor and GridCheckController. It
 * then loads the first page at once when a token exists, or logs in with the user_photos
 * permission and loads after success. onLoadMoreItems asks the Graph API for me/photos with the
 * kept "after" cursor, appends to the photos list shared with the adaptor, and tells the grid
 * whether another page exists. The grid then calls it again on reaching the end, and mcmlOnAction
 * or closeGallery ends the activity with a result.
 */
package com.jalvizo.trydate.FbGallery;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jalvizo.trydate.AppDelegate;
import com.jalvizo.trydate.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook twin of CustomGallery: lists the user's Facebook photos a page of /me/photos at a
 * time and returns the picked ones with the same extras ("page" = "gallery", "imgOrder",
 * "imgsToUpload" with values "['thumbURL','w/h','fullURL']"). Logs in to Facebook first when no
 * access token is kept.
 */
public class FacebookPhotoPickerActivity extends AppCompatActivity implements GridCheckController.IListener, PagingGridView.Pagingable {
    /**
     * Limit handed to GridCheckController; 1 when the caller gives no "max".
     */
    int max;
    /**
     * Keyed by photo id; PhotoAdaptor disables photos whose id is a key here.
     */
    JSONObject prevImgs;
    /**
     * The same list object is given to PhotoAdaptor and pages are appended to it, so it must not
     * be replaced.
     */
    ArrayList<Photo> photos;
    PhotoAdaptor adaptor;
    PagingGridView gridView;
    TextView emptyText;
    CallbackManager callbackManager;
    /**
     * Paging cursor for the next request; null asks for the first page, and it changes only when a
     * response has a next page.
     */
    String after;

    /**
     * No extras are passed, so the picker runs with max 1 and an empty prevImgs.
     */
    public static void startForResult(Fragment fragment, int activityRequestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), FacebookPhotoPickerActivity.class), activityRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.max = intent.getIntExtra("max", 1);

        ((AppDelegate) this.getApplication()).restartAppInitialize(this);

        try {
            // A missing or malformed "prevImgs" extra lands in the catch and becomes an empty
            // object.
            this.prevImgs = new JSONObject(intent.getStringExtra("prevImgs"));
        } catch (Exception e) {
            this.prevImgs = new JSONObject();
        }

        setContentView(R.layout.activity_facebook_photo_picker);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Facebook");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        photos = new ArrayList<>();
        adaptor = new PhotoAdaptor(this, photos, prevImgs);
        gridView = (PagingGridView) findViewById(R.id.gridview);
        emptyText = (TextView) findViewById(R.id.fbEmpty);
        gridView.setEmptyView(emptyText);
        gridView.setAdapter(adaptor);
        gridView.setPagingableListener(this);
        // The instance isn't kept here; this activity is passed in as its IListener, so Upload
        // ends in mcmlOnAction.
        new GridCheckController(this, max, gridView, this);

        try {
            // A failure here is only logged; the token check below still runs.
            FacebookSdk.sdkInitialize(this);
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        } catch (Exception e) {
            Log.e("error", "fb gallery - failed to start facebook:" + e);
        }
        // With a saved token the first page loads at once; otherwise it waits for a successful
        // login.
        if (AccessToken.getCurrentAccessToken() != null) {
            onLoadMoreItems();
        } else {
            // Created only on the login path, which is why onActivityResult checks it for null.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    onLoadMoreItems();
                }

                @Override
                public void onCancel() {
                    closeGallery();
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("error", "fb gallery - facebook login failed:" + error);
                    Toast.makeText(FacebookPhotoPickerActivity.this, "Unable to connect to Facebook.", Toast.LENGTH_SHORT).show();
                    closeGallery();
                }
            });
            // The login screen answers through onActivityResult, which hands the result to
            // callbackManager and so to the callbacks above.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Asks for the next page of the user's photos. */
    @Override
    public void onLoadMoreItems() {
        // Each call asks for 25 photos with id, thumbnail (picture) and sizes (images), after the
        // cursor when one is kept.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,picture,images");
        parameters.putString("limit", "25");
        if (after != null)
            parameters.putString("after", after);
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/photos", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Stays false on a failed request or a parse error, so the grid stops asking for
                // more pages.
                boolean hasMore = false;
                JSONObject page = response.getJSONObject();
                if (page != null) {
                    try {
                        JSONArray data = page.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject photo = data.getJSONObject(i);
                            // images come largest first
                            photos.add(new Photo(photo.getString("id"), photo.getString("picture"),
                                    photo.getJSONArray("images").getJSONObject(0).getString("source")));
                        }
                        // Example: a page whose paging has "next" stores cursors.after for the
                        // following call; the last page has no "next", so hasMore stays false.
                        JSONObject paging = page.optJSONObject("paging");
                        if (paging != null && paging.has("next")) {
                            after = paging.getJSONObject("cursors").getString("after");
                            hasMore = true;
                        }
                    } catch (JSONException e) {
                        Log.e("error", "fb gallery - failed to read the photos:" + e);
                    }
                } else {
                    Log.e("error", "fb gallery - facebook photos request failed");
                }
                // The empty text changes only when no photo at all has arrived.
                if (photos.size() == 0)
                    emptyText.setText("No photos found.");
                adaptor.notifyDataSetChanged();
                // Runs on every outcome, clearing the grid's loading flag so the next scroll to
                // the end can ask again.
                gridView.onFinishLoading(hasMore);
            }
        });
        request.setParameters(parameters);
        request.executeAsync();
    }

    /** Upload was pressed in the selection bar. */
    @Override
    public void mcmlOnAction(ArrayList<String> imgOrder, JSONObject imgsToUpload) {
        // The incoming intent is returned, so its own extras go back along with the ones added
        // here.
        Intent intent = getIntent();
        int rslt = RESULT_CANCELED;
        // An empty selection returns RESULT_CANCELED without the picked-photo extras.
        if (imgOrder.size() != 0) {
            rslt = RESULT_OK;
            intent.putExtra("page", "gallery");
            intent.putExtra("imgOrder", imgOrder.toArray(new String[imgOrder.size()]));
            intent.putExtra("imgsToUpload", imgsToUpload.toString());
        }
        setResult(rslt, intent);
        finish();
    }

    /**
     * Cancels the picker; used after a cancelled or failed login and for the up button.
     */
    void closeGallery() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeGallery();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) this.getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) this.getApplication()).activityStartEnd(false, null);
    }
}
