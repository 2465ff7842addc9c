package com.jalvizo.trydate;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The call screen with the user of extra "withUser" (an int from the chat menu, a String from the
 * incoming-call screen): who the call is with and a button that ends it. There is no calling
 * service behind it.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video);
        ((AppDelegate) getApplication()).restartAppInitialize(this);

        Object extra = (getIntent().getExtras() != null) ? getIntent().getExtras().get("withUser") : null;
        String withUser = (extra == null) ? "" : extra.toString();

        String name = "";
        Cursor c = new DBManager().select("select nm,type,aws_id from tbl_con where user_id=?", new String[]{withUser});
        if (c.moveToFirst()) {
            name = c.getString(0);
            // the clear photo once revealed, the blurred one before
            ImageLoader.getInstance().displayImage("file://" + getFilesDir() + ((c.getInt(1) == 2) ? "/pImg/" : "/pBlur/") + c.getString(2) + ".jpeg",
                    (ImageView) findViewById(R.id.callerImg), new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                            .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).build());
        }
        c.close();
        ((TextView) findViewById(R.id.callerNm)).setText(name);

        findViewById(R.id.endCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
