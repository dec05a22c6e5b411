/*
 * Shows a summary of the facility slot chosen on the previous screen, collects a pax count and
 * remarks, and sends either an enquiry (facility type "3") or a booking to the server with an HTTP
 * GET. onCreate reads the slot from the intent extras and the signed-in user from the local SQLite
 * table mst_user_setting. The submit button starts one of two AsyncTasks. Each task's background
 * method writes its outcome into shared fields (status, is_login, submitStatus, submitMessage,
 * status_message), and onPostExecute reads them back on the UI thread. A rejected session deletes
 * the stored user and returns to ActivityCheckIn, while a server reply is shown by showResult.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBookingSummary extends AppCompatActivity{

    /**
     * Local app database, opened by initDB before any query and closed in onDestroy.
     */
    private SQLiteDatabase mydb;
    /**
     * Filled from the last row of mst_user_setting by getUserDetails, which assigns userID,
     * userSession, userName, userLoginStatus and userFullname. userID and userSession become the u
     * and s query parameters of both requests.
     */
    private String userID, userName, userEmail, userMobile, userFullname, userGender, userDOB, userNation, userLoginStatus, userSession;
    private String userCoverPhoto, userLoginMessage, userStatus;
    FloatingActionButton backButton;
    /**
     * Slot details copied from the intent extras in onCreate. _stime and _etime are "HH:mm:ss"
     * strings used only for display, while the passed_* times are sent to the server.
     */
    String facilityTypeID, _coverPhoto, _selected_facname, _selected_faccode, _selected_session, _selected_subname, _selected_date,  _stime, _etime;
    String passed_start_time, passed_end_time, submitStatus, submitID, submitMessage, submitTitle;
    /**
     * Overwritten by the "_selectedSubID" extra, and set back to "" when an enquiry is submitted.
     */
    String  _selected_subcode="";
    /**
     * Length of the slot in 30-minute units; for example 3 is displayed as "90 minutes".
     */
    int hourgap;
    /**
     * 12-hour display forms of _stime and _etime, such as "2:30 PM".
     */
    String _seleted_s_time, _selected_e_time;
    ImageView _cover;
    Context context;
    Activity activity;
    FirebaseTopicHandler fhandler;
    EditText edit_pax, edit_remark;
    Button submitBtn;
    Spinner spinner;
    String[] numberpax = {"1", "2" , "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
    /**
     * Results shared between the background methods and onPostExecute. status is true only when a
     * reply was read and parsed without an exception. is_login is true only when the session
     * entry's status was "YES".
     */
    String noPax, remarks = "";
    String sessionStatus = "";
    String sessionMessage = "";
    boolean status = false;
    boolean is_login = false;
    String status_message = "";
    private UtilitiesHandler uHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_summary);
        // Sets English as the default locale. The SimpleDateFormat instances below are built
        // without a locale, so they use this default and the AM/PM markers come out in English.
        String languageToLoad = "en";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Must run before getUserDetails, which queries mydb.
        initDB();
        getUserDetails();
        // Kept so that listeners, dialogs and the AsyncTasks can refer back to this activity.
        context = this;
        activity = this;
        fhandler = new FirebaseTopicHandler(this);
        setTitle("Select Time");

        Bundle extras = getIntent().getExtras();
        if(extras != null ) {
            facilityTypeID = extras.getString("facilitytypeID");
            _coverPhoto = extras.getString("_coverPhoto");
            _selected_facname = extras.getString("_selectedFacName");
            _selected_faccode = extras.getString("_selectedFacID");
            _selected_session = extras.getString("_selectedSession");
            _selected_subname = extras.getString("_selectedSubName");
            _selected_subcode = extras.getString("_selectedSubID");
            _selected_date = extras.getString("_selectedDate");
            passed_start_time = extras.getString("_startTime");
            passed_end_time = extras.getString("_endTime");
            // Bundle.getInt returns 0 when the key is absent, which would display "0 minutes".
            hourgap = extras.getInt("hourgap");
            _stime = extras.getString("_sTime");
            _etime = extras.getString("_eTime");
            Log.d("SARAWAKCLUBLOG", "Booking Summary Details : "+ facilityTypeID + " , "+ _selected_facname +" , "+_selected_faccode+" , "+_selected_subname+" , "+_selected_subcode+" , "+_selected_date+" , "+ passed_start_time +" , " + passed_end_time+" , "+_coverPhoto +" , " + hourgap + " ..... " + _stime + " , " + _etime);
        }

        //CONVERT STARTTIME AND ENDTIME
        DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
        // If parsing fails, both times keep this "now" value, so the screen shows the current time
        // instead.
        Date start_time = new Date(); Date end_time = new Date();
        // String.valueOf turns a null extra into "null", which fails to parse and lands in the
        // ParseException catch. A value of "14:30:00" parses and is later formatted as "2:30 PM".
        try { start_time = inputFormatter1.parse(String.valueOf(_stime)); end_time = inputFormatter1.parse(String.valueOf(_etime));} catch (ParseException e) { e.printStackTrace() ;}
        DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
        _seleted_s_time = outputFormatter1.format(start_time);
        _selected_e_time = outputFormatter1.format(end_time);

        uHandler = new UtilitiesHandler(this);
        View v = findViewById(R.id.bg_view);
        // Tapping the background hides the soft keyboard. Returning false lets the touch continue
        // to other handlers.
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                uHandler.hideKeyboard(v);
                return false;
            }
        });

        TextView selected_subFacname = findViewById(R.id.selected_sub);
        TextView selected_date = findViewById(R.id.selected_date);
        TextView selected_s_time = findViewById(R.id.selected_s_time);
        TextView selected_e_time = findViewById(R.id.selected_e_time);
        TextView selected_hours = findViewById(R.id.selected_mins);

        // Type "3" is the enquiry path, and it shows the facility name because no sub-facility
        // name is used for it.
        if(facilityTypeID.equals("3"))
        {
            selected_subFacname.setText(_selected_facname);
        }
        else
        {
            selected_subFacname.setText(_selected_subname);
        }

        selected_date.setText(_selected_date);
        selected_s_time.setText(_seleted_s_time);
        selected_e_time.setText(_selected_e_time);
        // For example, hourgap 4 gives 4 * 30 = "120 minutes".
        selected_hours.setText((hourgap * 30) + " minutes");

        // Replaces the title set earlier in onCreate.
        setTitle("Booking Info");
        TextView title = findViewById(R.id.new_name);
        title.setText(_selected_facname);//Set title for selection
        _cover = findViewById(R.id.new_cover);

        //SET COVER PHOTO
        if (_coverPhoto.equals(""))
        {
            // An empty cover name falls back to the bundled logo. Otherwise the file name is
            // appended to the admin images base URL.
            GlideApp.with(context).load(R.drawable.logo).centerInside().into(_cover);
        }
        else
        {
            String imageUrl = getString(R.string.url_images_admin) +_coverPhoto;
            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(_cover);
        }

        backButton = findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Goes through onBackPressed, which finishes this activity.
                ActivityBookingSummary.this.onBackPressed();
            }});

        edit_pax = findViewById(R.id.edit_pax);
        edit_remark = findViewById(R.id.edit_remarks);
        submitBtn = findViewById(R.id.btn_booknow);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //CHECK IF BOOKING IS ENQUIRY OR NOT
                if (facilityTypeID.equals("3"))
                {
                    //SUBMIT ENQUIRY
                    _selected_subcode = "";
                    // Enquiries skip the confirmation dialog. The pax and remarks are read here so
                    // that the background method sees the values from the moment of the click.
                    noPax = edit_pax.getText().toString();
                    remarks = edit_remark.getText().toString();
                    Log.d("SARAWAKCLUBLOG", "submit now = facname :"+ _selected_facname + " , faccode: "+ _selected_faccode + " , subname: "+ _selected_subname + " , subcode: "+_selected_subcode+" , date: "+_selected_date+" , start time: "+passed_start_time + " , end time:  "+passed_end_time + " , mins:  "+hourgap+" , pax added: "+ noPax+ " , remarks added: "+ remarks);
                    // A fresh task is created on each click, because an AsyncTask instance can be
                    // executed only once.
                    new submitEnquiryAsync().execute();

                }
                else
                {
                    //CREATE DIALOG BEFORE BOOKING
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                    // Confirmation dialog for bookings. Cancel is made visible, and touching
                    // outside does not dismiss the dialog, so only OK or Cancel closes it.
                    View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
                    dialog.setView(layout);
                    final AlertDialog alertDialog = dialog.create();
                    final TextView title_lbl = layout.findViewById(R.id.dialog_title);
                    TextView msg_lbl = layout.findViewById(R.id.dialog_message);
                    Button ok_btn = layout.findViewById(R.id.ok_btn);
                    Button cancel_btn = layout.findViewById(R.id.ccl_btn);
                    cancel_btn.setVisibility(View.VISIBLE);
                    alertDialog.setCanceledOnTouchOutside(false);

                    title_lbl.setText("Confirm Booking");
                    msg_lbl.setText("By clicking OK you agree to the Terms and Conditions.");
                    ok_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                            // Pax and remarks are captured only after the user confirms, just
                            // before submitBooking reads them on the worker thread.
                            noPax = edit_pax.getText().toString();
                            remarks = edit_remark.getText().toString();
                            Log.d("SARAWAKCLUBLOG", "submit now = facname :"+ _selected_facname + " , faccode: "+ _selected_faccode + " , subname: "+ _selected_subname + " , subcode: "+_selected_subcode+" , date: "+_selected_date+" , start time: "+passed_start_time + " , end time:  "+passed_end_time + " , mins:  "+hourgap+" , pax added: "+ noPax+ " , remarks added: "+ remarks);
                            new submitBookingAsync().execute();

                        } });

                    cancel_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                }
            }
        });
    }

    private void initDB() {
        // Permits all operations under StrictMode for this thread, so the database open and the
        // queries run on the main thread here raise no policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Opens the private database file "beldevio_db", creating it if it does not exist.
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails()
    {
        //Getting User details
        String select = "SELECT * FROM mst_user_setting";
        Cursor mCursor = mydb.rawQuery(select, null);
        if (mCursor != null && mCursor.getCount() > 0)
        {
            // When several rows exist, the last one is taken. With no rows, the user fields stay
            // null and are later sent as the text "null" in the URL.
            mCursor.moveToLast();
            userID = mCursor.getString(mCursor.getColumnIndex("user_id"));
            userSession = mCursor.getString(mCursor.getColumnIndex("session_id"));
            userName = mCursor.getString(mCursor.getColumnIndex("user_name"));
            userLoginStatus = mCursor.getString(mCursor.getColumnIndex("user_is_login"));
            userFullname = mCursor.getString(mCursor.getColumnIndex("user_fullname"));
        }
        mCursor.close();
    }

    /**
     * Runs submitBooking off the UI thread behind a progress dialog that cannot be cancelled, then
     * branches on the shared result fields.
     */
    private class submitBookingAsync extends AsyncTask<Void, Void, Void>{
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Submitting..");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread. Its only output is the activity fields it sets, which
            // onPostExecute reads after this returns.
            submitBooking();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // Three outcomes: a parsed reply with a valid session shows the server message, a
            // rejected session logs out, and any exception shows "Connection Fail".
            if (status) {
                if (is_login) {
                    // submitStatus holds the last entry of the "reservation" array, and showResult
                    // uses the same value to decide where OK leads.
                    if (submitStatus.equals("YES")) {
                        submitTitle = "Reservation Submitted";
                        showResult(context);
                    } else {
                        submitTitle = "Reservation Fail";
                        showResult(context);
                    }
                } else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Clears the stored user and the private Firebase topics. It then waits 2000
                    // ms so the toast can be read before the task is cleared and ActivityCheckIn
                    // opens with EXIT set to true.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            // CLEAR_TASK together with NEW_TASK removes every activity in the
                            // current task, so back navigation cannot return to this screen.
                            myIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            myIntent.putExtra("EXIT", true);
                            startActivity(myIntent);
                        }
                    }, 2000);
                }
            } else {
                Toast toast = Toast.makeText(context, "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    private void submitBooking()
    {
        String encodedrmk = "";
        // URLEncoder writes spaces as "+", and these are swapped for "%20". For example, "late
        // arrival" becomes "late%20arrival". A literal "+" is already encoded as "%2B", so the
        // swap does not touch it.
        try {encodedrmk= URLEncoder.encode(remarks, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) {e.printStackTrace();}
        Log.d("SARAWAKCLUBLOG", "encode: "+encodedrmk);
        // Only the remarks are encoded, and the other values are concatenated as they are. ds and
        // de both carry the selected date, so the slot starts and ends on that day. The session
        // parameter carries _selected_session.
        String submiturl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/final_reservation.php?u="+userID+"&s="+userSession+"&ds="+_selected_date+"&ts="+passed_start_time+"&de="+_selected_date+"&te="+passed_end_time+"&fa="+_selected_faccode+"&sb="+_selected_subcode+"&px="+noPax+"&rm="+encodedrmk+"&session="+_selected_session;
        try {
            // Session id is masked so it does not end up in the log
            Log.d("SARAWAKCLUBLOG", submiturl.replace("&s=" + userSession + "&", "&s=***&"));
            URL url = new URL(submiturl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // For HTTP error status codes, getInputStream throws an IOException, which ends in the
            // IOException catch with status false.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARAWAKCLUBLOG", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless for a JSON body.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonS = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");
            // Expected shape is
            // {"session":[{"status","message"}],"reservation":[{"id","status","message"}]}. A
            // missing key or malformed JSON throws a JSONException, which is caught by the generic
            // Exception handler.
            JSONObject jObject = new JSONObject(jsonS);
            JSONArray sessionArray = jObject.getJSONArray("session");
            // If the array has several entries, the last one wins. If it is empty, sessionStatus
            // keeps its previous value, which is "" before the first call and so counts as not
            // logged in.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            // "reservation" is read only when the session is valid. When it is not, status_message
            // carries the server's reason into the logout toast.
            if (sessionStatus.equals("YES")) {
                JSONArray submissionArray = jObject.getJSONArray("reservation");
                for (int s = 0; s < submissionArray.length(); s++) {
                    JSONObject submitObject = submissionArray.getJSONObject(s);
                    submitID = submitObject.getString("id");
                    submitStatus = submitObject.getString("status");
                    submitMessage = submitObject.getString("message");
                }
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
            // Reached only when no exception was thrown, so status true means a reply was received
            // and parsed.
            status = true;
        } catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }


    /**
     * Same flow as submitBookingAsync, but it runs submitEnquiry and uses the enquiry titles for
     * the result dialog.
     */
    private class submitEnquiryAsync extends AsyncTask<Void, Void, Void>{
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Submitting..");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Worker-thread call that communicates only through the shared result fields.
            submitEnquiry();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (status) {
                if (is_login) {
                    // The enquiry reply also reports its outcome inside a "reservation" array,
                    // read by submitEnquiry.
                    if (submitStatus.equals("YES")) {

                        submitTitle = "Enquiry Submitted";
                        showResult(context);
                    }
                    else {
                        submitTitle = "Enquiry Sent Fail";
                        showResult(context);
                    }
                } else {
                    Toast toast = Toast.makeText(context, status_message+". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // The same logout sequence as the booking task: clear the stored user,
                    // unsubscribe, and after 2000 ms clear the task and open ActivityCheckIn.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            myIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            myIntent.putExtra("EXIT", true);
                            startActivity(myIntent);
                        }
                    }, 2000);
                }
            }
            else {
                Toast toast = Toast.makeText(context, "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Mirrors submitBooking but calls submit_enquiry.php, and the URL carries no sb or session
     * parameter. The response is parsed in the same way, including the "reservation" key.
     */
    private void submitEnquiry()
    {
        String encodedrmk = "";
        try {encodedrmk= URLEncoder.encode(remarks, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) {e.printStackTrace();}
        Log.d("SARAWAKCLUBLOG", "encode: "+encodedrmk);
        // Remarks are encoded as in submitBooking, and the other parameters are concatenated
        // unencoded.
        String submiturl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/submit_enquiry.php?u="+userID+"&s="+userSession+"&ds="+_selected_date+"&ts="+passed_start_time+"&de="+_selected_date+"&te="+passed_end_time+"&fa="+_selected_faccode+"&px="+noPax+"&rm="+encodedrmk;
        try {
            // Session id is masked so it does not end up in the log
            Log.d("SARAWAKCLUBLOG", submiturl.replace("&s=" + userSession + "&", "&s=***&"));
            URL url = new URL(submiturl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARAWAKCLUBLOG", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonS = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");
            JSONObject jObject = new JSONObject(jsonS);
            JSONArray sessionArray = jObject.getJSONArray("session");
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            // A session status of "YES" is required before the outcome is read, and otherwise the
            // logout path is taken.
            if (sessionStatus.equals("YES")) {
                JSONArray submissionArray = jObject.getJSONArray("reservation");
                for (int s = 0; s < submissionArray.length(); s++) {
                    JSONObject submitObject = submissionArray.getJSONObject(s);
                    submitID = submitObject.getString("id");
                    submitStatus = submitObject.getString("status");
                    submitMessage = submitObject.getString("message");
                }
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
            status = true;
        } catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Shows the server's message under the title chosen in onPostExecute. Cancel is hidden and
     * outside touches are ignored, so OK is the only way to close the dialog.
     */
    private void showResult(Context c) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();

        final TextView title_lbl = layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button cancel_btn = layout.findViewById(R.id.ccl_btn);
        cancel_btn.setVisibility(View.GONE);
        alertDialog.setCanceledOnTouchOutside(false);

        title_lbl.setText(submitTitle);
        msg_lbl.setText(submitMessage);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, returns to MainActivity. On failure, only the dialog closes, so the
                // user can change pax or remarks and submit again.
                if (submitStatus.equals("YES"))
                {
                    alertDialog.dismiss();
                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP removes the activities stacked above an existing MainActivity,
                    // including this one.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
                else
                {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // Finishes this screen and then lets the default back handling run.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the database only if it is still open when the activity is destroyed.
        if (mydb.isOpen())
        {
            mydb.close();
        } super.onDestroy();
    }

}
