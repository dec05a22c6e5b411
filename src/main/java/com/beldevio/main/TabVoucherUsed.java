/*
 * Shows the signed-in user's used vouchers in a scrolling list. onCreateView builds the
 * RecyclerView and its adapter over the shared itemArrayList, then reads the user id and session
 * from the local mst_user_setting table. Each onResume starts retrieveVoucherList, which clears
 * the list, fetches vouchers with status USED from the server on a worker thread, and refills the
 * list on the UI thread. CustomAdapter binds each CustomArrayList row to a card and opens the
 * voucher's web page when the card is tapped. Because onCreateView runs before onResume in the
 * fragment lifecycle, userID is loaded before the first fetch builds its URL.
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

public class TabVoucherUsed extends Fragment {
    private Context context = null;
    private Activity activity = null;

    private SQLiteDatabase mydb;
    private String userName;
    private String userFullname;
    private String userCoverPhoto = "";
    private String userDOB;
    private String userGender;
    private String userEmail;
    private String userMobile;
    private String userNation;
    private String userLoginStatus;
    private String userLoginMessage;
    /**
     * userID and userSession are filled by getUserDetails and sent with the listing request. If
     * the settings table has no row they stay null, and string concatenation then puts the text
     * null into the URLs.
     */
    private String userSession;
    private String userID;
    private String userStatus;

    private RecyclerView itemRecyclerView;
    private CustomAdapter itemAdapter;

    /**
     * The adapter holds this same list instance, so retrieveVoucherList fills it in place and
     * calls notifyDataSetChanged instead of creating a new adapter.
     */
    private ArrayList<CustomArrayList> itemArrayList = new ArrayList<CustomArrayList>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_voucher, null);

        context = getContext();
        activity = getActivity();

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        itemRecyclerView = view.findViewById(R.id.recycler_view);

        // The adapter starts over an empty list and shows rows only after a fetch finishes.
        itemAdapter = new CustomAdapter(itemArrayList, context);
        RecyclerView.LayoutManager eLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        itemRecyclerView.setLayoutManager(eLayout);
        itemRecyclerView.setAdapter(itemAdapter);

        // Loads the user fields here so they are set before onResume starts the fetch.
        getUserDetails();

        return view;
    }

    /**
     * Copies the first row of mst_user_setting into the user fields and ignores any later rows. If
     * the cursor is null or the table is empty, the fields keep their previous values, so
     * userCoverPhoto stays "" and the others stay null.
     */
    private void getUserDetails() {
        // Lifts the thread policy so that the database read below can run on the main thread
        // without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The database is opened on each call and closed at the end of this method, so no handle
        // is kept between calls.
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

        Cursor user_data = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

        if (user_data != null) {
            if (user_data.getCount() > 0) {
                user_data.moveToFirst();
                userID = user_data.getString(user_data.getColumnIndex("user_id"));
                userSession = user_data.getString(user_data.getColumnIndex("session_id"));
                userName = user_data.getString(user_data.getColumnIndex("user_name"));
                userLoginStatus = user_data.getString(user_data.getColumnIndex("user_is_login"));
                userFullname = user_data.getString(user_data.getColumnIndex("user_fullname"));
                userCoverPhoto = user_data.getString(user_data.getColumnIndex("user_cover_url"));
            }
            // The cursor is closed before the database that owns it.
            user_data.close();
        }
        mydb.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so returning from the voucher web page
        // reloads it. The task clears the list first, so rows are not added twice.
        new retrieveVoucherList().execute();
    }

    /**
     * The adapter is an inner class, so it reads the fragment's resources, userID and
     * startActivity directly.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

        private ArrayList<CustomArrayList> dataSet;
        private Context context;

        public CustomAdapter(ArrayList<CustomArrayList> data, Context context) {
            this.dataSet = data;
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_voucher_used, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int listPosition) {
            TextView title = holder.title;
            TextView description = holder.description;
            TextView datetime = holder.datetime;
            TextView status = holder.status;
            TextView redeemBy = holder.redeemBy;
            ImageView image = holder.image;

            title.setText(dataSet.get(listPosition).getTitle());
            description.setText(dataSet.get(listPosition).getDescription());

            // Only the exact, case-sensitive text USED takes this branch. For example, status USED
            // with redemption date X shows "USED (X)" and a "Redeemed By" line. Any other status
            // hides that line and is shown in grey.
            if (dataSet.get(listPosition).getStatus().equals("USED")) {
                redeemBy.setText("Redeemed By: " + dataSet.get(listPosition).getRedemptionBy());
                redeemBy.setVisibility(View.VISIBLE);
                status.setText(dataSet.get(listPosition).getStatus() + " (" + dataSet.get(listPosition).getRedemptionDate() + ")");
                status.setTextColor(getResources().getColor(R.color.confirmcolor));
            } else {
                // Visibility and colour are set in both branches because holders are reused. A
                // holder last bound to a USED row would otherwise keep its redeemer line and
                // colour.
                redeemBy.setVisibility(View.GONE);
                status.setText(dataSet.get(listPosition).getStatus());
                status.setTextColor(getResources().getColor(R.color.colorDarkGrey));
            }

            datetime.setText("Valid until " + dataSet.get(listPosition).getValidDatetime());

            // The server sends a relative image path, which is appended to the base URL string
            // resource.
            String imageUrl = getResources().getString(R.string.url_voucher_image) + dataSet.get(listPosition).getImageUrl();

            // Glide loads the image asynchronously and shows no_image if the load fails.
            GlideApp.with(context)
                    .load(imageUrl)
                    .error(R.drawable.no_image)
                    .fitCenter()
                    .centerInside()
                    .into(image);
        }

        @Override
        public int getItemCount() {
            Log.d("MyTest", "Total Data " + String.valueOf(dataSet.size()));
            return dataSet.size();
        }

        /**
         * Each holder looks up its views once, and onBindViewHolder reuses them for every row the
         * holder shows.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, description, datetime, status, redeemBy;
            public ImageView image;

            public MyViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
                datetime = itemView.findViewById(R.id.datetime);
                status = itemView.findViewById(R.id.status);
                redeemBy = itemView.findViewById(R.id.redeemed_by);
                image = itemView.findViewById(R.id.image);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read when the card is clicked, not when it is
                        // bound, so the id matches the row this recycled holder is showing at that
                        // moment.
                        String webUrl = getString(R.string.url_address_lh)
                                + getString(R.string.url_main_ver)
                                + "private/voucher_view.php?u=" + userID
                                + "&vid=" + dataSet.get(getAdapterPosition()).getId();

                        // ActivityWebPage receives the page title and the full voucher URL as
                        // extras.
                        Intent i = new Intent(context, ActivityWebPage.class);
                        i.putExtra("webtitle", "Voucher");
                        i.putExtra("weburl", webUrl);
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. The list and the adapter are only changed in the first and last, while
     * doInBackground only sets status, status_message and voucherArray.
     */
    private class retrieveVoucherList extends AsyncTask<Void, Void, Void> {
        /**
         * status starts as true. It is set to false by a NO reply from the server or by any
         * exception.
         */
        boolean status = true;
        String status_message = "";

        ProgressDialog progressDialog;

        /**
         * voucherArray starts empty, so a successful reply without a vouchers array adds no rows.
         */
        JSONArray voucherArray = new JSONArray();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait"); // Setting Message
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // The list is cleared and the adapter notified before the fetch, so the RecyclerView
            // does not keep positions for rows that no longer exist.
            itemArrayList.clear();
            itemAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The request sends the user id as u, the session as s and the fixed filter
            // status=USED.
            String mainURL = getString(R.string.url_address_lh)
                    + getString(R.string.url_main_ver)
                    + "private/voucher_listing.php?u=" + userID + "&s=" + userSession
                    + "&status=USED";
            // Keep the session id out of the log
            String logURL = mainURL.replace("&s=" + userSession, "&s=***");
            Log.d("TEST", "URL: " + logURL);

            try {
                Log.d("BeldeVioMainUrl=", logURL);
                URL url = new URL(mainURL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 5 seconds. A timeout throws SocketTimeoutException, which is
                // an IOException, so it reaches the IOException branch and reports Connection
                // Fail.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                Log.d("BeldeVioMain", "Connecting...");
                // For an HTTP error status, getInputStream throws an IOException instead of
                // returning the error body.
                InputStream iStream = conn.getInputStream();

                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("BeldeVioMain", "Connected Server");

                StringBuilder strBuild = new StringBuilder();
                String line = "";

                // readLine drops line breaks, so the lines are joined with no separator. This does
                // not matter for JSON.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }

                line = strBuild.toString();

                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());
                Log.d("BeldeVioMain", "Disconnected Server");

                // Parse JSON
                JSONObject jsonObject = new JSONObject(line);
                // The reply is expected as an object holding a session array of {status, message}
                // entries and, on success, a vouchers array. A missing key throws JSONException
                // and ends in the general catch.
                JSONArray statusArray = jsonObject.getJSONArray("session");

                // Every session entry is checked. A NO from any entry sets status to false with
                // that entry's message, and nothing sets it back to true. Any other value loads
                // the vouchers array.
                for (int i = 0; i < statusArray.length(); i++) {
                    JSONObject statusObject = statusArray.getJSONObject(i);

                    if (statusObject.getString("status").equals("NO")) {
                        status = false;
                        status_message = statusObject.getString("message");
                    } else {
                        voucherArray = jsonObject.getJSONArray("vouchers");
                    }
                }
            } catch (MalformedURLException e) {
                // Every branch reports the same message.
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
                // This catch also takes the JSONException from a malformed reply, so bad JSON is
                // reported to the user as Connection Fail too.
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
                    // An empty array needs no notify, because onPreExecute already cleared the
                    // list and notified the adapter.
                    if (voucherArray.length() > 0) {
                        for (int i = 0; i < voucherArray.length(); i++) {
                            JSONObject voucherObject = voucherArray.getJSONObject(i);

                            String time = voucherObject.getString("valid_time");
                            String redeemDatetime = voucherObject.getString("redemption_date");
                            Date dt;
                            // valid_time is read as HH:mm:ss and shown as hh:mm a, so "12:30:00"
                            // becomes "12:30 PM".
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                            SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
                            String formatTime = "";

                            // redemption_date is read as a 24-hour date-time and shown in 12-hour
                            // form, so a value ending in 14:05:00 ends in 02:05 PM.
                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat sdfDates = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                            String formatDate = "";
                            try {
                                dt = sdf.parse(time);
                                formatTime = sdfs.format(dt);

                                // An empty redemption date is not parsed, and formatDate stays "".
                                if (!redeemDatetime.equals("")) {
                                    Date dt2;

                                    dt2 = sdfDate.parse(redeemDatetime);
                                    formatDate = sdfDates.format(dt2);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A missing key throws JSONException, which stops the loop. Rows
                            // already added stay in the list and are shown.
                            itemArrayList.add(new CustomArrayList(voucherObject.getString("id"),
                                    voucherObject.getString("title"),
                                    voucherObject.getString("description"),
                                    voucherObject.getString("image_url"),
                                    voucherObject.getString("valid_date") + " " + formatTime,
                                    formatDate,
                                    voucherObject.getString("redemption_by"),
                                    voucherObject.getString("redemption_status")));
                        }

                        // The adapter is notified once, after all rows are added.
                        itemAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    itemAdapter.notifyDataSetChanged();
                }
            } else {
                // status_message holds either the server's message or Connection Fail.
                Toast.makeText(context, status_message, Toast.LENGTH_SHORT).show();
            }

            // The dialog is dismissed on both the success path and the failure path.
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Holds one voucher row for the adapter. The id is passed to the Arraylist base class through
     * super and read back with getId in the click handler. The other fields are display strings
     * already formatted in onPostExecute.
     */
    private class CustomArrayList extends Arraylist {
        String title;
        String description;
        String imageUrl;
        /**
         * Holds valid_date, a space, then the formatted time. For example, date D and time
         * 12:30:00 give "D 12:30 PM". If the time fails to parse, the value ends with a bare
         * space.
         */
        String validDatetime;
        /**
         * Holds "" when the voucher has no redemption date or the date failed to parse.
         */
        String redemptionDate;
        String redemptionBy;
        String status;

        public CustomArrayList(String id, String title, String description, String imageUrl, String validDatetime, String redemptionDate, String redemptionBy, String status) {
            super(id);

            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.validDatetime = validDatetime;
            this.redemptionDate = redemptionDate;
            this.redemptionBy = redemptionBy;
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

        public String getRedemptionDate() {
            return redemptionDate;
        }

        public void setRedemptionDate(String redemptionDate) {
            this.redemptionDate = redemptionDate;
        }

        public String getRedemptionBy() {
            return redemptionBy;
        }

        public void setRedemptionBy(String redemptionBy) {
            this.redemptionBy = redemptionBy;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
