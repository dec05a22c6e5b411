/*
 * Builds a home screen of four horizontal card lists (upcoming events, sports and activities,
 * promotions, notices) from one JSON document fetched over HTTP, plus four buttons that open a
 * fuller list for a category. onCreateView binds each RecyclerView to an adapter that holds the
 * same ArrayList the fragment later fills, opens the local SQLite database, reads the stored user
 * row, then starts retrieveMainContentAsync. That task calls getMainContent on a worker thread,
 * which downloads and checks the response and reports back only through the status, status_message
 * and jsonStr fields. onPostExecute then runs on the main thread and either calls initializeView,
 * which parses jsonStr again into the shared lists and categoryList and toggles the empty labels,
 * or shows the failure message. A swipe-to-refresh gesture starts a fresh task and repeats the
 * same path.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment {

    private static int TIME_OUT = 1000;
    private Activity activty;
    private TextView userfullnamelbl;
    private ImageView userPP;
    private Button btn_event_more, btn_sport_more, btn_promo_more, btn_notice_more;
    private RecyclerView horizontalRecyclerView1, horizontalRecyclerView2, horizontalRecyclerView3, horizontalRecyclerView4;
    private upcomingAdapter upcomingListAdapter;
    private sportAdapter sportListAdapter;
    private promoAdapter promoListAdapter;
    private noticeAdapter noticeListAdapter;
    private Context context;

    /**
     * thiscatid holds the id sent by the last tapped category button; catIDStr and catNameStr are
     * overwritten for each category in getMainContent, so after a load they hold the last
     * category's values.
     */
    private String thiscatid, catIDStr, catNameStr;
    private String userCoverPhoto = "";
    /**
     * These list objects are handed to the adapters in onCreateView and the adapters keep the
     * references, so every reload must clear and refill them in place; assigning a new list to
     * these fields would leave the adapters showing the old one.
     */
    private ArrayList<CustomArrayList> upcomingLists, sportLists, promoLists, noticeLists;
    /**
     * Filled in server order by initializeView; the first three more-buttons read indexes 0, 1 and
     * 2.
     */
    private ArrayList<catArraylist> categoryList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SQLiteDatabase mydb;
    /**
     * Written on the worker thread by getMainContent and read in onPostExecute; AsyncTask runs
     * doInBackground before onPostExecute and makes the background writes visible there.
     */
    boolean status = false; //Connection Status
    boolean is_login = false; //check is login?
    /**
     * Text shown in the failure toast; set to an empty string on success and to a fixed message in
     * each catch block.
     */
    String status_message = "";
    /**
     * Assigned only after the whole response has parsed and passed the checks in getMainContent,
     * so initializeView reparses a document that got that far.
     */
    private String jsonStr; //to store JsonString
    String sessionStatus = "", sessionMessage = ""; //SessionStatus., server responce
    /**
     * getUserDetails fills userID, userSession, userName, userLoginStatus and userFullname from
     * the first row of the local settings table; with no row they stay null.
     */
    private String userID, userSession, userName, userFullname, userLoginStatus, userLoginMessage, userStatus,
            userGender, userMobile, userEmail, userNation, userDOB;
    /**
     * Labels shown in place of a section's list when that section has no items after a load.
     */
    private TextView empty_upcoming, empty_sports, empty_promo, empty_notice;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main, null);
        context = getContext();
        activty = getActivity();

        getActivity().setTitle("PCloud RMS");
        // The boolean returned by PermissionHandler only decides which toast appears; loading goes
        // ahead either way.
        if(PermissionHandler.getAllNeededPermission(activty,1)){
            Toast.makeText(context, "Permission Grant Received", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, "Please grant permission manually", Toast.LENGTH_SHORT).show();
        }
        // Its spinner is stopped by initializeView on success or by onPostExecute on failure, so
        // each refresh gesture ends in one of those two places.
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh_items);


        //Initialize View
        btn_event_more = view.findViewById(R.id.frag_btn_upcoming_more);
        btn_sport_more = view.findViewById(R.id.frag_btn_sport_act_more);
        btn_promo_more = view.findViewById(R.id.frag_btn_promo_more);
        btn_notice_more = view.findViewById(R.id.frag_btn_notice_more);

        // Setting each background drawable's alpha to 0 makes the button backgrounds fully
        // transparent while the text and click handling stay.
        btn_event_more.getBackground().setAlpha(0);
        btn_sport_more.getBackground().setAlpha(0);
        btn_promo_more.getBackground().setAlpha(0);
        btn_notice_more.getBackground().setAlpha(0);

        empty_upcoming = view.findViewById(R.id.empty_upcoming);
        empty_sports = view.findViewById(R.id.empty_sports);
        empty_promo = view.findViewById(R.id.empty_promo);
        empty_notice = view.findViewById(R.id.empty_notice);

        // The first three buttons pick a category by position: upcoming, sport and promotion map
        // to categoryList indexes 0, 1 and 2, so the server has to list categories in that order.
        btn_event_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                // Reads the first category from categoryList. Before the first successful load the
                // list is empty and the tap does nothing.
                if (categoryList.size() < 1) return;
                thiscatid = categoryList.get(0).catid;
                intent.putExtra("catID", thiscatid);
                startActivity(intent);
            }
        });
        btn_sport_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                // Needs at least two categories; with only one loaded, categoryList.size() is 1
                // and the check returns before starting the activity.
                if (categoryList.size() < 2) return;
                thiscatid = categoryList.get(1).catid;
                intent.putExtra("catID", thiscatid);
                startActivity(intent);
            }
        });
        btn_promo_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                // Same rule with index 2: three or more categories must have been loaded.
                if (categoryList.size() < 3) return;
                thiscatid = categoryList.get(2).catid;
                intent.putExtra("catID", thiscatid);
                startActivity(intent);
            }
        });
        btn_notice_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                // This button sends a fixed id rather than reading categoryList, so it works even
                // before the first load finishes.
                intent.putExtra("catID", "4");
                startActivity(intent);
            }
        });


        //1. Upcoming Event
        upcomingLists = new ArrayList<>();
        // Each section follows the same steps: an empty list, an adapter that wraps that exact
        // list, and its own horizontal LinearLayoutManager.
        horizontalRecyclerView1 = view.findViewById(R.id.frag_upcoming);
        upcomingListAdapter = new upcomingAdapter(upcomingLists);
        // The false argument keeps items in normal, not reversed, order. A new LayoutManager is
        // made per RecyclerView because RecyclerView rejects a LayoutManager that is already
        // attached to another one.
        RecyclerView.LayoutManager horizontalLayout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView1.setLayoutManager(horizontalLayout);
        horizontalRecyclerView1.setAdapter(upcomingListAdapter);

        //2. Sports Event
        sportLists = new ArrayList<>();
        horizontalRecyclerView2 = view.findViewById(R.id.frag_sport_act);
        sportListAdapter = new sportAdapter(sportLists);
        RecyclerView.LayoutManager horizontalLayout2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView2.setLayoutManager(horizontalLayout2);
        horizontalRecyclerView2.setAdapter(sportListAdapter);

        //3. Promotion
        promoLists = new ArrayList<>();
        horizontalRecyclerView3 = view.findViewById(R.id.frag_promo);
        promoListAdapter = new promoAdapter(promoLists);
        RecyclerView.LayoutManager horizontalLayout3 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView3.setLayoutManager(horizontalLayout3);
        horizontalRecyclerView3.setAdapter(promoListAdapter);

        //4. Notice
        noticeLists = new ArrayList<>();
        horizontalRecyclerView4 = view.findViewById(R.id.frag_club_notice);
        noticeListAdapter = new noticeAdapter(noticeLists);
        RecyclerView.LayoutManager horizontalLayout4 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView4.setLayoutManager(horizontalLayout4);
        horizontalRecyclerView4.setAdapter(noticeListAdapter);


        //Categories used by the "more" buttons
        categoryList = new ArrayList<>();

        // Disabling nested scrolling stops these lists from passing their scroll events on to a
        // nested-scrolling parent.
        horizontalRecyclerView1.setNestedScrollingEnabled(false);
        horizontalRecyclerView2.setNestedScrollingEnabled(false);
        horizontalRecyclerView3.setNestedScrollingEnabled(false);
        horizontalRecyclerView4.setNestedScrollingEnabled(false);

        //Clear the Lists for reloading
        upcomingLists.clear();
        sportLists.clear();
        promoLists.clear();
        noticeLists.clear();

        //Initialize Database Connection
        initDB();
        // initDB has to run first: getUserDetails queries mydb, which is null until initDB assigns
        // it, and initDB needs the context set above.
        getUserDetails();

        //Call Async class to execute connection to get data
        new retrieveMainContentAsync().execute();

        // Each refresh builds a new task object because an AsyncTask instance can be executed only
        // once.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        new retrieveMainContentAsync().execute();
                    }
                }
        );
        return view;
    }


    //Initialize SQLite Database Connection
    private void initDB() {
        // permitAll turns off StrictMode's checks on the calling thread, the main thread here, so
        // the database open and the query that follow on it raise no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //Start Create Local Database
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    @Override
    public void onDestroyView() {
        // Closes the handle that initDB opened in onCreateView.
        mydb.close();
        // Closing here pairs with the open in onCreateView, which runs again each time the view is
        // recreated, so each view lifetime gets its own handle.
        super.onDestroyView();
    }

    //Get user detail from SQLite
    private void getUserDetails() {
        // Expects mst_user_setting to exist already, since openOrCreateDatabase creates no tables;
        // each column read below must be present, because getColumnIndex returns -1 for a missing
        // one.
        Cursor c = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (c != null && c.getCount() > 0) {
            // Only the first row is read and any further rows are ignored. With no rows,
            // userCoverPhoto keeps its empty-string default.
            c.moveToFirst();
            userID = c.getString(c.getColumnIndex("user_id"));
            userSession = c.getString(c.getColumnIndex("session_id"));
            userName = c.getString(c.getColumnIndex("user_name"));
            userLoginStatus = c.getString(c.getColumnIndex("user_is_login"));
            userFullname = c.getString(c.getColumnIndex("user_fullname"));
            userCoverPhoto = c.getString(c.getColumnIndex("user_cover_url"));
        }
        c.close();
    }

    //Get the DataSet
    private void getMainContent() {
        // The lists are cleared and refilled in initializeView, on the main thread.
        String mainURL = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_main.php";
        // Runs on the worker thread from doInBackground, so it touches no views; its outcome goes
        // out through status, status_message and jsonStr instead of a return value.
        try {
            Log.d("BeldeVioMainUrl=", mainURL);
            // The address is the two string resources joined directly with the relative script
            // path; no separator is inserted between the parts.
            URL url = new URL(mainURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both limits are 5000 ms; a server that does not accept or answer in time raises a
            // SocketTimeoutException, an IOException handled below as a failed connection.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            Log.d("BeldeVioMain", "Connecting...");
            // HttpURLConnection throws an IOException here for an HTTP error status such as 404 or
            // 500, so those responses also end in the Connection Fail message.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("BeldeVioMain", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them; the JSON
            // is unchanged in meaning because line breaks in it can only be whitespace between
            // tokens.
            while ((line = bReader.readLine()) != null)
                strBuild.append(line);
            String jsonS = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("BeldeVioMain", "Disconnected Server");
            // The top level must be a JSON object with category and content arrays; getJSONArray
            // throws JSONException when either is missing or not an array, and the last catch
            // turns that into a failure.
            JSONObject jObject = new JSONObject(jsonS);
            JSONArray categoryArray = jObject.getJSONArray("category");
            JSONArray jArray = jObject.getJSONArray("content");
            // Each category needs both id and name or getString throws and the whole load fails;
            // the loop keeps only the last pair in the fields.
            for (int c = 0; c < categoryArray.length(); c++) {
                JSONObject categoryObject = categoryArray.getJSONObject(c);
                catIDStr = categoryObject.getString("id");
                catNameStr = categoryObject.getString("name");
            }
            //Validate the response structure before storing it
            for (int i = 0; i < jArray.length(); i++) {
                // Each element of content is expected to hold the three section arrays.
                // optJSONArray returns null for a missing or non-array key and
                // Objects.requireNonNull turns that into a NullPointerException, so a missing
                // section fails the whole load instead of showing as empty.
                JSONObject contentTypeObject = jArray.getJSONObject(i);
                JSONArray upcomingArray = contentTypeObject.optJSONArray("Upcoming Event");
                for (int u = 0; u < Objects.requireNonNull(upcomingArray).length(); u++) {
                    JSONObject contentObject = upcomingArray.getJSONObject(u);
                    // Each item is checked here for a title only; the value read is discarded.
                    contentObject.getString("title");
                }
                JSONArray sportArray = contentTypeObject.optJSONArray("Sports and Activities");
                for (int s = 0; s < Objects.requireNonNull(sportArray).length(); s++) {
                    JSONObject contentObject = sportArray.getJSONObject(s);
                    contentObject.getString("title");
                }
                JSONArray promoArray = contentTypeObject.optJSONArray("Promotion");
                for (int p = 0; p < Objects.requireNonNull(promoArray).length(); p++) {
                    JSONObject contentObject = promoArray.getJSONObject(p);
                    contentObject.getString("title");
                }
                // Notice is optional and skipped when absent, but when present it must be an
                // array, since requireNonNull throws on a non-array value.
                if(contentTypeObject.has("Notice")){
                    JSONArray noticeArray = contentTypeObject.optJSONArray("Notice");
                    for (int p = 0; p < Objects.requireNonNull(noticeArray).length(); p++) {
                        JSONObject contentObject = noticeArray.getJSONObject(p);
                        contentObject.getString("title");
                    }
                }
            }
            // Reached only when every step above succeeded, so jsonStr and status true are set
            // together; on any failure jsonStr keeps its previous value.
            jsonStr = jsonS; //save the json to the jsonStr
            status_message = "";
            status = true; //The connection status
        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so their
            // catches must come before the IOException one or the code would not compile; all four
            // handlers set the same flag and message.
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
            status = false; //The connection status
            status_message = "Connection Fail";
        } catch (Exception e) {
            // Covers the JSONException from parsing and the NullPointerException raised by the
            // section checks.
            Log.e("BeldeVioMain", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    //Fill the lists from the stored JSON and update the views
    private void initializeView() {
        // Called only from onPostExecute on the main thread after a successful fetch, so it may
        // change the lists and views directly.
        try {
            // Emptied in place rather than replaced, because the adapters hold these same list
            // objects.
            upcomingLists.clear();
            sportLists.clear();
            promoLists.clear();
            noticeLists.clear();
            upcomingListAdapter.notifyDataSetChanged();
            sportListAdapter.notifyDataSetChanged();
            promoListAdapter.notifyDataSetChanged();
            noticeListAdapter.notifyDataSetChanged();

            // Parses jsonStr a second time instead of reusing objects from getMainContent.
            // getJSONArray and getString throw JSONException on any missing key, for example an
            // item without author, and the catch below then leaves the lists with whatever was
            // added before the failure.
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray contentArray = jObject.getJSONArray("content");
            JSONArray catArray = jObject.getJSONArray("category");
            // Cleared first, so indexes 0 to 2 hold the categories of this load.
            categoryList.clear();
            // Example: a category array with ids 1, 2 and 3 in that order makes the upcoming,
            // sport and promotion more-buttons send 1, 2 and 3.
            for (int j = 0; j < catArray.length(); j++) {
                JSONObject contentObject = catArray.getJSONObject(j);
                categoryList.add(new catArraylist(contentObject.getString("id"),
                        contentObject.getString("name")));
            }
            // Items from every element of content are appended to the same four lists; two
            // elements with two upcoming items each give upcomingLists four entries.
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject contentTypeObject = contentArray.getJSONObject(i);
                JSONArray upcomingArray = contentTypeObject.getJSONArray("Upcoming Event");
                for (int j = 0; j < upcomingArray.length(); j++) {
                    JSONObject contentObject = upcomingArray.getJSONObject(j);
                    // JSON keys map to item fields as title to title, date to datetime and
                    // cover_photo to cover_url.
                    upcomingLists.add(new CustomArrayList(contentObject.getString("id"),
                            contentObject.getString("title"),
                            contentObject.getString("content"),
                            contentObject.getString("date"),
                            contentObject.getString("author"),
                            contentObject.getString("cover_photo")
                    ));
                }
                JSONArray sportArray = contentTypeObject.getJSONArray("Sports and Activities");
                for (int j = 0; j < sportArray.length(); j++) {
                    JSONObject contentObject = sportArray.getJSONObject(j);
                    sportLists.add(new CustomArrayList(contentObject.getString("id"),
                            contentObject.getString("title"),
                            contentObject.getString("content"),
                            contentObject.getString("date"),
                            contentObject.getString("author"),
                            contentObject.getString("cover_photo")
                    ));
                }
                JSONArray promoArray = contentTypeObject.getJSONArray("Promotion");
                for (int j = 0; j < promoArray.length(); j++) {
                    JSONObject contentObject = promoArray.getJSONObject(j);
                    promoLists.add(new CustomArrayList(contentObject.getString("id"),
                            contentObject.getString("title"),
                            contentObject.getString("content"),
                            contentObject.getString("date"),
                            contentObject.getString("author"),
                            contentObject.getString("cover_photo")
                    ));
                }
                // A missing Notice key becomes an empty array, so the notice section ends empty
                // and shows its label rather than failing.
                JSONArray noticeArray = contentTypeObject.has("Notice") ? contentTypeObject.getJSONArray("Notice") : new JSONArray();
                for (int j = 0; j < noticeArray.length(); j++) {
                    JSONObject contentObject = noticeArray.getJSONObject(j);
                    noticeLists.add(new CustomArrayList(contentObject.getString("id"),
                            contentObject.getString("title"),
                            contentObject.getString("content"),
                            contentObject.getString("date"),
                            contentObject.getString("author"),
                            contentObject.getString("cover_photo")
                    ));
                }
            }
        } catch (JSONException e) {
            // The failure is only logged; the visibility updates and notifications below still run
            // on whatever the lists hold.
            Log.e("BeldeVioMain", "Error: " + e);
        }
        //Show the empty label when a section has no items
        if (upcomingLists.isEmpty()) {
            // GONE removes the empty RecyclerView from the layout and its label takes the place;
            // the else branch reverses this when a later load brings items.
            horizontalRecyclerView1.setVisibility(View.GONE);
            empty_upcoming.setVisibility(View.VISIBLE);
        }else{
            horizontalRecyclerView1.setVisibility(View.VISIBLE);
            empty_upcoming.setVisibility(View.GONE);
        }

        if (sportLists.isEmpty()) {
            horizontalRecyclerView2.setVisibility(View.GONE);
            empty_sports.setVisibility(View.VISIBLE);
        }else{
            horizontalRecyclerView2.setVisibility(View.VISIBLE);
            empty_sports.setVisibility(View.GONE);
        }

        if (promoLists.isEmpty()) {
            horizontalRecyclerView3.setVisibility(View.GONE);
            empty_promo.setVisibility(View.VISIBLE);
        }else{
            horizontalRecyclerView3.setVisibility(View.VISIBLE);
            empty_promo.setVisibility(View.GONE);
        }

        if (noticeLists.isEmpty()) {
            horizontalRecyclerView4.setVisibility(View.GONE);
            empty_notice.setVisibility(View.VISIBLE);
        }else{
            horizontalRecyclerView4.setVisibility(View.VISIBLE);
            empty_notice.setVisibility(View.GONE);
        }

        // Second round of notifications after the refill, so the adapters rebind to the new
        // contents.
        upcomingListAdapter.notifyDataSetChanged();
        sportListAdapter.notifyDataSetChanged();
        promoListAdapter.notifyDataSetChanged();
        noticeListAdapter.notifyDataSetChanged();
        // Stops the swipe-refresh spinner on the successful path; onPostExecute stops it on a
        // failed one.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        // Nothing reloads on resume; content is fetched only when the view is created and on a
        // refresh gesture.
        super.onResume();
    }


    //For populate Upcoming Event
    public class upcomingAdapter extends RecyclerView.Adapter<upcomingAdapter.MyViewHolder> {
        /**
         * The adapter keeps the fragment's list object itself, so getItemCount and binding see the
         * list's current contents. As a non-static inner class it reaches the fragment's context,
         * getString and startActivity.
         */
        private ArrayList<CustomArrayList> dataSet;

        @Override
        public FragmentMain.upcomingAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public upcomingAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(FragmentMain.upcomingAdapter.MyViewHolder holder, final int listPosition) {
            CustomArrayList list = dataSet.get(listPosition);
            ImageView eventImg = holder.eventImg;
            TextView eventName = holder.eventName;
            TextView eventDate = holder.eventDate;
            // An empty cover path shows the app logo; otherwise the path is appended to the
            // url_images resource, so a cover_photo of img/a.jpg gives url_images followed
            // directly by img/a.jpg. A failed load shows no_image.
            String imageURL = dataSet.get(listPosition).getCover_url();
            eventName.setText(dataSet.get(listPosition).getTitle());
            eventDate.setText(dataSet.get(listPosition).getDatetime());
            if (imageURL.equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .error(R.drawable.no_image)
                        .centerInside()
                        .into(eventImg);
            } else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("BeldeVio", "Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .error(R.drawable.no_image)
                        .fitCenter()
                        .centerInside()
                        .into(eventImg);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView eventName;
            ImageView eventImg;
            TextView eventDate;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.eventName = itemView.findViewById(R.id.event_name);
                this.eventImg = itemView.findViewById(R.id.event_image);
                this.eventDate = itemView.findViewById(R.id.event_date);

                // Clips the drawn image to the view's outline, such as a rounded background shape,
                // when the view defines one.
                eventImg.setClipToOutline(true);

                // The listener is attached once per holder and getAdapterPosition is read at click
                // time, so a recycled holder opens the item it currently shows. The detail screen
                // gets the title as _name and the item id as id.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("id", dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }
    }


    //For populate Sport Activity
    public class sportAdapter extends RecyclerView.Adapter<sportAdapter.MyViewHolder> {
        /**
         * Same data flow as upcomingAdapter, but each card shows only the cover image, with no
         * title or date.
         */
        private ArrayList<CustomArrayList> dataSet;

        @Override
        public FragmentMain.sportAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sportsact, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public sportAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(FragmentMain.sportAdapter.MyViewHolder holder, final int listPosition) {
            CustomArrayList list = dataSet.get(listPosition);
            ImageView eventImg = holder.eventImg;
            // Image choice follows the upcomingAdapter rule: logo for an empty cover path, else
            // url_images plus the path, no_image on error.
            if (dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .error(R.drawable.no_image)
                        .centerInside()
                        .into(eventImg);
            } else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("BeldeVio", "Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .error(R.drawable.no_image)
                        .fitCenter()
                        .centerInside()
                        .into(eventImg);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);

                this.eventImg = itemView.findViewById(R.id.sport_image);
                eventImg.setClipToOutline(true);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the same detail screen with the same extras as the upcoming cards.
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("id", dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }

    }


    //For populate promotion
    public class promoAdapter extends RecyclerView.Adapter<promoAdapter.MyViewHolder> {
        /**
         * Promotion cards: item_promo layout with the image bound into promo_image, using the same
         * image and click rules as sportAdapter.
         */
        private ArrayList<CustomArrayList> dataSet;

        @Override
        public FragmentMain.promoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public promoAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(FragmentMain.promoAdapter.MyViewHolder holder, final int listPosition) {
            CustomArrayList list = dataSet.get(listPosition);
            ImageView eventImg = holder.eventImg;

            if (dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .error(R.drawable.no_image)
                        .centerInside()
                        .into(eventImg);
            } else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("BeldeVio", "Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .error(R.drawable.no_image)
                        .fitCenter()
                        .centerInside()
                        .into(eventImg);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView eventName;
            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.eventImg = itemView.findViewById(R.id.promo_image);
                eventImg.setClipToOutline(true);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("id", dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }

    }


    //For populate notice
    public class noticeAdapter extends RecyclerView.Adapter<noticeAdapter.MyViewHolder> {
        /**
         * Notice cards: item_clubnotice layout and notice_image, otherwise the same as
         * sportAdapter.
         */
        private ArrayList<CustomArrayList> dataSet;

        @Override
        public FragmentMain.noticeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clubnotice, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public noticeAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(FragmentMain.noticeAdapter.MyViewHolder holder, final int listPosition) {
            CustomArrayList list = dataSet.get(listPosition);
            ImageView eventImg = holder.eventImg;

            if (dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .error(R.drawable.no_image)
                        .centerInside()
                        .into(eventImg);
            } else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("BeldeVio", "Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .error(R.drawable.no_image)
                        .fitCenter()
                        .centerInside()
                        .into(eventImg);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView eventName;
            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.eventImg = itemView.findViewById(R.id.notice_image);
                eventImg.setClipToOutline(true);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("id", dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }

    }


    //Create Async
    private class retrieveMainContentAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute on the main thread and dismissed first thing in onPostExecute,
         * so it covers exactly the time getMainContent runs.
         */
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Non-cancelable, so back cannot dismiss it; the screen stays blocked until the fetch
            // ends, which the 5000 ms connect and read limits bound.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // No value is returned; getMainContent reports through fields that onPostExecute
            // reads.
            getMainContent();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // status was set by this run of getMainContent, since its normal path and each of its
            // catch blocks assign the flag.
            if (status) {
                //Set Data
                initializeView();
            } else {
                //Display eRROR
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                // On failure the lists keep their previous contents and only the message and
                // spinner change.
                toast.show();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            super.onPostExecute(aVoid);
        }
    }


    //YOU GOT A CUSTOM ARRAYLIST
    static class CustomArrayList extends Arraylist {
        /**
         * Item model for all four sections; title is filled from the name constructor parameter.
         * The id is passed to the superclass and also kept here, and getId and setId override the
         * superclass to use this field.
         */
        String id, title, content, datetime, author, cover_url;
        public CustomArrayList(String id, String name, String content, String datetime, String author, String cover_url) {
            super(id);
            this.id = id;
            this.title = name;
            this.content = content;
            this.datetime = datetime;
            this.author = author;
            this.cover_url = cover_url;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }
    }

    /**
     * Holds one category's id and name; the more-buttons read the catid field directly. The id is
     * also passed to the superclass constructor.
     */
    private class catArraylist extends Arraylist {
        String catid, catname;
        public catArraylist(String catid, String catname) {
            super(catid);
            this.catid = catid;
            this.catname = catname;
        }

        public String getCatid() {
            return catid;
        }

        public void setCatid(String catid) {
            this.catid = catid;
        }

        public String getCatname() {
            return catname;
        }

        public void setCatname(String catname) {
            this.catname = catname;
        }
    }
}
