/*
 * Signs a member in against a remote server, and also offers guest entry, registration and a
 * password reset request. The login button checks the fields, copies them into currentUsername and
 * currentPass, and runs SyncNormLogin; its background step calls signInProcess and then, on
 * success, getUserProfile. These steps talk through activity fields (is_login_success,
 * login_title, status_message, currentid, newSession) that onPostExecute reads once the task ends.
 * signInProcess writes the user row into the local mst_user_setting table and getUserProfile fills
 * in its profile columns, so the profile step depends on the row and session that the login step
 * produced.
 */
package com.beldevio.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCheckIn extends AppCompatActivity {

    private static int TIME_OUT = 2000;
    private Button btnLoginReg, btnRegister, btnForgetPassword;
    TextInputEditText txtUsername, txtPass;
    Button loginGuestBtn;
    private ProgressDialog updateProgressDialog;

    // Value Preparation
    String newUsername = "", newPass = "";
    /**
     * Device push token read from mst_fcm_token in signInProcess; it stays empty when that table
     * has no row and is then sent as an empty ft parameter.
     */
    String thisToken = "";

    SQLiteDatabase mydb;
    PermissionHandler pHandler = new PermissionHandler();
    FirebaseTopicHandler fhandler;
    private UtilitiesHandler uHandler;
    String login_title;
    /**
     * Result flags written on the worker thread by signInProcess and getUserProfile and read by
     * SyncNormLogin.onPostExecute after the task finishes; login_title and status_message fill the
     * failure dialog in showResult.
     */
    boolean is_login_success = false;
    String status_message = "";
    /**
     * Values parsed from the login response; currentid and newSession later key the local user row
     * and the profile request.
     */
    String currentLoginStatus,currentAccStatus, currentid,newSession;
    String currentUserName,currentUserMID, currentUserFullname,currentUserEmail,
            currentUserGender,currentUserNation,currentUserMobile,currentUserDOB,
            currentUserStatus,currentUserPhoto, currentUserLogin;
    /**
     * currentUsername keeps the plain name because signInProcess overwrites newUsername with its
     * Base64 form before building the request.
     */
    String currentUsername, currentPass,currentUserSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        // Opens the local database before any handler that queries it can run; onResume and
        // onDestroy rely on mydb being non-null afterwards.
        initDB();

        fhandler = new FirebaseTopicHandler(this);
        uHandler = new UtilitiesHandler(this);

        updateProgressDialog = new ProgressDialog(getBaseContext());
        updateProgressDialog.setTitle("Please Wait");
        updateProgressDialog.setMessage("Signing in...");
        updateProgressDialog.setCancelable(false);


        txtUsername = findViewById(R.id.edit_username);
        txtPass = findViewById(R.id.edit_password);


        // Hide Keyboard when touching background
        View view = findViewById(R.id.login_main);
        // Returning false leaves the touch unconsumed, so the event still reaches other handlers
        // after the keyboard is hidden.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                uHandler.hideKeyboard(v);

                return false;
            }
        });

        btnLoginReg = findViewById(R.id.check_login);
        btnForgetPassword = findViewById(R.id.btn_forget_password);
        btnRegister = findViewById(R.id.check_register);
        loginGuestBtn = findViewById(R.id.guest_login_btn);

        // Only the background drawable becomes fully transparent; the button's label and click
        // handling are unaffected.
        btnRegister.getBackground().setAlpha(0);

        btnLoginReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newUsername = txtUsername.getText().toString();
                newPass = txtPass.getText().toString();

                // matches("") is true only for the empty string, so a value made of spaces passes
                // this check and is sent to the server.
                if (newUsername.matches("")) {
                    Toast.makeText(getBaseContext(), "Username is empty", Toast.LENGTH_LONG).show();
                    txtUsername.requestFocus();
                } else if (newPass.matches("")) {
                    Toast.makeText(getBaseContext(), "Password is empty", Toast.LENGTH_LONG).show();
                    txtPass.requestFocus();
                } else {
                    // The inputs are copied before the task starts because the task reads these
                    // fields from its worker thread rather than taking parameters.
                    currentUsername = newUsername;
                    currentPass = newPass;
                    new SyncNormLogin().execute();
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The register screen starts without finishing this one, so going back returns
                // here.
                Intent i = new Intent(ActivityCheckIn.this, ActivityRegister.class);
                startActivity(i);
            }
        });

        loginGuestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest entry skips the server: MainActivity receives loginStatus NO and
                // loginGroup guest, and finish removes this screen from the back stack.
                Intent i = new Intent(ActivityCheckIn.this, MainActivity.class);
                i.putExtra("loginStatus", "NO");
                i.putExtra("loginGroup", "guest");
                startActivity(i);
                finish();
            }
        });

        btnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPasswordDialog();
            }
        });
    }

    private void initDB() {
        // For HTTP Connection Strict Mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts the main-thread network restriction for this thread's policy; the login
        // requests themselves are made from AsyncTask worker threads.
        StrictMode.setThreadPolicy(policy);

        // MODE_PRIVATE keeps beldevio_db readable only by this app; the queries below assume
        // mst_fcm_token and mst_user_setting already exist in it.
        mydb = ActivityCheckIn.this.openOrCreateDatabase("beldevio_db", MODE_PRIVATE, null);

    }


    private void signInProcess() {
        // Without a connection nothing is sent and the result fields keep their earlier values, so
        // onPostExecute acts on those; on a first attempt is_login_success is false and the
        // failure dialog follows the toast.
        if (pHandler.isNetworkConnected(ActivityCheckIn.this)) {

            String jobj;
            // Retrieve Token for this device
            Cursor cursor = mydb.rawQuery("SELECT * FROM mst_fcm_token", null);
            // If the table holds several rows, only the first row's fcm_token is used.
            if (cursor != null && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                thisToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
                Log.d("SARAWAKCLUBLOG", "get from db  and the token is : "+thisToken);

            }
            if (cursor != null)
                cursor.close();

            // The password is hashed by uHandler.md5 before leaving the device, and only this hash
            // is sent, in the POST body below.
            String hashedPassword = uHandler.md5(newPass);


            try {
                byte[] encodeValue = newUsername.getBytes("UTF-8");

                // NO_PADDING drops the trailing '=' characters; a 2-byte name such as "ab" would
                // otherwise end in one '='. From here newUsername holds the encoded form, which is
                // why the plain name was kept in currentUsername.
                newUsername = Base64.encodeToString(encodeValue, Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                Log.e("Error", "Encoding" + e);
            }

            // u carries the encoded username and ft the device token, both URL-encoded; the two
            // string resources supply the prefix ahead of the script path.
            String loginCheckUrl = getString(R.string.url_address_lh) +
                    getString(R.string.url_main_ver) +
                    "private/login.php?u=" + URLEncoder.encode(newUsername) + "&ft=" + URLEncoder.encode(thisToken);

            Log.d("SARAWAKCLUBLOG", "Sending login check request");
            try {
                Log.d("SARAWAKCLUBLOG", "Connecting Server");
                URL url = new URL(loginCheckUrl);

                // Read JSON response and print
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The password hash goes in the POST body, not in the URL
                conn.setDoOutput(true);
                // With doOutput set, HttpURLConnection sends the request as a POST, and the form
                // content type lets the server read p as a form field.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream oStream = conn.getOutputStream();
                oStream.write(("p=" + URLEncoder.encode(hashedPassword)).getBytes("UTF-8"));
                oStream.close();
                // getInputStream completes the request and throws IOException on a failed
                // connection or an HTTP error status, which lands in the catch blocks below.
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("SARAWAKCLUBLOG", "Connected Server");

                StringBuilder strBuild = new StringBuilder();
                String line;

                // readLine strips line breaks, so the buffer ends up with the response lines
                // joined into one string.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }
                // Clean up
                jobj = strBuild.toString();
                conn.disconnect();
                iStream.close();
                strBuild.delete(0,strBuild.length());
                Log.d("SARAWAKCLUBLOG", "Disconnected Server");

                Log.d("SARAWAKCLUBLOG", "Json Object received");
                JSONObject jObject = new JSONObject(jobj);
                // Expects an object holding a login array; if the array is missing, JSONException
                // reaches the generic catch and is reported as Connection Fail.
                JSONArray jArray = jObject.getJSONArray("login");

                // Every element overwrites currentAccStatus, so the last element's message decides
                // the outcome, while status, usr_id and session are taken only from elements whose
                // message is Active. With an empty array currentAccStatus keeps its earlier value,
                // and on a first attempt that null makes the equals call below throw into the
                // generic catch.
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject ajObject = jArray.getJSONObject(i);
                        currentAccStatus = ajObject.getString("message");
                        if (currentAccStatus.equals("Active")) {

                            currentLoginStatus = ajObject.getString("status");
                            currentid = ajObject.getString("usr_id");
                            newSession = ajObject.getString("session");

                        }
                    } catch (JSONException e) {
                        Log.d("SARAWAKCLUBLOG", "Json error" + e);
                    }
                }

                // Any message other than Active is shown as the failure text exactly as the server
                // sent it.
                if (currentAccStatus.equals("Active")) {

                    // Only a YES status replaces the stored user: the table is emptied so it holds
                    // a single row, then the id, plain username, login flag and session are
                    // inserted.
                    if (currentLoginStatus.matches("YES")) {
                        // start subcribing to firebase topic
                        fhandler.subscribePrivateTopic();

                        Log.d("SARAWAKCLUBLOG", "Inserting Data Into SQL DB");
                        mydb.execSQL("DELETE FROM mst_user_setting");
                        mydb.execSQL("INSERT INTO mst_user_setting (user_id,user_name,user_is_login,session_id) VALUES (?, ?, ?, ?);",
                                new Object[]{currentid, currentUsername, currentLoginStatus, newSession});
                    }

                    String insertedLoginStatus = "";
                    // Reads the flag back for currentid to confirm the write; when the status was
                    // not YES this call inserted nothing, so the comparison succeeds only if an
                    // existing row already holds that status.
                    Cursor cursorInsertedItem = mydb.rawQuery("SELECT user_is_login FROM mst_user_setting WHERE user_id = ?", new String[]{currentid});

                    if ((cursorInsertedItem != null) && (cursorInsertedItem.moveToFirst())) {
                        insertedLoginStatus = cursorInsertedItem.getString(0);
                    }
                    if (cursorInsertedItem != null)
                        cursorInsertedItem.close();

                    // On a mismatch is_login_success becomes false, but login_title and
                    // status_message are left as they were, so the dialog shows whatever those
                    // fields last held.
                    if (insertedLoginStatus.equals(currentLoginStatus)) {

                        is_login_success = true;
                        login_title = "Login Sucessful";
                        status_message = "Redirecting....";

                    } else {
                        is_login_success = false;

                    }

                } else {
                    is_login_success = false;
                    login_title = "Login Fail";
                    status_message = currentAccStatus;
                }

            } catch (MalformedURLException e) {
                Log.e("SigningIn", "URL Malformed ", e);
                e.printStackTrace();
                is_login_success = false;
                // Every failure path below sets the same Connection Fail text and leaves
                // login_title unchanged.
                status_message = "Connection Fail";
            } catch (ProtocolException e) {
                Log.e("SigningIn", "Protocal Exception ", e);
                e.printStackTrace();
                is_login_success = false;
                status_message = "Connection Fail";
            } catch (IOException e) {
                Log.e("SigningIn", "IO Exception ", e);
                e.printStackTrace();
                is_login_success = false;
                status_message = "Connection Fail";
            } catch (Exception e) {
                Log.e("SigningIn", "Exception ", e);
                e.printStackTrace();
                is_login_success = false;
                status_message = "Connection Fail";
            }
        } else {
            // Called from a background thread, so the toast is posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "Please turn on Network Connection", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Runs the login off the main thread: onPreExecute shows a blocking spinner, doInBackground
     * makes both network calls, and onPostExecute, back on the UI thread, either opens
     * MainActivity or shows the failure dialog.
     */
    public class SyncNormLogin extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("SARAWAKCLUBLOG", "PreExecute Start");
            pDialog = new ProgressDialog(ActivityCheckIn.this);
            pDialog.setTitle("Verifying Login");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it and start a second login while one is
            // running.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setProgress(0);
            pDialog.setMax(0);

            pDialog.show();
            Log.d("SARAWAKCLUBLOG", "PreExecute Completed");

        }


        @Override
        protected Void doInBackground(String... arg0) {

            // signInProcess must run first because getUserProfile uses the currentid and
            // newSession it sets.
            signInProcess();
            // The profile request blocks, so it runs here and not in onPostExecute
            if (is_login_success)
                getUserProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pDialog.dismiss();

            if (is_login_success) {
                Toast.makeText(getBaseContext(), "Welcome back member", Toast.LENGTH_LONG).show();
                // This Handler binds to the main looper because onPostExecute runs on the UI
                // thread; after 1000 ms MainActivity opens without extras and this screen
                // finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(ActivityCheckIn.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 1000);

            } else {

                // Failure shows the dialog built from login_title and status_message.
                showResult(ActivityCheckIn.this);

            }
        }

    }

    /**
     * Single-button dialog: the cancel button is hidden and OK only dismisses it.
     */
    private void showResult(Context c) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button ccl_btn = layout.findViewById(R.id.ccl_btn);
        ccl_btn.setVisibility(View.GONE);

        title_lbl.setText(login_title);
        msg_lbl.setText(status_message);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Hold the last status and message from the session array of the profile response.
     */
    String sessionStatus = "", sessionMessage = "";

    /**
     * Fetches the profile using the id and session from the login response and copies it into the
     * row that signInProcess inserted.
     */
    private void getUserProfile()
    {
        // No output is set on this connection, so it is sent as a GET with currentid and
        // newSession as query parameters.
        String favUrl = getString(R.string.url_address_lh) +
                getString(R.string.url_main_ver) +
                "private/profile.php?u=" + currentid + "&s=" + newSession;
        try {

            Log.d("SARAWAKCLUBLOG", "Requesting user profile");
            URL url = new URL(favUrl);

            // Read JSON response and print
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder strBuild = new StringBuilder();
            String line;

            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            // Clean up
            String jobj = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0,strBuild.length());


            JSONObject jObject = new JSONObject(jobj);

            JSONArray jlogin = jObject.getJSONArray("session");
            // Only the last session element's status and message are kept.
            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject aObject = jlogin.getJSONObject(i);


                sessionStatus = aObject.getString("status");
                sessionMessage = aObject.getString("message");
            }

            // Profile columns change only when the server confirms the session with YES, each
            // through its own UPDATE keyed on currentid; if no row matches, because the login
            // status was not YES, those updates change nothing.
            if (sessionStatus.equals("YES"))
            {
                Log.d("CHECKINNOW ","status: "+sessionStatus+" message: "+sessionMessage);
                JSONArray jProfile = jObject.getJSONArray("profile");
                for (int i = 0; i < jProfile.length(); i++) {
                    JSONObject ajObject = jProfile.getJSONObject(i);


                    currentUserMID = ajObject.getString("member_id");
                    currentUserName = ajObject.getString("username");
                    currentUserFullname = ajObject.getString("full_name");
                    currentUserEmail = ajObject.getString("email");
                    currentUserGender = ajObject.getString("gender");
                    currentUserNation = ajObject.getString("nation");
                    currentUserMobile = ajObject.getString("mobile_num");
                    currentUserDOB = ajObject.getString("dob");
                    currentUserStatus = ajObject.getString("status");
                    currentUserPhoto = ajObject.getString("cover_photo");

                    Log.d("CHECKINNOW", String.valueOf(jProfile));

                }
                // Update all data into sql
                mydb.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{currentUserFullname, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_name = ? WHERE user_id = ?", new Object[]{currentUserName, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{currentUserEmail, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{currentUserPhoto, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_contact = ? WHERE user_id = ?", new Object[]{currentUserMobile, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_gender = ? WHERE user_id = ?", new Object[]{currentUserGender, currentid});
                mydb.execSQL("UPDATE mst_user_setting SET user_dob = ? WHERE user_id = ?", new Object[]{currentUserDOB, currentid});
                Log.d("CHECKINNOW", "Updated the user details from online into DB after login success");

                //shows the inserted detail

                Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    String dbString = DatabaseUtils.dumpCurrentRowToString(cursor);

                    Log.e("CHECKINNOW",dbString);
                    cursor.close();
                }

            }

        } catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            // Failures here set status_message but leave is_login_success true, so onPostExecute
            // still opens MainActivity without the profile columns filled.
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
        }

    }

    //region Forget Pass Dialog
    String fEmail = "",fMemberId = "";

    /**
     * Builds the reset dialog; Proceed needs both fields filled, copies them to fEmail and
     * fMemberId, starts ForgotPasswordAsync and closes the dialog, while Cancel only closes it.
     */
    private void forgetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheckIn.this);

        View view = getLayoutInflater().inflate(R.layout.dialog_forget_password, null);
        // widget binding
        final EditText emailText = view.findViewById(R.id.email);
        final EditText memberIdText = view.findViewById(R.id.member_id);
        Button btnProceed = view.findViewById(R.id.btn_proceed);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        // dialog windows
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();


        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field only has to be non-empty; the values go into fields because the task
                // reads them on its worker thread.
                if (!emailText.getText().toString().equals("") && !memberIdText.getText().toString().equals("")) {
                    fEmail = emailText.getText().toString();
                    fMemberId = memberIdText.getText().toString();
                    new ForgotPasswordAsync().execute();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "Please fill in email and member id to proceed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the email and member id to the reset script and shows the server's message; jsonStr
     * stays empty whenever no body was read, and onPostExecute treats that as failure.
     */
    public class ForgotPasswordAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pDialog;
        String jsonStr = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityCheckIn.this);
            pDialog.setTitle("Verifying Details");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setProgress(0);
            pDialog.setMax(0);

            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a network no request is made and jsonStr stays empty, so onPostExecute also
            // shows its generic failure toast after this one.
            if (pHandler.isNetworkConnected(getApplicationContext())) {
                // Both values are URL-encoded and sent as query parameters of a GET request.
                String urlStr = getString(R.string.url_address_lh) +
                        getString(R.string.url_main_ver) +
                        "private/forget_password.php?e="+ URLEncoder.encode(fEmail) + "&m="+ URLEncoder.encode(fMemberId);
                Log.d("TEST", urlStr);

                try {

                    Log.d("SARAWAKCLUBLOG", "Connecting Server");
                    try {

                        URL url = new URL(urlStr);

                        // Read JSON response and print
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        InputStream iStream = conn.getInputStream();
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                        Log.d("SARAWAKCLUBLOG", "Connected Server");

                        StringBuilder strBuild = new StringBuilder();
                        String line;

                        while ((line = bReader.readLine()) != null) {
                            strBuild.append(line);
                        }
                        // Clean up
                        jsonStr = strBuild.toString();
                        conn.disconnect();
                        iStream.close();
                        strBuild.delete(0,strBuild.length());
                        Log.d("SARAWAKCLUBLOG", "Disconnected Server");

                        Log.d("SARAWAKCLUBLOG", "Json Object: " +jsonStr);

                    } catch (MalformedURLException e) {
                        Log.e("SigningIn", "URL Malformed ", e);
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        Log.e("SigningIn", "Protocal Exception ", e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e("SigningIn", "IO Exception ", e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("SigningIn", "Exception ", e);
                        e.printStackTrace();
                    }
                } catch (Exception q) {
                    Log.e("SigningIn", "Connection Fail: ", q);
                }
            }else {
                // Called from a background thread, so the toast is posted to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Please turn on Network Connection", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty jsonStr means no response was read and gives the generic retry message.
            if(!jsonStr.equals("")) {
                try {
                    JSONObject jObject = new JSONObject(jsonStr);
                    // Expects a forgot_password object holding status and message; status is read
                    // but not used, and if either key is missing JSONException skips the toast.
                    JSONObject forgetPasswordJSON = jObject.getJSONObject("forgot_password");
                    forgetPasswordJSON.getString("status");
                    String msg = forgetPasswordJSON.getString("message");

                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                Toast.makeText(getApplicationContext(), "Unable to reset password. Please try again.", Toast.LENGTH_SHORT).show();
            }
            // Reached after both branches, including a JSON error, because the catch does not
            // return.
            pDialog.dismiss();
        }
    }
    //endregion

    @Override public void onResume() {
        super.onResume();
        // onCreate has already opened mydb; a second handle would never be closed
        if (!mydb.isOpen())
            initDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initDB; together with the check in onResume this keeps a
        // single handle open for the activity's life.
        if (mydb.isOpen())
            mydb.close();

        // Requests finalization and garbage collection; the runtime is free to treat these calls
        // as hints only.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

}
