/*
 * Lets the user pick a run of consecutive half-hour slots for one facility on one date, then
 * passes the chosen range on to the next booking screen. onCreate reads the facility and date from
 * the intent extras, reads the stored session from the local database and sets up the slot list,
 * its adapter and drag selection. Each onResume starts retrieveCourtAvailabilityAsync:
 * retrieveCourtAvailability fetches JSON off the UI thread into loadedHours, and onPostExecute
 * either copies those slots into the adapter's list or logs the user out. The adapter's position
 * set mSelected, the static hour-code list selected_time and selected_first_pos/selected_last_pos
 * together hold the selection. The book button reads them to start ActivityBookingSummary or,
 * after a past-time check, ActivitySelectSubFacV2.
 */
package com.beldevio.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectBookingTime extends AppCompatActivity {

    /**
     * Used only when the server rejects the session, to drop the private topic subscriptions
     * before logout.
     */
    FirebaseTopicHandler fhandler;

    /**
     * Both hold this activity once onCreate has run; dialogs, Glide, intents and the async task's
     * progress dialog use context.
     */
    Context context;
    Activity activity;

    /**
     * Opened by initDB, read by getUserDetails, emptied of user rows on session rejection, and
     * closed in onDestroy if it is still open.
     */
    private SQLiteDatabase mydb;
    /**
     * Overwritten by every element of the "session" JSON array, so the last element decides. An
     * empty array leaves the value from the previous fetch in place.
     */
    String sessionStatus = "";
    String sessionMessage = "";
    private String userID;
    private String userSession;
    private String userLoginStatus;
    private String userName;
    /**
     * Set true by retrieveCourtAvailability only when the whole fetch and parse finish without an
     * exception; onPostExecute branches on it first.
     */
    boolean status = false;
    /**
     * True only when the server's session status is exactly "YES"; false sends onPostExecute down
     * the logout path.
     */
    boolean is_login = false;
    /**
     * Toast text for onPostExecute: empty on success, the server message on session rejection,
     * "Connection Fail" on any exception.
     */
    String status_message = "";

    static String selectedHrCode;
    /**
     * Hour codes such as "0800_0830" for the selected slots; its size is sent as hourgap. It is
     * static, so it outlives one activity instance until onDestroy clears it. remove_array_item
     * swaps in a new list object, so don't keep a reference to it across calls.
     */
    static List<String> selected_time = new ArrayList<String>();

    // user information global variable
    private String userLoginMessage;
    private String userFullname;
    private String userMobile;
    private String userEmail;
    private String userGender;
    private String userCoverPhoto;
    private String userNation;
    private String userStatus;
    private String userDOB;

    /**
     * These are filled from the intent extras in onCreate and copied unchanged into the next
     * screen's intent.
     */
    String _selected_facname;
    String _selected_faccode;
    String _selected_subname = "";
    String _selected_subcode = "";
    String _selected_date;
    String _seleted_s_time;
    String _selected_e_time;
    String _coverPhoto;
    String _courtinfo;
    /**
     * The value "3" picks the direct-to-summary path on the book button and the plain dialog in
     * popInfo.
     */
    String facilityTypeID;

    ImageView _cover;

    FloatingActionButton backButton;
    Button bookNow;
    ImageButton infobtn;

    EditText remarkInput;
    EditText numberPaxInput;

    private ArrayList<selectedLists> selectedLists;
    /**
     * Backing list shared with hourAdapter; it is changed only on the UI thread in onPostExecute.
     * selected_first_pos and selected_last_pos are indexes into it.
     */
    private ArrayList<hourLists> hourLists;
    /**
     * A fresh list made by each fetch on the worker thread; onPostExecute copies it into
     * hourLists.
     */
    private ArrayList<hourLists> loadedHours;
    private RecyclerView hourRecycleView;
    private VerticalAdapter hourAdapter;
    private DragSelectTouchListener mDragSelectTouchListener;
    private DragSelectionProcessor mDragSelectionProcessor;
    /**
     * Lowest and highest selected adapter positions, kept by get_minMax. They pick the start and
     * end times sent on and the rows that draw the top and bottom borders.
     */
    int selected_first_pos = 0;
    int selected_last_pos = 0;

    private DragSelectionProcessor.Mode mMode = DragSelectionProcessor.Mode.Simple;

    private String bookingMaxDuration = "";

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_booking_time);

        fhandler = new FirebaseTopicHandler(this);

        // initDB has to come first, because getUserDetails queries mydb.
        initDB();
        getUserDetails();


        context = this;
        activity = this;

        setTitle("Select Time");


        // The extras must carry "_coverPhoto": it is compared with "" a few lines below.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            _coverPhoto = extras.getString("_coverPhoto");
            _selected_facname = extras.getString("_selectedFacName");
            _selected_faccode = extras.getString("_selectedFacID");
            _selected_date = extras.getString("_selectedDate");
            _courtinfo = extras.getString("_courtinfo");
            facilityTypeID = extras.getString("facilitytypeID");
            bookingMaxDuration = extras.getString("bookingMaxDuration");

            Log.d("NewReservationStep2", _selected_facname + " , " + _selected_faccode + " , " + _selected_date + " , " + _coverPhoto +
                    " , facility type ID " + facilityTypeID);
        }

        // Replaces the "Select Time" title set just above; only this title is shown.
        setTitle("Booking Info");

        TextView title = findViewById(R.id.new_name);
        title.setText(_selected_facname);

        _cover = findViewById(R.id.new_cover);

        // An empty cover name shows the bundled logo. Otherwise the URL is the url_images_admin
        // string resource followed by the file name.
        if (_coverPhoto.equals("")){
            GlideApp.with(context).load(R.drawable.logo).centerInside().into(_cover);
        }else {
            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;
            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(_cover);
        }

        infobtn = findViewById(R.id.fac_info_btn_time);
        infobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popInfo();
            }
        });




        // Starts empty. The adapter keeps this same instance, so the clear and addAll in
        // onPostExecute reach the screen through notifyDataSetChanged.
        hourLists = new ArrayList<>();

        hourRecycleView = findViewById(R.id.time_hour_lists);
        // One column, laid out vertically, so each slot takes a full row.
        GridLayoutManager hourLayout = new GridLayoutManager(this,1,GridLayoutManager.VERTICAL,false);
        hourRecycleView.setLayoutManager(hourLayout);


        hourAdapter = new VerticalAdapter(hourLists);
        hourRecycleView.setAdapter( hourAdapter );
        // A tap toggles one slot. A long press starts drag selection at that position, and
        // returning true consumes the press so no tap follows.
        hourAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                hourAdapter.toggleSelection(position);
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                mDragSelectTouchListener.startDragSelection(position);
                return true;
            }
        });

        // Links drag gestures to the adapter: reads go to the live mSelected set, and each dragged
        // range goes to selectRange with its inclusive start and end.
        mDragSelectionProcessor = new DragSelectionProcessor(new DragSelectionProcessor.ISelectionHandler() {
            @Override
            public HashSet<Integer> getSelection() {
                return hourAdapter.getSelection();
            }

            @Override
            public boolean isSelected(int index) {
                return hourAdapter.getSelection().contains(index);
            }

            @Override
            public void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart) {
                hourAdapter.selectRange(start,end,isSelected);
            }
        }).withMode(mMode);

        // Built here, before any long press can reach onItemLongClick, which uses this field.
        mDragSelectTouchListener = new DragSelectTouchListener().withSelectListener(mDragSelectionProcessor);
        updateSelectionListener();

        hourRecycleView.addOnItemTouchListener(mDragSelectTouchListener);



        bookNow = findViewById(R.id.btn_booknow);
        bookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Facility type "3" with a selection goes straight to the summary, without the
                // past-time check applied to the other types.
                if (facilityTypeID.equals("3") && selected_time.size() > 0){
                    // For example, with a list starting at 08:00:00 and positions 2 to 4 selected,
                    // this sends _startTime 09:00:00, _endTime 10:29:59, _sTime 09:00:00, _eTime
                    // 10:30:00 and hourgap 3 (three hour codes in selected_time).
                    Intent i = new Intent(context,ActivityBookingSummary.class);

                    i.putExtra("_selectedFacName",_selected_facname);
                    i.putExtra("_selectedFacID", _selected_faccode);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_coverPhoto",_coverPhoto);
                    i.putExtra("_startTime", (hourLists.get(selected_first_pos).getStarttime()));
                    i.putExtra("_endTime", (hourLists.get(selected_last_pos).getEndtime()));
                    i.putExtra("_sTime",hourLists.get(selected_first_pos).getStime());
                    i.putExtra("_eTime",hourLists.get(selected_last_pos).getEtime());
                    i.putExtra("hourgap",selected_time.size());
                    i.putExtra("courtinfo",_courtinfo);
                    i.putExtra("facilitytypeID",facilityTypeID);

                    startActivity(i);
                }else {
                    int i = selected_time.size() * 30;

                    // each selected slot is 30 minutes

                    if (selected_time.size() == 0) {
                        //check for empty selection..
                        Toast.makeText(getApplicationContext(), "Please select booking time", Toast.LENGTH_LONG).show();
                    } else {
                        // Other facility types, or type "3" with nothing selected, end up here
                        // once the list is not empty.
                        computeBookingDetails();
                    }
                }
            }
        });

        backButton = findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows a dialog built from facilityinfodialog. For type "3" it shows only the facility name;
     * otherwise it shows the name with "Open Court Info" and the court info text from the extras.
     */
    private void popInfo() {

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.facilityinfodialog, null);
        dialog.setView(layout);
        // Kept final so the OK button's listener can dismiss this same dialog.
        final android.app.AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialogtitle);
        TextView msg_lbl = layout.findViewById(R.id.dialogmessage);

        Button ok_btn = layout.findViewById(R.id.dialogokbtn);

        if (facilityTypeID.equals("3")){
            title_lbl.setText(_selected_facname);
            msg_lbl.setText("");
        }else {
            title_lbl.setText(_selected_facname + "\nOpen Court Info");
            msg_lbl.setText(_courtinfo);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Returns Integer.MAX_VALUE for a null or empty set, so callers can tell there is no minimum.
     * Otherwise it sorts a copy and takes the first element; for example {5, 2, 9} gives 2.
     */
    public static Integer findMin(HashSet<Integer> list) {
        if (list == null || list.size() == 0) {
            return Integer.MAX_VALUE;
        }
        List<Integer> sortedlist = new ArrayList<>(list);
        Collections.sort(sortedlist);
        return sortedlist.get(0);
    }

    /**
     * Mirror of findMin: Integer.MIN_VALUE for null or empty, otherwise the last element of a
     * sorted copy; {5, 2, 9} gives 9.
     */
    public static Integer findMax(HashSet<Integer> list) {
        if (list == null || list.size() == 0) {
            return Integer.MIN_VALUE;
        }
        List<Integer> sortedlist = new ArrayList<>(list);
        Collections.sort(sortedlist);
        return sortedlist.get(sortedlist.size() - 1);
    }

    /**
     * Checks that the first selected slot starts after the current moment, then forwards the same
     * extras as the type "3" path but to ActivitySelectSubFacV2. The check compares "yyyy-MM-dd
     * HH:mm:ss" strings, which sorts by time only if _selected_date uses the same zero-padded
     * yyyy-MM-dd form. On the same day, a current time of 09:15:00 passes a 09:30:00 start and
     * fails a 09:00:00 start. An exactly equal string fails, because the test is strictly less
     * than.
     */
    @SuppressLint("SimpleDateFormat")
    private void computeBookingDetails() {
        Log.d("NewReservationStep2","Compute Booking Details : " + _selected_facname + " , " + _selected_faccode+ " , " + _selected_date +
                " , " + hourLists.get(selected_first_pos).getStarttime() + " , " + hourLists.get(selected_last_pos).getEndtime() + " , " + _coverPhoto);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String getCurrentDateTime = sdf.format(c.getTime());

        // Date and start time joined with one space, matching the layout of the current-time
        // string above.
        String getMyTime = _selected_date + " " + hourLists.get(selected_first_pos).getStarttime();

        Log.d("NewReservationStep2", "position is : " + selected_first_pos);
        Log.d("NewReservationStep2", "current time is : " + getCurrentDateTime);
        Log.d("NewReservationStep2", "seletect time is : " + getMyTime);

        if (getCurrentDateTime.compareTo(getMyTime) < 0)
        {
            //valid time

            Intent i = new Intent(context,ActivitySelectSubFacV2.class);

            i.putExtra("_selectedFacName",_selected_facname);
            i.putExtra("_selectedFacID", _selected_faccode);
            i.putExtra("_selectedDate", _selected_date);
            i.putExtra("_coverPhoto",_coverPhoto);
            i.putExtra("_startTime", (hourLists.get(selected_first_pos).getStarttime()));
            i.putExtra("_endTime", (hourLists.get(selected_last_pos).getEndtime()));
            i.putExtra("_sTime",hourLists.get(selected_first_pos).getStime());
            i.putExtra("_eTime",hourLists.get(selected_last_pos).getEtime());
            i.putExtra("hourgap",selected_time.size());
            i.putExtra("courtinfo",_courtinfo);
            i.putExtra("facilitytypeID",facilityTypeID);

            startActivity(i);

        } else {
            // invalid time
            Toast.makeText(getApplicationContext(), "Invalid Time", Toast.LENGTH_LONG).show();
        }
    }

    private void updateSelectionListener() {
        mDragSelectionProcessor.withMode(mMode);
    }

    /**
     * permitAll lifts the StrictMode checks for the calling thread, here the main thread, so the
     * database open and query that follow are not reported. The database is created if it is
     * missing and is private to the app.
     */
    private void initDB() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

    }

    /**
     * Takes the last row of mst_user_setting. With no rows, the user fields stay null and the
     * availability URL carries "null" for u and s.
     */
    private void getUserDetails() {

        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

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
     * Builds the slot list for the selected facility and date from the server's JSON. The results
     * go into the shared status fields that onPostExecute reads: status, is_login and
     * status_message. Only the UI thread touches the adapter's list.
     */
    private void retrieveCourtAvailability() {
        // This runs on every onResume off the UI thread, so the slots go into a new list of their
        // own, which onPostExecute puts in the adapter's list on the UI thread.
        ArrayList<hourLists> hourLists = loadedHours = new ArrayList<>();

       // The base address and API version come from string resources. The user id, session,
       // facility code and date are appended as they are.
       String myUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver)+ "private/retrieve_time_slot_availability.php?u="
                + userID + "&s=" + userSession + "&id="+_selected_faccode+"&date="+_selected_date;

        try {
            // the session id is left out of the log
            Log.d("NewReservationStep2=", "private/retrieve_time_slot_availability.php?id=" + _selected_faccode + "&date=" + _selected_date);
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(iStream);

            BufferedReader bReader = new BufferedReader(reader);
            String line = "";

            Log.d("BeldeVio", "Connected Server");

            StringBuilder strBuild = new StringBuilder();

            // Lines are joined without separators, which JSON parsing does not need.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonS = strBuild.toString();

            conn.disconnect();
            iStream.close();
            strBuild.delete(0,jsonS.length());

            Log.d("BeldeVio", "Disconnected Server");

            // Expected shape: an object with a "session" array of {status, message} and, when the
            // status is YES, a "time_slot" array of slot objects.
            JSONObject jObject = new JSONObject(jsonS);

            JSONArray sessionArray = jObject.getJSONArray("session");

            for (int j = 0; j < sessionArray.length(); j++) {

                JSONObject sessionObject = sessionArray.getJSONObject(j);

                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            // Exact, case-sensitive match; any other status or a missing one counts as a rejected
            // session.
            if (sessionStatus.equals("YES")) {

                JSONArray categoryArray = jObject.getJSONArray("time_slot");

                // Every element of time_slot appends its slots to the same list, so two elements
                // give both sets one after the other.
                for (int j = 0; j < categoryArray.length(); j++) {

                    JSONObject categoryObject = categoryArray.getJSONObject(j);
                    String facCode = categoryObject.getString("facility_name");
                    String hasENA = categoryObject.getString("all_sub_facility_list");
                    String date = categoryObject.getString("date");
                    String open_time = categoryObject.getString("open_time");
                    String close_time = categoryObject.getString("close_time");

                    // Parsing bare times gives Dates on one fixed day, so the comparisons below
                    // compare only time of day.
                    SimpleDateFormat timeF = new SimpleDateFormat("HH:mm:ss");

                    Date sTIME = timeF.parse(open_time);
                    Date cTIME = timeF.parse(close_time);

                    // time1 to time31 are the 31 half-hour marks from 07:00 to 22:00, which bound
                    // the 30 possible slots.
                    Date time1 = timeF.parse("07:00:00");
                    Date time2 = timeF.parse("07:30:00");
                    Date time3 = timeF.parse("08:00:00");
                    Date time4 = timeF.parse("08:30:00");
                    Date time5 = timeF.parse("09:00:00");
                    Date time6 = timeF.parse("09:30:00");

                    Date time7 = timeF.parse("10:00:00");
                    Date time8 = timeF.parse("10:30:00");
                    Date time9 = timeF.parse("11:00:00");
                    Date time10 = timeF.parse("11:30:00");
                    Date time11 = timeF.parse("12:00:00");
                    Date time12 = timeF.parse("12:30:00");

                    Date time13 = timeF.parse("13:00:00");
                    Date time14 = timeF.parse("13:30:00");
                    Date time15 = timeF.parse("14:00:00");
                    Date time16 = timeF.parse("14:30:00");
                    Date time17 = timeF.parse("15:00:00");
                    Date time18 = timeF.parse("15:30:00");

                    Date time19 = timeF.parse("16:00:00");
                    Date time20 = timeF.parse("16:30:00");
                    Date time21 = timeF.parse("17:00:00");
                    Date time22 = timeF.parse("17:30:00");
                    Date time23 = timeF.parse("18:00:00");
                    Date time24 = timeF.parse("18:30:00");

                    Date time25 = timeF.parse("19:00:00");
                    Date time26 = timeF.parse("19:30:00");
                    Date time27 = timeF.parse("20:00:00");
                    Date time28 = timeF.parse("20:30:00");
                    Date time29 = timeF.parse("21:00:00");
                    Date time30 = timeF.parse("21:30:00");
                    Date time31 = timeF.parse("22:00:00");

                    Log.d("startingtime",String.valueOf(sTIME));
                    Log.d("closingtime",String.valueOf(cTIME));

                    // A slot is listed only when the facility opens at or before the slot start
                    // and closes at or after the slot end. Example: open 08:00:00 and close
                    // 10:00:00 give the four slots 0800_0830 to 0930_1000. Times before 07:00 or
                    // after 22:00 never produce a slot. Each slot reads its availability from the
                    // JSON key equal to its start time. A missing key throws, is caught below as
                    // "Connection Fail", and the list on screen keeps its earlier slots.
                    if (sTIME.compareTo(time1) <= 0 && cTIME.compareTo(time2) >=0){
                        // Argument order: hour code, start time, end time one second before the
                        // next mark, display start, display end at the mark, then the availability
                        // value read from the JSON.
                        hourLists.add(new hourLists("0700_0730","07:00:00","07:29:59","07:00:00","07:30:00",categoryObject.getString("07:00:00")));
                    }
                    if (sTIME.compareTo(time2) <= 0 && cTIME.compareTo(time3) >=0){
                        hourLists.add(new hourLists("0730_0800", "07:30:00", "07:59:59","07:30:00","08:00:00", categoryObject.getString("07:30:00")));
                    }
                    if (sTIME.compareTo(time3) <= 0 && cTIME.compareTo(time4) >=0){
                        hourLists.add(new hourLists("0800_0830", "08:00:00", "08:29:59","08:00:00","08:30:00",categoryObject.getString("08:00:00")));
                    }
                    if (sTIME.compareTo(time4) <= 0 && cTIME.compareTo(time5) >=0){
                        hourLists.add(new hourLists("0830_0900", "08:30:00", "08:59:59","08:30:00","09:00:00",categoryObject.getString("08:30:00")));
                    }
                    if (sTIME.compareTo(time5) <= 0 && cTIME.compareTo(time6) >=0){
                        hourLists.add(new hourLists("0900_0930", "09:00:00", "09:29:59","09:00:00","09:30:00", categoryObject.getString("09:00:00")));
                    }
                    if (sTIME.compareTo(time6) <= 0 && cTIME.compareTo(time7) >=0){
                        hourLists.add(new hourLists("0930_1000", "09:30:00", "09:59:59","09:30:00","10:00:00", categoryObject.getString("09:30:00")));
                    }
                    if (sTIME.compareTo(time7) <= 0 && cTIME.compareTo(time8) >=0){
                        hourLists.add(new hourLists("1000_1030", "10:00:00", "10:29:59","10:00:00","10:30:00", categoryObject.getString("10:00:00")));
                    }
                    if (sTIME.compareTo(time8) <= 0 && cTIME.compareTo(time9) >=0){
                        hourLists.add(new hourLists("1030_1100", "10:30:00", "10:59:59","10:30:00","11:00:00", categoryObject.getString("10:30:00")));
                    }
                    if (sTIME.compareTo(time9) <= 0 && cTIME.compareTo(time10) >=0){
                        hourLists.add(new hourLists("1100_1130","11:00:00", "11:29:59","11:00:00","11:30:00", categoryObject.getString("11:00:00")));
                    }
                    if (sTIME.compareTo(time10) <= 0 && cTIME.compareTo(time11) >=0){
                        hourLists.add(new hourLists("1130_1200", "11:30:00", "11:59:59","11:30:00","12:00:00", categoryObject.getString("11:30:00")));
                    }
                    if (sTIME.compareTo(time11) <= 0 && cTIME.compareTo(time12) >=0){
                        hourLists.add(new hourLists("1200_1230", "12:00:00", "12:29:59","12:00:00","12:30:00", categoryObject.getString("12:00:00")));
                    }
                    if (sTIME.compareTo(time12) <= 0 && cTIME.compareTo(time13) >=0){
                        hourLists.add(new hourLists("1230_1300", "12:30:00", "12:59:59","12:30:00","13:00:00", categoryObject.getString("12:30:00")));
                    }
                    if (sTIME.compareTo(time13) <= 0 && cTIME.compareTo(time14) >=0){
                        hourLists.add(new hourLists("1300_1330", "13:00:00", "13:29:59","13:00:00","13:30:00", categoryObject.getString("13:00:00")));
                    }
                    if (sTIME.compareTo(time14) <= 0 && cTIME.compareTo(time15) >=0){
                        hourLists.add(new hourLists("1330_1400", "13:30:00", "13:59:59","13:30:00","14:00:00", categoryObject.getString("13:30:00")));
                    }
                    if (sTIME.compareTo(time15) <= 0 && cTIME.compareTo(time16) >=0){
                        hourLists.add(new hourLists("1400_1430", "14:00:00", "14:29:59","14:00:00","14:30:00", categoryObject.getString("14:00:00")));
                    }
                    if (sTIME.compareTo(time16) <= 0 && cTIME.compareTo(time17) >=0){
                        hourLists.add(new hourLists("1430_1500", "14:30:00", "14:59:59","14:30:00","15:00:00", categoryObject.getString("14:30:00")));
                    }
                    if (sTIME.compareTo(time17) <= 0 && cTIME.compareTo(time18) >=0){
                        hourLists.add(new hourLists("1500_1530", "15:00:00", "15:29:59","15:00:00","15:30:00", categoryObject.getString("15:00:00")));
                    }
                    if (sTIME.compareTo(time18) <= 0 && cTIME.compareTo(time19) >=0){
                        hourLists.add(new hourLists("1530_1600", "15:30:00", "15:59:59","15:30:00","16:00:00", categoryObject.getString("15:30:00")));
                    }
                    if (sTIME.compareTo(time19) <= 0 && cTIME.compareTo(time20) >=0){
                        hourLists.add(new hourLists("1600_1630","16:00:00", "16:29:59","16:00:00","16:30:00", categoryObject.getString("16:00:00")));
                    }
                    if (sTIME.compareTo(time20) <= 0 && cTIME.compareTo(time21) >=0){
                        hourLists.add(new hourLists("1630_1700","16:30:00", "16:59:59","16:30:00","17:00:00", categoryObject.getString("16:30:00")));
                    }
                    if (sTIME.compareTo(time21) <= 0 && cTIME.compareTo(time22) >=0){
                        hourLists.add(new hourLists("1700_1730","17:00:00", "17:29:59","17:00:00","17:30:00", categoryObject.getString("17:00:00")));
                    }
                    if (sTIME.compareTo(time22) <= 0 && cTIME.compareTo(time23) >=0){
                        hourLists.add(new hourLists("1730_1800", "17:30:00", "17:59:59","17:30:00","18:00:00", categoryObject.getString("17:30:00")));
                    }
                    if (sTIME.compareTo(time23) <= 0 && cTIME.compareTo(time24) >=0){
                        hourLists.add(new hourLists("1800_1830", "18:00:00", "18:29:59","18:00:00","18:30:00", categoryObject.getString("18:00:00")));
                    }
                    if (sTIME.compareTo(time24) <= 0 && cTIME.compareTo(time25) >=0){
                        hourLists.add(new hourLists("1830_1900", "18:30:00", "18:59:59","18:30:00","19:00:00", categoryObject.getString("18:30:00")));
                    }
                    if (sTIME.compareTo(time25) <= 0 && cTIME.compareTo(time26) >=0){
                        hourLists.add(new hourLists("1900_1930", "19:00:00", "19:29:59","19:00:00","19:30:00", categoryObject.getString("19:00:00")));
                    }
                    if (sTIME.compareTo(time26) <= 0 && cTIME.compareTo(time27) >=0){
                        hourLists.add(new hourLists("1930_2000", "19:30:00", "19:59:59","19:30:00","20:00:00", categoryObject.getString("19:30:00")));
                    }
                    if (sTIME.compareTo(time27) <= 0 && cTIME.compareTo(time28) >=0){
                        hourLists.add(new hourLists("2000_2030", "20:00:00", "20:29:59","20:00:00","20:30:00", categoryObject.getString("20:00:00")));
                    }
                    if (sTIME.compareTo(time28) <= 0 && cTIME.compareTo(time29) >=0){
                        hourLists.add(new hourLists("2030_2100", "20:30:00", "20:59:59","20:30:00","21:00:00", categoryObject.getString("20:30:00")));
                    }
                    if (sTIME.compareTo(time29) <= 0 && cTIME.compareTo(time30) >=0){
                        hourLists.add(new hourLists("2100_2130","21:00:00", "21:29:59","21:00:00","21:30:00", categoryObject.getString("21:00:00")));
                    }
                    if (sTIME.compareTo(time30) <= 0 && cTIME.compareTo(time31) >=0){
                        // The last slot needs a close time of 22:00:00 or later.
                        hourLists.add(new hourLists("2130_2200","21:30:00", "21:59:59","21:30:00","22:00:00", categoryObject.getString("21:30:00")));
                    }

                }

                is_login = true;
                status_message = "";

            } else
            {

                // The server message becomes the logout toast text.
                is_login = false;
                status_message = sessionMessage;
            }

            // Reached only without an exception, so a rejected session also sets status true; that
            // is how onPostExecute reaches the logout branch.
            status = true;

        } catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }

    }

    /**
     * The toolbar home arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets English as the default locale before the fetch. SimpleDateFormat objects created later,
     * such as the "h:mm a" one in onBindViewHolder, then print English AM/PM. The fetch runs on
     * every resume, so coming back from the next screen reloads the slots.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set language
        String languageToLoad = "en";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // A new task each time, because an AsyncTask instance can run only once.
        new retrieveCourtAvailabilityAsync().execute();
    }

    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();
    }

    /**
     * A start and end time pair with getters and setters.
     */
    private static class selectedLists extends ArrayList {

        private String starttime;
        private String endtime;

        public selectedLists(String starttime, String endtime) {
            this.starttime = starttime;
            this.endtime = endtime;
        }

        public String getStarttime() {
            return starttime;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public String getEndtime() {
            return endtime;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }
    }

    /**
     * One half-hour slot. hourcode is the key stored in selected_time; starttime and endtime give
     * the range ending at :59; stime and etime are the marks shown on screen. court holds the
     * availability value from the JSON. It is an inner class, so each instance is tied to this
     * activity.
     */
    private class hourLists extends ArrayList {

        private String hourcode;
        private String starttime;
        private String endtime;
        private String stime;
        private String etime;
        private String court;

        public hourLists(String hourcode, String starttime, String endtime, String stime, String etime,String court) {
            this.hourcode = hourcode;
            this.starttime = starttime;
            this.endtime = endtime;
            this.stime   = stime;
            this.etime   = etime;
            this.court   = court;
        }

        public String getHourcode() {
            return hourcode;
        }

        public void setHourcode(String hourcode) {
            this.hourcode = hourcode;
        }

        public String getStarttime() {
            return starttime;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public String getEndtime() {
            return endtime;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }

        public String getStime() {
            return stime;
        }

        public void setStime(String stime) {
            this.stime = stime;
        }

        public String getEtime() {
            return etime;
        }

        public void setEtime(String etime) {
            this.etime = etime;
        }

        public String getCourt() {
            return court;
        }

        public void setCourt(String court) {
            this.court = court;
        }
    }


    /**
     * selected_time is static, so it is cleared here; otherwise the next instance of this screen
     * would start with old hour codes.
     */
    @Override
    protected void onDestroy() {

        if (mydb.isOpen()) {
            mydb.close();
        }

        selected_time.clear();

        super.onDestroy();
    }

    /**
     * Connects the row view holders to the activity: a tap toggles a slot, and a long press starts
     * a drag.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    /**
     * Shows the slots and keeps the selection in two forms: positions in mSelected and hour codes
     * in selected_time. toggleSelection and check_array change both together, and get_minMax
     * recomputes the first and last positions and fills any gap.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        /**
         * This is the activity's hourLists instance itself, so changes made there show here after
         * a notify.
         */
        private ArrayList<hourLists> dataSet;
        private Context mContext;
        /**
         * A cached item count, refreshed on every getItemCount call; get_minMax and selectAll loop
         * up to it.
         */
        private int mDataSize;
        private ItemClickListener mClickListener;
        private HashSet<Integer> mSelected;
        private HashSet<Integer> mSelected2;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            TextView court, iD, startT, endT;
            View view_top,view_bottom;


            public MyViewHolder(View itemView) {
                super(itemView);

                this.court  = itemView.findViewById(R.id.courtleft);
                // The availability column is hidden and never given text.
                this.court.setVisibility(View.INVISIBLE);
                this.iD     = itemView.findViewById(R.id.hour_id);
                this.startT = itemView.findViewById(R.id.from_start_time);
                this.endT   = itemView.findViewById(R.id.to_end_time);
                this.view_top   = itemView.findViewById(R.id.top_border);
                this.view_bottom = itemView.findViewById(R.id.bottom_border);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            /**
             * Passes the holder's current adapter position to the activity's listener, if one is
             * set.
             */
            @Override
            public void onClick(View view) {
                if( mClickListener != null )
                    mClickListener.onItemClick(view, getAdapterPosition());
            }

            @Override
            public boolean onLongClick(View view) {
                if( mClickListener != null )
                    return mClickListener.onItemLongClick(view, getAdapterPosition());

                return false;
            }
        }

        /**
         * The list is empty when this runs, so mDataSize starts at 0 until getItemCount runs.
         */
        public VerticalAdapter(ArrayList<hourLists> data) {
            this.dataSet = data;
            mDataSize = dataSet.size();
            mSelected = new HashSet<Integer>();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_select, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);

            // Rows start without borders; onBindViewHolder shows them only on the ends of a
            // selected block.
            myViewHolder.view_top.setVisibility(View.INVISIBLE);
            myViewHolder.view_bottom.setVisibility(View.INVISIBLE);

            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            hourLists item = dataSet.get(position);

            TextView iD = holder.iD;
            TextView startT = holder.startT;
            TextView endT = holder.endT;
            TextView court = holder.court;

            // If parsing fails, the Date keeps the current clock time and that time is shown.
            DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
            Date start_time = new Date();
            Date end_time = new Date();
            try {
                start_time = inputFormatter1.parse(item.getStime());
                end_time = inputFormatter1.parse(item.getEtime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Converts to a 12-hour clock, for example "13:30:00" to "1:30 PM" and "07:00:00" to
            // "7:00 AM".
            DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
            String sT = outputFormatter1.format(start_time);
            String eT = outputFormatter1.format(end_time);

            iD.setVisibility(View.INVISIBLE);
            startT.setText(sT);
            endT.setText("until " + eT);

            holder.view_top.setVisibility(View.INVISIBLE);
            holder.view_bottom.setVisibility(View.INVISIBLE);

            if (mSelected.contains(position)){
                holder.itemView.setBackgroundResource(R.color.lightchampagne);
            }else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // With two or more slots selected, the first gets a top border and the last a bottom
            // border, framing the block. A single slot has no borders.
            if (mSelected.size() > 1){

                if (selected_first_pos == position){
                    holder.view_top.setVisibility(View.VISIBLE);
                }
                if (selected_last_pos == position){
                    holder.view_bottom.setVisibility(View.VISIBLE);
                }
            }


        }

        @Override
        public int getItemCount() {
            mDataSize = dataSet.size();
            return dataSet.size();
        }

        /**
         * Handles a tap. Removing a slot deletes its hour code and adding one appends it, then
         * get_minMax fills gaps. For example, with {2} selected, tapping 5 adds 5, and get_minMax
         * adds 3 and 4, giving {2, 3, 4, 5}. selected_time then gains the codes for 5, 3 and 4 in
         * that order.
         */
        public void toggleSelection(int pos) {

            if( mSelected.contains( pos ) ) {
                mSelected.remove( pos );
                remove_array_item(dataSet.get(pos).getHourcode());
                notifyItemChanged( pos );
            }
            else {
                mSelected.add( pos );
                selected_time.add(dataSet.get(pos).getHourcode());
                notifyItemChanged( pos );
            }

            get_minMax(pos);
        }

        public void findMinMax(){

            int minIndex = findMin(mSelected);
            int maxIndex = findMax(mSelected);

            int listSize = mSelected.size();
        }

        /**
         * Copies mSelected into a new set and swaps it in while clearing the old one, so callers
         * must call getSelection again rather than keep the set. With two or more selected, the
         * first hit sets first_pos and every later hit overwrites last_pos. With zero or one, both
         * bounds take pos.
         */
        public void get_minMax(int pos){

            mSelected2 = new HashSet<>();
            mSelected2.addAll(mSelected);
            mSelected.clear();

            mSelected = mSelected2;

            int first_pos = 0;
            int last_pos = 0;
            boolean first_meet = false;

            if (mSelected.size() > 1) {
                for (int i = 0; i < mDataSize; i++) {

                    if (mSelected.contains(i)) {
                        if (!first_meet) {
                            first_pos = i;
                        }else {
                            last_pos = i;
                        }
                        first_meet = true;
                    }
                }

                selected_first_pos = first_pos;
                selected_last_pos = last_pos;

            }else {
                selected_first_pos = pos;
                selected_last_pos = pos;
            }

            // fill any gap between the first and last selected slots
            if (last_pos > first_pos){

                for (int i=first_pos;i<=last_pos;i++) {
                    if (!mSelected.contains( i )) {
                        mSelected.add(i);
                        selected_time.add(dataSet.get(i).getHourcode());
                        notifyItemChanged(i);
                    }
                }
            }

            // Redraws every row, so rows that had borders before lose them.
            notifyDataSetChanged();
        }

        /**
         * Builds a list without any copy of remove_item, clears the old list and points the static
         * field at the new one. Every duplicate is dropped, not just one.
         */
        public void remove_array_item (String remove_item){

            List<String> new_array_list = new ArrayList<String>();

            for(String this_order_id : selected_time) {
                if (!this_order_id.equals(remove_item)) {
                    new_array_list.add(this_order_id);
                }
            }
            selected_time.clear();
            selected_time = new_array_list;

        }

        /**
         * Changes only mSelected and never selected_time. Selecting does not redraw the row;
         * deselecting does.
         */
        public void select( int pos, boolean selected ) {
            if( selected ) {
                mSelected.add( pos );
            }
            else {
                mSelected.remove( pos );
                notifyItemChanged( pos );
            }
        }

        /**
         * Called by the drag processor with an inclusive range. Each position flips on whether its
         * hour code is already in selected_time, whatever the selected flag is. When selected is
         * true, get_minMax runs after each step to refill gaps. For example, dragging over 1 to 3
         * with nothing selected gives {1, 2, 3}.
         */
        public void selectRange( int start, int end, boolean selected ) {

            for( int i = start; i <= end; i++ ) {
                if( selected ) {
                    check_array(dataSet.get(i).getHourcode(),i);
                    get_minMax(i);
                }else{
                    check_array(dataSet.get(i).getHourcode(),i);
                }
            }

            // Count is inclusive, for example start 1 and end 3 gives 3 rows.
            notifyItemRangeChanged( start, end - start + 1 );
            notifyDataSetChanged();
        }

        /**
         * Clears only mSelected; selected_time keeps its codes.
         */
        public void deselectAll() {
            mSelected.clear();
            notifyDataSetChanged();
        }

        /**
         * Uses mDataSize, which is only as current as the last getItemCount call.
         */
        public void selectAll() {
            for( int i = 0; i < mDataSize; i++ ) {
                mSelected.add( i );
            }
            notifyDataSetChanged();
        }

        public int getCountSelected() {
            return mSelected.size();
        }

        /**
         * Returns the live set, not a copy.
         */
        public HashSet<Integer> getSelection() {
            return mSelected;
        }

        /**
         * Toggles both forms of the selection on whether the hour code is present: present removes
         * the code and the position, absent adds both.
         */
        public void check_array(String item,int i){

            if (selected_time.contains(item)){
                remove_array_item(item);
                mSelected.remove(i);
            }else {
                selected_time.add(item);
                mSelected.add(i);
            }

            notifyItemChanged( i );
            notifyDataSetChanged();

        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

    }

    /**
     * onPreExecute shows a spinner the user cannot cancel, on the UI thread. doInBackground
     * fetches on a worker thread. onPostExecute closes the spinner and applies the result on the
     * UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class retrieveCourtAvailabilityAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the context field, which onCreate sets before the first onResume starts this
            // task.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a worker thread and fills loadedHours. The adapter's backing list takes them
            // only in onPostExecute on the main thread.
            retrieveCourtAvailability();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();

            // Three outcomes: status false shows the failure toast, a valid session replaces the
            // slots, and a rejected session logs the user out.
            if (status) {

                if (is_login) {

                    // The list is refilled in place, because the adapter holds this same instance.
                    hourLists.clear();
                    hourLists.addAll(loadedHours);
                    hourAdapter.notifyDataSetChanged();

                } else {

                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Deletes every stored user row, so getUserDetails finds nothing afterwards.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    fhandler.unsubscribePrivateTopics();

                    // After 2000 ms, while the toast is showing, opens ActivityCheckIn with
                    // CLEAR_TOP and NEW_TASK and passes EXIT as true. The Handler is created on
                    // the main thread, where onPostExecute runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 2000);

                }
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(aVoid);
        }

    }

}
