/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications.
 * onMessageReceived pulls title, message, type, id and name from the data payload and hands them
 * to showNotifications. That method picks the screen to open from type, stacks it above
 * MainActivity in one PendingIntent and posts the notification under a random id. The type extra
 * it may attach is read back by MainActivity.onNewIntent through INTENT_TYPE.
 */
package com.beldevio.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    public static final String FEED_INTENT_ID = "FEED_ID";
    public static final String INTENT_ID = "id";
    /**
     * Equal to the "type" extra key written in showNotifications; MainActivity reads that extra
     * through this constant.
     */
    public static final String INTENT_TYPE = "type";
    private static final int REQUEST_CODE = 1;
    private static final int NOTIFICATION_ID = 6578;
    private SQLiteDatabase mydb;
    private String badgeCount;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("SARAWAKCLUBLOG", "Firebase called");

        if (remoteMessage != null) {
            // Only the data payload is read; a missing key gives null, which is passed on
            // unchanged.
            String message = remoteMessage.getData().get("message");
            String title = remoteMessage.getData().get("title");
            String type = remoteMessage.getData().get("type");
            String id = remoteMessage.getData().get("id");
            String name = remoteMessage.getData().get("name");

            Log.d("SARAWAKCLUBLOG","ID "+id);
            Log.d("SARAWAKCLUBLOG","Message "+remoteMessage);
            showNotifications(title,message,type,id,name);
        }
    }


    private void sendMyNotification(String message) {

        //On click of notification it redirect to this Activity
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("My Firebase Push notification")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.logoround : R.drawable.logoround;
    }

    //Builds and shows the notification under a new random notification id each time it is called
    private void showNotifications(String title,String msg,String type,String id,String name){
        Log.d("SARAWAKCLUBLOG", " Message :  "+title+", "+msg+" , "+type+" , "+id+" , "+name);
        // Sits below the target in the started stack so Back from the target lands on
        // MainActivity; as the first intent given to getActivities it needs NEW_TASK.
        Intent backIntent = new Intent(this,MainActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // This stays an Intent to MainActivity, with no extras, unless type is POST or PROFILE.
        Intent intent = new Intent(this,MainActivity.class);

        // The constant-first comparisons accept a null type, which matches neither branch. POST
        // opens ActivityEventDetails with an "id" extra; PROFILE opens MainActivity with a "type"
        // extra of "PROFILE".
        if("POST".equals(type))
        {
            intent = new Intent(this,ActivityEventDetails.class);
            intent.putExtra("id",id);
        }
        else if("PROFILE".equals(type))
        {
            intent = new Intent(this,MainActivity.class);
            intent.putExtra("type",type);
        }
        // setFlags replaces the flags on this intent with REORDER_TO_FRONT alone, which brings an
        // existing instance of the target activity forward instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The notification id is also the request code, so each notification keeps its own
        // PendingIntent and its own id or type.
        int notificationId = getRequestCode();
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with these.
        PendingIntent pendingIntent = PendingIntent.getActivities(this,notificationId,new Intent[]{backIntent, intent}, PendingIntent.FLAG_UPDATE_CURRENT);



        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern alternates off and on times in milliseconds, starting with a 1000
        // ms wait.
        Notification.Builder nBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.beldevio_notification)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setAutoCancel(true);
        Log.d("SARAWAKCLUBLOG", "Notifying");
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification must name an existing channel to be shown, so the builder
        // gets the channel id and a channel with that same id is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder.setChannelId("com.beldevio.main");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.beldevio.main", "Sarawak Club", NotificationManager.IMPORTANCE_DEFAULT);
            if(manager != null){

                manager.createNotificationChannel(channel);
            }

        }
        // A fixed tag plus the random id identify this notification, so notifications with
        // different ids stack, while a later one with the same pair replaces it.
        manager.notify("Sarawak Club", notificationId, nBuilder.build());
        Log.d("SARAWAKCLUBLOG", "Notified");
    }

    /*
    *   Return random int for unique notification ID
    * */
    private static int getRequestCode() {
        Random rand = new Random();
        // nextInt(900000) yields 0 to 899999, so results run from 100 to 900099; two calls can
        // return the same number.
        return rand.nextInt(900000) + 100;
    }
}
