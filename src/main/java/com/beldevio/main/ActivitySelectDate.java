/*
 * Lets a signed-in user pick a booking date for one facility and then opens the time-selection
 * screen with that choice. onCreate reads the facility details from the launching intent and the
 * newest stored user row from a local SQLite table, shows a cover image, and limits the calendar
 * to the span from now to _endday days ahead. Each onResume starts a background task that sends
 * the user id and session to the server and gets back the facility's open-court entries and its
 * maximum booking duration. The UI thread then builds the courtinfo text, which the info dialog
 * shows and the Next button passes on. If the server rejects the session, the stored login is
 * wiped and the app returns to the check-in screen.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectDate extends AppCompatActivity
{
    /**
     * Filled from the server's "session" array; when it has several entries, only the last one's
     * values remain.
     */
    String sessionStatus = "", sessionMessage = "";
    private Activity activity;
    private Context context;

    /**
     * Results handed from the background fetch to onPostExecute. status is true when the request
     * and parse completed, is_login is true when the server accepted the session, and
     * status_message holds the text shown in a toast otherwise.
     */
    boolean status = false;
    boolean is_login = false;
    String status_message = "";
    private String jsonStr;

    private SQLiteDatabase mydb;
    /**
     * getUserDetails sets only userID, userSession, userName, userLoginStatus and userFullname;
     * the rest stay null.
     */
    private String userDOB, userID, userMobile, userName, userFullname, userSession, userGender, userStatus, userEmail, userNation, userCoverPhoto, userLoginMessage, userLoginStatus;

    ImageView _cover;

    /**
     * Taken from the launching intent's extras and left null when there are none. _endday is the
     * number of days ahead that may be booked.
     */
    String facilityTypeID;
    String _facname;
    String _faccode;
    String _startday;
    String _endday;
    String _coverPhoto;
    String _selected_subcode = "";
    String _selected_subname = "";
    /**
     * Unpadded form of the picked date, kept only for logging; month 3, day 5 gives "yyyy-3-5".
     */
    String _date = "";
    String _facdesc;
    String _factotalbookingduration;

    /**
     * Always in yyyy-MM-dd form, with zero padding, and sent to the next screen.
     */
    String _selected_date;

    private Button nextPage;
    /**
     * Text listing every open court, rebuilt by computeinfo after each successful fetch and empty
     * before that.
     */
    String courtinfo ="";
    final Calendar myCalendar = Calendar.getInstance();

    ImageButton infoBtn;
    private ArrayList<OpenCourtArray> openCourtArrayArrayList;
    FloatingActionButton backButton;

    private CalendarView mCalendarView;
    /**
     * Comes from the server's total_booking_duration and stays empty until a fetch succeeds.
     */
    private String bookingMaxDuration = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initDB must run before getUserDetails, because the user query reads from mydb.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);
        initDB();
        getUserDetails();

        context = this;
        activity = this;
        // Used only on the logout path, to drop the private topic subscriptions.
        fhandler = new FirebaseTopicHandler(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            facilityTypeID = extras.getString("facilitytypeID");
            _facname = extras.getString("_facname");
            _faccode = extras.getString("_faccode");
            _coverPhoto = extras.getString("_coverPhoto");
            _startday = extras.getString("_startday");
            _endday = extras.getString("_endday");
        }
        Log.d("SARAWAKCLUBLOG", facilityTypeID + " , " + _facname + " , " + _faccode + " , " + _startday + " , " + _endday + " , " + _selected_subcode + " , " + _selected_subname + " , " + _coverPhoto);
        setTitle("Booking Info");

        TextView title = findViewById(R.id.new_name);
        title.setText(_facname);
        _cover = findViewById(R.id.new_cover);
        // An empty name falls back to the bundled logo; any other value is added to the admin
        // image base URL.
        if (_coverPhoto.equals(""))
        {
            GlideApp
                    .with(context)
                    .load(R.drawable.logo)
                    .centerInside()
                    .into(_cover);
        }
        else
        {
            String imageUrl = getString(R.string.url_images_admin)+ _coverPhoto;
            GlideApp
                    .with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(_cover);
        }

        infoBtn = findViewById(R.id.fac_info_btn_date);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popInfo();
            }
        });
        nextPage =findViewById(R.id.date_nextbtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes whatever _selected_date and courtinfo hold at tap time, so courtinfo may
                // still be empty if the fetch hasn't finished or has failed.
                Intent i = new Intent(context, ActivitySelectBookingTimeV2.class);
                i.putExtra("_selectedFacName", _facname);
                i.putExtra("_selectedFacID", _faccode);
                i.putExtra("_coverPhoto", _coverPhoto);
                i.putExtra("_selectedDate",_selected_date);
                i.putExtra("_courtinfo", courtinfo);
                i.putExtra("facilitytypeID",facilityTypeID);
                i.putExtra("bookingMaxDuration", bookingMaxDuration);
                Log.d("SARAWAKCLUBLOG", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_date + " , " + _coverPhoto + " , " + facilityTypeID);
                startActivity(i);
            }
        });
    backButton=findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        openCourtArrayArrayList = new ArrayList<>();

        mCalendarView = findViewById(R.id.calendarView);
        // Setting the minimum one second in the past keeps today itself selectable.
        mCalendarView.setMinDate(System.currentTimeMillis() - 1000);
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd",Locale.US);
        // Starts with the calendar's current day, so Next works even when the user never taps a
        // date.
        _selected_date = sdf.format(mCalendarView.getDate());
        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView mCalendarView, int year, int month, int dayOfMonth) {

                // CalendarView months are zero-based, hence the +1. Month index 2, day 5 gives
                // "yyyy-3-5" here and "yyyy-03-05" after padding.
                _date = year + "-" + (month +1) + "-" + dayOfMonth;
                String sYear = String.valueOf(year);
                String sMonth = String.valueOf(month +1);
                String sDay = String.valueOf(dayOfMonth);

                // Pads one-digit day and month values to two digits to match the yyyy-MM-dd form.
                if(sDay.length() == 1)
                    sDay = "0" + sDay;
                if(sMonth.length() == 1)
                    sMonth = "0" + sMonth;

                _selected_date = sYear + "-" + sMonth + "-" + sDay;

                Log.d("SARAWAKCLUBLOG", "onSelectedDayChange: yyyy-MM-dd: " + _date + " = " + _selected_date);

            }
        });
        // _endday must parse as a whole number. The product below is computed in long; 30 days
        // gives 2,592,000,000 ms, which would not fit in an int.
        Integer bookdayadvance = Integer.valueOf( _endday);
        Log.d("SARAWAKCLUBLOG","booking day in advance : "+bookdayadvance);

        // Days in advance converted to milliseconds
        mCalendarView.setMaxDate(System.currentTimeMillis() + (bookdayadvance*86400000L));


    }
    /**
     * The permit-all thread policy keeps StrictMode from flagging disk or network work on the main
     * thread. The database is opened in private mode and created if absent.
     */
    private void initDB()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);


    }
    FirebaseTopicHandler fhandler;
    /**
     * moveToLast uses the newest row when the table holds several. With an empty table the user
     * fields stay null, and the request URL then carries "null" for the id and session.
     */
    private void getUserDetails(){

        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting",null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            userID = cursor.getString(cursor.getColumnIndex("user_id"));
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus = cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullname = cursor.getString(cursor.getColumnIndex("user_fullname"));
        }
        cursor.close();
    }

    /**
     * Runs on the AsyncTask's background thread. It reads the whole body into one string, with
     * lines joined without separators, and parses it as JSON. Any exception, including a JSON
     * error from an unexpected body, sets status to false with "Connection Fail". As a result, a
     * malformed reply looks the same as a network failure.
     */
    private void retrieveFacilitiesList()
    {
        // Emptied first so that each resume replaces the list instead of adding the same courts
        // again.
        openCourtArrayArrayList.clear();

        String facURL = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_facility.php?id="+ _faccode+ "&u=" + userID + "&s=" + userSession;
        HttpURLConnection conn = null;
        InputStream iStream = null;
        BufferedReader bReader = null;
        StringBuilder strBuild;
        URL url = null;

        try
        {
            // The session id is left out of the log
            Log.d("SARAWAKCLUBLOG",facURL.substring(0, facURL.lastIndexOf("&s=")));

            url = new URL(facURL);
            conn = (HttpURLConnection) url.openConnection();
            iStream = conn.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARAWAKCLUBLOG", "Connected Server");

            strBuild = new StringBuilder();
            String line;

            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String responseText = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");

            JSONObject jObject = new JSONObject(responseText);
            JSONArray m_jArry = jObject.getJSONArray("session");
            // Keeps overwriting the shared fields, so only the last session entry counts.
            for (int j = 0; j < m_jArry.length(); j++) {
                JSONObject jo_inside = m_jArry.getJSONObject(j);
                sessionStatus = jo_inside.getString("status");
                sessionMessage = jo_inside.getString("message");
            }
            // Any value other than exactly "YES" is treated as a rejected session.
            if (sessionStatus.equals("YES")) {
                JSONArray jArray = jObject.getJSONArray("facility");
                // Only the first element of the "facility" array is read.
                JSONObject jo_inside = jArray.getJSONObject(0);

                jo_inside.getString("name");
                bookingMaxDuration = jo_inside.getString("total_booking_duration");
                JSONArray opencourtarray = jo_inside.getJSONArray("open_court_info");

                         for (int i = 0; i < opencourtarray.length(); i++) {
                    JSONObject courtobject = opencourtarray.getJSONObject(i);


                             openCourtArrayArrayList.add(new OpenCourtArray(courtobject.getString("name"), courtobject.getString("days"), courtobject.getString("start_time"), courtobject.getString("end_time")));


                         }


                is_login = true;
                status_message = "";
            }
            else
            {
                is_login = false;
                status_message = sessionMessage;
            }
            jsonStr = responseText;
            // Set true even when the session was rejected. onPostExecute uses this to tell a
            // network or parse failure (status false) apart from a logout (status true with
            // is_login false).
            status = true;

        }
        catch (MalformedURLException e)
        {
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (ProtocolException e)
        {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (IOException e)
        {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (Exception e)
        {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        finally
        {
            // Released on the failure paths too; closing again after a full read does no harm.
            try { if (bReader != null) bReader.close(); } catch (IOException e) { e.printStackTrace(); }
            if (conn != null) conn.disconnect();
        }

    }
    /**
     * Runs on the UI thread from onPostExecute, after the background fetch has filled
     * openCourtArrayArrayList. It turns each entry into a text block through add_info, in list
     * order.
     */
    private void computeinfo(){

        // Each load rebuilds the text, so coming back to this screen doesn't list the courts again.
        courtinfo = "";
        for (int j=0;j<openCourtArrayArrayList.size();j++){

            String cname = openCourtArrayArrayList.get(j).getName();
            String cdays = openCourtArrayArrayList.get(j).getDays();
            String cstime = openCourtArrayArrayList.get(j).getStart_time();
            String cetime= openCourtArrayArrayList.get(j).getEnd_time();

            add_info(cname,cdays,cstime,cetime);
        }
    }


    /**
     * Every block starts with a newline, so the text opens with a blank line. One court gives
     * "\nName : A\nDays : D\nFrom : S to E\n".
     */
    public void add_info(String name,String days,String starttime, String endtime){
        String singleinfo = "Name : "+name+"\nDays : "+days+"\nFrom : "+starttime+" to "+endtime+"\n";
        courtinfo = courtinfo+"\n"+singleinfo;
    }

    /**
     * Wraps retrieveFacilitiesList so the network call runs off the UI thread. A non-cancelable
     * spinner blocks input until the result is handled.
     */
    private class retrieveFacilityListAsync extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Writes status, is_login, status_message, bookingMaxDuration and the court list,
            // which onPostExecute reads only after this returns.
            retrieveFacilitiesList();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            progressDialog.dismiss();

            // There are three outcomes: session accepted, which builds the court text; session
            // rejected, which logs out; or request failed, which only shows status_message.
            if (status)
            {
                if(is_login)
                {

                    computeinfo();
                }
                else{
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Deletes the stored login row and unsubscribes the private topics before
                    // leaving. The 1000 ms delay gives the toast time to appear before the task is
                    // replaced.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            // Clearing the task means Back can't return to this screen after
                            // logout; the EXIT extra goes to the check-in screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 1000);
                }
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), status_message, Toast.LENGTH_SHORT);

                toast.show();
            }

            super.onPostExecute(aVoid);
        }
    }
    /**
     * Facility type "3" shows only the name; every other type also lists courtinfo, which stays
     * empty until a fetch has succeeded.
     */
    private void popInfo() {

        final android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.facilityinfodialog, null);
        dialog.setView(layout);
        final android.app.AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialogtitle);
        TextView msg_lbl = layout.findViewById(R.id.dialogmessage);
        Button ok_btn = layout.findViewById(R.id.dialogokbtn);

        if (facilityTypeID.equals("3"))
        {
            title_lbl.setText(_facname);
            msg_lbl.setText("");
        }
        else {
            title_lbl.setText(_facname +"\nOpen Court Info");
            msg_lbl.setText(courtinfo);
        }
        Log.d("SARAWAKCLUBLOG","info : "+courtinfo);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }
    private void updateLabel() {
        String fulldate=null;

        String myFormat = "yyyy-MM-dd";

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);


        try {
            fulldate= String.valueOf(sdf.parse(_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        _selected_date = sdf.format(fulldate);
        Log.d("SARAWAKCLUBLOG", "updated date: " + _selected_date);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // Fetches on every return to the foreground, including the first start after onCreate, so
        // the session is checked again each time.
        new retrieveFacilityListAsync().execute();
        super.onResume();

    }
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy()
    {
        // Closes the database only if it is still open.
        if (mydb.isOpen())
        {
            mydb.close();
        }
        super.onDestroy();
    }

    /**
     * Holds one open-court entry from the server, with name, days, start time and end time kept as
     * the strings received.
     */
    private class OpenCourtArray extends ArrayList
    {
        String name;
        String days;
        String start_time;
        String end_time;



        public OpenCourtArray(String name, String days, String start_time, String end_time)
        {
            this.name = name;
            this.days = days;
            this.start_time = start_time;
            this.end_time = end_time;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getDays()
        {
            return days;
        }

        public void setDays(String days)
        {
            this.days = days;
        }

        public String getStart_time()
        {
            return start_time;
        }

        public void setStart_time(String start_time)
        {
            this.start_time = start_time;
        }

        public String getEnd_time()
        {
            return end_time;
        }

        public void setEnd_time(String end_time)
        {
            this.end_time = end_time;
        }
    }




}
