package com.jalvizo.trydate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import server.TryDateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README, "Start"): plays Android for one start of TryDate. It starts the
 * stand-in server (seeded from stubs/data/users.json) unless one already listens, lets Robolectric
 * create AppDelegate from the manifest, restores the app's data kept from the last start
 * (target/app-state), launches the launcher activity and every activity and service the app starts
 * from there, then prints the texts of the screen it reaches, saves a picture of it as
 * target/screen.png and keeps the app's data for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    static final File STATE = new File("target/app-state");
    static TryDateServer server;

    static {
        try {
            server = TryDateServer.start(AppDelegate.serverPort(), URI.create(AppDelegate.storageUrl()).getPort(), new File("stubs/data/users.json"));
        } catch (BindException e) {
            System.out.println("A stand-in server already listens on port " + AppDelegate.serverPort() + ": using it.");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void start() throws Exception {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        File dataDir = new File(app.getApplicationInfo().dataDir);
        if (STATE.isDirectory()) {
            // the process comes back with the data it had: reopen it as a new process would
            app.endSocket();
            DBManager.db.close();
            DBManager.db = null;
            copy(STATE, dataDir);
            app.getSharedPreferences("info", Context.MODE_MULTI_PROCESS);
            app.onCreate();
        }
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int hop = 0; hop < 5; hop++) {
            startServices(app);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null)
                break;
            if (next.getComponent() == null) {
                // a system screen (a permission request, a share sheet) waits for the user
                System.out.println("(the app asks Android for " + next.getAction() + ")");
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        startServices(app);
        View root = screen.getWindow().getDecorView();
        System.out.println("TryDate is on " + screen.getClass().getSimpleName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        app.endSocket();
        copy(dataDir, STATE);
        if (server != null)
            server.stop();
    }

    /** Android runs the services the app asks for; here they are created and started in turn. */
    static void startServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                System.out.println("(no service for " + intent + ")");
                continue;
            }
            Class<?> cls = Class.forName(info.serviceInfo.name);
            Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles())
                copy(f, new File(to, f.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
