/*
 * Fetches the club bye-law titles from the server and lists them, opening a tapped entry's page in
 * ActivityWebPage. onCreateView attaches an empty list to byelawAdapter and starts
 * retrieveByeLawAsync. The task shows a non-cancelable spinner, calls retrieveByeLaws off the main
 * thread, then in onPostExecute either moves fetchedRows into the visible list through
 * initializeView or toasts status_message. The fields status, status_message and fetchedRows carry
 * the result between threads, since the task itself returns nothing. The database handle from
 * initDB lives from onCreateView until onDestroyView.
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

public class FragmentClubByeLaws extends Fragment{
    private Context context;
    private SQLiteDatabase mydb;
    private String jsonStr;
    private Activity activty;
    ListView byelawlisting;
    /**
     * Shared by reference with byelawAdapter; only cleared and refilled, never replaced while the
     * view exists.
     */
    private ArrayList<byelaw> byelawArrayList;
    /**
     * Filled on the background thread, then copied into byelawArrayList on the main thread.
     */
    private ArrayList<byelaw> fetchedRows;
    private byelawAdapter byelawAdapter;
    /**
     * Set by retrieveByeLaws and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    boolean status = false;
    String status_message = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null parent means the root's layout params come from the layout alone.
        View view = inflater.inflate(R.layout.frag_byelaws,null);
        context = getContext();
        getActivity().setTitle("Club Bye-Laws");
        Log.d("Test","Fragment Main");
        // Needs context set on the line above, as initDB opens the database through it.
        initDB();
        byelawlisting = view.findViewById(R.id.byelaw_listing);
        byelawArrayList = new ArrayList<>();
        // Passing byelawArrayList itself lets initializeView update the list in place and just
        // notify the adapter.
        byelawAdapter = new byelawAdapter(context,byelawArrayList);
        byelawlisting.setAdapter(byelawAdapter);
        // Each view creation starts a fresh fetch.
        new retrieveByeLawAsync().execute();
        return view;
    }
    private void initDB(){
        // Allows all operations on the calling thread, the main thread here, so the database open
        // below passes StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Creates the private database file if it does not exist; the handle is closed in
        // onDestroyView.
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE,null);
    }
    @Override
    public void onDestroyView() {
        // Closes the handle that initDB opened in onCreateView.
        mydb.close();
        super.onDestroyView();
    }
    private void retrieveByeLaws(){
        // Rows are gathered in a new list on each fetch. initializeView puts them into the
        // adapter's list on the main thread, only on success.
        fetchedRows = new ArrayList<>();
        // Built from two string resources plus a fixed script path; separators must already be in
        // the resources.
        String byelawUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_byelaw_page.php";
        try {
            Log.d("BYELAW"," url : " + byelawUrl);
            URL url = new URL(byelawUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Sends the GET request; a network failure or HTTP error status throws an IOException
            // and is caught below.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("BeldeVio", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // Line breaks are dropped while joining, which JSON parsing ignores between tokens.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String response = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("BeldeVio", "Disconnected Server");
            JSONObject jsonObj = new JSONObject(response);
            // The reply must be an object holding a "byelaw_list" array of items with "id",
            // "title" and "page_url"; any missing key throws and fails the whole fetch.
            JSONArray byelawarray = jsonObj.getJSONArray("byelaw_list");
            // One row per array item, in server order: three items give three rows.
            for (int j = 0; j < byelawarray.length(); j++) {
                JSONObject byelawObject = byelawarray.getJSONObject(j);
                fetchedRows.add(new byelaw(byelawObject.getString("id"),byelawObject.getString("title"),byelawObject.getString("page_url")));
            }
            jsonStr = response;
            // Only reached after the whole array parsed; an earlier exception leaves status false.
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
     * Called on the main thread only when status is true; an empty server array leaves an empty
     * list.
     */
    private void initializeView(){
        byelawArrayList.clear();
        byelawArrayList.addAll(fetchedRows);
        byelawAdapter.notifyDataSetChanged();
    }
    public class byelawAdapter extends ArrayAdapter<byelaw> {
        /**
         * Overwritten by the constructor with the list the fragment shares.
         */
        private List<byelaw> byelawArrayList = new ArrayList<>();
        private Context mContext;

        public byelawAdapter(@NonNull Context context, ArrayList<byelaw> list) {
            super(context, 0, list);
            mContext = context;
            byelawArrayList = list;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports disabled, so the ListView does no item clicks or selection and
            // taps go to the listener set in getView.
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView passes one; otherwise inflates item_byelaw
            // sized for parent but not attached.
            View listItem = convertView;
            if (listItem == null)
                listItem = LayoutInflater.from(mContext).inflate(R.layout.item_byelaw, parent, false);

            // Final so the listener refers to this position's item; rebinding a recycled view
            // replaces the listener too.
            final byelaw currentPos = byelawArrayList.get(position);

            TextView byelawtitle = listItem.findViewById(R.id.byelaw_title);
            byelawtitle.setText(byelawArrayList.get(position).getTitle());
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BYELAW","clickedd");
                    // Starts the page viewer with this row's title and URL as the "webtitle" and
                    // "weburl" extras.
                    Intent i = new Intent(context, ActivityWebPage.class);
                    i.putExtra("webtitle",currentPos.getTitle());
                    i.putExtra("weburl",currentPos.getPage_url());
                    startActivity(i);
                }
            });
            return listItem;
        }
    }
    private class retrieveByeLawAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            retrieveByeLaws();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed first so the spinner closes whichever branch runs.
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
     * One parsed bye-law row; getString turns numeric JSON values into strings, so all three
     * fields are strings.
     */
    private class byelaw {
        String id;
        String title;
        String page_url;

        public byelaw(String id, String title, String page_url) {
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
