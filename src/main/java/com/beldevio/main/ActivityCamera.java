package com.beldevio.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks the system camera for a picture and saves it in the cache dir. The result extra "photos"
 * is the file's path relative to the cache dir ("/name.jpg"), which the callers append to
 * getCacheDir().getAbsolutePath().
 */
public class ActivityCamera extends AppCompatActivity {
    private static int TAKE_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera request is already out
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_CANCELED);
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && data != null) {
            // Without EXTRA_OUTPUT the camera hands the picture back as the "data" bitmap
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            String photo = "/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + "_camera.jpg";
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(getCacheDir().getAbsolutePath() + photo);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                setResult(RESULT_OK, new Intent().putExtra("photos", photo));
            } catch (IOException e) {
                Log.e("BeldeVio", "IO Exception ", e);
            }
        }
        finish();
    }
}
