// A small stand-in for the uCrop library: crops the centre of the image to the ratio and writes a JPEG.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Crops the centred region at once without uCrop's interactive screen; a failure only logs and
 * leaves RESULT_CANCELED, where uCrop returns RESULT_ERROR.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT);
        float ratio = getIntent().getFloatExtra(UCrop.EXTRA_RATIO_X, 1f) / getIntent().getFloatExtra(UCrop.EXTRA_RATIO_Y, 1f);
        try {
            Bitmap image = BitmapFactory.decodeFile(source.getPath());
            int w = Math.min(image.getWidth(), Math.round(image.getHeight() * ratio));
            int h = Math.min(image.getHeight(), Math.round(w / ratio));
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
            FileOutputStream out = new FileOutputStream(output.getPath());
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            Log.e("UCrop", "crop failed: " + e);
        }
        finish();
    }
}
