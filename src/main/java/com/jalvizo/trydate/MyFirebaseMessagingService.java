/*
 * Handles incoming Firebase data messages in one of three ways. A call push opens a call
 * notification and, two seconds later, the call screen itself. When AppDelegate.isOnline is 0, the
 * badge is set and a general notification is posted. Otherwise, a "reconnect" value of 1 restarts
 * the socket on the main thread once the time checks pass. Every notification goes on the
 * "tryNote" channel with ID 0, so each new one replaces the one showing. Any exception during
 * handling, such as a missing or non-numeric "badge" or "reconnect", is logged and the message is
 * dropped.
 */
package com.jalvizo.trydate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Time value of the latest reconnect request; as a field, it persists across messages handled
     * by the same service instance.
     */
    int inRqst = 0;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Every value is read as a String; parseInt on a missing or non-numeric "badge" or
            // "reconnect" throws and lands in the catch below.
            Map data = remoteMessage.getData();
            Log.e("debug", "notified");
            // A call push carries the caller's user id under "withUser".
            if (data.get("withUser") != null) {
                callNotificaiton((String) data.get("withUser"));
            } else if (AppDelegate.isOnline == 0) {
                int unreadCount = Integer.parseInt((String) data.get("badge"));
                ((AppDelegate) getApplication()).setBadge(this, unreadCount);
                String message;
                String title = "TryDate";
                // A badge of "3" gives "You have 3 new notifications"; a badge of 1 or less shows
                // the "msg" text instead.
                if(unreadCount > 1){
                    message = "You have "+unreadCount+" new notifications";
                } else {
                    message = (String) data.get("msg");
                }
                sendNotification(title, message);
            } else {
                if(Integer.parseInt((String) data.get("reconnect")) == 1) {
                    // Going back 10 000 means the restart runs only when lastRecNote is more than
                    // 10 000 behind the current value. With lastRecNote at t, a message at t+8000
                    // gives t−2000 and is ignored, while one at t+12000 passes.
                    int receivedTime = (int)System.currentTimeMillis() - 10000;
                    inRqst = receivedTime;
                    if(receivedTime > AppDelegate.lastRecNote) {
                        final AppDelegate del = ((AppDelegate) getApplicationContext());
                        try {
                            // Blocks the message-handling thread for 1.5 seconds before checking
                            // again, since lastRecNote may also have moved meanwhile.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(inRqst == receivedTime && receivedTime > AppDelegate.lastRecNote) { //inRqst can change on thread sleep
                            inRqst = receivedTime + 10000;
                            // Posted to the main looper, so endSocket and then startSocket run
                            // together on the main thread, in that order.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    del.endSocket();
                                    del.startSocket();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e("error","failed to get res note");
        }
    }
    /**
     * Builds a notification with no content intent, so tapping it opens nothing; it shares ID 0
     * and therefore replaces whatever is showing.
     */
    public void notification(Context context, String title, String msg){
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notManager);
        // Creates Notification
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(getApplicationContext(), "tryNote")
                .setSmallIcon(R.drawable.appnote)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                .setContentTitle(title)
                .setContentText(msg)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notManager.notify(0,notificationCompat.build());
    }

    private void sendNotification(String title,String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping brings up the MainActivity already in the task, clearing activities above it;
        // FLAG_ONE_SHOT lets the PendingIntent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        int noteicon;
        // appnote is used from Lollipop; older versions fall back to appicon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            noteicon = R.drawable.appnote;
        }else{
            noteicon = R.drawable.appicon;
        }
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        // The channel-taking Builder is used from Android O; older versions use the channel-less
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "tryNote");
        }else{
            notificationBuilder = new NotificationCompat.Builder(this);
        }


        notificationBuilder.setSmallIcon(noteicon)/*Notification icon image*/
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager);
        // ID 0 is shared with the call notification, so this replaces an ongoing call notice too.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // The "tryNote" channel every notification here is posted on, made before notify from Android O.
    private void createChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("tryNote", "To notify on new matches / messages / calls", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    private void callNotificaiton(String withUser) {
        Intent intent = new Intent(this, OnCallActivityNew.class);
        intent.putExtra("withUser", withUser);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT); // the extras name this caller
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "tryNote")
                .setSmallIcon(R.drawable.ic_call_end_white_24px)//Notification icon image
                .setContentTitle(getString(R.string.app_name))
                .setContentText("someone is calling.")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroup("test_app_notification")
                .setOngoing(true)
                .setColor(Color.rgb(214, 10, 37));

        NotificationManager notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        // Starting an activity from a service context needs NEW_TASK. It is added after the
        // PendingIntent is built and serves only the direct start below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Handler h = new Handler(Looper.getMainLooper());
        // After 2 seconds, the call screen opens without waiting for a tap on the notification.
        h.postDelayed(new Runnable(){
            @Override
            public void run(){
                startActivity(intent);
            }
        }, 2000);
    }
}
