/*
 * Opens the system content picker for an image and, when a pick comes back, streams the chosen
 * content into a new timestamp-named file in the cache dir, then finishes. onCreate sends the
 * request only on first creation. onActivityResult sets RESULT_CANCELED first, so any path that
 * does not complete the copy ends as cancelled.
 */
package com.beldevio.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks the system picker for an image and copies it to a file in the cache dir. The result extra
 * "albums" is that file's absolute path.
 */
public class ActivityAlbumLibrary extends AppCompatActivity {
    /**
     * Request code sent in onCreate and checked in onActivityResult.
     */
    private static int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the picker request is already out
        if (savedInstanceState == null) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(i, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Default result; it is replaced only after the copy has been written and closed.
        setResult(RESULT_CANCELED);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The name is a 14-digit second-resolution stamp followed by "_album.jpg"; the .jpg
            // suffix is fixed whatever type was picked.
            File album = new File(getCacheDir(), new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + "_album.jpg");
            try {
                InputStream iStream = getContentResolver().openInputStream(data.getData());
                FileOutputStream fileOutputStream = new FileOutputStream(album);
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream, so the loop stops there.
                while ((read = iStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, read);
                }
                iStream.close();
                fileOutputStream.close();
                setResult(RESULT_OK, new Intent().putExtra("albums", album.getAbsolutePath()));
            } catch (IOException e) {
                // The result stays RESULT_CANCELED here.
                Log.e("BeldeVio", "IO Exception ", e);
            }
        }
        // Runs on every outcome, so this screen never stays open after the picker returns.
        finish();
    }
}
