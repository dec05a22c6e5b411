/*
 * Shows a branded splash screen, then routes the user to either the main screen or the check-in
 * screen based on the login row stored in the local "beldevio_db" SQLite database. onCreate
 * initialises the database, then retrieveLoginUser reads the first mst_user_setting row into the
 * current* fields. A stored YES flag leads to checkSessionAvailability, which uses currentid and
 * currentSession. A valid session starts getUserProfileAsync to refresh the profile, and the
 * redirect waits for that task. In parallel, the FCM instance token is fetched and inserted into
 * mst_fcm_token, and the public topic is subscribed.
 */
package com.beldevio.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {
    /**
     * Delay in milliseconds before every redirect, so 2000 keeps the splash visible for two
     * seconds.
     */
    private static int SPLASH_TIME_OUT = 2000;

    /**
     * Only used for the network check that runs before the session lookup.
     */
    PermissionHandler pHandler = new PermissionHandler();
    private UtilitiesHandler uHandler;
    private ProgressDialog updateProgressDialog;
    private ImageView logo;
    private ImageView bg;
    boolean isLogin;
    /**
     * Filled from the first mst_user_setting row by retrieveLoginUser. currentid and
     * currentSession are the pair sent to the session check and to the profile URL.
     */
    String currentid;
    String currentSession;
    String currentName;
    String currentIsLogin;
    String currentUserFullname;
    String currentUserEmail;
    String currentUserGender;
    String currentUserNation;
    String currentUserMobile;
    String currentUserDOB;
    String currentUserStatus;
    String currentUserPhoto;
    /**
     * Opened in retrieveLoginUser and reused by the session updates, the profile writes and
     * onDestroy, so retrieveLoginUser must run before any of them.
     */
    SQLiteDatabase myUserDB;
    /**
     * Separate handle used only by the FCM token callback.
     */
    SQLiteDatabase mydb;
    String fcmToken;
    FirebaseTopicHandler fHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The result is only logged; routing does not depend on it.
        if (haveNetwork()) {
            Log.d("SARAWAKCLUBLOG", "Connected to internet");
        } else {
            Log.d("SARAWAKCLUBLOG", "NO INTERNET");
        }

        // Public Topic
        // General updates that are available for public
        fHandler = new FirebaseTopicHandler(this);
        uHandler= new UtilitiesHandler(this);

        logo = findViewById(R.id.splash_logo);
        GlideApp.with(this)
            .load(R.drawable.image)
            .centerInside()
            .into(logo);

        bg = findViewById(R.id.splash_bg);
        GlideApp.with(this)
                .load(R.drawable.gradient_2)
                .centerInside()
                .into(bg);

        uHandler = new UtilitiesHandler(this);

        // Reset so that these fields are empty strings rather than null when mst_user_setting has
        // no row.
        currentid = "";
        currentSession = "";
        currentName = "";
        currentIsLogin = "";

        //Database
        new user_database_init(getApplicationContext()).init_now("beldevio_db");
        {
            // Runs after the database initialiser so that mst_user_setting exists when it is
            // queried; this call also schedules the redirect.
            retrieveLoginUser();
        }
        // Assigned before the listener is registered, so it is already set when onComplete runs
        // later.
        mydb = openOrCreateDatabase("beldevio_db",
                Context.MODE_PRIVATE,
                null);
        // Lets disk and network calls on the main thread pass StrictMode for this thread; the
        // database work in this activity runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The token arrives asynchronously, so onComplete may run after onCreate has returned.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure nothing is stored and the fetch is not retried here.
                        if (!task.isSuccessful()) {
                            Log.w("FIREBASE", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        fcmToken = task.getResult().getToken();
                        // Log
                        String msg = getString(R.string.msg_token_fmt, fcmToken);
                        Log.d("SARAWAKCLUBLOG", msg);
                        // Adds a new row for each token received, binding the token as a
                        // parameter.
                        mydb.execSQL("INSERT INTO mst_fcm_token (fcm_token) VALUES (? );", new Object[]{fcmToken});
                        Log.d("SARAWAKCLUBLOG","insert to db : "+fcmToken);
                    }
                });

        // The general topic is subscribed on every launch, whatever the login state.
        fHandler.subscribeTopics();
    }


    public void runtimeEnableAutoInit() {
        // Enable FCM auto-init via runtime flag.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Reads only the first row. A flag of exactly "YES" hands off to checkSessionAvailability. Any
     * other value, or an empty table, schedules a redirect to ActivityCheckIn after
     * SPLASH_TIME_OUT.
     */
    private void retrieveLoginUser() {
        myUserDB = openOrCreateDatabase("beldevio_db",
                Context.MODE_PRIVATE,
                null);
        String selectQuery =
                "SELECT * FROM " + "mst_user_setting";

        Cursor cursor = myUserDB.rawQuery(selectQuery,
                null);
        Log.d("SplashScreenOld","get user info from database");
        // An empty table takes the else branch below and goes straight to check-in.
        if (cursor != null && (cursor.getCount() > 0)) {
            //At least one row returned
            cursor.moveToFirst();
            currentid = cursor.getString(cursor
                    .getColumnIndex("user_id"));
            currentSession = cursor.getString(cursor
                    .getColumnIndex("session_id"));
            currentName = cursor.getString(cursor
                    .getColumnIndex("user_name"));
            currentIsLogin = cursor.getString(cursor
                    .getColumnIndex("user_is_login"));
            currentUserFullname = cursor.getString(cursor
                    .getColumnIndex("user_fullname"));
            Log.d("SplashScreenOld",currentIsLogin+" and the fullname: "+currentUserFullname);

            // The comparison is case-sensitive, so a stored "yes" takes the check-in path.
            if(currentIsLogin.equals("YES"))
            {
                Log.d("SplashScreenOld","currentLogin = YES");
                checkSessionAvailability();
            }
            else{
                Log.d("SplashScreenOld","currentLogin = NO");
                // Runs on the main looper after the delay; finish() removes the splash from the
                // back stack, so Back does not return to it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SplashScreenOld","Redirect to Check Activity");
                        Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_TIME_OUT);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("SplashScreenOld","Redirect to Check Activity");
                    Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }

        //clean up code
        while (!cursor.isAfterLast()) {
            Log.e("SplashScreenOld",
                    DatabaseUtils.dumpCurrentRowToString(cursor));
            cursor.moveToNext();
        }
        if (cursor != null)
            cursor.close();

    }


    /**
     * Without a network it only shows a toast and schedules no redirect, so the splash stays on
     * screen. With a network, uHandler decides whether the stored id and session are still valid.
     */
    private void checkSessionAvailability(){
        if(!pHandler.isNetworkConnected(getApplicationContext())){
            Toast.makeText(this,"Please turn on Network Connection",Toast.LENGTH_SHORT).show();
        }else{
            if(uHandler.CheckSessionAvailability(currentid, currentSession))
            {
                Log.d("SplashScreenOld","Login Status: True");
                // The profile fetch runs in the background. The redirect below waits for it to
                // finish, so its dialog is dismissed and its writes are done before onDestroy.
                final AsyncTask<Void, Void, Void> profileTask = new getUserProfileAsync().execute();
                // Written on the main thread while the profile task may be writing to the same
                // handle in the background.
                myUserDB.execSQL("UPDATE mst_user_setting SET user_is_login = 'YES' WHERE user_id = ?", new Object[]{currentid});
                // Notification: Private topic
                fHandler.subscribePrivateTopic();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 100 ms after the first 2000 ms delay. For example, if the
                        // fetch takes 2350 ms, the checks at 2000, 2100, 2200 and 2300 ms repost,
                        // and the redirect happens at about 2400 ms.
                        if (profileTask.getStatus() != AsyncTask.Status.FINISHED) {
                            new Handler().postDelayed(this, 100);
                            return;
                        }
                        Log.d("SplashScreenOld","Redirect to MainActivity");
                        Intent i = new Intent(ActivitySplash.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_TIME_OUT);

            }else{
                Log.d("SplashScreenOld","Login Status: False ");
                // Clears the flag so that the next launch takes the check-in path without calling
                // the session check.
                myUserDB.execSQL("UPDATE mst_user_setting SET user_is_login = 'NO' WHERE user_id = ?", new Object[]{currentid});
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SplashScreenOld","Redirect to Check Activity");
                        Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_TIME_OUT);
            }
        }
    }


    /**
     * Runs on the AsyncTask worker thread. It sends a GET to profile.php with the user id and
     * session as u and s, reads the whole body into one string and parses it as JSON. On a YES
     * status it copies the profile into the fields and into mst_user_setting. Every exception is
     * logged and swallowed.
     */
    private boolean getUserProfile() {


        HttpURLConnection conn = null;
        InputStream iStream = null;
        String result = "";
        String loginmessage = "";
        String loginstatus = "";
        StringBuilder strBuild = new StringBuilder();

        // The address is built from two string resources plus a fixed path.
        String baseUrl = getString(R.string.url_address_lh)+getString(R.string.url_main_ver)+"private/profile.php";
        String favUrl = baseUrl+"?u="+currentid+"&s="+currentSession;


        try{
            // Log without the session id
            Log.d("Url=", baseUrl);
            URL url = new URL(favUrl);
            conn = (HttpURLConnection) url.openConnection();
            // For error status codes HttpURLConnection throws an IOException here, which the
            // IOException branch below catches.
            iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            String line;
            while ((line = bReader.readLine()) != null){
                strBuild.append(line);
            }
            result = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            JSONObject jObject = new JSONObject(result);

            //login
            JSONArray jlogin = jObject.getJSONArray("session");
            // With several session entries, only the last status and message are kept.
            for (int i=0; i < jlogin.length(); i++){
                JSONObject loginObject = jlogin.getJSONObject(i);
                loginstatus = loginObject.getString("status");
                loginmessage = loginObject.getString("message");
            }

            //Check if login status is NO
            if(loginstatus.equals("NO")) {
                Log.d("SplashScreenProfile ", "status: " + loginstatus + " message: " + loginmessage);

            }
            //If the login status is YES
            else if(loginstatus.equals("YES")){
                Log.d("SplashScreenProfile ", "status: " + loginstatus + " message: " + loginmessage);

                JSONArray jProfile = jObject.getJSONArray("profile");
                for (int i=0; i < jProfile.length(); i++){
                    JSONObject profileObject = jProfile.getJSONObject(i);
                    // currentid is replaced by the server's id, which then becomes the WHERE key.
                    // A row stored under a different id would not match.
                    currentid = profileObject.getString("id");
                    currentName = profileObject.getString("username");
                    currentUserFullname = profileObject.getString("full_name");
                    currentUserEmail = profileObject.getString("email");
                    currentUserGender = profileObject.getString("gender");
                    currentUserNation = profileObject.getString("nation");
                    currentUserMobile = profileObject.getString("mobile_num");
                    currentUserDOB = profileObject.getString("dob");
                    currentUserStatus = profileObject.getString("status");
                    currentUserPhoto = profileObject.getString("cover_photo");

                    Log.d("SplashScreenProfile", String.valueOf(jProfile));

                    // Three separate statements: if one of them throws, the update stops there and
                    // the catch below logs it.
                    myUserDB.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{currentUserFullname, currentid});
                    myUserDB.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{currentUserEmail, currentid});
                    myUserDB.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{currentUserPhoto, currentid});

                    Log.d("SplashScreenProfile","Updated the user details from online into DB");
                }

            }
        }catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Shows a non-cancelable spinner on the UI thread, calls getUserProfile on a worker thread,
     * then dismisses the spinner. Its FINISHED status is what the MainActivity redirect waits for.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ActivitySplash.this);

            //set view of progress dialog
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it while the fetch is running.
            progressDialog.setCancelable(false);

            //set style of progress dialog
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            //finally show the progress dialog
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            status = getUserProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask marks itself FINISHED only after onPostExecute returns, so the polling
            // redirect never starts MainActivity while this dialog is still showing.
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }
    }



    /**
     * Checks every entry from getAllNetworkInfo and returns true if any WIFI or MOBILE entry is
     * connected. Other types, such as ethernet, do not count.
     */
    private boolean haveNetwork() {
        boolean have_WIFI = false;
        boolean have_MobileData = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo info:networkInfos){
            String connectionname = info.getTypeName();
            Log.d("connection",connectionname);
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
                if (info.isConnected()) {
                    have_WIFI = true;
                }
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    have_MobileData = true;

        }
        return have_WIFI||have_MobileData;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // myUserDB is assigned by retrieveLoginUser during onCreate, so it is non-null by the time
        // this runs.
        if (myUserDB.isOpen()) {
            myUserDB.close();
        }
    }
}
