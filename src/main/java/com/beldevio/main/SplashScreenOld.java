/*
 * Builds the splash screen and readies the shared local database, all on the UI thread. onCreate
 * loads the logo and background with Glide, opens beldevio_db, creates mst_user_setting if it is
 * absent and inserts a default row only when the table has none, then hands the database name to
 * user_database_init.init_now. The table step runs before init_now, and init_now runs even when
 * the database failed to open.
 */
package com.beldevio.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

/**
 * Prepares the local "beldevio_db". The settings table is created and, on first run, seeded
 * with a single logged-out row, which screens such as TabVoucher read as the first row.
 */
public class SplashScreenOld extends Activity{

    PermissionHandler pHandler = new PermissionHandler();
    private UtilitiesHandler uHandler;

    private ImageView logo, bg;
    SQLiteDatabase myUserDB;

    boolean isLogin;
    String loginStatus, currentid, currentUserFullname, currentName, currentSession, currentIsLogin;

    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        uHandler = new UtilitiesHandler(SplashScreenOld.this);

        //Initialize Logo and Background Image
        logo = findViewById(R.id.splash_logo);
        GlideApp.with(this).load(R.drawable.logo).centerInside().into(this.logo);

        bg = findViewById(R.id.splash_bg);
        GlideApp.with(this).load(R.drawable.beldevio_bg).centerInside().into(this.bg);

        uHandler = new UtilitiesHandler(SplashScreenOld.this);

        // Every screen opens the same database by this name.
        myUserDB = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

        //Turn off Strict Mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Lifting the thread policy lets the database calls below run on the main thread without
        // StrictMode penalties.
        StrictMode.setThreadPolicy(policy);

        if (myUserDB.isOpen()) {

            // IF NOT EXISTS lets this statement run on every launch without error and without
            // touching existing rows; id is an INTEGER PRIMARY KEY, so SQLite assigns it on
            // insert, and every other column defaults to the empty string.
            String userCreateTable = "CREATE TABLE IF NOT EXISTS mst_user_setting ( " +
                    "id INTEGER  PRIMARY KEY ASC, " +
                    "user_id VARCHAR default '', " +
                    " session_id VARCHAR default '', " +
                    " user_name VARCHAR default '', " +
                    " user_email VARCHAR default '', " +
                    " fcm_token VARCHAR default '', " +
                    " bill_to_name VARCHAR default '', " +
                    " bill_to_address VARCHAR default '', " +
                    " user_is_login VARCHAR default '', " +
                    " user_fullname VARCHAR default '', " +
                    " user_gender VARCHAR default '', " +
                    " user_dob VARCHAR default '', " +
                    " user_cover_url VARCHAR default '' " +
                    ");";

            Log.d("sarawakclubsplashscreen", "Creating database");
            myUserDB.execSQL(userCreateTable);

            final Cursor dt = myUserDB.rawQuery("select * from mst_user_setting ", null);
            // A null cursor or a failed moveToFirst means the table has no rows, the first-run
            // case; this code adds at most one row, and only to an empty table, so later launches
            // keep the stored row.
            if ((dt == null || !dt.moveToFirst())) {
                Log.d("sarawakclubsplashscreen", "inserting database");
                // The seeded row leaves every text column empty except user_is_login, which is
                // 'NO', marking a logged-out user.
                String insertUserQuery = "insert into mst_user_setting ( " +
                        "  user_id , " +
                        "  session_id , " +
                        "  user_name , " +
                        "  user_email , " +
                        "  fcm_token , " +
                        "  bill_to_name , " +
                        "  bill_to_address , " +
                        "  user_is_login , " +
                        "  user_fullname , " +
                        "  user_gender , " +
                        "  user_dob , " +
                        "  user_cover_url " +
                        "   ) values ( " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " 'NO', " +
                        " '', " +
                        " '', " +
                        " '', " +
                        " '' " +
                        "  );";

                myUserDB.execSQL(insertUserQuery);
            }
            // The cursor is closed only after the emptiness check and any insert, on both
            // branches.
            if (dt != null)
                dt.close();
        } else {
            Log.e("SQLite","Error connecting database");
        }
        // Runs whether or not the database opened, and uses the application context rather than
        // the activity.
        user_database_init init =new user_database_init(getApplicationContext());
        init.init_now("beldevio_db");
    }
}
