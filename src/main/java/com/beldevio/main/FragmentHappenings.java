/*
 * Shows the items of one category from retrieve_main.php as a tappable list. The fragment and
 * ActivityMoreList each create a list, an adapter over that same list and a retrieveContentAsync.
 * The task downloads and parses on a background thread into its own buffer, then on the UI thread
 * replaces the shared list's contents and notifies the adapter. Because the adapter holds the list
 * by reference, this replacement is what makes rows appear.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the items of the first category of retrieve_main.php. Its adapter and fetch task also
 * serve ActivityMoreList, which asks for one category by id.
 */
public class FragmentHappenings extends Fragment {
    /**
     * Shared by reference with the adapter and the fetch task; the task replaces its contents on
     * success.
     */
    private ArrayList<FragmentMain.CustomArrayList> happeningLists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_content_list, null);
        getActivity().setTitle("Happenings");

        RecyclerView happeningRecyclerView = view.findViewById(R.id.content_list);
        ContentAdapter happeningAdapter = new ContentAdapter(happeningLists);
        happeningRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        happeningRecyclerView.setAdapter(happeningAdapter);

        // null asks for the first category
        new retrieveContentAsync(getActivity(), null, happeningLists, happeningAdapter).execute();
        // The list is empty until the task finishes; the spinner covers that wait.
        return view;
    }

    /**
     * One row per item: cover, title and date. A tap opens ActivityEventDetails with "_name" and
     * "id", as on the main screen.
     */
    static class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.MyViewHolder> {
        /**
         * Same list object the caller passed to retrieveContentAsync, so its updates show here
         * after notifyDataSetChanged.
         */
        private ArrayList<FragmentMain.CustomArrayList> dataSet;

        ContentAdapter(ArrayList<FragmentMain.CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_row, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int listPosition) {
            holder.eventName.setText(dataSet.get(listPosition).getTitle());
            holder.eventDate.setText(dataSet.get(listPosition).getDatetime());
            // An empty cover_url shows the app logo, as on the main screen
            if (dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(holder.itemView.getContext()).load(R.drawable.logo).error(R.drawable.no_image).centerInside().into(holder.eventImg);
            } else {
                // Relative cover paths are resolved against url_images.
                String imageUrl = holder.itemView.getContext().getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                GlideApp.with(holder.itemView.getContext()).load(imageUrl).error(R.drawable.no_image).fitCenter().centerInside().into(holder.eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView eventName;
            TextView eventDate;
            ImageView eventImg;

            MyViewHolder(View itemView) {
                super(itemView);
                this.eventName = itemView.findViewById(R.id.item_title);
                this.eventDate = itemView.findViewById(R.id.item_date);
                this.eventImg = itemView.findViewById(R.id.item_cover);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition reads the row's current position, so a tap after the
                        // list changes opens the item now shown.
                        Intent i = new Intent(v.getContext(), ActivityEventDetails.class);
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("id", dataSet.get(getAdapterPosition()).getId());
                        v.getContext().startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Fetches retrieve_main.php and fills the list with the items of the category whose id is
     * catID (the first category when catID is null). The "content" entries hold each category's
     * items under the category's name. When catID is given, the activity takes that name as its
     * title.
     */
    static class retrieveContentAsync extends AsyncTask<Void, Void, Void> {
        private Activity activity;
        private String catID;
        private ArrayList<FragmentMain.CustomArrayList> contentLists;
        private ContentAdapter contentAdapter;
        /**
         * Filled on the background thread; contentLists is only touched in onPostExecute on the UI
         * thread.
         */
        private ArrayList<FragmentMain.CustomArrayList> fetchedLists = new ArrayList<>();
        /**
         * Name of the chosen category; it is the key looked up in each "content" entry.
         */
        private String catName = "";
        ProgressDialog progressDialog;
        boolean status = false;
        String status_message = "";

        retrieveContentAsync(Activity activity, String catID, ArrayList<FragmentMain.CustomArrayList> contentLists, ContentAdapter contentAdapter) {
            this.activity = activity;
            this.catID = catID;
            this.contentLists = contentLists;
            this.contentAdapter = contentAdapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Same endpoint for every caller; the category is chosen on the client from the full
            // response.
            String mainURL = activity.getString(R.string.url_address_lh) + activity.getString(R.string.url_main_ver) + "private/retrieve_main.php";
            try {
                Log.d("BeldeVioMainUrl=", mainURL);
                URL url = new URL(mainURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each give up after 5000 ms, and the exception then reports
                // "Connection Fail".
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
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
                JSONArray categoryArray = jObject.getJSONArray("category");
                for (int c = 0; c < categoryArray.length(); c++) {
                    JSONObject categoryObject = categoryArray.getJSONObject(c);
                    // With catID null only index 0 matches; with catID "7" the entry whose "id" is
                    // "7" matches. If several match, the last one's name is kept.
                    if (catID == null ? c == 0 : catID.equals(categoryObject.getString("id"))) {
                        catName = categoryObject.getString("name");
                    }
                }
                JSONArray contentArray = jObject.getJSONArray("content");
                for (int i = 0; i < contentArray.length(); i++) {
                    // optJSONArray returns null when an entry lacks that key, so only entries
                    // holding the chosen category's name add items. Example: content
                    // [{"News":[a,b]},{"Events":[c]}] with catName "Events" yields only c.
                    JSONArray itemArray = contentArray.getJSONObject(i).optJSONArray(catName);
                    for (int j = 0; itemArray != null && j < itemArray.length(); j++) {
                        JSONObject contentObject = itemArray.getJSONObject(j);
                        // getString throws when any field is missing, so the whole fetch fails and
                        // the shown list stays unchanged.
                        fetchedLists.add(new FragmentMain.CustomArrayList(contentObject.getString("id"),
                                contentObject.getString("title"),
                                contentObject.getString("content"),
                                contentObject.getString("date"),
                                contentObject.getString("author"),
                                contentObject.getString("cover_photo")
                        ));
                    }
                }
                status = true;
            } catch (Exception e) {
                Log.e("BeldeVioMain", "Exception ", e);
                status = false;
                status_message = "Connection Fail";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (status) {
                // Clear and addAll keep the same list object the adapter holds.
                contentLists.clear();
                contentLists.addAll(fetchedLists);
                contentAdapter.notifyDataSetChanged();
                // The fragment sets its own title, so only a caller that names a category gets the
                // category's name as title.
                if (catID != null) {
                    activity.setTitle(catName);
                }
            } else {
                // On failure the previous list contents stay shown.
                Toast.makeText(activity, status_message, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }
    }
}
