/*
 * Wraps FirebaseMessaging topic subscriptions: a general topic that anyone can join, and two
 * private topics that are subscribed and unsubscribed together. The context constructor also opens
 * the local database and relaxes StrictMode on the constructing thread.
 */
package com.beldevio.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseTopicHandler {
    Context context;
    SQLiteDatabase mydb;

    /**
     * Leaves context and mydb null; the topic methods still work because they do not use either
     * one.
     */
    public FirebaseTopicHandler() {
    }

    public FirebaseTopicHandler(Context context) {
        this.context = context;
        this.initializeDB();
    }


    private void initializeDB() {
        mydb = context.openOrCreateDatabase("beldevio_db",
                Context.MODE_PRIVATE,
                null);
        // Applies to the thread that constructs the handler, which here is the activity's main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public void subscribeTopics() {
        // The returned task is not awaited, so the log line prints whether or not the subscription
        // succeeds.
        FirebaseMessaging.getInstance().subscribeToTopic("tp_general");
        Log.d("SARAWAKCLUBLOG", "subscribeTopics tp_general");
    }

    /**
     * Adds tp_private and tp_voucher; unsubscribePrivateTopics removes the same two topics.
     */
    public void subscribePrivateTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("tp_private");
        FirebaseMessaging.getInstance().subscribeToTopic("tp_voucher");
        Log.d("SARAWAKCLUBLOG", "subscribe private Topics tp_private");
    }

    public void unsubscribePrivateTopics() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tp_private");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tp_voucher");
        Log.d("SARAWAKCLUBLOG", "unsubscribe private Topics tp_private");
    }
}
