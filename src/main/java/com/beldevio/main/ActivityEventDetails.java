/*
 * Shows one content item chosen by id. onCreate reads the id and name from the intent extras,
 * makes the cover image a square as wide as the screen, reads the stored user row from the local
 * beldevio_db database and starts RetrieveEventDetailsAsync. Its background step downloads the
 * JSON, collects the non-empty sub_photo paths into fetchedPhotos and a comma-joined
 * photo_url_pass string, and keeps the raw text in jsonStr. On the UI thread, onPostExecute copies
 * the photos into the list the horizontal adapter shares, then calls initializeView, which parses
 * jsonStr again to fill the title, date, body, up to five link labels and the cover. Any failure
 * sets status false and only shows a toast.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEventDetails extends AppCompatActivity {
    /**
     * Content id from the intent extra "id"; it is appended as is to the request query, so without
     * extras the request ends in "id=" with nothing after it.
     */
    String id = "";
    String _name = "";
    String _date = "";
    String _desc = "";
    String _author = "";
    /**
     * Every non-empty sub photo path, each followed by a comma: the paths a.jpg and b.jpg give
     * "a.jpg,b.jpg,". The whole string is passed as the "uri" extra whichever thumbnail is tapped.
     */
    String photo_url_pass = "";
    ImageView cover;
    TextView title, datetime, content, author;

    TextView exturl1,exturl2,exturl3,exturl4,exturl5;
    String ext_url1,ext_url2,ext_url3,ext_url4,ext_url5;

    String eventdate ;

    String sessionStatus = "";
    String sessionMessage = "";
    private String jsonStr;
    /**
     * Written by retrieveEventDetails on the worker thread and read in onPostExecute. It is true
     * only after the whole response has parsed, including both the content and the sub_photo
     * arrays.
     */
    boolean status = false;
    boolean is_login = false;
    /**
     * Every catch branch sets this to "Connection Fail"; it is shown as the toast when status is
     * false.
     */
    String status_message = "";
    private static int TIME_OUT = 2000;

    private Context context;
    private Activity activty;
    private SQLiteDatabase mydb;
    private String userStatus, userID, userFullname, userGender, userDOB, userMobile, userEmail, userSession, userName, userLoginStatus, userLoginMessage, userCoverPhoto, userNation;
    private RecyclerView subPhotoRecycle;
    /**
     * The same list object the adapter reads. It is only added to in onPostExecute, on the UI
     * thread, and each addition is followed by notifyDataSetChanged.
     */
    private ArrayList<subPhotoArray> subPhotoLists;
    // Filled by the fetch on the worker thread; onPostExecute copies it into subPhotoLists.
    private ArrayList<subPhotoArray> fetchedPhotos = new ArrayList<subPhotoArray>();
    private HorizontalAdapter subPhotoAdapter;
    FloatingActionButton closeview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        context = this;
        initDB();

        // Without extras, _name and id both stay "", so the title is empty and the request carries
        // an empty id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this._name = extras.getString("_name");
            this.id= extras.getString("id");
        }

        setTitle(_name);

        cover = findViewById(R.id.evt_cover_img);
        title = findViewById(R.id.evt_title);
        datetime = findViewById(R.id.evt_date);
        content = findViewById(R.id.evt_desc);

        exturl1 = findViewById(R.id.exturl1);
        exturl2 = findViewById(R.id.exturl2);
        exturl3 = findViewById(R.id.exturl3);
        exturl4 = findViewById(R.id.exturl4);
        exturl5 = findViewById(R.id.exturl5);

        // The list must exist before the adapter is built, because the adapter keeps this
        // reference rather than a copy.
        subPhotoLists = new ArrayList<subPhotoArray>();
        subPhotoRecycle = findViewById(R.id.event_other_img);
        subPhotoAdapter = new HorizontalAdapter(subPhotoLists);

        LinearLayoutManager horizontalLayout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        subPhotoRecycle.setLayoutManager(horizontalLayout);

        subPhotoRecycle.setAdapter(subPhotoAdapter);
        subPhotoRecycle.setFocusable(false);
        subPhotoRecycle.addItemDecoration(new LinePagerIndicatorDecoration());

        //work on screen display width
        int swidth = getResources().getDisplayMetrics().widthPixels;
        // Makes the cover a square as wide as the screen: a 1080-pixel-wide display gives a 1080
        // by 1080 view. requestLayout applies the changed params.
        cover.getLayoutParams().height = swidth;
        cover.getLayoutParams().width = swidth;
        cover.requestLayout();

        closeview = findViewById(R.id.close_view);
        closeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Reads the local user row on the UI thread before the network task starts.
        getUserDetails();

        // The fetch runs off the UI thread; the text views stay empty until onPostExecute fills
        // them.
        new RetrieveEventDetailsAsync().execute();

    }

    /**
     * Lifts all StrictMode checks for the calling thread, then opens or creates the private
     * beldevio_db database that getUserDetails reads and onDestroy closes.
     */
    private void initDB() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Takes the last row of mst_user_setting when the table has rows and copies five of its
     * columns into fields; with no rows those fields stay null.
     */
    private void getUserDetails() {
        //retrieve user details
        Cursor data = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (data != null && data.getCount() > 0) {
            data.moveToLast();
            userID = data.getString(data.getColumnIndex("user_id"));
            userSession = data.getString(data.getColumnIndex("session_id"));
            userName = data.getString(data.getColumnIndex("user_name"));
            userLoginStatus = data.getString(data.getColumnIndex("user_is_login"));
            userFullname = data.getString(data.getColumnIndex("user_fullname"));
        }
        data.close();
    }

    /**
     * The toolbar home arrow behaves like the back key; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the AsyncTask worker thread. It builds the request from the url_address_lh and
     * url_main_ver strings plus private/retrieve_content.php?id=, reads the whole body into one
     * string, and parses it as a JSON object that must hold both a content array and a sub_photo
     * array. A missing key throws and ends in the generic catch.
     */
    private void retrieveEventDetails() {
        String favUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_content.php?id=" + this.id;
        try {
            Log.d("SARAWAKCLUBLOG", favUrl);
            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARAWAKCLUBLOG", "Connected Server");
            String line;
            StringBuilder strBuild = new StringBuilder();
            // readLine strips the line breaks, and the JSON parser does not need them.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            line = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARAWAKCLUBLOG", "Disconnected Server");
            JSONObject jObject =  new JSONObject(line);
            JSONArray jArray = jObject.getJSONArray("content");
            JSONArray photoArray = jObject.getJSONArray("sub_photo");
            //use loop to get details
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject contentObject = jArray.getJSONObject(i);
                String id = contentObject.getString("id");
                Log.d("SARAWAKCLUBLOG", "this id is" + id);

            }

            // Empty photo_url entries are skipped, so fetchedPhotos and photo_url_pass hold the
            // same paths in the same order.
            for(int i =0; i< photoArray.length(); i++){
                JSONObject photoObject = photoArray.getJSONObject(i);

                String photourl = photoObject.getString("photo_url");
                if(!photourl.isEmpty()){
                    this.fetchedPhotos.add(new subPhotoArray(photoObject.getString("photo_url")));
                    this.photo_url_pass +=  photoObject.getString("photo_url")+",";
                    Log.d("SARAWAKCLUBLOG", "photo array : " + photourl+" the array size : "+this.fetchedPhotos.size());
                    Log.d("SARAWAKCLUBLOG", "photo array : " + this.photo_url_pass);
                }
            }
            // jsonStr and status are set last, so status becomes true only if every step above
            // succeeded.
            jsonStr = line;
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
     * Called only after a successful fetch. It parses jsonStr again and, for each content item,
     * overwrites the title, body, date, link labels and cover, so when there are several items the
     * last one is what shows.
     */
    private void initializeView() {
        Log.d("SARAWAKCLUBLOG", "INITIALIZING VIEW");
        try {
            //initialize json object
            JSONObject jObject =  new JSONObject(jsonStr);
            //get array from object
            JSONArray jArray = jObject.getJSONArray("content");
            //use loop to get details
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject contentObject = jArray.getJSONObject(i);
                String thisID = contentObject.getString("id");

                title.setText(contentObject.getString("title"));
                content.setText(contentObject.getString("content"));
                datetime.setText(contentObject.getString("date"));


                ext_url1 = contentObject.getString("url_1");
                ext_url2 = contentObject.getString("url_2");
                ext_url3 = contentObject.getString("url_3");
                ext_url4 = contentObject.getString("url_4");
                ext_url5 = contentObject.getString("url_5");

                // A link slot holding an empty string is hidden with GONE and takes no space; any
                // other value is shown as plain text in its label. The same rule applies to all
                // five slots.
                if (ext_url1.equals("")){
                    exturl1.setVisibility(View.GONE);
                }else {
                    exturl1.setVisibility(View.VISIBLE);
                    exturl1.setText(ext_url1);
                }

                if (ext_url2.equals("")){
                    exturl2.setVisibility(View.GONE);
                }else {
                    exturl2.setVisibility(View.VISIBLE);
                    exturl2.setText(ext_url2);
                }

                if (ext_url3.equals("")){
                    exturl3.setVisibility(View.GONE);
                }else {
                    exturl3.setVisibility(View.VISIBLE);
                    exturl3.setText(ext_url3);
                }

                if (ext_url4.equals("")){
                    exturl4.setVisibility(View.GONE);
                }else {
                    exturl4.setVisibility(View.VISIBLE);
                    exturl4.setText(ext_url4);
                }

                if (ext_url5.equals("")){
                    exturl5.setVisibility(View.GONE);
                }else {
                    exturl5.setVisibility(View.VISIBLE);
                    exturl5.setText(ext_url5);
                }


                // An empty cover_photo loads the bundled logo; any other value is treated as a
                // path and appended to the url_images string.
                String imageURL = contentObject.getString("cover_photo");
                if (imageURL.equals("")) {
                    GlideApp.with(getApplicationContext()).load(R.drawable.logo).centerInside().into(cover);
                } else {
                    String imageUrl = getString(R.string.url_images) + imageURL;
                    Log.d("SARAWAKCLUBLOG", "Cover Image Url : " + imageUrl);
                    GlideApp.with(getApplicationContext()).load(imageUrl).fitCenter().centerInside().into(cover);
                }

            }

        } catch (JSONException e) {
            // A missing key stops the filling at that point; views already set keep their new
            // values and later ones keep their old values.
            Log.e("Exception", "Error: " + e);
        }

    }

    /**
     * Closes this screen; the close button and the toolbar home item also lead here.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Closes the database opened in initDB if it is still open.
     */
    @Override
    protected void onDestroy() {
        if (mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }

    /**
     * Shows a spinner while retrieveEventDetails runs in doInBackground, then hands the outcome to
     * the UI thread in onPostExecute.
     */
    public class RetrieveEventDetailsAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActivityEventDetails.this);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait...");
            // Back cannot dismiss the dialog, so it stays on screen until onPostExecute.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            retrieveEventDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed whether or not the fetch succeeded.
            pDialog.dismiss();
            if (status) {
                // Copying here rather than on the worker thread keeps every change to the
                // adapter's list on the UI thread; notifyDataSetChanged then makes the
                // RecyclerView rebind.
                subPhotoLists.addAll(fetchedPhotos);
                subPhotoAdapter.notifyDataSetChanged();
                initializeView();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * dataSet is the same list object as subPhotoLists, so the fetched paths copied into it on the
     * UI thread are what this adapter shows.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        private ArrayList<subPhotoArray> dataSet;
        /**
         * Every thumbnail opens PhotoPreview with the full comma-joined list of paths, not only
         * the path that was tapped.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView otherImg;

            public MyViewHolder(View view) {
                super(view);
                otherImg = view.findViewById(R.id.item_other_img);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(), PhotoPreview.class);
                        i.putExtra("uri",photo_url_pass);
                        startActivity(i);
                    }
                });

            }
        }

        public HorizontalAdapter(ArrayList<subPhotoArray> data) {
            this.dataSet = data;
        }

        @Override
        public HorizontalAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_other_photo, parent, false);
            HorizontalAdapter.MyViewHolder myViewHolder = new HorizontalAdapter.MyViewHolder(view);
            return myViewHolder;
        }

        /**
         * An empty path shows the bundled logo; any other path is appended to url_images, the same
         * rule the cover uses.
         */
        @Override
        public void onBindViewHolder(HorizontalAdapter.MyViewHolder holder, int listPosition) {
            subPhotoArray subArray = dataSet.get(listPosition);

            //initialize object value
            ImageView eventImg = holder.otherImg;

            if (dataSet.get(listPosition).getPhoto_url().equals("")) {
                GlideApp.with(getApplicationContext()).load(R.drawable.logo).centerInside().into(eventImg);
            } else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getPhoto_url();
                Log.d("SARAWAKCLUBLOG", "Photo Array Image Url : " + imageUrl);
                GlideApp.with(getApplicationContext()).load(imageUrl).fitCenter().centerInside().into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * Holds one sub photo path; onBindViewHolder reads it only through getPhoto_url.
     */
    private class subPhotoArray extends ArrayList{
        private String photo_url;

        public subPhotoArray(String photo_url) {
            this.photo_url = photo_url;
        }

        public String getPhoto_url() {
            return photo_url;
        }

        public void setPhoto_url(String photo_url) {
            this.photo_url = photo_url;
        }
    }

}
