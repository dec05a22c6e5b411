/*
 * Runs a sign-up screen that takes a username and password, checks both are non-empty, asks the
 * user to accept terms in a custom dialog, and then registers the account with a server. On OK,
 * registerAsync shows a modal spinner and calls registerNewUser on a worker thread. That method
 * sends the Base64-encoded username in the URL query and the md5 helper's output as a form body.
 * It parses the JSON reply into the registerStatus, registerMessage and registerUsrID fields.
 * onPostExecute then reads registerStatus on the UI thread to show either a success dialog, which
 * leads to ActivityCheckIn, or a failure toast.
 */
package com.beldevio.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class ActivityRegister extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy, so the handle lives exactly as long as the
     * activity.
     */
    private SQLiteDatabase mydb;
    private Button reg_button, cancel_button;
    private EditText fullname, username, email, mobile, memberid, password;
    PermissionHandler pHandler = new PermissionHandler();
    private UtilitiesHandler utilitiesHandler;

    private String currentUser = "", currentPass = "", currentID = "", currentSession = "", currentMID = "";
    /**
     * Written by registerNewUser on the worker thread and read by onPostExecute on the UI thread;
     * AsyncTask runs doInBackground before onPostExecute, so the reader sees the write. They keep
     * their values between attempts, so a failed request leaves whatever the previous attempt
     * stored, or "" on the first try.
     */
    String registerStatus ="", registerMessage = "", registerUsrID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Opens the private database beldevio_db, creating it on first use.
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

        // Lifts all StrictMode thread checks for the thread that runs onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        utilitiesHandler = new UtilitiesHandler(this);
        View view = findViewById(R.id.register_main);
        // Any touch on the root view hides the soft keyboard; returning false leaves the event
        // unconsumed, so child views still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                utilitiesHandler.hideKeyboard(v);
                return false;
            }
        });

        username = findViewById(R.id.reg_username);
        password = findViewById(R.id.reg_password);

        reg_button = findViewById(R.id.register_button);
        // A click only validates input; the network request waits for OK in the terms dialog.
        reg_button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                register();
            }
        });

        //back button
        cancel_button = findViewById(R.id.logout_btn);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen the same way the system back action does.
                onBackPressed();
            }
        });
    }

    //press reg buttom
    private void register(){
        // Password is checked before username, so with both empty only the password toast appears.
        // Input is not trimmed, so whitespace alone passes.
        if(password.getText().toString().equals("")){
            Toast.makeText(this, "Please Fill In Password", Toast.LENGTH_SHORT).show();
        }else if(username.getText().toString().equals("")){
            Toast.makeText(this, "Please Fill In Username", Toast.LENGTH_SHORT).show();
        } else {
            termsnconsAgree(this);
        }

    }

    private void termsnconsAgree(final Context c){

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();

        final TextView title_lbl = layout.findViewById(R.id.dialog_title);
        final TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button cancel_btn = layout.findViewById(R.id.ccl_btn);
        cancel_btn.setVisibility(View.VISIBLE);

        title_lbl.setText("Terms and Condition");
        msg_lbl.setText("By clicking OK, you agree to our Terms of Service and Privacy Policy.");

        // Dismissing first keeps the terms dialog from staying under the progress spinner that
        // registerAsync opens.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
                // A fresh task is built on each press because an AsyncTask instance can be
                // executed only once.
                new registerAsync().execute();

            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }
        });

        alertDialog.show();

    }

    private void registerNewUser(){
        // Runs on the AsyncTask worker thread, so every toast below is posted with runOnUiThread.
        // Without a network connection it only shows a toast and leaves the register fields
        // unchanged.
        if (pHandler.isNetworkConnected(this)) {

            String str_username = username.getText().toString();
            // The server receives the md5 helper's output in place of the typed password.
            String str_password = utilitiesHandler.md5(password.getText().toString());
            try {
                // The UTF-8 bytes are Base64-encoded without padding and then URL-encoded in the
                // query, since Base64 output can contain '+' and '/'. If encoding throws, the
                // plain username is sent instead.
                str_username = Base64.encodeToString(str_username.getBytes("UTF-8"), Base64.NO_PADDING);
            }catch(UnsupportedEncodingException e){
                Log.e("Error", "Encoding"+e);
            }

            Log.d("RegisterAccount", "username: " + username.getText().toString());
            // The endpoint is two string resources plus a fixed path, with the username carried in
            // the query.
            String registerUrl = getString(R.string.url_address_lh)
                    + getString(R.string.url_main_ver)
                    + "private/register.php?u="+ URLEncoder.encode(str_username);
            // the query is left out of the log; the password hash goes in the POST body below
            Log.d("RegisterAccount", "Url: " + registerUrl.substring(0, registerUrl.indexOf('?')));
            try {
                URL url = new URL(registerUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Enabling output makes HttpURLConnection send a request body, which turns the
                // request into a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream oStream = conn.getOutputStream();
                // The body is the single form field p. Writing and closing the stream before
                // getInputStream sends the request, and getInputStream throws IOException on an
                // HTTP error status.
                oStream.write(("p=" + URLEncoder.encode(str_password)).getBytes("UTF-8"));
                oStream.close();
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("BeldeVio", "Connected Server");
                StringBuilder strBuild = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }

                String jsonStr = strBuild.toString();

                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());

                Log.d("BeldeVio", "Disconnected Server");
                Log.d("BeldeVio", "Json Object: " + jsonStr);

                JSONObject jObject = new JSONObject(jsonStr);
                // The reply must be an object whose "register" key holds an array. A missing key
                // or malformed JSON throws JSONException, which falls to the generic catch below
                // and shows "Connection Fail".
                JSONArray jArray = jObject.getJSONArray("register");

                // Each element overwrites all three fields, so with several entries the last one
                // wins. An element missing a key is logged and skipped, but keys read before the
                // failure are already stored: an entry with status and message but no usr_id still
                // updates status and message.
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject registerObject = jArray.getJSONObject(i);

                        registerStatus = registerObject.getString("status");
                        registerMessage = registerObject.getString("message");
                        registerUsrID = registerObject.getString("usr_id");

                    } catch (JSONException e) {
                        Log.d("BeldeVio", "Json error" + e);
                    }
                }
            }catch (MalformedURLException e) {
                Log.e("BeldeVio", "URL Malformed ", e);
                e.printStackTrace();
                // Runs in doInBackground, so the toast is posted to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } catch (ProtocolException e) {
                Log.e("BeldeVio", "Protocal Exception ", e);
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } catch (IOException e) {
                Log.e("BeldeVio", "IO Exception ", e);
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } catch (Exception e) {
                Log.e("BeldeVio", "Exception ", e);
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }

        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "Please turn on Network Connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The cancel button is hidden, so OK is the only way out. After a 1000 ms delay it opens
     * ActivityCheckIn and finishes this activity, so back does not return to the sign-up form.
     */
    private void showResult(final Context c){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();

        final TextView title_lbl = layout.findViewById(R.id.dialog_title);
        final TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button cancel_btn = layout.findViewById(R.id.ccl_btn);
        cancel_btn.setVisibility(View.GONE);

        title_lbl.setText("Registration Successful.");
        msg_lbl.setText("You can now login. ");

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                // The no-argument Handler binds to the current thread's looper; this click runs on
                // the UI thread, so the delayed runnable does too.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent (ActivityRegister.this, ActivityCheckIn.class);
                        startActivity(i);
                        finish();
                    }
                },1000);

            }
        });

        alertDialog.show();
    }

    /**
     * Results reach onPostExecute through activity fields rather than the Void result. The String
     * parameters are never supplied.
     */
    public class registerAsync extends AsyncTask<String, Integer, Void>
    {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("BeldeVioSync", "PreExecute Start");
            pDialog = new ProgressDialog(ActivityRegister.this);
            pDialog.setTitle("Registering");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the spinner blocks input until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();
            Log.d("BeldeVioSync", "PreExecute Completed");
        }
        @Override
        protected Void doInBackground(String... strings) {
            registerNewUser();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            pDialog.dismiss();
            // Only the exact status "YES" counts as success. Anything else, including the empty
            // status after a failed request, shows the toast with registerMessage appended, which
            // may be empty.
            if(registerStatus.equals("YES")){
                showResult(ActivityRegister.this);
            } else{
                Toast.makeText(ActivityRegister.this, " Registration Fail. " + registerMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the database opened in onCreate.
        mydb.close();
    }

}
