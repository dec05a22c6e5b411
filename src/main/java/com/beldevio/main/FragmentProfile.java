/*
 * Shows the signed-in member's profile as fetched from the server and lets the member change their
 * password or photo, log out, pay the outstanding balance or open a statement. onCreateView wires
 * the views and calls initDB, which reads the local session row; onResume then runs
 * getUserProfileAsync, whose background step getUserProfile fills the profile fields. Its
 * onPostExecute copies them into mst_user_setting and the views, draws a member QR code and starts
 * a five-minute timer that redraws the code each cycle. Password and photo changes run through
 * UpdateProfileAsync and updateProfile, which upload a cropped photo first when one is pending,
 * post the update and then reload the profile. Background methods report through the shared fields
 * status, is_login and status_message, and a session the server rejects clears the local row and
 * returns to ActivityCheckIn.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are written by the doInBackground steps of the two AsyncTasks and read afterwards in
 * their onPostExecute on the UI thread, so each background method must set status, is_login and
 * status_message before it returns.
 */
public class FragmentProfile extends Fragment {
    private View v;
    private Context context;
    /**
     * Host activity captured in onCreateView; it supplies the cache directory for photo files and
     * is passed to UCrop so the crop result returns here.
     */
    private Activity activty;
    /**
     * Opened in initDB and closed in onDestroy; every read and write of mst_user_setting in this
     * class goes through it.
     */
    private SQLiteDatabase mydb;
    /**
     * Set only after the server accepts the session in getUserProfile; the method's local jsonStr
     * shadows this field until then.
     */
    private String jsonStr;
    PermissionHandler pHandler = new PermissionHandler();

    private BottomSheetDialog bottomSheetDialog;


    EditText n_password_field;
    /**
     * Starts empty and is set only by popEditPw to an md5 hash; updateProfile sends it as the
     * "pass" form value.
     */
    String new_password_string = "";
    String md5Password = "";
    /**
     * Request codes for startActivityForResult; the crop result comes back under
     * UCrop.REQUEST_CROP instead.
     */
    private static int SELECT_IMAGE = 1;
    private static int SELECT_CAMERA = 2;
    private static int SELECT_CROPPER = 3;
    /**
     * Absolute path of the compressed JPEG written by saveTempPhoto; updateProfile uploads the
     * photo only while this is non-empty.
     */
    private String photoUriString = "";
    private UtilitiesHandler uHandler;
    /**
     * Filled by saveTempPhoto from the current Calendar to build the temp file name.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * Filled by initDB from the stored session row and sent as the u and s query parameters on
     * every server call.
     */
    String currentID = "";
    String currentSession = "";
    boolean currentLogin = false;


    /**
     * Profile-update results: updateStatus "YES" selects the success toast after an update.
     */
    boolean isOnlyProfileUpdate = false;
    String updateStatus = "";
    String updateMsg = "";

    String userID;
    String userMID;
    String userUsername;
    String userFullname;
    String userEmail;
    String userGender;
    String userNation;
    String userMobile;
    String userStatus;
    String userMSince;
    String userPhotoUrl;
    String userCoverPhoto;
    String outstandingBalance;
    String outstandingDate;
    String outstandingLink;

    String userDOB;

    String login_msg = "";

    /**
     * status means the server answered with JSON that parsed; is_login then tells whether the
     * session was accepted, and status_message carries the text shown on failure.
     */
    boolean status = false;
    boolean is_login = false;
    String status_message = "";

    FirebaseTopicHandler fhandler;
    Button editprofileBtn;

    TextView user_username, user_fname, user_password, user_contact, user_email, user_memID, outstanding_bal, outstanding_date, user_memSince;
    TextView countDownText;
    ImageView user_pp;

    Button logoutBtn, paymentBtn, statementBtn;
    Button memberUpdate;

    String sessionStatus = "";
    String sessionMessage = "";
    /**
     * Null until the first profile load, which is why cancelCountdownTimer checks it.
     */
    CountDownTimer cTimer = null;

    String countDownString = "5:00";
    ImageView memberQr;


    ImageButton editusername,editemail,editcontact,editpassword,editimg,editfullname;

