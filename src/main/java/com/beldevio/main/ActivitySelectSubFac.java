/*
 * Lists the sub-facilities (courts) of one facility for a chosen date and time slot and lets the
 * user pick one before going on to the booking summary. onCreate reads the booking details from
 * the intent extras, loads the signed-in user's id and session from the local SQLite table, and
 * wires up the buttons. Each onResume starts a background task that asks the server for court
 * availability and fills five parallel lists. When the task ends it either draws one button per
 * sub-facility or, if the server rejects the session, clears the stored user and returns to the
 * check-in screen. The chosen court is held in _selected_subname and _selected_subcode, which the
 * next button passes on with the other extras.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectSubFac extends AppCompatActivity {

    //display items
    ImageView _cover;

    private SQLiteDatabase mydb;

    /**
     * getUserDetails assigns userID, userSession, userName, userLoginStatus and userFullname from
     * the last row of mst_user_setting. userID and userSession go into the availability request.
     */
    private String userID, userMobile, userEmail, userFullname, userGender,userDOB, userSession, userName, userLoginStatus, userNation, userCoverPhoto, userStatus, userLoginMessage;

    /**
     * _startTime and _endTime, and separately _stime and _etime, all come from the extras. Only
     * _stime and _etime are sent to the server, but all four are forwarded to the booking summary.
     */
    String _startTime, _endTime;
    int _hourgap;
    String _stime;
    String _etime;

    /**
     * Holds the button that add_buttons created most recently. compute_all_button reads it
     * straight after each add_buttons call to give that button its id.
     */
    Button sel_btn;
    /**
     * status is true when the request and JSON parsing finished without an exception. is_login is
     * true only when the session status was "YES". status_message holds the text shown in the
     * toast when either flag is false.
     */
    String sessionStatus = "", sessionMessage = "";
    boolean status = false;
    boolean is_login = false;
    String status_message = "";

    String _facname = "";
    String _faccode = "";
    String _coverPhoto = "";
    String _startday = "";
    String _endday = "";
    String _selected_date;

    /**
     * These stay empty until the user taps an available court. The next button uses an empty
     * _selected_subcode to tell that nothing has been chosen.
     */
    String _selected_subcode = "";
    String _selected_subname = "";
    String clicked_code = "";

    String _facilityTypeID;

    private Context context;
    private Activity activity;

    FirebaseTopicHandler fhandler;

    private Spinner spinner;
    private BottomSheetDialog bottomSheetDialog;

    private Button nextPage;
    FloatingActionButton backButton;

    ImageButton infoBtn;

    /**
     * Parallel lists: index j in every list describes the same sub-facility. All five are cleared
     * and filled together in retrieveSubFacilities, and j is also the view id of that court's
     * button.
     */
    private ArrayList<String> subID;
    private ArrayList<String> subName;
    private ArrayList<String> subAvailable;
    private ArrayList<String> subReason;
    private ArrayList<String> subMessage;

    private ArrayList<facSubArray> facSubLists;

    String _courtinfo;

    /**
     * View id of the last available button tapped. It equals that court's index in the lists, so
     * DeselectButtons can compare it with its loop counter.
     */
    private int EnabledButton;
    Boolean clicked;
    ViewGroup button_area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sub_fac);

        // initDB must run first because getUserDetails queries mydb, which initDB opens.
        initDB();
        getUserDetails();

        context = this;
        activity = this;

        fhandler = new FirebaseTopicHandler(this);

        subID = new ArrayList<>();
        subName = new ArrayList<>();
        subAvailable = new ArrayList<>();
        subReason = new ArrayList<>();
        subMessage = new ArrayList<>();

        facSubLists = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        // With no extras at all, the string fields keep their defaults, so _coverPhoto stays ""
        // and the logo is shown.
        if(extras!=null){

            _facname = extras.getString("_selectedFacName");
            _faccode = extras.getString("_selectedFacID");
            _selected_date = extras.getString("_selectedDate");
            _startTime = extras.getString("_startTime");
            _endTime = extras.getString("_endTime");
            _hourgap = extras.getInt("hour_gap");
            _coverPhoto = extras.getString("_coverPhoto");
            _stime = extras.getString("_sTime");
            _etime = extras.getString("_eTime");
            _courtinfo = extras.getString("courtinfo");
            _facilityTypeID = extras.getString("facilitytypeID");

            Log.d("SARAWAKCLUBLOG",_facname + " , " + _faccode + " , " + _selected_date + " , " + _stime + " , " + _etime + " , " + _hourgap);
        }

        setTitle("Booking Info");

        TextView title = findViewById(R.id.new_name);
        title.setText(_facname);

        //cover photo
        _cover = findViewById(R.id.new_cover);

        // An empty cover name shows the bundled logo. Any other name is appended to the admin
        // image base URL and loaded with Glide.
        if (_coverPhoto.equals("")) {
            GlideApp.with(context).load(R.drawable.logo).centerInside().into(_cover);
        }
        else {

            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;

            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(_cover);
        }

        infoBtn = findViewById(R.id.fac_info_btn_subfac);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popInfo();
            }
        });

        nextPage = findViewById(R.id.subfac_nextbtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // An empty list from a load that worked means the facility has no
                            // sub-facilities. Booking goes straight on with an empty sub name and
                            // code.
                            if (status && subName.size() == 0) {

                                Intent i = new Intent(context, ActivityBookingSummary.class);

                                i.putExtra("_selectedFacName", _facname);
                                i.putExtra("_selectedFacID", _faccode);
                                i.putExtra("_selectedSubName",_selected_subname);
                                i.putExtra("_selectedSubID",_selected_subcode);
                                i.putExtra("_coverPhoto",_coverPhoto);
                                i.putExtra("_startday",_startday);
                                i.putExtra("_endday",_endday);
                                i.putExtra("_selectedDate",_selected_date);
                                i.putExtra("_startTime",_startTime);
                                i.putExtra("_endTime",_endTime);
                                i.putExtra("hourgap", _hourgap);
                                i.putExtra("_sTime", _stime);
                                i.putExtra("_eTime", _etime);
                                i.putExtra("facilitytypeID", _facilityTypeID);

                                Log.d("SARAWAKCLUBLOG","Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " (no sub fac) , " + _selected_date + " , " + _startTime + " , " + _endTime + " , " + _hourgap + " , " + _stime + " , " + _etime);

                                startActivity(i);

                            }
                            else {
                                // This branch is reached when courts were listed, and also when
                                // the load failed (status false, empty list). In both cases a
                                // court must be chosen, and only a tap on an available button sets
                                // _selected_subcode.
                                if (_selected_subcode.equals("")) {
                                    Toast toast = Toast.makeText(context, "Please select court references", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                                else {

                                    Intent i = new Intent(context, ActivityBookingSummary.class);

                                    i.putExtra("_selectedFacName", _facname);
                                    i.putExtra("_selectedFacID", _faccode);
                                    i.putExtra("_selectedSubName",_selected_subname);
                                    i.putExtra("_selectedSubID",_selected_subcode);
                                    i.putExtra("_coverPhoto",_coverPhoto);
                                    i.putExtra("_startday",_startday);
                                    i.putExtra("_endday",_endday);
                                    i.putExtra("_selectedDate",_selected_date);
                                    i.putExtra("_startTime",_startTime);
                                    i.putExtra("_endTime",_endTime);
                                    i.putExtra("hourgap", _hourgap);
                                    i.putExtra("_sTime", _stime);
                                    i.putExtra("_eTime", _etime);
                                    i.putExtra("facilitytypeID", _facilityTypeID);

                                    Log.d("SARAWAKCLUBLOG","Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " , " + _selected_date + " , " + _startTime + " , " + _endTime + " , " + _hourgap + " , " + _stime + " , " + _etime);

                                    startActivity(i);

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

        // onResume draws the court buttons into this container, so it must be looked up here in
        // onCreate, which always runs before onResume.
        button_area = findViewById(R.id.button_area);
    }

    /**
     * Builds a dialog from the facilityinfodialog layout that shows the facility name and the
     * courtinfo text from the extras. The OK button only dismisses it.
     */
    private void popInfo() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.facilityinfodialog, null);
        dialog.setView(layout);

        final AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialogtitle);
        TextView msg_lbl = layout.findViewById(R.id.dialogmessage);
        Button ok_btn = layout.findViewById(R.id.dialogokbtn);

        title_lbl.setText(_facname + "\nOpen Court Info");
        msg_lbl.setText(_courtinfo);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Creates one borderless button and chooses its look from the server values. Available "YES"
     * gets the normal background. A "Reserved" reason gets the booked background. Any other reason
     * gets the open-court background with the reason on a second line; for example, name "Court 2"
     * with reason "Closed" shows "Court 2\nClosed". sel_btn is left pointing at the new button.
     */
    public void add_buttons(final String btn_name, final String btn_code, final String btn_available, final String btn_reason, final String btn_message) {

        sel_btn = new Button(this,null, android.R.attr.borderlessButtonStyle);
        sel_btn.setLayoutParams(new FlowLayout.LayoutParams(15, 15));
        sel_btn.setElevation(0);
        sel_btn.setTextSize(10);

        if (btn_available.equals("YES")) {
            sel_btn.setBackgroundResource(R.drawable.button_sub_fac);
            sel_btn.setText(btn_name);
        }
        else {
            if (btn_reason.equals("Reserved")) {
                sel_btn.setBackgroundResource(R.drawable.sub_fac_btn_booked);
                sel_btn.setText(btn_name);
            }
            else {
                sel_btn.setBackgroundResource(R.drawable.sub_fac_btn_opencourt);
                sel_btn.setText(btn_name + "\n" + btn_reason);
            }
        }

        button_area.addView(sel_btn);

        // The listener captures this call's final parameters, so each button keeps its own name,
        // code, availability and message.
        sel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (btn_available.equals("YES")) {

                    _selected_subname = btn_name;
                    _selected_subcode = btn_code;
                    Log.d("SARAWAKCLUBLOG","clicked : " + btn_code);

                    // The id was set to the list index by compute_all_button. It is stored before
                    // DeselectButtons so that the loop leaves this button's selected flag alone.
                    EnabledButton  = view.getId();
                    // DeselectButtons resets every background, including this one, so the selected
                    // background must be applied afterwards or it would be overwritten.
                    DeselectButtons();
                    view.setSelected(true);
                    view.setBackgroundResource(R.drawable.button_sub_fac_selected);

                }
                else {
                    // Tapping an unavailable court shows the server's message and leaves the
                    // current selection unchanged.
                    Toast toast = Toast.makeText(context, btn_message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }


    /**
     * Removes the old buttons first, so that each reload in onResume replaces the courts instead
     * of adding a second copy. For example, three courts give buttons with ids 0, 1 and 2.
     */
    public void compute_all_button() {

        button_area.removeAllViews();

        for (int j = 0; j < subName.size(); j++) {
            add_buttons(subName.get(j), subID.get(j), subAvailable.get(j), subReason.get(j), subMessage.get(j));
            // sel_btn is the button add_buttons just created. Giving it id j lets DeselectButtons
            // and the click handler find it by its list index.
            sel_btn.setId(j);
        }
    }

    /**
     * Walks indices 0 to size-1 and finds each button by id, relying on id equal to index. It
     * clears the selected flag on every button except EnabledButton and gives each button the
     * unselected background for its availability and reason.
     */
    public void DeselectButtons(){

        for (int i=0; i<subName.size(); i++){

            if(EnabledButton != i){
                findViewById(i).setSelected(false);
            }

            if (subAvailable.get(i).equals("YES")) {
                findViewById(i).setBackgroundResource(R.drawable.button_sub_fac);
            }
            else {
                if (subReason.get(i).equals("Reserved")) {
                    findViewById(i).setBackgroundResource(R.drawable.sub_fac_btn_booked);
                }
                else {
                    findViewById(i).setBackgroundResource(R.drawable.sub_fac_btn_opencourt);
                }
            }
        }

    }

    /**
     * Sets a thread policy that permits everything, so StrictMode reports nothing for this thread,
     * then opens the app-private database, creating it if needed.
     */
    private void initDB() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = openOrCreateDatabase("beldevio_db", MODE_PRIVATE, null);
    }

    /**
     * Reads every row and takes the last one. If the table is empty, the user fields stay null.
     */
    private void getUserDetails() {

        Cursor res =  mydb.rawQuery( "SELECT * FROM mst_user_setting", null);
        if (res != null && res.getCount() > 0) {
            res.moveToLast();

            userID = res.getString(res.getColumnIndex("user_id"));
            userSession = res.getString(res.getColumnIndex("session_id"));
            userName = res.getString(res.getColumnIndex("user_name"));
            userLoginStatus = res.getString(res.getColumnIndex("user_is_login"));
            userFullname = res.getString(res.getColumnIndex("user_fullname"));
        }
        res.close();
    }

    /**
     * Runs on the background thread of retrieveSubFacilitiesAsync. It clears the lists first, so a
     * reload replaces the previous courts. It sends a GET request with user, session, facility id,
     * date and slot times.
     */
    private void retrieveSubFacilities() {

        subID.clear();
        subName.clear();
        subAvailable.clear();
        subReason.clear();
        subMessage.clear();

        String favUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_court_availability.php?u=" + userID + "&s=" + userSession + "&id=" + _faccode + "&date=" + _selected_date + "&stime=" + _stime + "&etime=" + _etime;

        try {
            // the request URL carries the session id, so only non-secret parameters are logged
            Log.d("SARAWAKCLUBLOG=", "retrieve_court_availability id=" + _faccode + " date=" + _selected_date + " stime=" + _stime + " etime=" + _etime);

            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARAWAKCLUBLOG", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;

            // readLine drops the line breaks, so the body is joined into one string before it is
            // parsed as JSON.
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

            // If the session array has several entries, the last one wins. If it is empty,
            // sessionStatus keeps its earlier value, which starts as "" and so leads to the logout
            // branch.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);

                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");

            }

            if (sessionStatus.equals("YES")) {

                JSONArray categoryArray = jObject.getJSONArray("available_sub_facs");

                // Each entry must have sub_fac_id, sub_fac_name, available, reason and message. A
                // missing key throws and falls into the general catch, which reports "Connection
                // Fail".
                for (int j = 0; j < categoryArray.length(); j++) {

                    JSONObject categoryObject = categoryArray.getJSONObject(j);

                    String facSubID = categoryObject.getString("sub_fac_id");
                    String facSubName = categoryObject.getString("sub_fac_name");

                    Log.d("SARAWAKCLUBLOG", "category id : " + facSubID + " category name : " + facSubName);

                    subID.add(categoryObject.getString("sub_fac_id"));
                    subName.add(categoryObject.getString("sub_fac_name"));
                    subAvailable.add(categoryObject.getString("available"));
                    subReason.add(categoryObject.getString("reason"));
                    subMessage.add(categoryObject.getString("message"));
                }

                is_login = true;
                status_message = "";
            }
            else {
                is_login = false;
                status_message = sessionMessage;
            }

            // Set even when the session was rejected. The two flags let onPostExecute tell a
            // network or parse failure (status false) apart from a login failure (is_login false).
            status = true;
        }
        catch (MalformedURLException e) {
            Log.e("BeldeVio","URL Malformed ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (ProtocolException e) {
            Log.e("BeldeVio","Protocal Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (IOException e) {
            Log.e("BeldeVio","IO Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (Exception e) {
            Log.e("BeldeVio","Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * The toolbar home (up) button behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads availability each time the screen comes back to the foreground, for example on
        // return from the booking summary. Each resume starts a new task instance.
        new retrieveSubFacilitiesAsync().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Closes the database opened in initDB, only if it is still open.
     */
    @Override
    protected void onDestroy() {

        if(mydb.isOpen())
            mydb.close();

        super.onDestroy();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. The activity fields (lists, status, is_login, status_message) are written in the
     * background step and read only after it has finished.
     */
    private class retrieveSubFacilitiesAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, which keeps the user waiting until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            retrieveSubFacilities();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();

            if (status) {
                if (is_login) {

                    compute_all_button();

                }
                else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Logout: every stored user row is deleted and the private topics are
                    // unsubscribed, before the delayed jump to check-in.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    fhandler.unsubscribePrivateTopics();

                    // The 2000 ms delay lets the logout toast be seen. The flags then clear the
                    // whole task, so back cannot return to this screen, and EXIT is passed to the
                    // check-in activity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 2000);

                }
            }
            else {

                // Covers every exception path from retrieveSubFacilities, which all set
                // "Connection Fail". No buttons are drawn.
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Holds one sub-facility's id, name, availability and reason. The constructor also passes the
     * id to the superclass, whose getId and setId are overridden here to use this class's own
     * field.
     */
    private static class facSubArray extends Arraylist {

        String id;
        String name;
        String availability;
        String reason;

        public facSubArray(String id, String name, String availability, String reason) {
            super(id);
            this.id = id;
            this.name = name;
            this.availability = availability;
            this.reason = reason;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvailability() {
            return availability;
        }

        public void setAvailability(String availability) {
            this.availability = availability;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }
}
