/*
 * Shows the stored user's NEW vouchers in a vertical list and opens a voucher's web page on tap.
 * onCreateView wires a RecyclerView to an adapter that shares the itemArrayList object, then reads
 * user id and session from the first mst_user_setting row. Each onResume starts
 * retrieveVoucherList, which clears the list, fetches JSON from voucher_listing.php on a worker
 * thread, then on the UI thread appends one entry per voucher and notifies the adapter. Because
 * onCreateView precedes onResume, the user fields are set before any request URL is built.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabVoucher extends Fragment {

    private Context context = null;
    private Activity activity = null;

    //To hold data attributes
    private String userID, userSession, userName, userLoginStatus, userFullname, userCoverPhoto = "";
    private String userLoginMessage, userStatus, userEmail, userGender, userDOB, userNation, userMobile;

    private RecyclerView itemRecyclerView;
    /**
     * The adapter holds this same list object, so the task only has to change it and call
     * notifyDataSetChanged for the rows to update.
     */
    private ArrayList<CustomArrayList> itemArrayList = new ArrayList<>();
    private CustomAdapter itemAdapter;

    private SQLiteDatabase mydb;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_voucher,null);

        context = getContext();
        activity = getActivity();

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);

        itemRecyclerView = view.findViewById(R.id.recycler_view);
        itemAdapter = new CustomAdapter(itemArrayList, context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        itemRecyclerView.setLayoutManager(layoutManager);
        itemRecyclerView.setAdapter(itemAdapter);

        // Must run here, before onResume starts the request, because the request and click URLs
        // read userID and userSession.
        getUserDetails();

        return view;
    }

    /**
     * Copies the first row of mst_user_setting into the user fields, then closes both the cursor
     * and the database. With no rows the fields keep their earlier values; userID and userSession
     * then stay null, and string concatenation writes the text "null" into the URLs.
     */
    private void getUserDetails() {
        //Turn off Strict Mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

        String query = "SELECT * FROM mst_user_setting";
        Cursor cursor = mydb.rawQuery(query,null);
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            userID = cursor.getString(cursor.getColumnIndex("user_id"));//get id and add to the string
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus = cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullname = cursor.getString(cursor.getColumnIndex("user_fullname"));
            userCoverPhoto = cursor.getString(cursor.getColumnIndex("user_cover_url"));
        }
        cursor.close();
        mydb.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task runs on every resume, so returning to this tab reloads the list from the
        // server; an AsyncTask instance can execute only once, so each load needs a fresh one.
        new retrieveVoucherList().execute();
    }

    /**
     * dataSet is the fragment's itemArrayList itself, so additions made by the task are visible
     * here once notifyDataSetChanged is called.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        private ArrayList<CustomArrayList> dataSet;
        private Context context;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView description;
            public TextView datetime;
            public ImageView image;

            public MyViewHolder(View itemView) {
                super(itemView);

                this.title = itemView.findViewById(R.id.title);
                this.description = itemView.findViewById(R.id.description);
                this.datetime = itemView.findViewById(R.id.datetime);
                this.image = itemView.findViewById(R.id.image);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's current adapter position at click time rather than
                        // one stored at bind time, so the voucher id matches the row shown even
                        // after the list is cleared and refilled.
                        String webUrl = getString(R.string.url_address_lh) +
                                getString(R.string.url_main_ver) +
                                "private/voucher_view.php?u=" + userID +
                                "&vid=" + dataSet.get(getAdapterPosition()).getId();

                        Intent i = new Intent(context, ActivityWebPage.class);
                        i.putExtra("webtitle", "Voucher");
                        i.putExtra("weburl", webUrl);
                        startActivity(i);
                    }
                });
            }
        }

        public CustomAdapter(ArrayList<CustomArrayList> data, Context context) {
            this.dataSet = data;
            this.context = context;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_voucher, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int listPosition) {
            TextView title = holder.title;
            TextView description = holder.description;
            TextView date = holder.datetime;
            ImageView image = holder.image;

            title.setText(dataSet.get(listPosition).getTitle());
            description.setText(dataSet.get(listPosition).getDescription());
            // The text is "Valid until " followed by the date, a space and the formatted time; a
            // date D with time "09:05:00" shows "Valid until D 09:05 AM".
            date.setText("Valid until " + dataSet.get(listPosition).getValidDatetime());

            // The address is the url_voucher_image resource prefix plus the voucher's image_url;
            // Glide shows no_image if loading fails.
            String imageUrl = getResources().getString(R.string.url_voucher_image) + dataSet.get(listPosition).getImageUrl();

            GlideApp.with(context).load(imageUrl).error(R.drawable.no_image).fitCenter().centerInside().into(image);
        }

        @Override
        public int getItemCount() {
            Log.d("MyTest", "Total Data " + String.valueOf(dataSet.size()));
            return dataSet.size();
        }
    }

    /**
     * One voucher row; the id goes to the Arraylist superclass constructor and is read back with
     * getId in the click handler.
     */
    private class CustomArrayList extends Arraylist {

        String title, description, imageUrl, validDatetime, status;

        public CustomArrayList(String id, String title, String description, String imageUrl, String validDatetime, String status) {
            super(id);

            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.validDatetime = validDatetime;
            this.status = status;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getValidDatetime() {
            return validDatetime;
        }

        public void setValidDatetime(String validDatetime) {
            this.validDatetime = validDatetime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Loads vouchers in three steps: onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker thread. status and status_message carry the outcome from the
     * worker to onPostExecute, and voucherArray starts empty, so onPostExecute adds nothing when
     * the server returned no list.
     */
    private class retrieveVoucherList extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        boolean status = true;
        String status_message = "";

        JSONArray voucherArray = new JSONArray();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, which happens on every path.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // Clearing and notifying before the request empties the list at once, so rows from the
            // previous load do not stay on screen while the new one runs.
            itemArrayList.clear();
            itemAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The query carries user id, session and status=NEW; with userID 7 and session abc the
            // tail is "?u=7&s=abc&status=NEW".
            String mainURL = getString(R.string.url_address_lh) +
                    getString(R.string.url_main_ver) +
                    "private/voucher_listing.php" +
                    "?u=" + userID +
                    "&s=" + userSession +
                    "&status=NEW";

            try {
                Log.d("BeldeVioMainUrl=", mainURL);

                URL url = new URL(mainURL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 5 seconds, which surfaces as an
                // IOException and the "Connection Fail" message.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                Log.d("BeldeVioMain", "Connecting...");
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("BeldeVioMain", "Connected Server");
                StringBuilder strBuild = new StringBuilder();
                String line;

                // readLine drops line breaks, so a response spread over several lines is joined
                // into one string, which JSON parsing accepts.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }

                String jsonStr = strBuild.toString();

                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());
                Log.d("BeldeVioMain", "Disconnected Server");

                JSONObject jsonObject = new JSONObject(jsonStr);

                // Expects a "session" array: an entry with status "NO" sets status false and keeps
                // its message, and any other status takes the top-level "vouchers" array. An empty
                // session array leaves status true and voucherArray empty, so nothing is listed
                // and no toast appears. If one entry says NO and another does not, status is false
                // and only the toast shows, even though vouchers were read.
                JSONArray statusArray = jsonObject.getJSONArray("session");

                for (int i = 0; i < statusArray.length(); i++) {
                    JSONObject statusObject = statusArray.getJSONObject(i);

                    String sessionStatus = statusObject.getString("status");
                    if(sessionStatus.equals("NO")) {
                        status = false;

                        status_message = statusObject.getString("message");

                    }else {

                        voucherArray = jsonObject.getJSONArray("vouchers");
                    }
                }

            } catch (MalformedURLException e) {
                Log.e("BeldeVioMain", "URL Malformed ", e);
                e.printStackTrace();
                status = false;
                status_message = "Connection Fail";
            } catch (ProtocolException e) {
                Log.e("BeldeVioMain", "Protocal Exception ", e);
                e.printStackTrace();
                status = false;
                status_message = "Connection Fail";
            } catch (IOException e) {
                Log.e("BeldeVioMain", "IO Exception ", e);
                e.printStackTrace();
                status = false;
                status_message = "Connection Fail";
            } catch (Exception e) {
                Log.e("BeldeVioMain", "Exception ", e);
                e.printStackTrace();
                status = false;
                status_message = "Connection Fail";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (status) {
                try {

                    // An empty array skips the notification, because the list was already cleared
                    // and notified in onPreExecute.
                    if(voucherArray.length() > 0) {

                        for (int i = 0; i < voucherArray.length(); i++) {

                            JSONObject voucherObject = voucherArray.getJSONObject(i);

                            String time = voucherObject.getString("valid_time");

                            // Turns "HH:mm:ss" into "hh:mm a", e.g. "12:30:00" becomes "12:30 PM".
                            // If parsing fails, formatTime stays "" and only the date is shown.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                            SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
                            Date dt = null;

                            String formatTime = "";
                            try {
                                dt = sdf.parse(time);
                                formatTime = sdfs.format(dt);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            itemArrayList.add(new CustomArrayList(
                                    voucherObject.getString("id"),
                                    voucherObject.getString("title"),
                                    voucherObject.getString("description"),
                                    voucherObject.getString("image_url"),
                                    voucherObject.getString("valid_date") + " " + formatTime,
                                    voucherObject.getString("redemption_status")
                            ));
                        }

                        itemAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    // A missing key in one voucher stops the loop there; entries added before it
                    // are still shown by this notify.
                    e.printStackTrace();
                    itemAdapter.notifyDataSetChanged();
                }

            } else {
                // Shows either the server's session message or "Connection Fail".
                Toast.makeText(context, status_message, Toast.LENGTH_SHORT).show();
            }

            progressDialog.dismiss();

            super.onPostExecute(aVoid);
        }
    }

}
