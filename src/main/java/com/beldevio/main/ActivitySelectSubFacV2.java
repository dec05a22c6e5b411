/*
 * Lets the user pick one court of a facility for a date and time window that was already chosen,
 * then passes the whole booking context on to ActivityBookingSummary. The facility, date and times
 * arrive as intent extras in onCreate, and the stored user id and session are read from the local
 * SQLite table mst_user_setting. Each onResume starts retrieveSubFacilitiesAsync, which queries
 * get_court.php, fills subArraylists and turns each entry into a chip. A checked chip stores its
 * index in selectedSub, which the Next button reads. If the server rejects the session, the stored
 * user is deleted and the app returns to ActivityCheckIn.
 */
package com.beldevio.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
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

public class ActivitySelectSubFacV2 extends AppCompatActivity {
    FloatingActionButton backButton;
    FirebaseTopicHandler fhandler;
    ImageView _cover;
    TextView _title;
    /**
     * Hold the status and message of the last entry in the response's session array. They are not
     * reset before a reload, so a response with an empty session array is judged by the status
     * kept from the previous load.
     */
    String sessionStatus, sessionMessage;
    String _courtinfo;

    ImageButton infoBtn;

    ChipGroup itemChipGroup;
    /**
     * status is true once a response was read and parsed and false after any exception; is_login
     * is true only when that session status was YES. Both onPostExecute and the Next button branch
     * on these flags.
     */
    boolean status,is_login;
    /**
     * Empty on success, the server's session message when the session is rejected, or "Connection
     * Fail" after an exception; it is shown in a toast.
     */
    String status_message;

    /**
     * _stime and _etime go into the court query and are forwarded; _startTime and _endTime are
     * only forwarded. _startday and _endday stay the empty strings set in onCreate, because
     * nothing in this class assigns them again.
     */
    String _facname, _faccode, _coverPhoto, _startday, _endday, _selected_date, _startTime, _endTime,_stime,_etime;
    String _selected_session, _selected_subcode, _selected_subname,_facilityTypeID;
    /**
     * Read with getInt, so a missing "hourgap" extra gives 0; it is only passed on to the summary.
     */
    int _hourgap;
    private Button nextPage;

    /**
     * Courts from the last successful load, in server order; a chip's position in the group equals
     * its index here.
     */
    private ArrayList<SubArraylist> subArraylists;
    /**
     * Index into subArraylists of the checked court, or -1 when none is checked.
     */
    private int selectedSub;

