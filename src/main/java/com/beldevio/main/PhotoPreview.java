package com.beldevio.main;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows every photo of the "uri" extra, a comma list of paths relative to url_images such as
 * "a.jpg,b.jpg,", one under the other.
 */
public class PhotoPreview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        LinearLayout photoList = findViewById(R.id.preview_photos);
        // split drops the empty entry after the trailing comma
        for (String photo : getIntent().getStringExtra("uri").split(",")) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            photoList.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            GlideApp.with(this).load(getString(R.string.url_images) + photo).error(R.drawable.no_image).fitCenter().into(image);
        }
    }
}
