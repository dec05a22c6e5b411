/*
 * Lets the user pick a run of adjacent half-hour slots for one facility on one date, then passes
 * the chosen range to the next booking step. The stored user and session are read from the local
 * SQLite table so they can be sent with every slot request. Each onResume starts
 * retrieveTimeSlotAsync, which fetches the opening hours and builds the slot rows in the
 * background; onPostExecute then swaps them into the list the adapter shows. Row taps update
 * selectedHours and startEndMap, and the bookNow handler reads those to choose which rows' times
 * to send. If the server rejects the session, the stored user is deleted and the app returns to
 * ActivityCheckIn.
 */
package com.beldevio.main;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectBookingTimeV2 extends AppCompatActivity {

    /**
     * Filled from intent extras in onCreate and passed on unchanged to whichever activity bookNow
     * starts; _selected_date also goes into the slot request URL.
     */
    String _coverPhoto, _selected_facname, _selected_faccode, _selected_date;
    String _courtinfo, facilityTypeID;

    String _selected_subname = "", _selected_subcode = "";
    String bookingMaxDuration = "";
    /**
     * User Details Start
     */
    private SQLiteDatabase mydb;
    /**
     * Only userID, userSession, userName, userLoginStatus and userFullname are filled by
     * getUserDetails; the first two go into the slot request.
     */
    private String userID, userName, userEmail, userFullname, userGender, userMobile, userCoverPhoto;
    private String userDOB, userNation, userLoginStatus, userLoginMessage, userSession, userStatus;
    /**
     * User Details End
     */

    String sessionStatus = "", sessionMessage = "";
    FirebaseTopicHandler fhandler;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread;
     * AsyncTask runs those two steps in that order, so the reads see the writes.
     */
    boolean status = false, is_login = false;
    String status_message = "";

    ImageView coverImage;
    ImageButton infobtn;
    TextView coverTitle;
    Button bookNow;


    private RecyclerView hourRecycleView;
    private HourAdapter hourAdapter;
    /**
     * The adapter keeps this exact list object, so new data must be loaded by clearing and
     * refilling it rather than by assigning a new list.
     */
    private ArrayList<HourArrayList> hourArrayLists = new ArrayList<HourArrayList>();
    FloatingActionButton backButton;
    /**
     * Holds the list positions of the first and last selected slots under "start_time" and
     * "end_time", or -1 for both when nothing is selected; every selection change writes both keys
     * again.
     */
    private HashMap<String, Integer> startEndMap = new HashMap<String, Integer>();
    /**
     * Kept sorted ascending, so index 0 and the last index give the ends of the selection. It is
     * not cleared when slots are reloaded, so a selection survives a resume.
     */
    private ArrayList<Integer> selectedHours = new ArrayList<Integer>();

    String _seleted_s_time, _selected_e_time;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_booking_time);

        setTitle("Booking Info");

        // With no extras every field stays null, and the equals calls on _coverPhoto and
        // facilityTypeID below need non-null values.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            _coverPhoto = extras.getString("_coverPhoto");
            _selected_facname = extras.getString("_selectedFacName");
            _selected_faccode = extras.getString("_selectedFacID");
            _selected_date = extras.getString("_selectedDate");
            _courtinfo = extras.getString("_courtinfo");
            facilityTypeID = extras.getString("facilitytypeID");
            bookingMaxDuration = extras.getString("bookingMaxDuration");
            Log.d("NewReservationStep2",""+_selected_facname+" , "+_selected_faccode+" , "+_selected_date+" , "+_coverPhoto+" , facility type ID "+facilityTypeID);
        }

        fhandler = new FirebaseTopicHandler(this);

        coverImage = findViewById(R.id.new_cover);
        coverTitle = findViewById(R.id.new_name);
        infobtn = findViewById(R.id.fac_info_btn_time);

        backButton = findViewById(R.id.close_view);
        bookNow = findViewById(R.id.btn_booknow);

        coverTitle.setText(_selected_facname);

        // An empty photo name shows the bundled logo; otherwise the name is appended to the image
        // base URL string resource and loaded with Glide.
        if(_coverPhoto.equals("")) {
            GlideApp.with(this).load(R.drawable.logo).centerInside().into(coverImage);
        } else {
            String url_images = getString(R.string.url_images_admin)+_coverPhoto;
            GlideApp.with(this).load(url_images).fitCenter().centerInside().into(coverImage);
        }

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hourRecycleView = findViewById(R.id.time_hour_lists);
        // This empty list is handed to the adapter and filled later by
        // retrieveTimeSlotAsync.onPostExecute.
        hourArrayLists = new ArrayList<>();
        hourAdapter = new HourAdapter(hourArrayLists, this);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        hourRecycleView.setLayoutManager(verticalLayoutManager);
        hourRecycleView.setAdapter(hourAdapter);

        infobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popInfo();
            }
        });

        bookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Facility type "3" goes straight to the summary screen and skips the current-time
                // check; every other type must pass that check and then goes to sub-facility
                // selection.
                if(facilityTypeID.equals("3") && selectedHours.size() > 0){
                    Intent i = new Intent(ActivitySelectBookingTimeV2.this, ActivityBookingSummary.class);
                    i.putExtra("_selectedFacName", _selected_facname);
                    i.putExtra("_selectedFacID", _selected_faccode);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_coverPhoto", _coverPhoto);
                    // startEndMap gives list indexes. _startTime takes the first slot's start and
                    // _endTime the last slot's inclusive end. For example, selecting 09:00 and
                    // 09:30 sends 09:00:00 and 09:59:59, with _sTime/_eTime set to 09:00:00 and
                    // 10:00:00.
                    i.putExtra("_startTime", hourArrayLists.get(startEndMap.get("start_time")).getStarttime());
                    i.putExtra("_endTime", hourArrayLists.get(startEndMap.get("end_time")).getEndtime());
                    i.putExtra("_sTime", hourArrayLists.get(startEndMap.get("start_time")).getStime());
                    i.putExtra("_eTime", hourArrayLists.get(startEndMap.get("end_time")).getEtime());
                    // hourgap is the number of selected half-hour slots, not hours; three slots
                    // give 3, which is 90 minutes.
                    i.putExtra("hourgap", selectedHours.size());
                    i.putExtra("courtinfo", _courtinfo);
                    i.putExtra("facilitytypeID", facilityTypeID);

                    startActivity(i);
                }else {
                    if (selectedHours.size() > 0) {

                        // Checking Current Time
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The current time uses the device's default time zone.
                        Calendar c = Calendar.getInstance();
                        String getCurrentDateTime = sdf.format(c.getTime());  // gets you the current date and time
                        // Builds "date HH:mm:ss" from the selected date and the first selected
                        // slot's start, so it has the same layout as getCurrentDateTime.
                        String getMyTime = _selected_date + " " + hourArrayLists.get(startEndMap.get("start_time")).getStarttime();

                        // The check is a plain string comparison. It orders times correctly only
                        // because both strings are zero-padded and laid out largest unit first,
                        // which requires _selected_date to be yyyy-MM-dd. A start equal to the
                        // current second also counts as passed.
                        if (getCurrentDateTime.compareTo(getMyTime) < 0) {
                            Intent i = new Intent(ActivitySelectBookingTimeV2.this, ActivitySelectSubFacV2.class);
                            i.putExtra("_selectedFacName", _selected_facname);
                            i.putExtra("_selectedFacID", _selected_faccode);
                            i.putExtra("_selectedDate", _selected_date);
                            i.putExtra("_coverPhoto", _coverPhoto);
                            i.putExtra("_startTime", hourArrayLists.get(startEndMap.get("start_time")).getStarttime());
                            i.putExtra("_endTime", hourArrayLists.get(startEndMap.get("end_time")).getEndtime());
                            i.putExtra("_sTime", hourArrayLists.get(startEndMap.get("start_time")).getStime());
                            i.putExtra("_eTime", hourArrayLists.get(startEndMap.get("end_time")).getEtime());
                            i.putExtra("hourgap", selectedHours.size());
                            i.putExtra("courtinfo", _courtinfo);
                            i.putExtra("facilitytypeID", facilityTypeID);

                            startActivity(i);
                        } else {
                            Toast.makeText(getApplicationContext(), "Selected time has passed current time", Toast.LENGTH_LONG).show();
                        }
                        // End of CHECK

                    } else {
                        Toast.makeText(ActivitySelectBookingTimeV2.this, "Please select booking time", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // getUserDetails reads through mydb, so the database has to be opened first.
        initDB();
        getUserDetails();
        // Starts both ends at -1, the "nothing selected" marker that the row click handler tests
        // for.
        startEndMap.put("start_time", -1);
        startEndMap.put("end_time", -1);

    }

    private void initDB() {
        // permitAll stops StrictMode from flagging the disk reads that this activity makes on the
        // main thread through mydb.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Reads the stored user and session from mst_user_setting. If the table has no rows, the
     * fields stay null and the slot request sends the text "null" for them.
     */
    private void getUserDetails() {
        Cursor rs = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (rs != null && rs.getCount() > 0) {
            // When several rows exist, the last row in cursor order is used.
            rs.moveToLast();
            userID = rs.getString(rs.getColumnIndex("user_id"));
            userSession = rs.getString(rs.getColumnIndex("session_id"));
            userName = rs.getString(rs.getColumnIndex("user_name"));
            userLoginStatus = rs.getString(rs.getColumnIndex("user_is_login"));
            userFullname = rs.getString(rs.getColumnIndex("user_fullname"));
        }
        rs.close();
    }

    private void popInfo(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.facilityinfodialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialogtitle);
        TextView msg_lbl = layout.findViewById(R.id.dialogmessage);
        Button ok_btn = layout.findViewById(R.id.dialogokbtn);


        // Type "3" shows only the facility name; other types also show the court info text passed
        // in the extras.
        if(facilityTypeID.equals("3")){
            title_lbl.setText(_selected_facname);
            msg_lbl.setText("");
        }else{
            title_lbl.setText(_selected_facname+"\nOpen Court Info");
            msg_lbl.setText(_courtinfo);
        }


        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The toolbar's home arrow closes the screen the same way the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changing the default locale to English also sets the locale that SimpleDateFormat
        // instances created afterwards use by default, so "h:mm a" in the adapter prints English
        // AM/PM markers.
        String languageToLoad = "en";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // The slots are fetched again on every resume. onPostExecute replaces the list with the
        // new data.
        new retrieveTimeSlotAsync().execute();

    }

    /**
     * finish() ends this activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Binds each slot to a row that shows its display start/end times and a highlight when
     * selected. The click handler edits the activity's selectedHours and startEndMap directly.
     */
    private class HourAdapter extends RecyclerView.Adapter<HourAdapter.MyViewHolder>{

        private ArrayList<HourArrayList> dataSet;
        private Context context;

        /**
         * Keeps the caller's list reference rather than a copy, so changes to hourArrayLists show
         * after a notify call.
         */
        public HourAdapter(ArrayList<HourArrayList> data, Context context) {
            this.dataSet = data;
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_time_select_v2, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);

            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            TextView startTime = holder.startTime;
            TextView endTime = holder.endTime;
            TextView courtLeft = holder.courtLeft;

            // A new formatter is created on every bind, using the stime/etime display pair.
            DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
            Date start_time = new Date();
            Date end_time = new Date();

            // If parsing fails, the row falls back to the current time from new Date() instead of
            // blanking the row.
            try {
                start_time = inputFormatter1.parse(dataSet.get(listPosition).getStime());
                end_time = inputFormatter1.parse(dataSet.get(listPosition).getEtime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Turns 24-hour text into 12-hour form, for example "13:30:00" into "1:30 PM".
            DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
            String sT = outputFormatter1.format(start_time);
            String eT = outputFormatter1.format(end_time);

            startTime.setText(sT);
            endTime.setText("until "+eT);

            // The background is set on every bind because recycled row views keep their old
            // background.
            if(dataSet.get(listPosition).isSelected){
                holder.itemView.setBackgroundResource(R.color.lightchampagne);
            }else{
                holder.itemView.setBackgroundColor(Color.WHITE);
            }



        }

        @Override
        public int getItemCount() {
            Log.d("MyTest", "Total Data "+String.valueOf(dataSet.size()));
            return dataSet.size();
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView startTime;
            public TextView endTime;
            public TextView courtLeft;


            public MyViewHolder(View itemView) {
                super(itemView);

                startTime = itemView.findViewById(R.id.from_start_time);
                endTime = itemView.findViewById(R.id.to_end_time);
                courtLeft = itemView.findViewById(R.id.courtleft);

                // The listener is set once per ViewHolder and reads getAdapterPosition() on each
                // tap, so it follows whichever slot the holder is currently bound to.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only slots next to the current selection, or the ends of the selection,
                        // can be toggled; this keeps the selected slots contiguous.
                        boolean enableCheck = false;

                        // Only slots adjacent to the current selection (or already selected ones) can be toggled
                        if(startEndMap.get("start_time") == -1){
                            enableCheck = true;
                        }else{
                            if(!selectedHours.contains(dataSet.get(getAdapterPosition()).position)){
                                // The neighbours of the selection are one below start and one
                                // above end. With positions 3–5 selected, mapBegin is 2 and mapEnd
                                // is 6; with only 3 selected, they are 2 and 4.
                                int mapBegin = startEndMap.get("start_time")-1;
                                // When start equals end, both branches of the ternary give the
                                // same value, start+1.
                                int mapEnd = startEndMap.get("start_time") == startEndMap.get("end_time") ? startEndMap.get("start_time")+1 : startEndMap.get("end_time")+1;
                                if(dataSet.get(getAdapterPosition()).position == mapBegin || dataSet.get(getAdapterPosition()).position == mapEnd){
                                    enableCheck = true;
                                }
                            }else{
                                // A slot that is already selected can be turned off only at either
                                // end of the selection, which keeps it contiguous.
                                enableCheck = dataSet.get(getAdapterPosition()).position == startEndMap.get("start_time") || dataSet.get(getAdapterPosition()).position == startEndMap.get("end_time");
                            }
                        }

                        if(enableCheck){
                            if(selectedHours.contains(dataSet.get(getAdapterPosition()).position)){
                                // indexOf turns the slot's position into an index, so remove(int)
                                // deletes that entry. Passing the int position directly would
                                // delete whatever sits at that index instead.
                                selectedHours.remove(selectedHours.indexOf(dataSet.get(getAdapterPosition()).position));
                                dataSet.get(getAdapterPosition()).setSelected(false);
                            }else{
                                selectedHours.add(dataSet.get(getAdapterPosition()).position);
                                dataSet.get(getAdapterPosition()).setSelected(true);
                            }
                            // Sorting after each add or remove keeps the first and last elements
                            // at the ends of the range; new slots are appended at the end even
                            // when they sit below the start.
                            Collections.sort(selectedHours);

                            // An empty list after a removal puts both keys back to -1, so the next
                            // tap on any slot is accepted.
                            if(selectedHours.size() > 0){
                                startEndMap.put("start_time", selectedHours.get(0));
                                startEndMap.put("end_time", selectedHours.get(selectedHours.size()-1));
                            }else{
                                startEndMap.put("start_time", -1);
                                startEndMap.put("end_time", -1);
                            }

                            // Only the tapped row is redrawn, because the tap changes the
                            // selection flag of no other row.
                            notifyItemChanged(getAdapterPosition());
                        }

                    }
                });

            }
        }
    }

    /**
     * One half-hour slot. position is its index in the list and doubles as its key in
     * selectedHours.
     */
    private class HourArrayList{
        /**
         * Unique across all rows of one load, counting from 0, while hourcode restarts at 0 for
         * each time_slot entry.
         */
        private int position;
        private String hourcode;
        /**
         * starttime/endtime are what bookNow sends as _startTime/_endTime; stime/etime are used
         * for display and for _sTime/_eTime.
         */
        private String starttime;
        private String endtime;
        private String stime;
        private String etime;
        /**
         * The raw value stored under this slot's start time in the server's time_slot object.
         */
        private String court;
        private Boolean isSelected;

        public HourArrayList(int position, String hourcode, String starttime, String endtime, String stime, String etime, String court, Boolean isSelected) {
            this.position = position;
            this.hourcode = hourcode;
            this.starttime = starttime;
            this.endtime = endtime;
            this.stime = stime;
            this.etime = etime;
            this.court = court;
            this.isSelected = isSelected;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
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

        public Boolean getSelected() {
            return isSelected;
        }

        public void setSelected(Boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Fetches slot availability for the selected facility and date, shows a non-cancelable spinner
     * while it runs, and applies the result or a logout on the UI thread.
     */
    private class retrieveTimeSlotAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        // This load's slots, built off the UI thread. onPostExecute puts them in the adapter's
        // list on the UI thread.
        ArrayList<HourArrayList> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivitySelectBookingTimeV2.this);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }


        @Override
        protected Void doInBackground(Void... params) {

            // The user, session, facility code and date are added to the query string as they are,
            // without URL encoding.
            String favUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_time_slot_availability.php?u=" + userID + "&s=" + userSession + "&id=" + _selected_faccode+"&date="+_selected_date;

            try {
                Log.d("NewReservationStep2=",favUrl);
                URL url = new URL(favUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // getInputStream makes the HTTP GET; error responses throw IOException, which the
                // catches below handle.
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

                Log.d("BeldeVio", "Connected Server");

                StringBuilder strBuild = new StringBuilder();
                String line;
                // Lines are joined without separators, which is enough for JSON because newlines
                // between tokens are only whitespace.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }

                line = strBuild.toString();

                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());

                Log.d("BeldeVio", "Disconnected Server");

                // The body must be a JSON object with a "session" array and, when the session is
                // valid, a "time_slot" array.
                JSONObject jObject = new JSONObject(line);

                JSONArray sessionArray = jObject.getJSONArray("session");

                // Each session entry overwrites the previous one, so the last element decides
                // status and message; an empty array leaves the earlier values, initially "".
                for (int j=0; j<sessionArray.length(); j++){
                    JSONObject jsonObjData = sessionArray.getJSONObject(j);
                    sessionStatus = jsonObjData.getString("status");
                    sessionMessage = jsonObjData.getString("message");

                }

                // Only "YES" loads slots; any other status becomes a logout in onPostExecute.
                if(sessionStatus.equals("YES")){
                    JSONArray jsonArray = jObject.getJSONArray("time_slot");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String open_time = jsonObj.getString("open_time"),
                                close_time = jsonObj.getString("close_time");
                        ArrayList<String> timeList = new ArrayList<>();
                        // open_time and close_time must start with "H:M" parts that parse as
                        // integers; anything else throws and ends up as "Connection Fail".
                        int startH = Integer.parseInt( open_time.split(":")[0] ),
                                startM = Integer.parseInt( open_time.split(":")[1] ),
                                endH = Integer.parseInt( close_time.split(":")[0] ),
                                endM = Integer.parseInt( close_time.split(":")[1] );

                        // Build half-hour slot start times between opening and closing time
                        for(int t = startH; t <= endH; t++) {
                            // The first hour starts at :30 or :00 according to startM. For
                            // example, with open 08:30 and close 10:30 the loop adds 08:30, then
                            // 09:00 and 09:30, then 10:00, giving four slots that end at 10:30.
                            if(timeList.size() == 0) {
                                if(startM == 30) {
                                    timeList.add(t<10? "0" + t + ":30" : t + ":30");
                                } else {
                                    timeList.add(t<10? "0" + t + ":00" : t + ":00");
                                    timeList.add(t<10? "0" + t + ":30" : t + ":30");
                                }
                            } else {
                                // In the closing hour, 10:00 is added only when close has minute
                                // 30; with close 10:00 the loop adds nothing, so the last slot is
                                // 09:30.
                                if(t == endH) {
                                    if(endM == 30) {
                                        timeList.add(t<10? "0" + t + ":00" : t + ":00");
                                    }
                                } else {
                                    timeList.add(t<10? "0" + t + ":00" : t + ":00");
                                    timeList.add(t<10? "0" + t + ":30" : t + ":30");
                                }
                            }
                        }

                        // Each start time becomes a row with a 30-minute display end and an end
                        // one second earlier; rows from later time_slot entries continue the same
                        // position count.
                        for(int ts=0; ts<timeList.size(); ts++) {
                            String timeStartStr = timeList.get(ts) + ":00";
                            Log.d("Booking Time", "Time Start: " + timeStartStr);

                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // The parsed Date has only a time of day, so adding 30 minutes to
                            // 23:30:00 formats as 00:00:00.
                            Date dEnd = df.parse(timeStartStr);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(dEnd);
                            cal.add(Calendar.MINUTE, 30);
                            String timeEndStr = df.format(cal.getTime());
                            Log.d("Booking Time", "Time End: " + timeEndStr);

                            Date dEndTwo = df.parse(timeEndStr);
                            Calendar calTwo = Calendar.getInstance();
                            calTwo.setTime(dEndTwo);
                            // Setting SECOND to 0-1 works because Calendar is lenient by default
                            // and rolls back a minute, so 10:00:00 becomes 09:59:59.
                            calTwo.set(Calendar.SECOND, calTwo.get(Calendar.SECOND)-1);
                            String timeEndTwoStr = df.format(calTwo.getTime());
                            Log.d("Booking Time", "Time End 2: " + timeEndTwoStr);

                            // Each time_slot object must have a key equal to every generated
                            // "HH:mm:ss" start; a missing key throws JSONException, and the
                            // general catch turns it into "Connection Fail".
                            Log.d("Booking Time", "Timeslot: " + jsonObj.getString(timeStartStr));

                            boolean isSelected = false;

                            // rows.size() is the position the new row is about to get, so slots
                            // selected before a reload are highlighted again.
                            if(selectedHours.contains(rows.size())){
                                isSelected = true;
                            }

                            // starttime/endtime hold the inclusive pair (09:00:00–09:29:59), and
                            // stime/etime hold the display pair (09:00:00–09:30:00). Positions
                            // run on across the time_slot entries, so they line up with the list
                            // indexes that bookNow reads hourArrayLists by.
                            rows.add(new HourArrayList(rows.size(), String.valueOf(ts), timeStartStr, timeEndTwoStr, timeStartStr, timeEndStr, jsonObj.getString(timeStartStr), isSelected));
                        }

                    }

                    is_login = true;
                    status_message = "";
                }else{
                    is_login = false;
                    status_message = sessionMessage;
                }
                // status means the exchange finished and the response parsed; is_login tells a
                // valid session from a rejected one.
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

            return null;
        }

        /**
         * Runs on the UI thread, so this is where the shared slot list can be changed and the
         * adapter notified.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (status) {
                if (is_login) {

                    // Clearing and refilling keeps the adapter's list reference, and
                    // notifyDataSetChanged redraws every row.
                    hourArrayLists.clear();
                    hourArrayLists.addAll(rows);
                    hourAdapter.notifyDataSetChanged();

                } else {
                    Toast toast = Toast.makeText(ActivitySelectBookingTimeV2.this, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Removes the stored user before the redirect, so the check-in screen finds no
                    // saved session.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();

                    // The two-second delay leaves the toast on screen before the task stack is
                    // cleared and ActivityCheckIn starts with EXIT set to true.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 2000);
                }
            } else {
                Toast toast = Toast.makeText(ActivitySelectBookingTimeV2.this, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }



    /**
     * Closes the database opened in initDB when it is still open, before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if(mydb.isOpen())
        {
            mydb.close();
        }

        super.onDestroy();
    }

}