    //user details
    private SQLiteDatabase mydb;
    /**
     * getUserDetails fills only userID, userSession, userName, userLoginStatus and userFullname.
     * userID and userSession are sent with every court query.
     */
    private String userID, userSession, userEmail, userMobile, userName, userStatus, userFullname, userDOB,
            userGender, userNation, userCoverPhoto, userLoginStatus, userLoginMessage;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sub_fac_v2);
        setTitle("Booking Info");

        sessionStatus="";
        sessionMessage="";

        status=false;
        is_login=false;

        status_message="";

        _facname="";
        _faccode="";
        _coverPhoto="";
        _startday="";
        _endday="";

        _selected_session="";
        _selected_subcode="";
        _selected_subname="";
        subArraylists= new ArrayList<SubArraylist>();
        selectedSub=-1;

        // Without extras the facility fields keep their "" defaults, while the date, time, court
        // info and type fields stay null.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            _facname = extras.getString("_selectedFacName");
            _faccode = extras.getString("_selectedFacID");
            _selected_date= extras.getString("_selectedDate");
            _startTime= extras.getString("_startTime");
            _endTime= extras.getString("_endTime");
            _hourgap= extras.getInt("hourgap");
            _coverPhoto = extras.getString("_coverPhoto");
            _stime=extras.getString("_sTime");
            _etime=extras.getString("_eTime");
            _courtinfo=extras.getString("courtinfo");
            _facilityTypeID=extras.getString("facilitytypeID");

            Log.d("SARAWAKCLUBLOG", _facname + " , " + _faccode + " , " + _selected_date+ " , " + _stime + " , " + _etime + " , " + _hourgap);
        }

        // fhandler is used only on the logout path, to drop the private topic subscriptions.
        fhandler = new FirebaseTopicHandler(this);
        // initDB must run before getUserDetails, because it opens the mydb handle that the query
        // uses.
        initDB();
        getUserDetails();

        _title = findViewById(R.id.new_name);
        _cover = findViewById(R.id.new_cover);
        _title.setText(_facname);
        // An empty cover name shows the bundled logo; otherwise the name is appended to the admin
        // image base URL and loaded with Glide.
        if(_coverPhoto.equals("")){
            GlideApp.with(this).load(R.drawable.logo).centerInside().into(_cover);
        } else {
            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;
            GlideApp.with(this).load(imageUrl).fitCenter().centerInside().into(_cover);
        }

        //btn info
        infoBtn=findViewById(R.id.fac_info_btn_subfac);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popInfo();
            }
        });

        backButton = findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The group starts empty; chips are added at runtime by
        // retrieveSubFacilitiesAsync.onPostExecute.
        itemChipGroup = findViewById(R.id.chipgroup);
        nextPage = findViewById(R.id.subfac_nextbtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty list from a load that worked means the facility has no courts. The
                // summary then gets the blank sub name and code and no "_selectedSession" extra.
                if(status && subArraylists.size()==0){
                    Intent i = new Intent(ActivitySelectSubFacV2.this, ActivityBookingSummary.class);
                    i.putExtra("_selectedFacName", _facname);
                    i.putExtra("_selectedFacID", _faccode);
                    i.putExtra("_selectedSubName", _selected_subname);
                    i.putExtra("_selectedSubID", _selected_subcode);
                    i.putExtra("_coverPhoto", _coverPhoto);
                    i.putExtra("_startday", _startday);
                    i.putExtra("_endday", _endday);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_startTime", _startTime);
                    i.putExtra("_endTime", _endTime);
                    i.putExtra("hourgap", _hourgap);
                    i.putExtra("_sTime",_stime);
                    i.putExtra("_eTime",_etime);
                    i.putExtra("facilitytypeID",_facilityTypeID);

                    Log.d("SARAWAKCLUBLOG", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " (no sub fac) , " + _selected_date + " , " + _startTime + " , " + _endTime + " , " + _hourgap + " , " + _stime + " , " + _etime);
                    startActivity(i);
                } else {
                    // selectedSub is still -1 before the first load finishes (status is false
                    // then), after a reload, or after the checked chip is unchecked, so the user
                    // gets this prompt.
                    if(selectedSub==-1){
                        Toast toast = Toast.makeText(ActivitySelectSubFacV2.this, "Please select court references", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // The chosen entry supplies three extras: id becomes "_selectedSession",
                        // code becomes "_selectedSubID" and title becomes "_selectedSubName".
                        _selected_session=subArraylists.get(selectedSub).id;
                        _selected_subcode=subArraylists.get(selectedSub).code;
                        _selected_subname=subArraylists.get(selectedSub).title;
                        Intent i = new Intent(ActivitySelectSubFacV2.this, ActivityBookingSummary.class);
                        i.putExtra("_selectedFacName", _facname);
                        i.putExtra("_selectedFacID", _faccode);
                        i.putExtra("_selectedSession", _selected_session );
                        i.putExtra("_selectedSubName", _selected_subname);
                        i.putExtra("_selectedSubID", _selected_subcode);
                        i.putExtra("_coverPhoto", _coverPhoto);
                        i.putExtra("_startday", _startday);
                        i.putExtra("_endday", _endday);
                        i.putExtra("_selectedDate", _selected_date);
                        i.putExtra("_startTime", _startTime);
                        i.putExtra("_endTime", _endTime);
                        i.putExtra("hourgap", _hourgap);
                        i.putExtra("_sTime",_stime);
                        i.putExtra("_eTime",_etime);
                        i.putExtra("facilitytypeID",_facilityTypeID);

                        Log.d("SARAWAKCLUBLOG", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " , " + _selected_date + " , " + _startTime + " , " + _endTime + " , " + _hourgap + " , " + _stime + " , " + _etime);
                        startActivity(i);
                    }
                }
            }
        });
    }

    private void initDB(){
        // Replaces the calling thread's StrictMode policy with one that permits all operations, so
        // the database work below runs on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Opens the app-private database beldevio_db, creating it if needed; the handle stays open
        // until onDestroy.
        mydb = openOrCreateDatabase ("beldevio_db",MODE_PRIVATE,null);
    }
    private void getUserDetails(){
        // Only the last row is read, so if several users are stored the newest insert wins. With
        // no rows, the user fields stay null.
        Cursor cur = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if(cur!=null && cur.getCount()>0){
            cur.moveToLast();
            userID = cur.getString(cur.getColumnIndex("user_id"));
            userSession = cur.getString(cur.getColumnIndex("session_id"));
            userName = cur.getString(cur.getColumnIndex("user_name"));
            userLoginStatus = cur.getString(cur.getColumnIndex("user_is_login"));
            userFullname = cur.getString(cur.getColumnIndex("user_fullname"));
        }
        cur.close();
    }
    /**
     * Shows the "courtinfo" extra in the custom facility info dialog, titled with the facility
     * name; the OK button dismisses it.
     */
    private void popInfo(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivitySelectSubFacV2.this ,R.style.AlertDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.facilityinfodialog,null);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        TextView title_lbl=dialogView.findViewById(R.id.dialogtitle);
        TextView msg_lbl=dialogView.findViewById(R.id.dialogmessage);
        Button ok_btn=dialogView.findViewById(R.id.dialogokbtn);
        title_lbl.setText(_facname+"\nOpen Court Info");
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
     * Loads the courts for the selected facility, date and time window. onPreExecute and
     * onPostExecute run on the UI thread and doInBackground runs on a worker thread, and AsyncTask
     * orders them, so the list cleared first is filled in the background before chips are built
     * from it.
     */
    private class retrieveSubFacilitiesAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            subArraylists.clear();
            itemChipGroup.removeAllViews();
            // chips are rebuilt unchecked, so no court is selected any more
            selectedSub=-1;
            progressDialog= new ProgressDialog(ActivitySelectSubFacV2.this);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... avoid) {
            // The base address and version path come from string resources; the query carries user
            // id, session, facility code, date and the _stime/_etime window as they stand.
            String favUrl= getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/get_court.php?u="+userID+"&s="+userSession+"&id="+_faccode+"&date="+_selected_date+"&stime="+_stime+"&etime="+_etime;
            try
            {
                Log.d("SARAWAKCLUBLOG=", "get_court id="+_faccode+"&date="+_selected_date+"&stime="+_stime+"&etime="+_etime);
                URL url = new URL(favUrl);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                Log.d("SARAWAKCLUBLOG","Connected Server");

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks; joining the lines without them still yields valid
                // JSON.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                String callbackJson = sb.toString();
                httpURLConnection.disconnect();
                inputStream.close();
                sb.delete(0, sb.length());
                Log.d("SARAWAKCLUBLOG", "Disconnected Server");


                JSONObject myJson = new JSONObject(callbackJson);

                JSONArray jsonCover = myJson.getJSONArray("session");
                // Every entry overwrites the two fields, so with several session entries only the
                // last one counts.
                for (int j = 0; j < jsonCover.length(); j++) {
                    JSONObject c = jsonCover.getJSONObject(j);
                    sessionStatus = c.getString("status");
                    sessionMessage = c.getString("message");
                }
                // Only the exact, case-sensitive "YES" accepts the session. Any other value skips
                // parsing the courts and keeps the server message for the logout toast.
                if (sessionStatus.equals("YES")){
                    jsonCover = myJson.getJSONArray("session_available");
                    for (int j = 0; j < jsonCover.length(); j++) {
                        JSONObject c = jsonCover.getJSONObject(j);
                        // A missing key throws JSONException, which is caught by the final catch.
                        // Entries added before it stay in the list, but status becomes false, so
                        // no chips are built.
                        subArraylists.add(new SubArraylist(c.getString("session_id"),c.getString("code"),c.getString("title"),c.getString("type"),c.getString("available"),c.getString("reserved")));
                    }
                    is_login = true;
                    status_message="";
                } else {
                    is_login = false;
                    status_message = sessionMessage;
                }
                // status is set even when the session was rejected, because it marks only that the
                // response was read and parsed; is_login carries the session result.
                status = true;
            }
            catch (MalformedURLException ex) {
                Log.e("BeldeVio", "URL Malformed ", ex);
                ex.printStackTrace();
                status = false;
                status_message="Connection Fail";
            }
            catch (ProtocolException ex) {
                Log.e("BeldeVio", "Protocal Exception ", ex);
                ex.printStackTrace();
                status = false;
                status_message="Connection Fail";
            }
            catch (IOException ex) {
                Log.e("BeldeVio", "IO Exception ", ex);
                ex.printStackTrace();
                status = false;
                status_message="Connection Fail";
            }
            catch (Exception ex){
                Log.e("BeldeVio", "Exception ", ex);
                ex.printStackTrace();
                status = false;
                status_message="Connection Fail";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // The spinner is dismissed first so that every later branch, including the logout
            // toast, is visible.
            progressDialog.dismiss();
            if(status==true){
                if(is_login==true){
                    if(subArraylists.size()>0){
                        for(int i=0;i<subArraylists.size();i++){
                            Chip subChip = new Chip(ActivitySelectSubFacV2.this);
                            subChip.setTextAppearance(R.style.AppTheme_CustomChip);
                            subChip.setPadding(20,20,20,20);
                            String chipTitle=subArraylists.get(i).title;
                            // A non-empty reserved value marks the court, for example "Court 1" is
                            // shown as "Court 1 (R) ".
                            if(!subArraylists.get(i).reserved.equals("")){
                                chipTitle=chipTitle+" (R) ";
                            }
                            subChip.setText(chipTitle);
                            // Only the exact value "NO" makes a court unselectable. The chip stays
                            // clickable but not checkable, and tapping it shows its reserved text
                            // in a toast.
                            if(subArraylists.get(i).available.equals("NO")){
                                subChip.setCheckable(false);
                                subChip.setEnabled(true);
                                subChip.setClickable(true);
                                subChip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkGrey)));
                                subChip.setTextColor(getResources().getColor(R.color.colorWhiteTrans100));
                                final int selectedItem = i;
                                subChip.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(ActivitySelectSubFacV2.this, subArraylists.get(selectedItem).reserved, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // Available courts get the choice style and a colour state list
                                // for their text. Checking a chip stores its index, and unchecking
                                // it resets the selection to -1.
                                subChip.setCheckable(true);
                                subChip.setEnabled(true);
                                ChipDrawable chipDrawable = ChipDrawable.createFromAttributes(ActivitySelectSubFacV2.this, null, 0, R.style.CustomChipChoice);
                                subChip.setChipDrawable(chipDrawable);
                                ColorStateList colorStateList = ContextCompat.getColorStateList(ActivitySelectSubFacV2.this, R.color.text_chip_state_list);
                                subChip.setTextColor(colorStateList);
                                final int selectedItem = i;
                                subChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            selectedSub=selectedItem;
                                        } else {
                                            selectedSub=-1;
                                        }
                                    }
                                });
                            }
                            itemChipGroup.addView(subChip);
                        }
                    }
                } else {
                    // On a rejected session the stored user rows are deleted and the private
                    // topics are unsubscribed before the user leaves this screen.
                    Toast toast = Toast.makeText(ActivitySelectSubFacV2.this, status_message+". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    Handler handler = new Handler();
                    // The check-in screen opens 2000 ms later. The flags clear the whole task, so
                    // this activity and the back stack are removed, and EXIT is passed as true.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 2000);
                }
            } else {
                Toast toast = Toast.makeText(ActivitySelectSubFacV2.this, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(avoid);
        }
    }

    /**
     * One court row from session_available, with every value kept as a string. available "NO"
     * blocks selection, and a non-empty reserved adds the (R) mark and supplies the toast text.
     */
    public class SubArraylist {
        String id;
        String code;
        String title;
        String type;
        String available;
        String reserved;

        public SubArraylist(String id, String code, String title, String type, String available, String reserved) {
            this.id = id;
            this.code = code;
            this.title = title;
            this.type = type;
            this.available=available;
            this.reserved=reserved;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A fresh task runs on every resume, including a return from the summary, so the court
        // list and its availability are reloaded each time.
        new retrieveSubFacilitiesAsync().execute();
    }
    @Override
    public void onBackPressed() {
        // finish() ends the activity whatever the back stack holds, before the default back
        // handling runs.
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // The isOpen check skips closing a handle that is already closed.
        if(mydb.isOpen()){
            mydb.close();
        }
        super.onDestroy();
    }
}
