package com.jalvizo.trydate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.facebook.FacebookActivity;
import com.jalvizo.trydate.FbGallery.FacebookPhotoPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22-J28: the own gallery (add from the device, camera, Facebook or a video; upload; reorder; delete; full
 * screen; Smart Gallery) and ProfileView (my card, a partner's card and its report menu).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
    static int members;

    /** The device's MediaStore images: one "Camera" album holding the files in PHOTOS. */
    public static class Media extends ContentProvider {
        static final List<String> PHOTOS = new ArrayList<>();
        static int albumCount = 1; // "Camera", then "Album 1"...; each album lists every photo

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean albums = projection.length == 3;
            MatrixCursor c = new MatrixCursor(albums ? new String[]{"bucket_display_name", "imgC", "_data"} : new String[]{"_data"});
            if (albums) for (int a = 0; a < albumCount; a++) c.addRow(new Object[]{a == 0 ? "Camera" : "Album " + a, PHOTOS.size(), PHOTOS.get(0)});
            else for (String p : PHOTOS) c.addRow(new Object[]{p});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void resetStatics() {
        Profile.imgsBusyDownloading = new JSONObject();
        Profile.isCreatingThumb = false;
        FullScreen.savedAll_imgs = null;
        Media.albumCount = 1;
        com.facebook.login.LoginManager.getInstance().logOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A new member without photos (password pat12345), signed up on the server. */
    static String member() throws Exception {
        String email = "pro" + (++members) + "@example.com";
        server.receive(new JSONArray("[['0'],['signUp',{},{nm:'Pat',bday:790000000,email:'" + email
                + "',pass:'pat12345',seek:0,gender:0}]]"));
        return email;
    }

    static String newMember() throws Exception {
        String email = member();
        signIn(email, "pat12345");
        return email;
    }

    /** A seed member signed in on a new install, once their photos have come into the app's "p" dir. */
    static JSONArray memberWithPhotos(String email, String pass) throws Exception {
        signIn(email, pass);
        waitFor(() -> pref("myP").equals("[]"));
        return server.user(email).getJSONArray("pOrder");
    }

    /** A file on the device with the bytes of an object on the storage stand-in (the seed members' photos). */
    static String copy(String key, File f) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), server.object(key));
        return f.getAbsolutePath();
    }

    static String pref(String key) {
        return prefs().getString(key, "");
    }

    static JSONArray tblInfo(String column) throws Exception {
        Cursor c = new DBManager().select("select " + column + " from tbl_info", null);
        c.moveToFirst();
        JSONArray a = new JSONArray(c.getString(0));
        c.close();
        return a;
    }

    static String list(Object... items) {
        return new JSONArray(Arrays.asList(items)).toString();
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

    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View byText(Activity a, String text) {
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Taps an item of the action mode bar (the contextual bar over the action bar). */
    static void clickActionItem(Activity a, int id) {
        find(a.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == id).performClick();
    }

    /** Picks item n of the choice dialog on screen. */
    static void choose(int n) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, n, n);
        ShadowLooper.idleMainLooper();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the S3 transfers the app started (as Android runs its TransferService) until cond holds. */
    static void transfersUntil(Callable<Boolean> cond) throws Exception {
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                Robolectric.buildService(TransferService.class, i).create().startCommand(0, 1);
            return cond.call();
        });
    }

    /** The order goes 40 s after the last change, after the thumbnail sheets. */
    static void orderSent(String email, String expected) throws Exception {
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(expected));
    }

    /** Settings' Profile row opens ProfileView (my card); its main picture opens the gallery (Profile). */
    static Profile openGallery(ProfileView[] card) {
        Intent intent = new Intent().putExtra("userId", "");
        intent.setClassName("com.jalvizo.trydate", ProfileView.class.getName());
        ProfileView pv = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
        if (card != null) card[0] = pv;
        pv.findViewById(R.id.imageView2).performClick();
        return next(pv, Profile.class);
    }

    /** "Upload a Photo" (or the "add" tile), Choose Existing, album Camera, its 800x800 picture, Upload. */
    static void pickFromGallery(Profile profile) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Media.PHOTOS.clear();
        Media.PHOTOS.add(copy("pImg/aws4001/0_0.75000011.jpeg", new File(dcim, "a.jpeg")));
        Media.PHOTOS.add(copy("pImg/aws4001/1_1.00000011.jpeg", new File(dcim, "Jo's beach.jpeg")));
        Robolectric.setupContentProvider(Media.class, "media");
        View upload = byText(profile, "Upload a Photo");
        if (upload != null) upload.performClick();
        else tapAddTile(profile);
        choose(2); // Upload a video, Take a Photo, Choose Existing, Choose from Facebook
        CustomGallery gallery = next(profile, CustomGallery.class);
        ShadowLooper.idleMainLooper();
        ((GridView) gallery.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.picture).performClick();
        final GridView pics = (GridView) gallery.findViewById(R.id.gridview);
        waitFor(() -> pics.getChildCount() == 2 && "1".equals("" + pics.getChildAt(1).findViewById(R.id.picture).getTag()));
        pics.getChildAt(1).findViewById(R.id.picture).performClick();
        clickActionItem(gallery, R.id.uploadBtn);
        giveBack(profile, gallery);
    }

    /** The "add" tile of a gallery with one photo: [p0,-1,add,-2,p0,-1]. */
    static void tapAddTile(Profile profile) throws Exception {
        final GridView grid = (GridView) profile.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 6);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
    }

    static MotionEvent touch(int action, View v, long t) {
        return MotionEvent.obtain(0, t, action, v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f, 0);
    }

    @Test
    public void j22AddPhotosFromTheGalleryAndUpload() throws Exception {
        String email = newMember();
        pickFromGallery(openGallery(null));
        // "<nxtImg 50><aws_split><w/h>0000<devId>.jpeg" in the grid list [p,-1,add,-2,p,-1]
        String aws = pref("aws_id"), name = "50_1.00000" + pref("devId") + ".jpeg";
        assertEquals(list(name, "-1", "add", "-2", name, "-1"), tblInfo("all_imgs").toString());
        transfersUntil(() -> server.object("pImg/" + aws + "/" + name) != null);
        orderSent(email, list(name));
        assertNotNull(server.object("pThumb/" + aws + "/0.jpeg"));
    }

    @Test
    public void j22AddPhotosFromTheCameraAndFacebook() throws Exception {
        String email = newMember();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Profile profile = openGallery(null);
        byText(profile, "Upload a Photo").performClick();
        choose(1); // Take a Photo
        Intent shot = shadowOf(profile).getNextStartedActivity();
        copy("pImg/aws4002/0_0.80000012.jpeg", new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(profile).receiveResult(shot, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // the "add" tile, Facebook: logged in through the stand-in's log-in screen, two of the four photos
        tapAddTile(profile);
        choose(3); // Choose from Facebook
        FacebookPhotoPickerActivity picker = next(profile, FacebookPhotoPickerActivity.class);
        giveBack(picker, next(picker, FacebookActivity.class));
        final GridView photos = (GridView) picker.findViewById(R.id.gridview);
        waitFor(() -> photos.getChildCount() == 4 && ((ImageView) photos.getChildAt(0)).getDrawable() != null
                && ((ImageView) photos.getChildAt(2)).getDrawable() != null);
        ((ImageView) photos.getChildAt(1)).setImageDrawable(null); // its thumbnail still loading
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        assertFalse(photos.isItemChecked(1));
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        photos.performItemClick(photos.getChildAt(2), 2, 2);
        clickActionItem(picker, R.id.uploadBtn);
        giveBack(profile, picker);

        // camera 50, Facebook 51 and 52 (their 150x200 thumbnails give the ratio)
        String aws = pref("aws_id"), dev = pref("devId");
        JSONArray all = tblInfo("all_imgs");
        final String[] names = {all.getString(0), all.getString(2), all.getString(3)};
        assertTrue(names[0].startsWith("50_0.7") && names[0].endsWith("0000" + dev + ".jpeg"));
        assertEquals("51_0.750000" + dev + ".jpeg", names[1]);
        assertEquals("52_0.750000" + dev + ".jpeg", names[2]);
        transfersUntil(() -> server.object("pImg/" + aws + "/" + names[0]) != null
                && server.object("pImg/" + aws + "/" + names[1]) != null && server.object("pImg/" + aws + "/" + names[2]) != null);
        orderSent(email, list((Object[]) names));
    }

    /** A pick is told apart by album and position past the tenth album too: album 1's 13th picture is not album 11's 3rd. */
    @Test
    public void j22PicksInDifferentAlbumsStayApart() throws Exception {
        memberWithPhotos("emma@example.com", "emma1234");
        Profile profile = openGallery(null);
        GridView grid = (GridView) profile.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 7); // [p0,-1,p1,p2,p0,-1,add]
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Media.PHOTOS.clear();
        for (int i = 0; i < 13; i++) Media.PHOTOS.add(copy("pImg/aws4001/0_0.75000011.jpeg", new File(dcim, i + ".jpeg")));
        Media.albumCount = 11;
        Robolectric.setupContentProvider(Media.class, "media");
        choose(2); // Choose Existing
        CustomGallery gallery = next(profile, CustomGallery.class);
        ShadowLooper.idleMainLooper();
        GridView list = (GridView) gallery.findViewById(R.id.gridview);
        list.getChildAt(0).findViewById(R.id.picture).performClick(); // album 1
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View thirteenth = list.getChildAt(12 - list.getFirstVisiblePosition()).findViewById(R.id.picture);
        waitFor(() -> "1".equals("" + thirteenth.getTag()));
        thirteenth.performClick();
        gallery.onBackPressed();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        list.setSelection(10);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        list.getChildAt(10 - list.getFirstVisiblePosition()).findViewById(R.id.picture).performClick(); // album 11
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void j22QueuedUploadsResumeWhenTheSignUpStepsEnd() throws Exception {
        String email = newMember();
        SharedPreferences prefs = prefs();
        prefs.edit().putString("fromSignUp", "Profile").commit(); // a new account's first step, as Account leaves it
        Profile profile = next(Robolectric.buildActivity(MainActivity.class).setup().get(), Profile.class);
        pickFromGallery(profile);
        String aws = pref("aws_id"), name = "50_1.00000" + pref("devId") + ".jpeg";
        transfersUntil(() -> server.object("pImg/" + aws + "/" + name) != null);
        // Continue before the order's 40 s wait: the sheet and the order stay queued
        byText(profile, "Continue").performClick();
        assertTrue(profile.isFinishing());
        assertEquals(list("0"), tblInfo("qAll_imgThumb").toString());
        // questions, biography and description end the steps with "start": the app resumes the queue
        prefs.edit().putString("fromSignUp", "start").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(list(name)));
        assertNotNull(server.object("pThumb/" + aws + "/0.jpeg"));
    }

    /** The sign-up's photo step skipped: Dismiss, Continue, Skip. */
    @Test
    public void j22SkipThePhotoStepOfSignUp() throws Exception {
        newMember();
        prefs().edit().putString("fromSignUp", "Profile").commit();
        Intent step = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<Profile> c = Robolectric.buildActivity(Profile.class, step).setup();
        byText(c.get(), "Dismiss").performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(c.get().findViewById(R.id.four)); // the faded prompt's buttons are gone, not left to take taps
        byText(c.get(), "Continue").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Skip
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // the reload a partner's card (ProfileView) sends for each photo it loads reaches no closed gallery
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("profileCallbackReload").putExtra("action", "reload_imgs"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j22QueuedUploadsResumeOnTheNextStart() throws Exception {
        String email = newMember();
        Robolectric.buildActivity(MainActivity.class).setup(); // the start after signing in
        Profile first = openGallery(null);
        pickFromGallery(first);
        String aws = pref("aws_id"), name = "50_1.00000" + pref("devId") + ".jpeg";
        waitFor(() -> prefs().getInt("createThumb", 0) == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(list(name), tblInfo("qAll_img").toString());
        // the process ends before Android runs the upload service or the order's timer; the next start is a plain one
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        first.pOrderTimer.removeCallbacksAndMessages(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(list(name)));
        assertNotNull(server.object("pImg/" + aws + "/" + name));
        byte[] sheet = server.object("pThumb/" + aws + "/0.jpeg");
        assertNotNull(sheet);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the emptied queue reaches tbl_info

        // a run with the storage refused, left past the order's 40 s: the photo and its sheet stay queued
        AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        int refused;
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) { refused = closed.getLocalPort(); }
        del.amazon.setEndpoint("http://127.0.0.1:" + refused);
        pickFromGallery(openGallery(null));
        String second = "51_1.00000" + pref("devId") + ".jpeg";
        waitFor(() -> prefs().getInt("createThumb", 0) == 1);
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        transfersUntil(() -> prefs().getInt("createThumb", 0) == 0
                && tblInfo("qAll_imgThumb").toString().equals(list("0")));
        assertEquals(list(second), tblInfo("qAll_img").toString());
        // the next start reaches the storage: the photo, then the sheet, then the order
        del.amazon.setEndpoint(AppDelegate.storageUrl().replaceAll("/$", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(list(name, second)));
        assertNotNull(server.object("pImg/" + aws + "/" + second));
        assertFalse(Arrays.equals(sheet, server.object("pThumb/" + aws + "/0.jpeg")));
    }

    @Test
    public void j23AddAProfileVideo() throws Exception {
        String email = newMember();
        // a clip on the device, as Robolectric's MediaExtractor serves it: one video track
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        clip.getParentFile().mkdirs();
        byte[] samples = new byte[4096];
        Arrays.fill(samples, (byte) 7);
        Files.write(clip.toPath(), samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), samples);
        // the trim VideoTrim keeps (files/pvideo.mp4) as the device's retriever reads it: 320x240, 2 s, its middle frame
        DataSource trimmed = DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pvideo.mp4").getPath());
        ShadowMediaMetadataRetriever.addMetadata(trimmed, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(trimmed, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(trimmed, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(trimmed, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // a photo first, then the video from the "add" tile
        Profile profile = openGallery(null);
        pickFromGallery(profile);
        tapAddTile(profile);
        choose(0); // Upload a video
        choose(1); // Take a Video, Choose Existing Video
        Intent pick = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        VideoTrim trim = next(profile, VideoTrim.class);
        byText(trim, "Save").performClick();
        waitFor(trim::isFinishing);
        // no codecs here to re-encode the trim: the code keeps it as it is, and its frame is the picture
        assertEquals("0", pref("vidCompress"));
        giveBack(profile, trim);
        String aws = pref("aws_id"), photo = tblInfo("all_imgs").getString(0), name = tblInfo("all_imgs").getString(2);
        assertTrue(name, name.startsWith("51_1.3") && name.endsWith("vv.jpeg")); // the 320x240 frame, not a stand-in picture
        orderSent(email, list(photo, name));
        assertArrayEquals(samples, server.object("pVideo/" + aws + "/" + name.replace(".jpeg", ".mp4")));
        // J7: the gallery opened from this member's card cuts the video's tile from the sheet too
        Intent card = new Intent().putExtra("userId", aws).putExtra("all_imgs", list(photo, name));
        card.setClassName("com.jalvizo.trydate", Profile.class.getName());
        Profile seen = Robolectric.buildActivity(Profile.class, card).setup().get();
        waitFor(() -> new File(seen.getCacheDir(), "pThumb/" + aws + "/" + name).exists());
    }

    /** A profile video full screen: a clip it can't play goes to a video app. */
    @Test
    public void j23ProfileVideoFullScreen() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pVideo.mp4");
        Files.write(clip.toPath(), new byte[64]);
        Intent open = new Intent().putExtra("path", clip.getAbsolutePath());
        open.setClassName("com.jalvizo.trydate", FullscreenVideo.class.getName());
        FullscreenVideo failing = Robolectric.buildActivity(FullscreenVideo.class, open).setup().get();
        VideoView player = (VideoView) ((ViewGroup) ((ViewGroup) failing.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        File moved = new File(failing.getExternalCacheDir(), "tvid.mp4");
        assertTrue(moved.exists());
        assertEquals(Uri.fromFile(moved), shadowOf(failing).getNextStartedActivity().getData());
    }

    @Test
    public void j24ReorderPhotos() throws Exception {
        JSONArray p = memberWithPhotos("emma@example.com", "emma1234");
        Profile profile = openGallery(null);
        final GridView grid = (GridView) profile.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 7); // [p0,-1,p1,p2,p0,-1,add]
        // long-press the third photo and drag it onto the main tile
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, grid.getChildAt(3), 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNotNull(profile.findViewById(R.id.two)); // the lifted copy
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, grid.getChildAt(2), 800));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, grid.getChildAt(0), 900));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        String order = list(p.get(2), p.get(0), p.get(1));
        assertEquals(order, ((AppDelegate) profile.getApplication()).create_pOrder(tblInfo("all_imgs")).toString());
        orderSent("emma@example.com", order);
    }

    @Test
    public void j25DeletePhotos() throws Exception {
        JSONArray p = memberWithPhotos("mia@example.com", "mia12345");
        Profile profile = openGallery(null);
        GridView grid = (GridView) profile.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 6); // [p0,-1,p1,add,p0,-1]
        shadowOf(profile).clickMenuItem(R.id.uploadBtn); // Select
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        profile.findViewById(R.id.action_mode_close_button).performClick(); // the delete button
        assertEquals(list(p.get(0), "-1", "add", "-2", p.get(0), "-1"), tblInfo("all_imgs").toString());
        waitFor(() -> !new File(profile.getDir("p", 0), p.getString(1)).exists());
        orderSent("mia@example.com", list(p.get(0)));
    }

    @Test
    public void j26OwnPhotoFullScreenZoomCropRotate() throws Exception {
        JSONArray p = memberWithPhotos("ethan@example.com", "ethan1234");
        Profile profile = openGallery(null);
        GridView grid = (GridView) profile.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 6);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FullScreen full = next(profile, FullScreen.class);
        ZoomImageView page = (ZoomImageView) full.findViewById(0);
        waitFor(() -> page.getDrawable() != null && page.getWidth() > 0);
        for (int t = 0; t < 4; t++) // double tap
            page.dispatchTouchEvent(MotionEvent.obtain(0, 50 * t, t % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(page.isZoomed());
        full.imgsBusyDownloading.put(p.getString(0), "");  // as while the photo still comes down
        shadowOf(full).clickMenuItem(R.id.action_edit);   // "Please wait for the image to download..."
        assertEquals(View.VISIBLE, page.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        full.imgsBusyDownloading.remove(p.getString(0));
        shadowOf(full).clickMenuItem(R.id.action_edit);   // a crop frame over the photo (600x800)
        shadowOf(full).clickMenuItem(R.id.action_delete); // now the rotate button: -90 degrees
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(full).clickMenuItem(R.id.action_edit);   // Done: the rotated photo takes the old one's place
        waitFor(() -> !full.all_imgs.getString(0).equals(p.getString(0)));
        String edited = full.all_imgs.getString(0), aws = pref("aws_id");
        assertTrue(edited, edited.startsWith("51_1.3")); // 800x600 now
        assertEquals(list(edited, "-1", p.get(1), "add", edited, "-1"), tblInfo("all_imgs").toString());
        transfersUntil(() -> server.object("pImg/" + aws + "/" + edited) != null);
        orderSent("ethan@example.com", list(edited, p.get(1)));
    }

    @Test
    public void j27SmartGallerySwitch() throws Exception {
        signIn("noah@example.com", "noah1234");
        Switch smart = (Switch) find(openGallery(null).getWindow().getDecorView(), v -> v instanceof Switch);
        assertTrue(smart.isChecked());
        smart.performClick();
        yes(); // "Are you sure you want to turn off Smart Gallery?"
        assertEquals("0", pref("autoProf"));
        waitFor(() -> "0".equals(server.user("noah@example.com").getJSONObject("notes").optString("auto_profile")));
        smart.performClick();
        waitFor(() -> "1".equals(server.user("noah@example.com").getJSONObject("notes").optString("auto_profile")));
    }

    @Test
    public void j28MyCardAndItsEditors() throws Exception {
        memberWithPhotos("olivia@example.com", "olivia1234");
        ProfileView[] card = new ProfileView[1];
        Profile gallery = openGallery(card);
        ProfileView pv = card[0];
        assertEquals(1, ((ViewGroup) pv.findViewById(R.id.sixteen)).getChildCount()); // the second photo's thumbnail
        ImageView main = (ImageView) pv.findViewById(R.id.imageView2); // the first photo, from the "p" dir
        waitFor(() -> main.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) main.getDrawable()).getBitmap().getHeight() > 64);
        assertTrue(((TextView) pv.findViewById(R.id.ageDisplay)).getText().toString().endsWith(" Years"));
        assertTrue(((TextView) pv.findViewById(R.id.seven)).getText().toString().startsWith("Architect"));
        gallery.onBackPressed();
        giveBack(pv, gallery);
        // the biography's pencil: edit, Back saves, the card shows the new text
        ((ViewGroup) pv.findViewById(R.id.seven).getParent()).getChildAt(1).performClick();
        Biography bio = next(pv, Biography.class);
        ((TextView) bio.findViewById(R.id.one)).setText("Architect and amateur cellist.");
        bio.onBackPressed();
        giveBack(pv, bio);
        assertEquals("Architect and amateur cellist.", ((TextView) pv.findViewById(R.id.seven)).getText().toString());
        waitFor(() -> server.user("olivia@example.com").getString("bio").equals("Architect and amateur cellist."));
    }

    /** Back from the gallery with the order changed, my card's strip shows the new photo in every thumb it holds. */
    @Test
    public void j28MyCardRefreshesItsWholeStrip() throws Exception {
        newMember();
        AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        String[] o = new String[11]; // ten landscape photos, then one portrait photo
        for (int i = 0; i < 11; i++) {
            String seed = i < 10 ? "2_1.33000011.jpeg" : "0_0.75000011.jpeg";
            copy("pImg/aws4001/" + seed, new File(del.getDir("p", 0), o[i] = (50 + i) + seed.substring(1)));
        }
        JSONArray all = new JSONArray(list(o[0], "-1", o[1], o[2], o[0], "-1"));
        for (int i = 3; i < 11; i++) all.put(o[i]);
        ContentValues cv = new ContentValues();
        cv.put("all_imgs", all.toString());
        new DBManager().update("tbl_info", cv, null);
        ProfileView[] card = new ProfileView[1];
        openGallery(card);
        ViewGroup strip = (ViewGroup) card[0].findViewById(R.id.sixteen);
        int shown = strip.getChildCount() + 1;              // photos on the card; the last thumb's tag
        ImageView last = (ImageView) strip.findViewById(shown);
        waitFor(() -> last.getDrawable() instanceof BitmapDrawable);
        // the gallery swapped the last thumb's photo (p[shown-1], at index shown+2) with the unseen portrait
        all.put(shown + 2, o[10]).put(all.length() - 1, o[shown - 1]);
        cv.put("all_imgs", all.toString());
        new DBManager().update("tbl_info", cv, null);
        card[0].onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("page", "profile"));
        waitFor(() -> ((BitmapDrawable) last.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void j28PartnersProfileAndReport() throws Exception {
        String email = member();
        int me = server.user(email).getInt("id");
        server.receive(new JSONArray("[['" + me + "','9'],['getCards',{'callback':'none','nlike':'[4002]'}]]"));
        server.receive(new JSONArray("[['4002','9'],['getCards',{'callback':'none','nlike':'[" + me + "]'}]]"));
        signIn(email, "pat12345");
        String[] nm = new String[1];
        waitFor(() -> {
            Cursor c = new DBManager().select("select nm from tbl_con where user_id=4002", null);
            if (c.moveToFirst()) nm[0] = c.getString(0);
            c.close();
            return nm[0] != null;
        });
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("toId", "4002")).setup().get();
        ProfileView pv = Robolectric.buildActivity(ProfileView.class, new Intent(chat, ProfileView.class).putExtra("userId", "4002")).setup().get();
        assertEquals(nm[0], pv.getSupportActionBar().getTitle()); // the match's name until they reveal
        ProfileView gone = Robolectric.buildActivity(ProfileView.class, new Intent(chat, ProfileView.class).putExtra("userId", "4999")).setup().get();
        assertEquals("N/A", gone.getSupportActionBar().getTitle()); // a member no longer among the matches
        // her photos come from the storage setting's base: the first is kept as files/pImg/<aws_id>.jpeg
        waitFor(() -> new File(pv.getFilesDir(), "pImg/aws4002.jpeg").exists());
        // a photo of hers that fails to come down is retried 8 s later, unless the viewer is left first
        Intent full = new Intent().putExtra("userId", 1).putExtra("aws_id", "aws4002").putExtra("all_imgs", list("9_0.750000gone.jpeg"));
        full.setClassName("com.jalvizo.trydate", FullScreen.class.getName());
        FullScreen photos = Robolectric.buildActivity(FullScreen.class, full).setup().get();
        waitFor(() -> photos.queueTimer != null);
        photos.onBackPressed();
        assertNull(photos.queueTimer);
        // the flag menu: Block, confirmed; the open chat sends it
        shadowOf(pv).clickMenuItem(R.id.uploadBtn);
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.block) menu.performItemClick(null, i, i);
        yes(); // "...This action cannot be undone."
        assertTrue(pv.isFinishing());
        waitFor(() -> server.reports().toString().contains("{\"from\":" + me + ",\"to\":4002,\"kind\":\"block\""));
    }

    /** The order Profile sends from its grid list, and the thumbnail sheets (10 photos a sheet, 5 a row). */
    @Test
    public void galleryOrderAndThumbnailSections() throws Exception {
        AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        // twelve photos on the device, their two sheets queued (as an edit leaves them when the app stops)
        String email = newMember(), dev = pref("devId"), aws = pref("aws_id");
        String[] seed = {"0_0.75000011.jpeg", "1_1.00000011.jpeg", "2_1.33000011.jpeg"};
        JSONArray order = new JSONArray();
        for (int i = 0; i < 12; i++) {
            String name = (50 + i) + seed[i % 3].substring(1, 10) + dev + ".jpeg";
            copy("pImg/aws4001/" + seed[i % 3], new File(del.getDir("p", 0), order.put(name).getString(i)));
        }
        // the grid: 4 wide, the first photo in cells 0, 1, 4 and 5
        JSONArray all = new JSONArray(list(order.get(0), "-1", order.get(1), order.get(2), order.get(0), "-1"));
        for (int i = 3; i < 12; i++) all.put(order.get(i));
        ContentValues cv = new ContentValues();
        cv.put("all_imgs", all.put("add").toString());
        cv.put("qAll_imgThumb", list("0", "1"));
        new DBManager().update("tbl_info", cv, null);
        del.getSharedPreferences("info", 0).edit().putInt("createThumb", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup(); // signed in: fromSignUp "start"
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(order.toString()));
        // uploaded as pThumb/<aws_id>/<n><split><devId>-<time>.jpeg, read back as pThumb/<aws_id>/<n>.jpeg
        byte[] b0 = server.object("pThumb/" + aws + "/0.jpeg"), b1 = server.object("pThumb/" + aws + "/1.jpeg");
        Bitmap sheet0 = BitmapFactory.decodeByteArray(b0, 0, b0.length), sheet1 = BitmapFactory.decodeByteArray(b1, 0, b1.length);
        assertEquals(600, sheet0.getHeight());
        assertEquals(300, sheet1.getHeight());
        assertEquals(300 + 3 + 399 + 3 + 1, sheet1.getWidth()); // photos 11 and 12 (800x800, 1064x800), 300 px high
    }

    /** A row of five panoramas (2:1, so 600 px tiles) fills the sheet: 5 x (600 + 3) + 1 px wide. */
    @Test
    public void thumbnailSheetOfFiveWidePhotos() throws Exception {
        AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        String email = newMember(), dev = pref("devId"), aws = pref("aws_id");
        Bitmap wide = Bitmap.createBitmap(1200, 600, Bitmap.Config.RGB_565);
        JSONArray order = new JSONArray();
        for (int i = 0; i < 5; i++)
            try (FileOutputStream out = new FileOutputStream(new File(del.getDir("p", 0), order.put((50 + i) + "_2.000000" + dev + ".jpeg").getString(i)))) {
                wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        ContentValues cv = new ContentValues();
        cv.put("all_imgs", list(order.get(0), "-1", order.get(1), order.get(2), order.get(0), "-1", order.get(3), order.get(4), "add"));
        cv.put("qAll_imgThumb", list("0"));
        new DBManager().update("tbl_info", cv, null);
        del.getSharedPreferences("info", 0).edit().putInt("createThumb", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        transfersUntil(() -> server.user(email).getJSONArray("pOrder").toString().equals(order.toString()));
        byte[] b = server.object("pThumb/" + aws + "/0.jpeg");
        assertEquals(5 * 603 + 1, BitmapFactory.decodeByteArray(b, 0, b.length).getWidth());
    }
}
