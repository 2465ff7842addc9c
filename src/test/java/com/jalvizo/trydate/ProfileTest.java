package com.jalvizo.trydate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J28: the own gallery (add, upload, reorder, delete, full screen, Smart Gallery) and ProfileView. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
    static int members;

    /** The device's MediaStore images: one "Camera" album holding the files in PHOTOS. */
    public static class Media extends ContentProvider {
        static final List<String> PHOTOS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c;
            if (projection.length == 3) {
                c = new MatrixCursor(new String[]{"bucket_display_name", "imgC", "_data"});
                c.addRow(new Object[]{"Camera", PHOTOS.size(), PHOTOS.get(0)});
            } else {
                c = new MatrixCursor(new String[]{"_data"});
                for (String p : PHOTOS) c.addRow(new Object[]{p});
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void resetStatics() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Profile.imgsBusyDownloading = new JSONObject();
        Profile.isCreatingThumb = false;
        FullScreen.savedAll_imgs = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A new member without photos, signed in. */
    static String newMember() throws Exception {
        String email = "pro" + (++members) + "@example.com";
        server.receive(new JSONArray("[['0'],['signUp',{},{nm:'Pat',bday:790000000,email:'" + email
                + "',pass:'pat12345',seek:0,gender:0}]]"));
        signIn(email, "pat12345");
        return email;
    }

    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", 0).getString(key, "");
    }

    /** A picture file on the device, copied from a seed user's photo on the storage stand-in. */
    static String devicePhoto(String key, String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), server.object(key));
        return f.getAbsolutePath();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void giveBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps an item of the action mode bar (the contextual bar that covers the action bar). */
    static boolean clickActionItem(View v, int id) {
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id)
            return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickActionItem(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    /** Picks item n of the choice dialog on screen. */
    static void choose(int n) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, n, n);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the S3 transfers the app started (as Android runs its TransferService) until cond holds. */
    static void transfersUntil(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                Robolectric.buildService(TransferService.class, i).create().startCommand(0, 1);
            return cond.call();
        });
    }

    /** Settings' Profile row opens ProfileView; its main picture opens the gallery (Profile). */
    static Profile openGallery(ProfileView[] view) {
        Intent intent = new Intent().putExtra("userId", "");
        intent.setClassName("com.jalvizo.trydate", ProfileView.class.getName());
        ProfileView pv = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
        if (view != null) view[0] = pv;
        pv.findViewById(R.id.imageView2).performClick();
        return next(pv, Profile.class);
    }

    @Test
    public void j22AddPhotosFromTheGalleryAndUpload() throws Exception {
        String email = newMember();
        Media.PHOTOS.clear();
        Media.PHOTOS.add(devicePhoto("pImg/aws4001/0_0.75000011.jpeg", "a.jpeg"));
        Media.PHOTOS.add(devicePhoto("pImg/aws4001/1_1.00000011.jpeg", "b.jpeg"));
        Robolectric.setupContentProvider(Media.class, "media");
        Profile profile = openGallery(null);
        byText(profile.getWindow().getDecorView(), "Upload a Photo").performClick();
        choose(2); // Upload a video, Take a Photo, Choose Existing, Choose from Facebook
        final CustomGallery gallery = next(profile, CustomGallery.class);
        GridView albums = (GridView) gallery.findViewById(R.id.gridview);
        ShadowLooper.idleMainLooper();
        albums.getChildAt(0).findViewById(R.id.picture).performClick();
        final GridView pics = (GridView) gallery.findViewById(R.id.gridview);
        waitFor(() -> pics.getChildCount() == 2 && "1".equals("" + pics.getChildAt(1).findViewById(R.id.picture).getTag()));
        pics.getChildAt(1).findViewById(R.id.picture).performClick();
        assertTrue(clickActionItem(gallery.getWindow().getDecorView(), R.id.uploadBtn));
        giveBack(profile, gallery);

        String aws = pref("aws_id"), name = "50_0.750000" + pref("devId") + ".jpeg";
        // wait: ratio from the thumbnail
        Cursor c = new DBManager().select("select all_imgs from tbl_info", null);
        c.moveToFirst();
        JSONArray all = new JSONArray(c.getString(0));
        c.close();
        System.out.println("all_imgs " + all);
        name = all.getString(0);
        final String key = "pImg/" + aws + "/" + name;
        transfersUntil(() -> server.object(key) != null);
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").length() == 1);
        assertEquals(name, server.user(email).getJSONArray("pOrder").getString(0));
        assertNotNull(server.object("pThumb/" + aws + "/0.jpeg"));
    }
}
