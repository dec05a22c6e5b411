package com.beldevio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUpdateProfile extends AppCompatActivity {
    /**
     * Request codes passed to `startActivityForResult`. `onActivityResult` tells the results apart
     * by these codes and by `UCrop.REQUEST_CROP`.
     */
    private static int SELECT_IMAGE = 1;
    private static int SELECT_CAMERA = 2;
    private static int SELECT_CROPPER = 3;

    /**
     * Filled by `updateProfile` or `getUserProfile` on the worker thread, then read by the
     * `onPostExecute` callbacks to choose the toast text.
     */
    String updateStatus = "", updateMsg = "",status_message = "";
    /**
     * Taken from the last row of `mst_user_setting`. The id and session are sent as the `u` and
     * `s` parameters of every server request.
     */
    String dbuserID,dbuserSession,dbuserPhotoUrl;
    /**
     * `status` is true when a server reply was received and parsed. `is_login` is true when the
     * server accepted the session. Callers check `status` first.
     */
    boolean status = false;
    boolean is_login = false;

    private SQLiteDatabase mydb;
    /**
     * Profile values parsed from the `profile.php` reply. They are written back into the local
     * table and shown as field hints.
     */
    String currentuserID, currentuserMID, currentuserUsername, currentuserFullname, currentuserEmail,currentuserPhotoUrl;
    String currentuserGender, currentuserNation, currentuserMobile, currentuserDOB;
    String currentuserStatus, currentuserMSince;

    EditText e_fname, e_username, e_password, e_email, e_contact;
    /**
     * Initial values from the launching intent's extras, used only as hints.
     */
    String userfname, email, contact;
    /**
     * Snapshot of the field texts taken by `collectData`. Blank fields are still sent as empty
     * parameters. Only the password and email get special handling when empty.
     */
    String n_fname = "", n_username = "", n_password = "", n_email = "", n_contact = "";
    String login_msg;
    FirebaseTopicHandler fhandler;
    private ProgressDialog updateProgressDialog;
    private Handler updateHandler;
    private UtilitiesHandler utilitiesHandler;

    ImageView memPPImg;

    PermissionHandler pHandler = new PermissionHandler();
    /**
     * Path of the re-encoded cropped photo. A non-empty value makes `updateProfile` upload it
     * before sending the profile request.
     */
    private String photoUriString = "";
    private BottomSheetDialog bottomSheetDialog;

    Context context;
    Activity activity;
    private UtilitiesHandler uHandler;
    /**
     * Parts of the current local time, set by `saveTempPhoto` to build the photo file name.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    Button changeImgBtn, saveBtn;
    String username;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // `initDB` has to run first because it opens `mydb`. `getUserDetails` then sets
        // `dbuserPhotoUrl`, which the image-loading branch below reads.
        initDB();
        getUserDetails();

        context = this;
        activity = this;
        setTitle("Update Profile");

        fhandler = new FirebaseTopicHandler(this);

        utilitiesHandler = new UtilitiesHandler(this);

        // Touching the background hides the keyboard. Returning false leaves the touch event free
        // for any other handling.
        View view = findViewById(R.id.updatebg);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                utilitiesHandler.hideKeyboard(v);
                return false;
            }
        });

        e_fname = findViewById(R.id.fname_v);
        e_username = findViewById(R.id.username_v);
        e_password = findViewById(R.id.password_v);
        e_email = findViewById(R.id.email_v);
        e_contact = findViewById(R.id.contact_v);
        memPPImg = findViewById(R.id.mem_profileImg);

        // Without extras these strings stay null, so the matching fields get no hint.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userfname = extras.getString("userfname");
            username = extras.getString("username");
            email = extras.getString("email");
            contact = extras.getString("contact");
        }

        e_fname.setHint(userfname);
        e_username.setHint(username);
        // The password hint is a single space, so the existing password is never displayed.
        e_password.setHint(" ");
        e_email.setHint(email);
        e_contact.setHint(contact);

        changeImgBtn = findViewById(R.id.changeImgBtn);
        saveBtn = findViewById(R.id.saveBtn);

        changeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                embedPhoto();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectData();
            }
        });
        // A null or empty stored path shows the bundled placeholder. Otherwise the stored path is
        // appended to the base photo URL from resources and loaded with Glide.
        if (dbuserPhotoUrl == null || dbuserPhotoUrl.equals("")) {
            GlideApp.with(context).load(R.drawable.boy).centerInside().into(memPPImg);

        } else {
            String imageUrl = getString(R.string.url_photo) + dbuserPhotoUrl;
            Log.d("USERPROFILEUPDATE", " Image Url : " + imageUrl);
            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(memPPImg);
        }

    }

    /**
     * Opening creates the database file if it is missing, but `getUserDetails` still needs the
     * `mst_user_setting` table to exist. A missing table makes `rawQuery` throw.
     */
    private void initDB() {
        //permits all operations, including network access, on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = this.openOrCreateDatabase("beldevio_db", MODE_PRIVATE, null);
    }

    /**
     * Uses the last row of the cursor, so if the table holds several rows the final one wins. With
     * an empty table the three `db` fields stay null.
     */
    private void getUserDetails() {
        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            dbuserID = cursor.getString(cursor.getColumnIndex("user_id"));
            dbuserSession = cursor.getString(cursor.getColumnIndex("session_id"));
            dbuserPhotoUrl = cursor.getString(cursor.getColumnIndex("user_cover_url"));

        }
    }

    /**
     * A new bottom sheet is built on every tap. Each option starts its picker with its own request
     * code and dismisses the sheet, and the chosen image comes back through `onActivityResult`.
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
                Toast.makeText(v.getContext(), "Camera Clicked", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context, ActivityCamera.class);
                startActivityForResult(i, SELECT_CAMERA);
                bottomSheetDialog.dismiss();
            }
        });

        gallery_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Gallery Clicked", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context, ActivityAlbumLibrary.class);
                startActivityForResult(i, SELECT_IMAGE);
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();

    }

    /**
     * Field texts are read here on the UI thread because the background task must not touch views.
     * This method is also called after a crop, so the photo upload goes out together with whatever
     * text the fields currently hold.
     */
    private void collectData() {
        n_fname = e_fname.getText().toString();
        n_username = e_username.getText().toString();
        n_password = e_password.getText().toString();
        n_email = e_email.getText().toString();
        n_contact = e_contact.getText().toString();

        new UpdateProfileAsync().execute();
    }

    /**
     * Handles a chain of three results: a picker result starts UCrop, and the crop result saves
     * the photo and starts the update. The request codes differ, so only one of the three blocks
     * runs per call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UPDATEPROILE", "RESULT CODE" + resultCode);
        Log.d("UPDATEPROILE", "RESULT CODE" + RESULT_OK);
        Log.d("UPDATEPROILE", "REQUEST CODE" + requestCode);
        Log.d("UPDATEPROILE", "REQUEST CODE" + UCrop.REQUEST_CROP);
        if (requestCode == SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The album activity returns an absolute file path in the `albums` extra.
                    String uriString = data.getStringExtra("albums");
                    Log.d("USERPROFILEUPDATE", "Uri string: " + uriString);
                    Uri uri = Uri.fromFile(new File(uriString));

                    // The crop destination in the cache directory is named from the time to the
                    // second, a 14-digit `yyyyMMddHHmmss` string plus `.jpg`.
                    String currentDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

                    // `withAspectRatio(1, 1)` forces a square crop. UCrop reports back with
                    // `REQUEST_CROP`.
                    UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), currentDate + ".jpg")))
                            .withAspectRatio(1, 1)
                            .start(this);
                    Log.d("USERPROFILEUPDATE", "MUR: result worked");
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == SELECT_CAMERA) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    // The camera activity returns a name relative to the cache directory. It is
                    // concatenated with no separator, so the extra must begin with a path
                    // separator.
                    String uriString = getCacheDir().getAbsolutePath() + data.getStringExtra("photos");
                    Log.d("USERPROFILEUPDATE", "Uri string: " + uriString);
                    Uri uri = Uri.fromFile(new File(uriString));

                    String currentDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

                    currentDate = currentDate + "jpg";
                    UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), currentDate)))
                            .withAspectRatio(1, 1)
                            .start(this);

                    Log.d("USERPROFILEUPDATE", "MUR: result worked");
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // `getOutput` returns the destination URI that was given to `UCrop.of`.
                    Uri imageUri = UCrop.getOutput(data);

                    photoUriString = imageUri.toString();
                    photoUriString = photoUriString.replace("file://", "");
                    Bitmap bitmap = BitmapFactory.decodeFile(photoUriString);
                    // The decoded bitmap is encoded to JPEG at quality 100 in memory, then
                    // `saveTempPhoto` decodes it again and writes it at quality 50. The result is
                    // the saved path, or an empty string if saving failed, in which case no upload
                    // takes place.
                    photoUriString = saveTempPhoto(getBytesFromBitmap(bitmap));
                    Log.d("USERPROFILEUPDATE", "Uri String " + photoUriString);

                    updateHandler = new Handler();
                    //collectData starts the profile update with the new photo
                    collectData();
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Compresses the whole bitmap at quality 100 into an in-memory byte array, which is how the
     * cropped image is handed to `saveTempPhoto`.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
    /**
     * Decodes the bytes and writes them as a JPEG at quality 50 to a time-named file in the
     * external temp directory. Returns the file path, or "" when the bytes do not decode or any
     * write step throws. An empty result makes `updateProfile` skip the upload.
     */
    private String saveTempPhoto(byte[] byteData) {

        Bitmap result_bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);

        if (result_bitmap != null) {

            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // `Calendar.MONTH` is zero-based, hence the +1. Every part after the year is
            // zero-padded to two digits, so month index 2 becomes `03` and hour 9 becomes `09`,
            // giving a 14-digit stamp.
            String this_time_stamp = String.valueOf(yr)
                    + String.format("%02d", mon + 1)
                    + String.format("%02d", dy);
            this_time_stamp = this_time_stamp + String.format("%02d", hr + 0)
                    + String.format("%02d", min + 0)
                    + String.format("%02d", sec);
            String photo_file_name = this_time_stamp + ".jpg";
            // The resource suffix is joined to the storage root with no separator added, so it has
            // to supply its own leading slash.
            File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir), photo_file_name);

            Log.d("USERPROFILEUPDATE", "Path" + Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir) + photo_file_name);
            try {
                // `mkdirs` creates the temp directory on first use. Its return value is ignored; a
                // failure shows up as an exception from `FileOutputStream`, caught below.
                file.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                result_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                return file.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
    /**
     * Runs on the worker thread in two phases: an optional photo upload, then the profile request.
     * It reports through `status`, `is_login`, `updateStatus`, `updateMsg`, `login_msg` and
     * `status_message`.
     */
    private void updateProfile() {
        String updateProfileUrl;
        String md5Password, uploadResponse = "", photoKey = "";

        // The photo is uploaded first because the key it returns travels in the `pht` parameter of
        // the profile request.
        if (!photoUriString.equals("")) {
            String postPhotoUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/upload_image.php?" +
                    "u=" + URLEncoder.encode(dbuserID) + "&s=" + URLEncoder.encode(dbuserSession);

            PostData postData = new PostData("IMAGE", photoUriString, postPhotoUrl, "PROFILE");

            uploadResponse = postData.triggerPost();
            String photoStatus;

            Log.d("USERPROFILEUPDATE", "Return: " + uploadResponse);
            try {

                JSONObject jObject = new JSONObject(uploadResponse);
                photoStatus = "";
                Log.d("USERPROFILEUPDATE", "Login True");
                // The upload reply must contain a `photo` array. Each element whose `status` is
                // `SENT` supplies an `img_key`, with the last one winning. An element that fails
                // to parse is skipped without stopping the loop.
                JSONArray photoArr = jObject.getJSONArray("photo");

                for (int i = 0; i < photoArr.length(); i++) {
                    try {
                        JSONObject photoObj = photoArr.getJSONObject(i);
                        photoStatus = photoObj.getString("status");
                        if (photoStatus.equals("SENT")) {
                            Log.d("USERPROFILEUPDATE", "Sent True");
                            photoKey = photoObj.getString("img_key");
                            Log.d("USERPROFILEUPDATE", "Photo Key" + photoObj.getString("img_key"));
                        }
                    } catch (JSONException e) {
                        Log.d("USERPROFILEUPDATE", "Json error" + e);
                    }
                }

                // Without a key the method returns before the profile request. `status` is then
                // false, so `onPostExecute` shows "Update Failed.".
                status = !photoKey.equals("");
            } catch (JSONException e) {
                Log.d("USERPROFILEUPDATE", "Json error" + e);
                status = false;
            }
            if (!status) {
                return;
            }
        }
        // A non-empty password is hashed by `utilitiesHandler.md5`. An empty one is sent as an
        // empty `pass` value.
        if (!n_password.equals("")) {
            md5Password = utilitiesHandler.md5(n_password);
        } else {
            md5Password = "";
        }
        if (!n_email.equals("")) {
            try {
                byte[] data = n_email.getBytes("UTF-8");
                n_email = Base64.encodeToString(data, Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                Log.e("Error", "Encoding" + e);
            }
        }
        // The text fields are URL-encoded. `photoKey` is appended as is and is empty when no photo
        // was uploaded.
        updateProfileUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile_update.php?u=" + URLEncoder.encode(dbuserID) + "&s=" + URLEncoder.encode(dbuserSession) +
                "&uname=" + URLEncoder.encode(n_username) + "&eml=" + URLEncoder.encode(n_email) + "&phn=" + URLEncoder.encode(n_contact) +
                "&fname=" + URLEncoder.encode(n_fname) + "&pht=" + photoKey;
        Log.d("USERPROFILEUPDATE", "private/profile_update.php");
        try {
            InputStream iStream;
            String json_string;
            Log.d("USERPROFILEUPDATE", "Update Profile");
            URL url = new URL(updateProfileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The password hash goes in the POST body, so it stays out of the URL and its logs.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(("pass=" + URLEncoder.encode(md5Password)).getBytes("UTF-8"));
            // `getInputStream` sends the body and waits for the reply. A non-success HTTP status
            // raises an `IOException`, which ends up as "Connection Fail".
            iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("USERPROFILEUPDATE", "Connected Server final");

            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            json_string = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("Saradise", "Disconnected Server final");
            String loginStatus = "";

            JSONObject jObject = new JSONObject(json_string);

            // Only the last element of the `session` array decides the outcome. `YES` means the
            // session was accepted, and then the last element of `profile_update` supplies the
            // status and message shown to the user.
            JSONArray jlogin = jObject.getJSONArray("session");

            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject jo = jlogin.getJSONObject(i);
                loginStatus = jo.getString("status");
                login_msg = jo.getString("message");
            }

            if (loginStatus.equals("YES")) {
                JSONArray jUpdateProfile = jObject.getJSONArray("profile_update");

                for (int j = 0; j < jUpdateProfile.length(); j++) {
                    JSONObject upo = jUpdateProfile.getJSONObject(j);
                    updateStatus = upo.getString("status");
                    updateMsg = upo.getString("message");
                }
                is_login = true;
            } else {
                // A rejected session keeps the server's message in `status_message` and
                // `login_msg`. `onPostExecute` shows `login_msg` and logs the user out.
                is_login = false;
                status_message = login_msg;

            }
            Log.d("Saradise", "Json Object: " + json_string);
            // `status` becomes true whenever the reply parsed, whatever the session answer. A
            // missing key throws a `JSONException`, which the generic catch below turns into a
            // failure.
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
     * Fetches the current profile with the same session check as `updateProfile`. Here the id and
     * session are appended without URL encoding. Any missing profile key throws and leaves
     * `status` false.
     */
    private void getUserProfile() {
        String favUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile.php?u=" + dbuserID + "&s=" + dbuserSession;

        try {
            InputStream iStream;
            String json_string;
            Log.d("Url=", "private/profile.php");
            URL url = new URL(favUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            json_string = strBuild.toString();

            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            String sessionStatus = "", sessionMessage = "";

            JSONObject jObject = new JSONObject(json_string);

            JSONArray jlogin = jObject.getJSONArray("session");

            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject jo = jlogin.getJSONObject(i);
                sessionStatus = jo.getString("status");
                sessionMessage = jo.getString("message");

            }

            if (sessionStatus.equals("YES")) {
                Log.d("UpdateProfile ", "status: " + sessionStatus + " message: " + sessionMessage);
                JSONArray jProfile = jObject.getJSONArray("profile");

                // If the `profile` array has several entries, the last one overwrites the earlier
                // values.
                for (int i = 0; i < jProfile.length(); i++) {
                    JSONObject profileObject = jProfile.getJSONObject(i);
                    currentuserID = profileObject.getString("id");
                    currentuserMID = profileObject.getString("member_id");
                    currentuserUsername = profileObject.getString("username");
                    currentuserFullname = profileObject.getString("full_name");
                    currentuserEmail = profileObject.getString("email");
                    currentuserGender = profileObject.getString("gender");
                    currentuserNation = profileObject.getString("nation");
                    currentuserMobile = profileObject.getString("mobile_num");
                    currentuserDOB = profileObject.getString("dob");
                    currentuserStatus = profileObject.getString("status");
                    currentuserMSince = profileObject.getString("member_since");
                    currentuserPhotoUrl = profileObject.getString("cover_photo");
                      Log.d("UpdateProfile", String.valueOf(jProfile));
                }
                // Clears any earlier failure message after a successful fetch.
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        // The database opened in `initDB` is closed here only if it is still open. The GC calls
        // above are only requests to the runtime.
        if (mydb.isOpen()) {
            mydb.close();    // Closing database connection
        }
        super.onDestroy();
    }

    /**
     * Shows a non-cancelable spinner, runs `updateProfile` in the background, and then picks one
     * of three outcomes: success, session rejected, or failure.
     */
    public class UpdateProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActivityUpdateProfile.this);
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

                    // The result toast appears after 1 s. Its text is the server message followed
                    // directly by the outcome, so a message `Done` with status `YES` shows as
                    // "DoneUpdate Successful.".
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), updateMsg + (updateStatus.equals("YES") ? "Update Successful." : "Update Failed."), Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);


                    // The profile refresh starts at once and runs alongside the delayed toast.
                    new getUserProfileAsync().execute();

                } else {
                    Toast toast = Toast.makeText(context, login_msg + " . Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    //remove the user session from local db first
                    mydb.execSQL("DELETE FROM " + "mst_user_setting");

                    //removes all existing subscribed private topics from FHandler since no user is logged in anymore
                    fhandler.unsubscribePrivateTopics();

                    // After 2 s the check-in screen opens with `CLEAR_TASK` and `NEW_TASK`, which
                    // removes this activity and the rest of its task, so Back cannot return here.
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
                // Covers network errors, unparseable replies, and a photo upload that returned no
                // key.
                Toast toast = Toast.makeText(getApplicationContext(), "Update Failed.", Toast.LENGTH_SHORT);
                toast.show();

            }

            super.onPostExecute(aVoid);
        }
    }
    /**
     * Fetches the profile after a successful update, writes it into the local row and refreshes
     * the hints and photo on the UI thread.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Updating");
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
            // On failure or a rejected session nothing is stored, the hints stay unchanged, and no
            // message is shown.
            if (!status || !is_login) {
                return;
            }

            // Five separate updates keyed by `dbuserID`. The values are passed as bound arguments,
            // so quotes inside them need no escaping.
            mydb.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{currentuserFullname, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_name = ? WHERE user_id = ?", new Object[]{currentuserUsername, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{currentuserEmail, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{currentuserPhotoUrl, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_contact = ? WHERE user_id = ?", new Object[]{currentuserMobile, dbuserID});

            Log.d("USERPROFILEUPDATE", "Updated the user details from online into DB after login success");

            // Logs the first row after the updates so the stored values can be inspected.
            Cursor cursor2 = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
            if (cursor2 != null) {
                cursor2.moveToFirst();
                Log.e("USERPROFILEUPDATE", DatabaseUtils.dumpCurrentRowToString(cursor2));
            }

            // Only the hints change. Any text the user typed stays in the fields.
            e_fname.setHint(currentuserFullname);
            e_username.setHint(currentuserUsername);
            e_email.setHint(currentuserEmail);
            e_contact.setHint(currentuserMobile);

            // `getString` never returns null, so an empty cover path is the only fallback case,
            // and it shows the logo drawable.
            if (currentuserPhotoUrl.equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(memPPImg);

            } else {
                String imageUrl = getString(R.string.url_photo) + currentuserPhotoUrl;
                Log.d("USERPROFILEUPDATE", " Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(memPPImg);
            }
            super.onPostExecute(aVoid);
        }


    }
}
