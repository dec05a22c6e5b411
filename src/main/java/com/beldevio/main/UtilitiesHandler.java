package com.beldevio.main;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilitiesHandler {
    private Context context;

    public UtilitiesHandler(Context context) {
        this.context = context;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("BeldeVio", "MD5 Exception ", e);
            return "";
        }
    }

    /**
     * Asks profile.php on the calling thread (ActivitySplash calls it on the main thread, after
     * FirebaseTopicHandler has lifted StrictMode). True only when the last session entry's status
     * is "YES".
     */
    public boolean CheckSessionAvailability(String userId, String sessionId) {
        String sessionStatus = "";
        String profileUrl = context.getString(R.string.url_address_lh) + context.getString(R.string.url_main_ver) + "private/profile.php?u=" + userId + "&s=" + sessionId;
        try {
            URL url = new URL(profileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
            JSONArray sessionArray = new JSONObject(strBuild.toString()).getJSONArray("session");
            for (int i = 0; i < sessionArray.length(); i++) {
                sessionStatus = sessionArray.getJSONObject(i).getString("status");
            }
        } catch (Exception e) {
            Log.e("BeldeVio", "Session check failed ", e);
        }
        return sessionStatus.equals("YES");
    }

    /**
     * Deletes the temporary photos: the camera shot, the album copy, the crop output and the
     * upload copy in the cache dir, and the upload copy ActivityUpdateProfile keeps in
     * photo_temp_dir. They are all named from a yyyyMMddHHmmss time stamp.
     */
    public void RemoveAllTempPhotos() {
        File[] folders = {context.getCacheDir(), new File(Environment.getExternalStorageDirectory() + context.getString(R.string.photo_temp_dir))};
        for (File folder : folders) {
            File[] photos = folder.listFiles();
            if (photos == null) {
                continue;
            }
            for (File photo : photos) {
                if (photo.getName().matches("\\d{14}.*jpg")) {
                    photo.delete();
                }
            }
        }
    }
}
