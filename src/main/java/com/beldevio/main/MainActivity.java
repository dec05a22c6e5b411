/*
 * Hosts the main screen: a toolbar, a sliding side menu and a container whose fragment changes
 * when a menu row is tapped. The signed-in user is read from the first row of the local
 * mst_user_setting table, at creation and again on every resume. That status sets the sign-in
 * button's text and the profile header, and decides whether login-required rows open their
 * fragment or send the user to ActivityCheckIn. Menu rows are built once into a list shared with
 * the adapter; a tapped row's id string is parsed and passed to switchFragment, which maps 1 to 9
 * onto fragments. Signing out deletes the stored user rows and leaves for check-in, while a new
 * intent carrying a type extra switches to the voucher fragment.
 */
package com.beldevio.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldevio.main.slidinglib.SlidingRootNav;
import com.beldevio.main.slidinglib.SlidingRootNavBuilder;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private FrameLayout menu_profile_header;
    /**
     * Holds the type extra of the latest intent delivered through onNewIntent; null when that
     * intent had none.
     */
    String notificationAction;
    /**
     * Set by switchFragment: true for selections 2 to 4, the rows the menu marks as
     * login-required, and false for the others.
     */
    boolean is_private;

    //DATABASE
    private SQLiteDatabase mydb;

    //USER SETTINGS
    private String userID="",userSession="",userFullName="",userName="",userLoginStatus="",userCoverPhoto="",userLoginMessage ="";

    private PermissionHandler pHandler = new PermissionHandler();
    public FragmentManager fm = getSupportFragmentManager();
    /**
     * Static, so it points at the container of the most recently created instance; its id is the
     * target of every fragment transaction here.
     */
    public static FrameLayout containerFrame;
    private MenuAdapter menuAdapter ;
    /**
     * The same list instance is handed to menuAdapter, so initMenuItems edits it in place and then
     * notifies the adapter.
     */
    private ArrayList<MenuArrayList> menuArrayList;
    private ImageView profileImage;
    private TextView  profileName;
    Button signInOut;
    boolean isMenuInflated = false;

    private RecyclerView menuRecyclerView;
    private LinearLayout menuLinear;
    private SlidingRootNav slidingRootNav;
    private String[] screenTitles;
    private Drawable[] screenIcons;
    /**
     * Built with this activity in onCreate; sign-out asks it to unsubscribe the private topics.
     */
    FirebaseTopicHandler fhandler;
    private String loginStatus,loginGroup;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opens the database first, because getUserDetails below queries mydb and would throw on a
        // null handle.
        initDB();

        context = this;

        containerFrame=findViewById(R.id.container);

        fhandler = new FirebaseTopicHandler(this);

        // Loads the stored user before the menu is built; the views are filled later, by
        // refreshing in onResume.
        getUserDetails();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhiteTrans80));
        setSupportActionBar(toolbar);
        // Only on first creation: after recreation the fragment manager restores the earlier
        // fragment, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new FragmentMain();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerFrame.getId(), fragment);
            ft.commit();
        }

        // Builds the sliding menu around the toolbar's toggle, starting closed and blocking taps
        // on the content while it is open.
        slidingRootNav = new SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbar)
                .withMenuOpened(false)
                .withContentClickableWhenMenuOpened(false)
                .withMenuLayout(R.layout.menu_drawer)
                .inject();

        menuLinear = findViewById(R.id.menu_linear);
        menuRecyclerView=findViewById(R.id.menu_list);
        menuArrayList=new ArrayList<>();
        menuAdapter=new MenuAdapter(menuArrayList,this);
        LinearLayoutManager  linearLayoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        menuRecyclerView.setLayoutManager(linearLayoutManager);
        menuRecyclerView.setAdapter(menuAdapter);
        // Rows are added only after the adapter and layout manager are attached, then announced
        // with notifyDataSetChanged.
        initMenuItems();


        profileImage  = findViewById(R.id.userProfileImg);
        menu_profile_header = findViewById(R.id.user_login_header);
        profileName = findViewById(R.id.menu_profile_name);
        signInOut= findViewById(R.id.menu_sign_out);
        // Alpha 0 makes the button's background fully transparent, leaving only its text visible.
        signInOut.getBackground().setAlpha(0);
        signInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("SARAWAKCLUBLOG", "clicking = "+userLoginStatus);
                // userLoginStatus is the value read at the last getUserDetails call, in onCreate
                // or in the latest onResume.
                if(userLoginStatus.equals("YES"))
                {
                    Toast.makeText(getBaseContext(), "Signing Out...", Toast.LENGTH_LONG).show();
                    Log.d("SARAWAKCLUBLOG", "Logging Out Now");
                    // Removes every stored user row, so the next getUserDetails finds nothing to
                    // read.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();
                    // Check-in starts 500 ms later, after the toast and the topic unsubscription
                    // have been started; finish takes this activity off the back stack.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(MainActivity.this, ActivityCheckIn.class);
                            startActivity(i);
                            finish();
                        }
                    }, 500);
                }
                else
                {
                    // Not signed in: goes to check-in at once, with no delay and no cleanup.
                    Intent i = new Intent(MainActivity.this, ActivityCheckIn.class);
                    startActivity(i);
                    finish();
                }
            }
        });
    }

    /**
     * Sets a StrictMode thread policy that permits every operation on the calling thread, then
     * opens or creates the app's private database file.
     */
    private void initDB() {
        Log.d("SARAWAKCLUBLOG", "init db");
        Log.d("SARAWAKCLUBLOG", "login status = "+userLoginStatus);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

    }

    /**
     * Copies columns of the first row of mst_user_setting into the user fields. With no rows
     * nothing is assigned, so every field keeps its previous value: the initial empty strings, or
     * whatever an earlier call read. The cursor is closed whether or not a row was read.
     */
    private void getUserDetails(){
        Log.d("SARAWAKCLUBLOG", "login status = "+userLoginStatus);
        Cursor data =mydb.rawQuery("SELECT * FROM mst_user_setting",null);
        if ((data != null) && (data.getCount() > 0)) {
            data.moveToFirst();
            userID = data.getString(data.getColumnIndex("user_id"));
            userSession = data.getString(data.getColumnIndex("session_id"));
            userName = data.getString(data.getColumnIndex("user_name"));
            userLoginStatus = data.getString(data.getColumnIndex("user_is_login"));
            userFullName = data.getString(data.getColumnIndex("user_fullname"));
            userCoverPhoto = data.getString(data.getColumnIndex("user_cover_url"));
        }
        if (data != null)
            data.close();
    }

    /**
     * Re-reads the stored user and redraws the menu header and sign-in button from it; onResume
     * calls it, and since onResume follows onCreate the views it touches are already looked up.
     */
    public void refreshing(){
        getUserDetails();
        Log.d("SARAWAKCLUBLOG", "refreshing data from db to view, "+userFullName+"  "+userCoverPhoto);
        if(userLoginStatus.equals("YES")) {
            signInOut.setText("SIGN OUT");
            menu_profile_header.setVisibility(View.VISIBLE);

            // An empty cover value shows the bundled placeholder; otherwise the cover string is
            // appended to the url_photo resource, so a cover of "a.jpg" loads url_photo followed
            // by "a.jpg", with the placeholder again if loading fails.
            if(userCoverPhoto.equals("")){
                GlideApp.with(context).load(R.drawable.boy).centerInside().into(profileImage);
            }else {
                String imageUrl = getString(R.string.url_photo) + userCoverPhoto;
                Log.d("SARAWAKCLUBLOG", " Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl)
                        .error(R.drawable.boy)
                        .fitCenter()
                        .centerInside()
                        .into(profileImage);
            }
            profileName.setText(userFullName);
        }
        else {
            Log.d("SARAWAKCLUBLOG", "refreshing data from db to view, login = NO ");
            signInOut.setText("SIGN IN");
            // INVISIBLE hides the header but keeps its space in the layout, unlike GONE.
            menu_profile_header.setVisibility(View.INVISIBLE);
            profileName.setText("");
        }
    }

    /**
     * Rebuilds the menu rows from scratch. Each row takes an id, a title, an icon (0 for all of
     * them), a divider flag and a login-required flag, both flags as "YES" or "NO". Ids 1 to 9 are
     * the values switchFragment accepts; the last row, id "0", is a divider with no title.
     */
    private void initMenuItems(){
        menuArrayList.clear();

        menuArrayList.add(new MenuArrayList("1","Welcome",0,"NO","NO"));

        //require login
        menuArrayList.add(new MenuArrayList("2","Voucher",0,"NO","YES"));
        menuArrayList.add(new MenuArrayList("3","Profile",0,"NO","YES"));
        menuArrayList.add(new MenuArrayList("4","Reservation",0,"NO","YES"));


        menuArrayList.add(new MenuArrayList("5","Happenings",0,"NO","NO"));
        menuArrayList.add(new MenuArrayList("6","Club Amenities",0,"NO","NO"));
        menuArrayList.add(new MenuArrayList("7","Club Bye-Laws",0,"NO","NO"));
        menuArrayList.add(new MenuArrayList("8","About Us",0,"NO","NO"));
        menuArrayList.add(new MenuArrayList("9","Contact Us",0,"NO","NO"));

        menuArrayList.add(new MenuArrayList("0","",0,"YES","NO"));




        menuAdapter.notifyDataSetChanged();
    }




    public boolean isMenuInflated(){
        return isMenuInflated;
    }
    /**
     * Maps a menu id to a new fragment instance and replaces the container's content with it.
     * Example: 2 builds FragmentVoucher and sets is_private true; 0 or any value outside 1 to 9
     * returns before a transaction starts, leaving the current fragment in place.
     */
    public void switchFragment(int selection){
        Fragment selectedFragment = new Fragment();
        if(selection==1){
            selectedFragment =new FragmentMain();
            is_private=false;
        }
        else if(selection==2){
            selectedFragment =new FragmentVoucher();
            is_private=true;
        }
        else if(selection==3){
            selectedFragment =new FragmentProfile();
            is_private=true;
        }
        else if(selection==4){
            selectedFragment =new FragmentReservation();
            is_private=true;
        }
        else if(selection==5){
            selectedFragment =new FragmentHappenings();
            is_private=false;
        }
        else if(selection==6){
            selectedFragment =new FragmentClubAmenities();
            is_private=false;
        }
        else if(selection==7){
            selectedFragment =new FragmentClubByeLaws();
            is_private=false;
        }
        else if(selection==8){
            selectedFragment =new FragmentAboutUs();
            is_private=false;
        }
        else if(selection==9){
            selectedFragment =new FragmentContactUs();
            is_private=false;
        }
        else {
            return;
        }

        // replace removes the fragment in the container and adds the new one; no addToBackStack
        // call is made, so Back does not return to the previous fragment.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerFrame.getId(), selectedFragment);
        ft.commit();
    }
    /**
     * Binds the rows of the shared menu list and keeps the icon and title views it has bound, so
     * the selected row can be tinted.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder>  {

        private ArrayList<MenuArrayList> dataSet;
        private Context context;
        /**
         * Both lists receive one view per bind, in the same order, so the same index picks an icon
         * and its title.
         */
        private ArrayList<ImageView>imageArray;
        private ArrayList<TextView>nameArray;

        public MenuAdapter(ArrayList<MenuArrayList> data, Context context){
            this.dataSet=data;
            this.context=context;
            imageArray=new ArrayList<>();
            nameArray=new ArrayList<>();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_item_option, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int listPosition) {
            TextView textView = holder.textView;
            ImageView imageView = holder.imageView;
            LinearLayout linearLayout = holder.linearLayout;
            FrameLayout frameLayout = holder.frameLayout;



            // Appends on every bind, so a holder that is bound again is added again and the lists
            // can grow past the row count.
            imageArray.add(imageView);
            nameArray.add(textView);

            // Only the exact value "NO" is a normal row; any other divider value shows the divider
            // frame. Both branches set both visibilities because a recycled holder keeps those of
            // its previous row.
            if(dataSet.get(listPosition).getIsDivider().equals("NO")) {
                frameLayout.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                textView.setText(dataSet.get(listPosition).getName());
                int id = dataSet.get(listPosition).getIcon();
                // Binding row 0 resets every tracked view to the plain color and highlights row 0,
                // the Welcome row, matching the FragmentMain shown at start.
                if(listPosition==0){
                    clearAllTint();
                    createTint(listPosition);
                }
            }
            else {
                frameLayout.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        /**
         * Looks up the row views once and installs the click handler; the handler reads its row
         * through getAdapterPosition at click time, so it follows the holder when it is rebound to
         * another row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView;
            LinearLayout linearLayout;
            FrameLayout frameLayout;

            public MyViewHolder(View itemView) {
                super(itemView);

                this.textView = itemView.findViewById(R.id.menu_item_title);
                this.imageView = itemView.findViewById(R.id.menu_item_icon);
                this.linearLayout = itemView.findViewById(R.id.menu_item_frame);
                this.frameLayout = itemView.findViewById(R.id.menu_item_divider_frame);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the exact value "YES" opens a login-required row. Any other
                        // status, including "" when no row was read, sends it to check-in.
                        if(dataSet.get(getAdapterPosition()).getIsprivate().equals("YES")){
                            if(!userLoginStatus.equals("YES")){
                                Toast toast = Toast.makeText(context, "Please Log In", Toast.LENGTH_SHORT);
                                toast.show();
                                Intent i = new Intent(context, ActivityCheckIn.class);
                                // CLEAR_TASK together with NEW_TASK clears the current task, so
                                // this activity is removed and check-in starts in a fresh task.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            else {
                                // Divider rows ignore the tap and the menu stays open.
                                if(dataSet.get(getAdapterPosition()).getIsDivider().equals("NO")){
                                    // The row id string is parsed to the selection number, so "3"
                                    // opens FragmentProfile; then only the tapped row is
                                    // highlighted and the menu closes with animation.
                                    switchFragment(Integer.parseInt(dataSet.get(getAdapterPosition()).getId()));
                                    clearAllTint();
                                    createTint(getAdapterPosition());
                                    slidingRootNav.closeMenu(true);
                                }
                            }

                        }
                        else {
                            // Rows not marked "YES" open directly, whatever the login state.
                            if(dataSet.get(getAdapterPosition()).getIsDivider().equals("NO")){
                                switchFragment(Integer.parseInt(dataSet.get(getAdapterPosition()).getId()));
                                clearAllTint();
                                createTint(getAdapterPosition());
                                slidingRootNav.closeMenu(true);
                            }
                        }
                    }
                });
            }

        }
        /**
         * Resets every tracked icon and title to colorPrimary; the icon color uses MULTIPLY, so it
         * darkens the drawable's own pixels rather than replacing them.
         */
        public void clearAllTint(){
            for(int i=0;i<imageArray.size();i++){
                imageArray.get(i).setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                nameArray.get(i).setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }
        }
        /**
         * Highlights one entry with colorPrimarySolid. selection indexes the bind-order lists, so
         * it must be below their size or get throws IndexOutOfBoundsException.
         */
        public void createTint(int selection){
            imageArray.get(selection).setColorFilter(ContextCompat.getColor(context, R.color.colorPrimarySolid), PorterDuff.Mode.MULTIPLY);
            nameArray.get(selection).setTextColor(context.getResources().getColor(R.color.colorPrimarySolid));
        }
    }


    /**
     * One menu row. The id goes to the superclass constructor and the click handler reads it back
     * through getId. Flags are strings compared with equals: isDivider counts as a normal row only
     * when "NO", and isprivate requires login only when "YES".
     */
    public class MenuArrayList extends Arraylist{

        String name;
        int icon;
        String isDivider;
        String isprivate;

        public MenuArrayList(String id,String name,int icon,String divider,String isprivate) {
            super(id);
            this.name=name;
            this.icon=icon;
            this.isDivider=divider;
            this.isprivate=isprivate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getIsDivider() {
            return isDivider;
        }

        public void setIsDivider(String isDivider) {
            this.isDivider = isDivider;
        }

        public String getIsprivate() {
            return isprivate;
        }

        public void setIsprivate(String isprivate) {
            this.isprivate = isprivate;
        }
    }

    /**
     * Runs when an intent reaches this already-running activity. setIntent makes getIntent return
     * the new intent instead of the one that first started the activity. Any non-null type extra,
     * such as the "PROFILE" value the notification service attaches, switches to selection 2, the
     * voucher fragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        notificationAction = getIntent().getStringExtra(MyFirebaseMessagingService.INTENT_TYPE);
        if(notificationAction!=null){
            Log.d("SARAWAKCLUBLOG", "get string extra 3: " + notificationAction);
            switchFragment(2);
        }
    }

    /**
     * Runs after onCreate and on each return to the screen, so changes made to the stored user
     * while this screen was in the background show once it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshing();
    }
}