    private Handler updateHandler;
    private ProgressDialog updateProgressDialog;
    String edittype;
    String oriValue;
    View trans_overlay;

    /**
     * Builds the view, loads the stored session and attaches the click handlers; the profile
     * itself is loaded later by onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_profile, null);
        context = this.getContext();
        activty = this.getActivity();

        // The host activity is needed below for window flags and the cache directory, so a
        // detached fragment fails here rather than later.
        if (activty == null) {
            throw new AssertionError();
        }
        // FLAG_SECURE stops screenshots and hides the window content in the recent-apps preview
        // while this screen, which shows the member QR code, is up.
        activty.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        getActivity().setTitle("Profile");
        Log.d("SARAWAKCLUBLOG", "Fragment Profile");

        // Must run before onResume, which decides from currentLogin whether to fetch the profile
        // or send the user to ActivityCheckIn.
        initDB();

        fhandler = new FirebaseTopicHandler(context);
        uHandler = new UtilitiesHandler(context);

        user_username = v.findViewById(R.id.mem_username);
        user_memID = v.findViewById(R.id.mem_memid);
        user_fname = v.findViewById(R.id.mem_fname);
        user_password = v.findViewById(R.id.mem_password);
        user_contact = v.findViewById(R.id.mem_contact);
        user_email = v.findViewById(R.id.mem_email);
        user_pp = v.findViewById(R.id.mem_pp);
        outstanding_bal = v.findViewById(R.id.outstanding_bal);
        outstanding_date = v.findViewById(R.id.outstanding_date);
        logoutBtn = v.findViewById(R.id.logout_btn);
        paymentBtn = v.findViewById(R.id.payment_btn);
        statementBtn = v.findViewById(R.id.statement_btn);

        editprofileBtn = v.findViewById(R.id.editprofilebtn);


        memberUpdate = v.findViewById(R.id.member_update);
        memberUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/forms/d/e/FORM_ID/viewform"));
                startActivity(browserIntent);
            }
        });

        editimg = v.findViewById(R.id.edit_img_btn);
        editpassword = v.findViewById(R.id.edit_password_btn);

        // Hidden from the start, so its click handler below runs only if something shows the
        // button again.
        editprofileBtn.setVisibility(View.GONE);

        editprofileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extras come from the last completed profile fetch and are null if none has
                // finished yet.
                Intent i = new Intent(context, ActivityUpdateProfile.class);
                i.putExtra("userfname", userFullname);
                i.putExtra("username", userUsername);
                i.putExtra("email", userEmail);
                i.putExtra("contact", userMobile);
                startActivity(i);
            }
        });

        editimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                embedPhoto();
            }
        });


        editpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popEditPw(context);
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(context, "Logging Out...", Toast.LENGTH_SHORT);
                toast.show();
                // Removing the stored row ends the local session: on the next start initDB finds
                // no row, so currentLogin stays false.
                mydb.execSQL("DELETE FROM mst_user_setting");
                fhandler.unsubscribePrivateTopics();

                final Handler handler = new Handler();
                // The one-second delay lets the toast appear before the task is replaced.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(context, ActivityCheckIn.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
                        // return to this profile after logging out.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }, 1000);
            }
        });

        paymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ActivityFPX.class);
                // Passes the balance string exactly as the server sent it; it is null until a
                // profile fetch has succeeded.
                i.putExtra("amount", outstandingBalance);
                i.putExtra("membershipNo", userMID);
                startActivity(i);
            }
        });

        statementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null covers the case where no profile has loaded yet, and the empty string
                // covers a server reply with no statement.
                if (outstandingLink == null || outstandingLink.equals("")) {
                    Toast toast = Toast.makeText(context, "No Statement Available", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Uri uri = Uri.parse(outstandingLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });



        memberQr = v.findViewById(R.id.member_qr);
        // The QR code stays hidden until a profile fetch has produced the member id it encodes.
        memberQr.setVisibility(View.GONE);

        countDownText = v.findViewById(R.id.countdown_text);
        countDownText.setText("0:00");






        return v;
    }

    /**
     * Opens the app database and reads the session row; only the first row of mst_user_setting is
     * used.
     */
    private void initDB() {
        // permitAll turns off StrictMode checks for the calling thread, so disk access on the main
        // thread raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);

        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            currentID = cursor.getString(cursor.getColumnIndex("user_id"));
            currentSession = cursor.getString(cursor.getColumnIndex("session_id"));
            // Only the exact text "YES" marks the user as logged in; with no row at all,
            // currentLogin keeps its default of false.
            if (cursor.getString(cursor.getColumnIndex("user_is_login")).equals("YES")) {
                currentLogin = true;
            }
        }
    }

    /**
     * Counts down 300000 ms (five minutes) in one-second ticks, shows the time left and, on
     * finishing, draws a fresh QR code and starts the next countdown, so the cycle repeats until
     * cancelCountdownTimer stops it.
     */
    private void startCountdownTimer() {
        cTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Seconds are the remainder after whole minutes: 299500 ms gives 4 minutes and 299
                // - 240 = 59 seconds, shown as "4 min, 59 sec".
                countDownText.setText("" + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                // Cancels the timer that has just finished, so the call below starts a fresh one.
                cancelCountdownTimer();
                Log.d("TEST", "MEMBER ID: " + userMID);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The timestamp is five minutes ahead, the same as the timer period, so it marks
                // the moment the next code replaces this one.
                Date newDate = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
                String currentDateandTime = sdf.format(newDate);
                JSONObject qrObject = new JSONObject();
                // The key is the md5 of the member id, the timestamp and a string resource joined
                // in that order; changing any of them changes the key.
                String secret = userMID + currentDateandTime + getResources().getString(R.string.s);
                secret = uHandler.md5(secret);

                try {
                    qrObject.put("id", userMID);
                    qrObject.put("timestamp", currentDateandTime);
                    qrObject.put("key", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("QRCODE", qrObject.toString());

                try {
                    // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and
                    // those characters become part of the QR payload.
                    String base64 = Base64.encodeToString(qrObject.toString().getBytes("UTF-8"), Base64.DEFAULT);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    // The code is drawn as a 400 by 400 pixel bitmap.
                    Bitmap bitmap = barcodeEncoder.encodeBitmap(base64, BarcodeFormat.QR_CODE, 400, 400);
                    memberQr.setImageBitmap(bitmap);
                    memberQr.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any failure while encoding hides the image view instead of leaving the
                    // previous code visible.
                    memberQr.setVisibility(View.GONE);
                }
                // Starting again here is what makes the countdown repeat until
                // cancelCountdownTimer stops it.
                startCountdownTimer();
            }
        };
        cTimer.start();
    }

    /**
     * The null check covers onPause or onDestroy arriving before the first profile load has
     * created a timer.
     */
    private void cancelCountdownTimer() {
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    /**
     * Runs on the background thread of getUserProfileAsync: it fetches profile JSON with the
     * stored id and session, reads the "session" array, and copies the "profile" fields into this
     * class when the status is "YES".
     */
    private void getUserProfile() {
        String favUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile.php?u=" + currentID + "&s=" + currentSession;

        try {
            Log.d("SARAWAKCLUBLOG", favUrl);

            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder strBuild = new StringBuilder();

            String line;
            // readLine drops line breaks, so the lines are joined without separators; JSON does
            // not depend on them.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonStr = strBuild.toString();

            conn.disconnect();
            iStream.close();

            strBuild.delete(0, strBuild.length());
            JSONObject jObject = new JSONObject(jsonStr);

            // The loop keeps the last entry's values; an empty array leaves sessionStatus as the
            // previous fetch set it, because it is a field.
            JSONArray jlogin = jObject.getJSONArray("session");
            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject loginObject = jlogin.getJSONObject(i);

                sessionStatus = loginObject.getString("status");
                sessionMessage = loginObject.getString("message");
            }

            if (sessionStatus.equals("YES")) {
                Log.d("SARAWAKCLUBLOG ", "status: " + sessionStatus + " message: " + sessionMessage);
                JSONArray jProfile = jObject.getJSONArray("profile");

                // When several profile objects are returned, the last one's values are kept.
                for (int i = 0; i < jProfile.length(); i++) {
                    JSONObject profileObject = jProfile.getJSONObject(i);

                    userID = profileObject.getString("id");
                    userMID = profileObject.getString("member_id");
                    userUsername = profileObject.getString("username");
                    userFullname = profileObject.getString("full_name");
                    userEmail = profileObject.getString("email");
                    userGender = profileObject.getString("gender");
                    userNation = profileObject.getString("nation");
                    userMobile = profileObject.getString("mobile_num");
                    userDOB = profileObject.getString("dob");
                    userStatus = profileObject.getString("status");
                    userMSince = profileObject.getString("member_since");
                    // The photo path shown in the view comes from the "cover_photo" key.
                    userPhotoUrl = profileObject.getString("cover_photo");
                    outstandingBalance = profileObject.getString("outstanding_final");
                    outstandingDate = profileObject.getString("outstanding_date");
                    outstandingLink = profileObject.getString("outstanding_link");
                    Log.d("SARAWAKCLUBLOG", String.valueOf(jProfile));

                }

                is_login = true;
                status_message = "";
                currentLogin = true;
                this.jsonStr = jsonStr;
            } else {
                currentLogin = false;
                is_login = false;
                status_message = sessionMessage;
            }

            // Set on both branches: a rejected session is still a successful exchange, and
            // is_login carries the difference.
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
     * Asks for a new password in a dialog and, on OK, starts UpdateProfileAsync with the hash of
     * what was typed.
     */
    public void popEditPw(Context c) {
        n_password_field = new EditText(c);
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle("Password")
                .setMessage("Update New Password")
                .setView(n_password_field)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The hash is taken on the UI thread before the task starts; nothing
                        // checks the input, so an empty entry is hashed and sent too.
                        new_password_string = uHandler.md5(n_password_field.getText().toString());


                        // If photoUriString still holds a path from an earlier crop in this
                        // instance, updateProfile uploads that photo again before posting.
                        new UpdateProfileAsync().execute();


                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    /**
     * Offers camera or album in a bottom sheet; each choice starts its activity for a result and
     * closes the sheet, and onActivityResult takes over.
     */
    private void embedPhoto() {
        View view = getLayoutInflater().inflate(R.layout.sheet_camera_library, null);

        bottomSheetDialog = new BottomSheetDialog(view.getContext());
        bottomSheetDialog.setContentView(view);

        LinearLayout camera_sel = view.findViewById(R.id.sheet_camera);
        LinearLayout gallery_sel = view.findViewById(R.id.sheet_gallery);

        camera_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ActivityCamera.class);
                startActivityForResult(i, SELECT_CAMERA);
                bottomSheetDialog.dismiss();
            }
        });

        gallery_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ActivityAlbumLibrary.class);
                startActivityForResult(i, SELECT_IMAGE);
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UPDATEPROFILE", "HELLO: " + String.valueOf(requestCode));
        if (requestCode == SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The album screen returns an absolute file path in the "albums" extra.
                    String uriString = data.getStringExtra("albums");
                    Log.d("UPDATEPROFILE", "Uri library string: " + uriString);
                    Uri uri = Uri.fromFile(new File(uriString));
                    // The crop target is named by time down to the second in the cache directory.
                    String currentDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    currentDate += ".jpg";
                    // Starting UCrop with the fragment as well as the activity routes its result
                    // back to this method under UCrop.REQUEST_CROP.
                    UCrop.of(uri, Uri.fromFile(new File(activty.getCacheDir(), currentDate)))
                            .withAspectRatio(1f, 1f)
                            .start(activty, this);
                    Log.d("UPDATEPROFILE", "MUR library: result worked");
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == SELECT_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The camera screen's "photos" extra is joined directly to the cache directory
                    // path, with no separator added here.
                    String uriString = getActivity().getCacheDir().getAbsolutePath() + data.getStringExtra("photos");
                    Log.d("UPDATEPROFILE", "update profile Uri camera string: " + uriString);
                    Uri uri = Uri.fromFile(new File(uriString));
                    String currentDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    currentDate += ".jpg";
                    // The 1:1 aspect ratio makes every cropped profile photo square.
                    UCrop.of(uri, Uri.fromFile(new File(activty.getCacheDir(), currentDate)))
                            .withAspectRatio(1f, 1f)
                            .start(activty, this);
                    Log.d("UPDATEPROFILE", "update profile MUR camera: result worked");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("UPDATEPROFILE", "cropper hereeeee");
                if (data != null) {
                    Uri imageUri = UCrop.getOutput(data);
                    photoUriString = imageUri.toString();
                    Log.d("UPDATEPROFILE", "photo Uri  String " + photoUriString);
                    photoUriString = photoUriString.replace("file://", "");

                    Bitmap bitmap = BitmapFactory.decodeFile(photoUriString);

                    Log.d("UPDATEPROFILE", "Uri cropped String " + photoUriString);
                    // The crop is encoded as a JPEG at quality 100 in memory, then saveTempPhoto
                    // decodes it and writes it again at quality 50.
                    photoUriString = saveTempPhoto(getBytesFromBitmap(bitmap));

                    updateHandler = new Handler();
                    // With photoUriString now set, updateProfile uploads the photo before sending
                    // the profile update.
                    new UpdateProfileAsync().execute();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encodes the bitmap as a JPEG at quality 100 and returns the bytes.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the bytes, writes them as a quality-50 JPEG named by the current time into the cache
     * directory and returns its absolute path, or "" if decoding or writing fails; "" makes
     * updateProfile skip the upload.
     */
    private String saveTempPhoto(byte[] data) {
        File photo = null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (bitmap != null) {
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, hence the + 1 below: month index 2 is written as
            // "03".
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // Each part is zero-padded to two digits, so the name is always 14 digits followed by
            // ".jpg".
            String this_time_stamp = yr + String.format("%02d", mon + 1) + String.format("%02d", dy);
            this_time_stamp += String.format("%02d", hr + 0) + String.format("%02d", min + 0) + String.format("%02d", sec);
            String photo_file_name = this_time_stamp + ".jpg";
            String destfolder = activty.getCacheDir().getAbsolutePath() + "/" + photo_file_name;
            File file = new File(destfolder);

            Log.d("UPDATEPROFILE", "photo file name " + photo_file_name);
            Log.d("UPDATEPROFILE", "Path " + destfolder);

            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                Log.d("UPDATEPROFILE", "file to string" + file.toString());
                fileOutputStream.flush();
                fileOutputStream.close();
                photo = file;
                // The path is returned only after the stream is flushed and closed.
                return photo.toString();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Starts the same update flow as the password dialog and the photo crop.
     */
    private void collectData() {
        new UpdateProfileAsync().execute();
    }

    /**
     * Runs on the UpdateProfileAsync background thread in two steps: an optional photo upload that
     * yields an image key, then a POST to profile_update with that key in the URL and the password
     * hash in the body.
     */
    private void updateProfile() {


        String photoKey = "";


        Log.d("UPDATEPROFILE", "in update profile : " + photoUriString);
        if (!photoUriString.equals("")) {
            final String postPhotoUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/upload_image.php?u=" + URLEncoder.encode(currentID) + "&s=" + URLEncoder.encode(currentSession);
            // triggerPost returns the server reply as a string, which is parsed below for a
            // "photo" array.
            PostData p = new PostData("IMAGE", photoUriString, postPhotoUrl, "PROFILE");
            String returnStr = p.triggerPost();
            Log.d("UPDATEPROFILE", "Return: " + returnStr);

            try {
                JSONObject jObject = new JSONObject(returnStr);
                Log.d("UPDATEPROFILE", "Login True");
                JSONArray jPArray = jObject.getJSONArray("photo");
                // Only entries with status "SENT" supply a key, and the last such entry wins.
                for (int u = 0; u < jPArray.length(); u++) {
                    try {
                        JSONObject photoObject = jPArray.getJSONObject(u);

                        String photoStatus = photoObject.getString("status");

                        if (photoStatus.equals("SENT")){

                            Log.d("UPDATEPROFILE", "Sent True");
                            photoKey = photoObject.getString("img_key");

                            Log.d("UPDATEPROFILE","Photo Key" +photoObject.getString("img_key"));

                        }
                    }
                    catch (JSONException e) {
                        Log.d("UPDATEPROFILE", "Json error" + e);
                    }
                }
                // The upload counts as successful only when some entry supplied a non-empty
                // img_key.
                status = !photoKey.equals("");
            } catch (JSONException e) {
                Log.d("UPDATEPROFILE", "Json error" + e);
                status = false;
            }
            // Returning here leaves status false, so onPostExecute shows "Update Failed." and no
            // profile update is sent.
            if (!status) {
                return;
            }
        }

        // Without a photo step photoKey is empty, so pht is sent with no value.
        String updateProfileUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile_update.php?u=" + URLEncoder.encode(currentID) + "&s=" + URLEncoder.encode(currentSession) + "&pht=" + photoKey;

        try {
            Log.d("UPDATEPROFILE", "Update Profile");
            URL url = new URL(updateProfileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The password hash goes in the POST body, so it stays out of the URL and its logs.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(("pass=" + URLEncoder.encode(new_password_string)).getBytes("UTF-8"));
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("UPDATEPROFILE", "Connected Server final");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("UPDATEPROFILE", "Disconnected Server final");

            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray sessionArray = jObject.getJSONArray("session");

            // This local starts empty on every call and shadows the field, so an empty session
            // array counts as a rejected session.
            String sessionStatus = "";
            for (int i = 0; i < sessionArray.length(); i++) {
                JSONObject loginObject = sessionArray.getJSONObject(i);
                sessionStatus = loginObject.getString("status");
                login_msg = loginObject.getString("message");
            }

            if (sessionStatus.equals("YES")) {
                JSONArray updateArray = jObject.getJSONArray("profile_update");
                for (int i = 0; i < updateArray.length(); i++) {
                    JSONObject updateObject = updateArray.getJSONObject(i);
                    // The last entry's status and message are kept; updateStatus decides which
                    // toast appears.
                    updateStatus = updateObject.getString("status");
                    updateMsg = updateObject.getString("message");
                }
                is_login = true;
            } else {
                is_login = false;
                status_message = login_msg;
            }
            Log.d("UPDATEPROFILE", "Json Object: " + jsonStr);
            // Set even when the session was rejected; is_login tells the two apart in
            // onPostExecute.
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
     * Shows a non-cancellable spinner, runs updateProfile off the UI thread, then reports the
     * result.
     */
    public class UpdateProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);

            pDialog.setTitle("Updating Profile");
            pDialog.setMessage("Please Wait...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            updateProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pDialog.dismiss();
            if (status) {
                if (is_login) {
                    // The toast is delayed one second while the profile reload starts at once, so
                    // its loading dialog is up when the toast appears.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, updateStatus.equals("YES") ? "Update Successful." : "Update Failed.", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);

                    // Reloading pulls the server's values into the views and the local table after
                    // the change.
                    new getUserProfileAsync().execute();
                } else {
                    Toast toast = Toast.makeText(context, " Session Expired, Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // A rejected session is handled like logout: the stored row is removed before
                    // the check-in screen replaces the task two seconds later.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 2000);
                }
            } else {
                // Reached when the upload or request failed or the reply did not parse.
                Toast toast = Toast.makeText(context, "Update Failed.", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fetches the profile off the UI thread, then saves it locally, fills the views and starts the
     * QR cycle, or logs out if the session was rejected.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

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
            getUserProfile();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (status) {
                if (is_login) {
                    // Each update targets the row whose user_id is currentID with bound
                    // parameters; String.valueOf turns a null field into the text "null".
                    mydb.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{String.valueOf(userFullname), String.valueOf(currentID)});
                    mydb.execSQL("UPDATE mst_user_setting SET user_name = ? WHERE user_id = ?", new Object[]{String.valueOf(userUsername), String.valueOf(currentID)});
                    mydb.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{String.valueOf(userEmail), String.valueOf(currentID)});
                    mydb.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{String.valueOf(userPhotoUrl), String.valueOf(currentID)});
                    mydb.execSQL("UPDATE mst_user_setting SET user_contact = ? WHERE user_id = ?", new Object[]{String.valueOf(userMobile), String.valueOf(currentID)});


                    Log.d("UPDATEPROFILE", "Updated the user details from online into DB if is_login ");
                    // Dumps the first row of the table to the log after the updates.
                    Cursor test = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
                    if (test != null) {
                        test.moveToFirst();
                        String data = DatabaseUtils.dumpCurrentRowToString(test);
                        Log.e("UPDATEPROFILE", data);
                    }
                    ((MainActivity) getActivity()).refreshing();
                    user_username.setText(userUsername);
                    user_contact.setText(userMobile);
                    user_email.setText(userEmail);
                    user_memID.setText(userMID);
                    user_fname.setText(userFullname);
                    outstandingBalance.equals("");
                    outstanding_bal.setText(outstandingBalance);

                    outstanding_date.setText(outstandingDate);
                    // An empty photo path shows the bundled drawable; otherwise the path is
                    // appended to the url_photo resource.
                    if (userPhotoUrl.equals("")) {
                        GlideApp.with(context).load(R.drawable.boy).error(R.drawable.boy).centerInside().into(user_pp);
                    } else {
                        String imageUrl = (getString(R.string.url_photo) + userPhotoUrl);
                        Log.d("user profile photo", " Image Url : " + imageUrl);
                        GlideApp.with(context).load(imageUrl).error(R.drawable.boy).fitCenter().centerInside().into(user_pp);
                    }

                    // Same code as the timer's onFinish, so a QR code appears at once instead of
                    // after the first five minutes.
                    Log.d("TEST", "MEMBER ID: " + userMID);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date newDate = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
                    String currentDateandTime = sdf.format(newDate);
                    JSONObject qrObject = new JSONObject();
                    String secret = userMID + currentDateandTime + getResources().getString(R.string.s);
                    secret = uHandler.md5(secret);

                    try {
                        qrObject.put("id", userMID);
                        qrObject.put("timestamp", currentDateandTime);
                        qrObject.put("key", secret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("QRCODE", qrObject.toString());

                    try {
                        byte[] data = qrObject.toString().getBytes("UTF-8");
                        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.encodeBitmap(base64, BarcodeFormat.QR_CODE, 400, 400);
                        memberQr.setImageBitmap(bitmap);
                        memberQr.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        memberQr.setVisibility(View.GONE);
                    }
                    // From here the timer redraws the code every five minutes.
                    startCountdownTimer();
                } else {
                    // status_message holds the message the server gave for rejecting the session.
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    fhandler.unsubscribePrivateTopics();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 1000);
                }
            } else {
                // Only network or parse failures reach this branch, and status_message is then
                // "Connection Fail".
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Shows "Coming Soon" for FPX payment with only the CLOSE button visible; both buttons just
     * dismiss the dialog.
     */
    private void showAlert() {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        final android.app.AlertDialog alertDialog = dialog.create();

        TextView title_lbl = layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button cancel_btn = layout.findViewById(R.id.ccl_btn);

        ok_btn.setVisibility(View.GONE);
        cancel_btn.setVisibility(View.VISIBLE);

        ok_btn.setText("PAY NOW");
        cancel_btn.setText("CLOSE");

        title_lbl.setText("FPX Payment");
        msg_lbl.setText("Coming Soon");

        alertDialog.setCanceledOnTouchOutside(false);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Fetches the profile on every resume, which also restarts the QR cycle that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (currentLogin) {
            new getUserProfileAsync().execute();
        } else {
            // Without a stored login the user is told to log in and, after 200 ms, sent to the
            // check-in screen with the task cleared.
            Toast toast = Toast.makeText(context, "Please Log In", Toast.LENGTH_SHORT);
            toast.show();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the QR cycle and removes the temporary photos through uHandler before the database
        // is closed.
        cancelCountdownTimer();
        uHandler.RemoveAllTempPhotos();
        // These calls only ask the runtime to finalize and collect; it may do so later or not at
        // all.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        // Closing only when open keeps a second close from being attempted.
        if (mydb.isOpen()) {
            mydb.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the screen is hidden; the fetch in onResume starts a new one.
        cancelCountdownTimer();
    }
}
