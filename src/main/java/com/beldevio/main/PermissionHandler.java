/*
 * Groups checks for network state and runtime permissions. getAllNeededPermission collects the
 * listed permissions the activity lacks and asks for them in one request, returning whether
 * nothing was missing. isNetworkConnected reports whether the system has an active network. The
 * only instance state is a static context, shared by all instances and set only by the
 * one-argument constructor.
 */
package com.beldevio.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionHandler {

    static Context mContext;

    public PermissionHandler() {
    }

    public PermissionHandler(Context context) {
        mContext = context;
    }

    /**
     * From API 23 it checks getActiveNetwork, earlier getActiveNetworkInfo; either way true only
     * means some network is active, not that it reaches the internet.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isConnected = ((connectivityManager.getActiveNetwork() == null) ? false: true);

        } else {
            isConnected = ((connectivityManager.getActiveNetworkInfo() == null) ? false : true);
        }

        return isConnected;
    }

    /**
     * True from API 23 on, where dangerous permissions are granted at run time; below it the check
     * list stays empty.
     */
    private static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns true when nothing is missing, which includes every device below API 23. Otherwise it
     * requests the missing permissions under request_code and returns false at once; the user's
     * answer arrives later in the activity's onRequestPermissionsResult with that code. Example:
     * if only CAMERA and ACCESS_FINE_LOCATION are denied, the request holds those two and the call
     * returns false.
     */
    public static boolean getAllNeededPermission(Activity activity, int request_code) {
        ArrayList<String> listPermissionNeeded = new ArrayList<>();
        // Activity.checkSelfPermission exists only from API 23, so every call stays inside this
        // guard.
        if (useRunTimePermissions()) {

            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.CAMERA);
            }

            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.BLUETOOTH);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.INTERNET);
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

        }

        if (!listPermissionNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), request_code);

            return false;
        }
        return true;
    }

    private static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int readResult = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeResult = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return readResult == PackageManager.PERMISSION_GRANTED &&
                    writeResult == PackageManager.PERMISSION_GRANTED;
        }
    }
}
