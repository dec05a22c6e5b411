/*
 * Shows the signed-in user's facility reservations as an upcoming card for the first one and a
 * scrolling list for the rest, and lets the user cancel a reservation or start a new booking by
 * facility category. onCreateView opens the local database, reads the stored user and session, and
 * wires the views. onResume then either starts retrieveReservedAsync or sends the user to
 * ActivityCheckIn. The background tasks call the server helpers, which report back only through
 * shared fields that each onPostExecute reads on the main thread. A cancel goes through showAlert,
 * cancelReservationAsync and cancelReservation, and a successful cancel reloads the screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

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
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentReservation extends Fragment {

    /**
     * Set from getContext in onCreateView and used for the database, dialogs, toasts and Glide, so
     * every other method relies on onCreateView having run first.
     */
    private Context context;
    private Activity activty;
    /**
     * Opened by initDB. It holds the mst_user_setting row that getUserDetails reads and that both
     * onPostExecute methods delete when the server rejects the session.
     */
    private SQLiteDatabase mydb;
    /**
     * Created in onCreateView. Its unsubscribePrivateTopics is called in the same rejected-session
     * branches that clear the stored user.
     */
    FirebaseTopicHandler fhandler;

    /**
     * Read by position in openDialog's item listener, so the entry the user taps in catTypeName
     * selects the ID at the same index here.
     */
    private ArrayList<String> catTypeID;
    private ArrayList<String> catTypeName;

    private BottomSheetDialog bottomSheetDialog;
    /**
     * Hold the last category parsed by retrieveFaciCat and are only written to the log.
     */
    private String catIDStr;
    private String catNameStr;

    private RecyclerView reservedRecycleView;
    private reservedAdapter reservedListAdapter;
    /**
     * The background load writes only loadedList, and reservedList changes only in onPostExecute
     * on the main thread, so the adapter's list is not edited while a request runs.
     */
    private ArrayList<reservedArray> reservedList;
    private ArrayList<reservedArray> loadedList;

    //layout object
    private TextView userfullnamelbl;
    /**
     * Made visible when the server returns no reservations and invisible when it returns at least
     * one.
     */
    TextView emptyView;
    ImageView latest_fac_cover;
    TextView latest_fac_name;
    TextView latest_date;
    TextView latest_time;
    TextView latest_subfac_name;
    TextView latest_res_status;
    Button latest_res_cancel_button;

    /**
     * Written only when the reservation array has at least one entry. When a later load returns
     * none, they keep the values from the previous load.
     */
    String f_rev_id;
    String f_fac_name;
    String f_subface_name;
    String f_date;
    String f_stime;
    String f_etime;
    String f_fac_cover;
    String f_res_status;

//user variables
    private String userID;
    private String userName;
    private String userSession;
    private String userFullname;
    private String userLoginStatus;

    private String userEmail;
    private String userMobile;
    private String userGender;
    private String userNation;
    private String userCoverPhoto;
    private String userDOB;

