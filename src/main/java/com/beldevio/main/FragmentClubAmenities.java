/*
 * Fetches a list of amenity titles from the server and shows them, opening a tapped entry's page
 * in ActivityWebPage. onCreateView binds an empty list to the adapter and starts
 * retrieveAmenitiesAsync. That task shows a blocking spinner, runs retrieveAmenities on a
 * background thread, then on the main thread either copies fetchedRows into the shown list through
 * initializeView or toasts status_message. The task returns nothing, so status, status_message and
 * fetchedRows carry the result from the background step to onPostExecute. The local database
 * handle opened in onCreateView is closed in onDestroyView.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentClubAmenities extends Fragment{
    private Context context;
    private SQLiteDatabase mydb;
    private String jsonStr;
    private Activity activty;
    ListView amenitiesListing;
    /**
     * The list the adapter holds by reference; it is created once per view and refilled in place,
     * so the adapter never has to be swapped.
     */
    private ArrayList<amenities> amenitiesArrayList;
    /**
     * Written on the background thread by retrieveAmenities and read on the main thread by
     * initializeView.
     */
    private ArrayList<amenities> fetchedRows;
    private amenitiesAdapter amenitiesAdapter;
    /**
     * Outcome of the last fetch; AsyncTask finishes doInBackground before onPostExecute reads it.
     */
    boolean status = false;
    String status_message = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.frag_amenities,null);
        context = getContext();
        getActivity().setTitle("Amenities");
        // Must follow the assignment of context above, because initDB calls
        // context.openOrCreateDatabase.
        initDB();
        amenitiesListing = view.findViewById(R.id.amenities_listing);
        amenitiesArrayList = new ArrayList<>();
        // The adapter shares amenitiesArrayList, so the clear and addAll in initializeView are
        // what the ListView shows after notifyDataSetChanged.
        amenitiesAdapter = new amenitiesAdapter(context,amenitiesArrayList);
        amenitiesListing.setAdapter(amenitiesAdapter);
        // A new task starts on every view creation, so returning to this fragment fetches the list
        // again.
        new retrieveAmenitiesAsync().execute();
        return view;
    }
    private void initDB(){
        // Lifts StrictMode thread checks for the calling thread, here the main thread, so the
        // database open below is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Opens the app-private database, creating it if absent; the handle stays in mydb until
        // onDestroyView.
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE,null);
    }
    @Override
    public void onDestroyView() {
        // Closes the handle that initDB opened in onCreateView.
        mydb.close();
        super.onDestroyView();
    }
    private void retrieveAmenities(){
        // Rows are gathered in a new list on each fetch. initializeView puts them into the
        // adapter's list on the main thread, only on success, so a partial parse never shows.
        fetchedRows = new ArrayList<>();
        // The address is two string resources followed by a fixed script path, so any separator
        // between them has to come from the resources.
        String amenitiesUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_amenities_page.php";
        try {
            Log.d("AMENITIES"," url : " + amenitiesUrl);
            URL url = new URL(amenitiesUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // getInputStream sends the GET request and throws an IOException on a connection
            // failure or an HTTP error status, which lands in the IOException branch.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("BeldeVio", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without them; JSON parsing is
            // unaffected because breaks between tokens are only whitespace.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String response = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("BeldeVio", "Disconnected Server");
            // Expects a top-level object with an "amenities_list" array; a missing key or item
            // field throws JSONException, so one bad item fails the whole fetch.
            JSONObject jsonObj = new JSONObject(response);
            JSONArray amenititesarray = jsonObj.getJSONArray("amenities_list");
            // Rows keep server order, for example a two-element array gives two rows shown in that
            // order.
            for (int j = 0; j < amenititesarray.length(); j++) {
                JSONObject amenityObject = amenititesarray.getJSONObject(j);
                fetchedRows.add(new amenities(amenityObject.getString("id"),amenityObject.getString("title"),amenityObject.getString("page_url")));
            }
            jsonStr = response;
            // Reached only after every item parsed; any exception earlier leaves status false
            // through a catch.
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
     * Runs on the main thread from onPostExecute and replaces the rows wholesale, so an empty
     * server array empties the list.
     */
    private void initializeView(){
        amenitiesArrayList.clear();
        amenitiesArrayList.addAll(fetchedRows);
        amenitiesAdapter.notifyDataSetChanged();
    }
    public class amenitiesAdapter extends ArrayAdapter<amenities> {
        /**
         * The initializer is replaced at once by the list handed to the constructor.
         */
        private List<amenities> amenitiesArrayList = new ArrayList<>();
        private Context mContext;

        public amenitiesAdapter(@NonNull Context context, ArrayList<amenities> list) {
            super(context, 0, list);
            mContext = context;
            amenitiesArrayList = list;
        }

        @Override
        public boolean isEnabled(int position) {
            // False for every position makes the ListView skip item clicks and selection; taps are
            // handled by the listener each row gets in getView.
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row view when offered, otherwise inflates item_amenities sized for
            // parent but not attached.
            View listItem = convertView;
            if (listItem == null)
                listItem = LayoutInflater.from(mContext).inflate(R.layout.item_amenities, parent, false);

            // Captured as final for the click listener; the listener is set again on every bind,
            // so a recycled view never keeps an older row's target.
            final amenities currentPos = amenitiesArrayList.get(position);

            TextView amenitiestitle = listItem.findViewById(R.id.amenities_title);
            amenitiestitle.setText(amenitiesArrayList.get(position).getTitle());
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BYELAW","clickedd");
                    // Passes the row's title and page URL as the "webtitle" and "weburl" extras.
                    Intent i = new Intent(context, ActivityWebPage.class);
                    i.putExtra("webtitle",currentPos.getTitle());
                    i.putExtra("weburl",currentPos.getPage_url());
                    startActivity(i);
                }
            });
            return listItem;
        }
    }
    private class retrieveAmenitiesAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // The spinner cannot be dismissed by the user and closes only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            retrieveAmenities();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before either branch, so it closes on success and on failure alike.
            progressDialog.dismiss();
            if (status) {
                initializeView();
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Holds one parsed row; "id", "title" and "page_url" are all kept as strings, since getString
     * converts numbers too.
     */
    private class amenities {
        String id;
        String title;
        String page_url;

        public amenities(String id, String title, String page_url) {
            this.id = id;
            this.title = title;
            this.page_url = page_url;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPage_url() {
            return page_url;
        }

        public void setPage_url(String page_url) {
            this.page_url = page_url;
        }
    }
}
