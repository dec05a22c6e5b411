/*
 * Shows the facilities of one category for the logged-in user and opens ActivitySelectDate for the
 * tapped one. onCreate reads the extras, opens the local beldevio_db database, loads the stored
 * user id and session from it, builds an adapter over facilityLists and starts
 * retrieveFacilityListAsync, whose URL needs those values. The task reports back through the
 * activity's status fields. A network or parse failure shows a toast; a rejected session wipes the
 * stored login, unsubscribes private topics and returns to ActivityCheckIn; an accepted session
 * replaces the list contents. onDestroy closes the database.
 */
package com.beldevio.main;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the facilities of the category "_catID" (titled "_name"). A pick opens ActivitySelectDate
 * for that facility.
 */
public class ActivityReservationType extends AppCompatActivity {
    /**
     * This activity, used by the adapter for Glide and intents and by the task for its dialog and
     * toasts.
     */
    private Context context;
    private SQLiteDatabase mydb;
    /**
     * Taken from the last row of mst_user_setting; they stay null when the table is empty, and
     * string concatenation then puts "null" into the request URL.
     */
    private String userID, userSession;
    FirebaseTopicHandler fhandler;

    String _catID, _name;
    /**
     * Hold the values of the last entry in the response's "session" array.
     */
    String sessionStatus = "", sessionMessage = "";
    /**
     * status means the response was fetched and parsed; is_login means the server accepted the
     * session. Both are written in doInBackground and read in onPostExecute.
     */
    boolean status = false, is_login = false;
    String status_message = "";

    private ArrayList<FacilityArrayList> facilityLists = new ArrayList<>();
    private FacilityAdapter facilityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_content_list);

        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _catID = extras.getString("_catID");
            _name = extras.getString("_name");
        }
        // Title is null when no extras were passed.
        setTitle(_name);

        fhandler = new FirebaseTopicHandler(this);
        // Must run before getUserDetails, which queries mydb, and both must run before the task,
        // which builds its URL from userID and userSession.
        initDB();
        getUserDetails();

        RecyclerView facilityRecyclerView = findViewById(R.id.content_list);
        facilityAdapter = new FacilityAdapter(facilityLists);
        facilityRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        facilityRecyclerView.setAdapter(facilityAdapter);

        new retrieveFacilityListAsync().execute();
    }

    private void initDB() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails() {
        // Only the last row is read, so a later saved login takes precedence over earlier rows.
        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            userID = cursor.getString(cursor.getColumnIndex("user_id"));
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
        }
    }

    private class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.MyViewHolder> {
        private ArrayList<FacilityArrayList> dataSet;

        public FacilityAdapter(ArrayList<FacilityArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_row, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int listPosition) {
            // Binds by position straight from dataSet, which is the activity's facilityLists.
            holder.facilityName.setText(dataSet.get(listPosition).name);
            // cover_photo is relative to url_images_admin; an empty one shows the app logo
            if (dataSet.get(listPosition).cover_photo.equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(holder.facilityCover);
            } else {
                String imageUrl = getString(R.string.url_images_admin) + dataSet.get(listPosition).cover_photo;
                GlideApp.with(context).load(imageUrl).error(R.drawable.no_image).fitCenter().centerInside().into(holder.facilityCover);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView facilityName;
            ImageView facilityCover;

            public MyViewHolder(View itemView) {
                super(itemView);
                facilityName = itemView.findViewById(R.id.item_title);
                facilityCover = itemView.findViewById(R.id.item_cover);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current position, so the tap reads
                        // the facility shown now, not the one the holder was first bound to.
                        FacilityArrayList facility = dataSet.get(getAdapterPosition());
                        Intent i = new Intent(context, ActivitySelectDate.class);
                        // The category id travels along with the tapped facility's code, name,
                        // cover and day range.
                        i.putExtra("facilitytypeID", _catID);
                        i.putExtra("_facname", facility.name);
                        i.putExtra("_faccode", facility.getId());
                        i.putExtra("_coverPhoto", facility.cover_photo);
                        i.putExtra("_startday", facility.start_day);
                        i.putExtra("_endday", facility.end_day);
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * One facility; the id is its code.
     */
    private class FacilityArrayList extends Arraylist {
        String name, cover_photo, start_day, end_day;

        public FacilityArrayList(String code, String name, String cover_photo, String start_day, String end_day) {
            super(code);
            this.name = name;
            this.cover_photo = cover_photo;
            this.start_day = start_day;
            this.end_day = end_day;
        }
    }

    /**
     * Downloads the facility list behind a non-cancelable spinner, parses it into fetchedLists off
     * the UI thread, and applies the outcome in onPostExecute.
     */
    private class retrieveFacilityListAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        ArrayList<FacilityArrayList> fetchedLists = new ArrayList<>();

        @Override
        protected void onPreExecute() {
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
        protected Void doInBackground(Void... voids) {
            // Example: with userID "5", session "abc" and _catID "2" the query is
            // "?u=5&s=abc&id=2" after the base and version strings.
            String facURL = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_facility_list.php?u=" + userID + "&s=" + userSession + "&id=" + _catID;
            try {
                // The session id is left out of the log
                Log.d("SARAWAKCLUBLOG", facURL.substring(0, facURL.lastIndexOf("&s=")));
                URL url = new URL(facURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                StringBuilder strBuild = new StringBuilder();
                String line;
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }
                conn.disconnect();
                iStream.close();

                JSONObject jObject = new JSONObject(strBuild.toString());
                JSONArray sessionArray = jObject.getJSONArray("session");
                // If the array is empty, sessionStatus keeps its previous value, which is "" on
                // first use, and the session is treated as rejected below.
                for (int j = 0; j < sessionArray.length(); j++) {
                    JSONObject sessionObject = sessionArray.getJSONObject(j);
                    sessionStatus = sessionObject.getString("status");
                    sessionMessage = sessionObject.getString("message");
                }
                // Only the exact value "YES" counts as logged in.
                if (sessionStatus.equals("YES")) {
                    JSONArray facilityArray = jObject.getJSONArray("facilities");
                    for (int i = 0; i < facilityArray.length(); i++) {
                        JSONObject facilityObject = facilityArray.getJSONObject(i);
                        // getString throws when any field is missing, and the catch then marks the
                        // whole fetch as failed.
                        fetchedLists.add(new FacilityArrayList(facilityObject.getString("code"),
                                facilityObject.getString("name"),
                                facilityObject.getString("cover_photo"),
                                facilityObject.getString("start_day"),
                                facilityObject.getString("end_day")));
                    }
                    is_login = true;
                    status_message = "";
                } else {
                    is_login = false;
                    status_message = sessionMessage;
                }
                // Set for both accepted and rejected sessions; only exceptions leave it false.
                status = true;
            } catch (Exception e) {
                Log.e("BeldeVio", "Exception ", e);
                status = false;
                status_message = "Connection Fail";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (status) {
                if (is_login) {
                    // facilityLists is changed only here on the UI thread; the background thread
                    // writes to fetchedLists instead.
                    facilityLists.clear();
                    facilityLists.addAll(fetchedLists);
                    facilityAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT).show();
                    // Clearing the stored login means the next screen finds no user row.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    // The 1000 ms delay lets the toast appear before the task is cleared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            // These flags start ActivityCheckIn in a new task and clear the
                            // existing one, so back does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }
                    }, 1000);
                }
            } else {
                Toast.makeText(context, status_message, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in initDB if it is still open.
        if (mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }
}