//status variable
    boolean currentLogin = false;
    /**
     * status is true when a reply was read and parsed, even if the session was refused. is_login
     * is true when the server accepted the session. status_message is the toast text for either
     * failure.
     */
    boolean status = false;
    boolean is_login = false;
    String status_message = "";
    /**
     * The load requests write sessionStatus and sessionMessage, and cancelReservation writes its
     * own pair, sesStatus and sesMessage.
     */
    String sessionStatus ="";
    String sessionMessage ="";
    /**
     * Set by whichever cancel button was pressed, before showAlert opens, and read later on the
     * background thread of cancelReservationAsync.
     */
    String selectedCancelRID= "";
    String sesStatus ="";
    String sesMessage ="";
    /**
     * cancelStatus "YES" means the server cancelled the reservation, and cancelMessage is shown as
     * a toast in either case.
     */
    String cancelStatus = "";
    String cancelMessage = "";

    /**
     * Assigned only when the session is accepted. onPostExecute reads its length to choose between
     * the card and the empty view.
     */
    JSONArray reservationArray;

    /**
     * Set from the tapped row in openDialog and sent to ActivityReservationType as the _catID and
     * _name extras.
     */
    private String selectedFacilityCatName;
    private String selectedFacilityCatID;

    /**
     * Keeps the text of the last accepted reply from any of the three requests. Nothing in this
     * class reads it back.
     */
    private String jsonStr;
    //button new reservation
    Button bookNew;


    /**
     * Only builds and wires the view; no network request is made here. bookNew gets no click
     * listener yet, because that happens only after a load in which the server accepts the
     * session.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_reserve, null);
        context = getContext();
        getActivity().setTitle("Reservation");

        Log.d("SARAWAKCLUBLOG","Fragment Reservation");
        // The database must be open before getUserDetails queries it two lines below.
        initDB();
        fhandler = new FirebaseTopicHandler(context);
        bookNew = view.findViewById(R.id.book_new_button);
        // Sets currentLogin, which decides in onResume whether the reservations are loaded.
        getUserDetails();

        emptyView = view.findViewById(R.id.empty_resv);
        latest_fac_cover = view.findViewById(R.id.fac_cover_upcoming);
        latest_fac_name = view.findViewById(R.id.fac_name_upcoming);
        latest_date = view.findViewById(R.id.date_upcoming);
        latest_time = view.findViewById(R.id.time_upcoming);
        latest_subfac_name = view.findViewById(R.id.subfac_upcoming);
        latest_res_status = view.findViewById(R.id.status_upcoming);
        latest_res_cancel_button = view.findViewById(R.id.cancel_upcoming);
        // The card's cancel button reads f_rev_id at click time, so it targets whatever
        // reservation the most recent load put on the card.
        latest_res_cancel_button.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View view) {
                        selectedCancelRID = f_rev_id;
                        showAlert(f_date,f_stime,f_fac_name);
                        Log.d("SARAWAKCLUBLOG", "clicked cancel latest reservation");
                    }
                });

        // Empty until the first load finishes. The adapter sees later contents because it shares
        // this list.
        reservedList = new ArrayList<reservedArray>();
        reservedRecycleView = view.findViewById(R.id.frag_reservation_type);
        // The adapter keeps a reference to reservedList, not a copy. retrieveReserved fills
        // loadedList, and onPostExecute refills this same list from it and notifies the adapter.
        reservedListAdapter = new reservedAdapter(reservedList);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        reservedRecycleView.setLayoutManager(verticalLayoutManager);
        reservedRecycleView.setAdapter(reservedListAdapter);
        // Tells RecyclerView that adding or removing items does not change the RecyclerView's own
        // size.
        reservedRecycleView.setHasFixedSize(true);

        return view;
    }

    /**
     * StrictMode is relaxed for whichever thread calls this, here the main thread, where the
     * database below is opened and read.
     */
    private void initDB(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Reads only the first row of mst_user_setting. If the table is empty, the user fields stay
     * null and currentLogin stays false, so onResume redirects to check-in.
     */
    private void getUserDetails() {
        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            userID = cursor.getString(cursor.getColumnIndex("user_id"));
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus = cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullname = cursor.getString(cursor.getColumnIndex("user_fullname"));

            // Only the exact string "YES" counts as logged in. Any other value leaves currentLogin
            // as it was.
            if(userLoginStatus.equals("YES")){
                currentLogin = true;
            }

        }
        cursor.close();

    }

    /**
     * Attached to bookNew only in retrieveReservedAsync.onPostExecute after an accepted session,
     * so the button does nothing until a load succeeds.
     */
    private View.OnClickListener bookNewReservation = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            openDialog(v);

        }
    };

    /**
     * Runs cancelReservation off the main thread for selectedCancelRID, then reports one of four
     * results: a connection failure, a refused session that logs the user out, a refused cancel,
     * or a successful cancel that reloads the list.
     */
    class cancelReservationAsync extends AsyncTask<Void,Void,Void> {
        /**
         * Built when the task object is constructed, which happens on the main thread in
         * showAlert's OK handler.
         */
        ProgressDialog Asycdialog = new ProgressDialog(context);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Asycdialog.setMessage("Cancelling...");
            Asycdialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            cancelReservation(selectedCancelRID);
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Asycdialog.dismiss();
            // For example, status true, is_login true and cancelStatus "NO" shows the server's
            // cancelMessage and does not reload. With status false the toast reads "Connection
            // Fail".
            if(status) {
                if (is_login) {
                    if(cancelStatus.equals("YES")) {
                        Toast toast = Toast.makeText(context, cancelMessage, Toast.LENGTH_SHORT);
                        toast.show();
                        // A fresh load refetches both the card and the list so the cancelled
                        // reservation shows its new state.
                        new retrieveReservedAsync().execute();
                    }else{
                        Toast toast = Toast.makeText(context, cancelMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Removing the stored user means the next getUserDetails finds no row, so
                    // currentLogin stays false.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    // ActivityCheckIn starts after 1000 ms. CLEAR_TASK together with NEW_TASK
                    // removes the current task, so Back does not return to this screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 1000);
                }
            }else{
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Loads the categories and the reservations in one background pass, then fills the card and
     * list or handles a refused session, like cancelReservationAsync.
     */
    private  class retrieveReservedAsync extends AsyncTask<Void,Void,Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner cannot be cancelled, so it blocks input until onPostExecute dismisses
            // it.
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
            // The categories load first, so the reservations' reply sets the status fields.
            retrieveFaciCat();
            retrieveReserved();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // Same three-way branch as the cancel task: no reply, a refused session, or an
            // accepted session.
            if(status) {
                if (is_login) {
                    currentLogin = true;
                    // This is the only place where new bookings are enabled, and the categories it
                    // shows were loaded in this task's doInBackground.
                    bookNew.setOnClickListener(bookNewReservation);
                    // The list is cleared and refilled from loadedList before either branch calls
                    // notifyDataSetChanged. With one reservation, the card shows it and the list
                    // stays empty.
                    reservedList.clear();
                    reservedList.addAll(loadedList);
                    if(reservationArray.length() > 0) {
                        emptyView.setVisibility(View.INVISIBLE);
                        latest_fac_name.setText(f_fac_name);
                        latest_date.setText(f_date);
                        latest_subfac_name.setText(f_subface_name);
                        latest_res_status.setText(f_res_status);
                        // Only the exact status "CONFIRMED" gets confirmcolor. Every other status
                        // gets cancelcolor.
                        if(f_res_status.equals("CONFIRMED")){
                            latest_res_status.setTextColor(getResources().getColor(R.color.confirmcolor));
                        }else{
                            latest_res_status.setTextColor(getResources().getColor(R.color.cancelcolor));
                        }

                        // Converts 24-hour server times into a 12-hour range. A failed parse
                        // leaves that value, and any value not yet parsed, at the current moment.
                        DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
                        Date start_time = new Date();
                        Date end_time =  new Date();;
                        try {
                            start_time =  inputFormatter1.parse(String.valueOf(f_stime));
                            end_time = inputFormatter1.parse(String.valueOf(f_etime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // One minute is added to the end time only. For example, start "09:00:00"
                        // and end "09:59:00" display as "9:00 AM - 10:00 AM".
                        long expiremilis = 60000;
                        end_time = new Date(end_time.getTime() + expiremilis);
                        DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
                        String sTime = outputFormatter1.format(start_time);
                        String eTime = outputFormatter1.format(end_time);
                        latest_time.setText(sTime + " - " + eTime);
                        String coverurl = f_fac_cover;
                        // An empty cover path shows the bundled logo. Otherwise the path is
                        // appended to the url_images_admin string.
                        if(coverurl.equals("")){
                            GlideApp.with(context).load(R.drawable.logo).centerInside().into(latest_fac_cover);
                        }else{
                            String imageUrl = getString(R.string.url_images_admin) + coverurl;
                            Log.d("SARAWAKCLUBLOG", "url : " + imageUrl);
                            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(latest_fac_cover);
                        }

                        reservedListAdapter.notifyDataSetChanged();
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                        reservedListAdapter.notifyDataSetChanged();
                    }

                } else {
                    // Same logout path as in cancelReservationAsync: toast, clear the stored user,
                    // unsubscribe the topics, then check-in after 1000 ms.
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 1000);
                }
            }else{
                // Reached only when retrieveReserved threw, so status_message is "Connection
                // Fail".
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs on the background thread of retrieveReservedAsync. The reply must hold a "session"
     * array and, when the session is accepted, a "reservation" array. Entry 0 fills the f_ fields
     * for the upcoming card and every later entry goes into loadedList. Results reach
     * onPostExecute only through the shared fields.
     */
    private void retrieveReserved() {
        // A new list is made on each call, so a failed request leaves an empty or partly filled
        // loadedList rather than the previous one.
        loadedList = new ArrayList<reservedArray>();

        // The request is a GET with the user ID and session as query parameters. The response is
        // expected to be JSON with a "session" array.
        String favUrl =  getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_reservation.php?u=" + userID + "&s=" + userSession;
        try{
            // log only the path so the session id stays out of the log
            Log.d("SARAWAKCLUBLOG", " url : " + favUrl.substring(0, favUrl.indexOf('?')));
            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // getInputStream sends the request. A network failure or an error response throws an
            // IOException, which the catches below handle.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SARAWAKCLUBLOG", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without separators, which does
            // not matter to the JSON parser.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String responseText = strBuild.toString();

            // The whole body is already in responseText, so closing the connection before parsing
            // loses nothing.
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");
            JSONObject jObject = new JSONObject(responseText);
            JSONArray sessionArray = jObject.getJSONArray("session");

            // If the array has several entries, the last one sets sessionStatus and
            // sessionMessage.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            // Only the exact "YES" accepts the session. Any other value stores the server's
            // message for the logout toast.
            if (sessionStatus.equals("YES")) {
                reservationArray = jObject.getJSONArray("reservation");
                if(reservationArray.length() > 0) {
                    // the first reservation is shown separately as the upcoming one
                    for (int i = 1; i < reservationArray.length(); i++) {
                        JSONObject reservationObject = reservationArray.getJSONObject(i);
                        // The arguments follow the reservedArray constructor order. A missing key
                        // throws a JSONException, which the last catch turns into status false.
                        loadedList.add(new reservedArray(reservationObject.getString("id"), reservationObject.getString("facility_name"), reservationObject.getString("facility_id"), reservationObject.getString("sub_facility_code"), reservationObject.getString("sub_facility_name"),reservationObject.getString("date_start"),reservationObject.getString("time_start"),reservationObject.getString("date_end"),reservationObject.getString("time_end"),reservationObject.getString("pax"),reservationObject.getString("remark"),reservationObject.getString("facility_img_url"),reservationObject.getString("status")));
                    }
                    JSONObject freservationObject = reservationArray.getJSONObject(0);
                    f_rev_id = freservationObject.getString("id");
                    f_fac_name = freservationObject.getString("facility_name");
                    f_subface_name = freservationObject.getString("sub_facility_name");
                    f_date = freservationObject.getString("date_start");
                    f_stime = freservationObject.getString("time_start");
                    f_etime = freservationObject.getString("time_end");
                    f_fac_cover = freservationObject.getString("facility_img_url");
                    f_res_status = freservationObject.getString("status");
                }
                jsonStr = responseText;
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }

            // Set for refused sessions too. It means only that a reply was received and parsed.
            status = true;

        }
        catch(MalformedURLException e){
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(ProtocolException e)
        {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(IOException e)
        {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(Exception e)
        {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Builds fresh catTypeID and catTypeName lists on each call and fills them in pairs, so an
     * index into one matches the other. It runs in doInBackground before retrieveReserved, which
     * then writes the same status fields that onPostExecute branches on. A failed request only
     * leaves the lists empty or partly filled.
     */
    private void retrieveFaciCat() {
        catTypeID = new ArrayList<>();
        catTypeName = new ArrayList<>();

        String favUrl =  getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_fac_cats.php?u=" + userID + "&s=" + userSession;
        try{
            // log only the path so the session id stays out of the log
            Log.d("SARAWAKCLUBLOG", favUrl.substring(0, favUrl.indexOf('?')));
            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SARAWAKCLUBLOG", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String responseText = strBuild.toString();

            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");
            // Same read, parse and session check as retrieveReserved, but the data comes from the
            // "facilities" array.
            JSONObject jObject = new JSONObject(responseText);
            JSONArray sessionArray = jObject.getJSONArray("session");

            // The last session entry wins, as in retrieveReserved.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            if (sessionStatus.equals("YES")) {
                JSONArray categoryArray = jObject.getJSONArray("facilities");
                // Each category needs both "id" and "name". A missing key throws, and the lists
                // keep the pairs added before it.
                for (int j = 0; j < categoryArray.length(); j++) {
                    JSONObject categoryObject = categoryArray.getJSONObject(j);
                    catIDStr = categoryObject.getString("id");
                    catNameStr = categoryObject.getString("name");
                    Log.d("SARAWAKCLUBLOG", "category id : " + catIDStr + " category name : " + catNameStr);
                    catTypeID.add(categoryObject.getString("id"));
                    catTypeName.add(categoryObject.getString("name"));
                }
                jsonStr = responseText;
                // retrieveReserved runs after this and overwrites these fields, so its session
                // result is what onPostExecute sees.
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }

            // Set even for a refused session. retrieveReserved then replaces it.
            status = true;

        }
        catch(MalformedURLException e){
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(ProtocolException e)
        {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(IOException e)
        {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(Exception e)
        {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Shows the category names in a bottom sheet. The adapter takes catTypeName as it stands when
     * the sheet opens. That list is filled because the book-new listener is attached in the
     * onPostExecute of the load whose doInBackground calls retrieveFaciCat.
     */
    private void openDialog(View view) {

        Log.d("SARAWAKCLUBLOG", "OPEN THE DIALOG");
        // simple_list_item_1 with text1 shows each category name as a single line of text, in list
        // order.
        ArrayAdapter<String> list_adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, android.R.id.text1,catTypeName);
        View v = getLayoutInflater().inflate(R.layout.bottomsheetlist, null);
        //set up the listview in the bottom sheet
        ListView facilitiesType = v.findViewById(R.id.bottom_sheet_listview);
        facilitiesType.setAdapter(list_adapter);
        //setting up the text on the bottom listview
        TextView title = v.findViewById(R.id.list_header);
        title.setText("New Reservation");
        title.setTextSize(16);
        title.setPadding(15,15,15,15);

        // A new sheet is built on every tap, so it always shows the current catTypeName.
        bottomSheetDialog = new BottomSheetDialog(view.getContext());
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        facilitiesType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes both parallel lists, so the ID and name sent belong to
                // the same category.
                selectedFacilityCatID = catTypeID.get(position);
                selectedFacilityCatName = catTypeName.get(position);

                bottomSheetDialog.dismiss();
                // ActivityReservationType receives the category ID and name. When the user
                // returns, onResume reloads the reservations.
                Intent intent = new Intent(getActivity(), ActivityReservationType.class);
                intent.putExtra("_catID", selectedFacilityCatID);
                intent.putExtra("_name", selectedFacilityCatName);
                startActivity(intent);

            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Holds one reservation's thirteen string fields, in the order of the JSON keys read in
     * retrieveReserved.
     */
    private class reservedArray extends ArrayList{
        private String reservationid;
        private String fac_name;
        private String fac_id;
        private String sub_fac_code;
        private String sub_fac_name;
        private String datestart;
        private String timestart;
        private String dateend;
        private String timeend;
        private String nopax;
        private String remarks;
        private String imgcoverurl;
        private String resstatus;

        public String getReservationid() {
            return reservationid;
        }

        public void setReservationid(String reservationid) {
            this.reservationid = reservationid;
        }

        public String getFac_name() {
            return fac_name;
        }

        public void setFac_name(String fac_name) {
            this.fac_name = fac_name;
        }

        public String getFac_id() {
            return fac_id;
        }

        public void setFac_id(String fac_id) {
            this.fac_id = fac_id;
        }

        public String getSub_fac_code() {
            return sub_fac_code;
        }

        public void setSub_fac_code(String sub_fac_code) {
            this.sub_fac_code = sub_fac_code;
        }

        public String getSub_fac_name() {
            return sub_fac_name;
        }

        public void setSub_fac_name(String sub_fac_name) {
            this.sub_fac_name = sub_fac_name;
        }

        public String getDatestart() {
            return datestart;
        }

        public void setDatestart(String datestart) {
            this.datestart = datestart;
        }

        public String getTimestart() {
            return timestart;
        }

        public void setTimestart(String timestart) {
            this.timestart = timestart;
        }

        public String getDateend() {
            return dateend;
        }

        public void setDateend(String dateend) {
            this.dateend = dateend;
        }

        public String getTimeend() {
            return timeend;
        }

        public void setTimeend(String timeend) {
            this.timeend = timeend;
        }

        public String getNopax() {
            return nopax;
        }

        public void setNopax(String nopax) {
            this.nopax = nopax;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getImgcoverurl() {
            return imgcoverurl;
        }

        public void setImgcoverurl(String imgcoverurl) {
            this.imgcoverurl = imgcoverurl;
        }

        public String getResstatus() {
            return resstatus;
        }

        public void setResstatus(String resstatus) {
            this.resstatus = resstatus;
        }

        /**
         * The parameter order must match the call in retrieveReserved. Swapping two arguments
         * would silently show the wrong field.
         */
        public reservedArray(String reservationid, String fac_name, String fac_id, String sub_fac_code, String sub_fac_name, String datestart, String timestart,String dateend, String timeend,String nopax,String remarks,String imgcoverurl,String resstatus){
            this.reservationid = reservationid;
            this.fac_name = fac_name;
            this.fac_id = fac_id;
            this.sub_fac_code = sub_fac_code;
            this.sub_fac_name = sub_fac_name;
            this.datestart = datestart;
            this.timestart = timestart;
            this.dateend = dateend;
            this.timeend = timeend;
            this.nopax = nopax;
            this.remarks = remarks;
            this.imgcoverurl = imgcoverurl;
            this.resstatus = resstatus;
        }


    }

    /**
     * Binds each reservedArray to an item_reserve row with the same status colouring and time
     * format as the upcoming card.
     */
    public class reservedAdapter extends RecyclerView.Adapter<reservedAdapter.ViewHolder>{

        private ArrayList<reservedArray> items;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reserve, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // items is the fragment's reservedList itself, so a position here matches the order of
            // entries 1 and onward in the reply.
            final reservedArray item = items.get(position);
            TextView Name = holder.facname;
            TextView Date1 = holder.datestart;
            TextView TimeHour = holder.time;
            TextView SubFac = holder.subfacname;
            ImageView Cover = holder.imagecover;
            TextView rstatus = holder.resstatus;
            Button cancelB = holder.cclbtn;

            Name.setText(item.getFac_name());
            Date1.setText(item.getDatestart());
            SubFac.setText(item.getSub_fac_name());
            rstatus.setText(item.getResstatus());
            // Only "CONFIRMED" gets confirmcolor, matching the rule for the upcoming card.
            if(item.getResstatus().equals("CONFIRMED")){
                rstatus.setTextColor(getResources().getColor(R.color.confirmcolor));
            }else{
                rstatus.setTextColor(getResources().getColor(R.color.cancelcolor));
            }

                // Same conversion as the card: parse HH:mm:ss, add one minute to the end, and show
                // "h:mm a". For example, "14:00:00" to "14:29:00" becomes "2:00 PM - 2:30 PM".
                DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
                Date start_time = new Date();
                Date end_time =  new Date();;
                try {
                    start_time =  inputFormatter1.parse(String.valueOf(item.getTimestart()));
                    end_time = inputFormatter1.parse(String.valueOf(item.getTimeend()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long expiremilis = 60000;
                end_time = new Date(end_time.getTime() + expiremilis);

                DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
                String sTime = outputFormatter1.format(start_time);
                String eTime = outputFormatter1.format(end_time);
                TimeHour.setText(sTime + " - " + eTime);

            String imageURL = item.getImgcoverurl();

            // An empty cover path shows the bundled logo. Otherwise the admin image URL is
            // prefixed.
            if(imageURL.equals("")){
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(Cover);
            }else{
                final String imageUrl = getString(R.string.url_images_admin) + imageURL;
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(Cover);
            }

            // The click reads the entry at the position captured when this row was bound, and
            // records its ID for the cancel task.
            cancelB.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View view) {
                    selectedCancelRID = items.get(position).getReservationid();
                    showAlert(items.get(position).getDatestart(),items.get(position).getTimestart(),items.get(position).getFac_name());
                    Log.d("SARAWAKCLUBLOG", "clicked :" + items.get(position).getDatestart()+ " " + items.get(position).getTimestart()+ " " + items.get(position).getFac_name() + " " + items.get(position).getReservationid());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when no list was given, so RecyclerView shows no rows instead of throwing.
            if(items != null){
                return items.size();
            }
            return 0;
        }

        public reservedAdapter(ArrayList<reservedArray>items){

            // The list is shared, not copied, so changes to reservedList show after
            // notifyDataSetChanged.
            this.items = items;

        }

        /**
         * Finds the row's views once per inflated row, so later binds only set their values.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            TextView facname;
            TextView datestart;
            TextView time;
            TextView subfacname;
            ImageView imagecover;
            TextView remarks;
            TextView nopax;
            TextView resstatus;
            Button cclbtn;
            public ViewHolder(final View itemView){
                super(itemView);
                facname = itemView.findViewById(R.id.reserved_name);
                datestart = itemView.findViewById(R.id.reserved_date);
                time = itemView.findViewById(R.id.reserved_time);
                subfacname = itemView.findViewById(R.id.reserved_sub_fac);
                imagecover = itemView.findViewById(R.id.reserved_cover);
                resstatus = itemView.findViewById(R.id.reserved_status);
                cclbtn = itemView.findViewById(R.id.item_cancel_btn);
            }
        }
    }

    /**
     * Confirmation dialog for a cancel. The caller must set selectedCancelRID first, because OK
     * starts cancelReservationAsync, which reads that field.
     */
    private void showAlert(String rDate,String rTime,String rFac) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();
        TextView title_lbl = layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button cancel_btn = layout.findViewById(R.id.ccl_btn);
        cancel_btn.setVisibility(View.VISIBLE);
        title_lbl.setText("Are you sure to cancel this reservation?");
        // The three values appear on separate lines: facility, date, then start time as the server
        // sent it.
        msg_lbl.setText(rFac + "\n" + rDate +"\n" + rTime);
        ok_btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The dialog closes before the task starts, so only the task's progress dialog is
                // on screen.
                alertDialog.dismiss();
                new cancelReservationAsync().execute();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        alertDialog.show();


    }

    /**
     * Sends the cancel request for rID with the current device time and stores the result in
     * sesStatus, cancelStatus, cancelMessage and the shared status fields.
     */
    public void cancelReservation(String rID){
        Calendar calendar = Calendar.getInstance();
        // Characters that are not pattern letters are copied as they are, so the output is the
        // date, then %20, then the time. This puts an encoded space into the dt parameter.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
        String strDate = mdformat.format(calendar.getTime());
        Log.d("SARAWAKCLUBLOG", "current time is : " + strDate);
        // The reservation ID and the timestamp are added after the user and session parameters.
        String cancelUrl =  getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/cancel_reservation.php?u=" + userID + "&s=" + userSession + "&rid=" + rID + "&dt=" + strDate;
        try{
            // log only the path so the session id stays out of the log
            Log.d("SARAWAKCLUBLOG", cancelUrl.substring(0, cancelUrl.indexOf('?')));

            URL url = new URL(cancelUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SARAWAKCLUBLOG", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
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
            JSONArray sessionArray = jObject.getJSONArray("session");

            // The last session entry wins. The sesStatus pair is separate from the load requests'
            // pair.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sesStatus = sessionObject.getString("status");
                sesMessage = sessionObject.getString("message");
            }

            // Only an accepted session reads "cancellation". Otherwise is_login false triggers the
            // logout in onPostExecute.
            if (sesStatus.equals("YES")) {
                JSONArray cancellationArray = jObject.getJSONArray("cancellation");
                // If there are several entries, the last one decides cancelStatus and
                // cancelMessage.
                for (int j = 0; j < cancellationArray.length(); j++) {
                    JSONObject cancellationObject = cancellationArray.getJSONObject(j);
                    cancelStatus = cancellationObject.getString("status");
                    cancelMessage = cancellationObject.getString("message");
                    Log.d("SARAWAKCLUBLOG", "cancel status : " + cancelStatus + " cancel message : " + cancelMessage);
                }
                jsonStr = responseText;
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sesMessage;
            }

            // Set for both accepted and refused sessions. The catches below reset it to false.
            status = true;

        }
        catch(MalformedURLException e){
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(ProtocolException e)
        {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(IOException e)
        {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch(Exception e)
        {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Changes the default locale for the whole process as well as this fragment's resources.
        // Because of this, the SimpleDateFormat objects here use English, and "h:mm a" shows AM or
        // PM.
        String languageToLoad  = "en";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // A missing or logged-out stored user shows a toast and opens ActivityCheckIn after 200
        // ms, clearing the current task.
        if(currentLogin == true){
            new retrieveReservedAsync().execute();

        } else {
            Toast toast = Toast.makeText(context, "Please Log In", Toast.LENGTH_SHORT);
            toast.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, ActivityCheckIn.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }, 200);

        }
    }
}
