/*
 * Walks a profile photo change end to end. The photo button opens a choice sheet, and the camera
 * or album screen is launched for a result. Its system request is answered, the uCrop screen runs,
 * and the upload is confirmed on the server. pick and cropAndUpload are static so ProfileTest can
 * reuse them from the edit-profile screen, and they are called in that order because cropAndUpload
 * takes the next activity-for-result request after pick. Both sources must come back square,
 * cropped to the shorter side.
 */
package com.beldevio.main;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest extends AppTest {

    /** Taps the photo button and a choice of the sheet; the host answers the system intent the app's screen sends. */
    static <T extends Activity> void pick(Activity main, int button, int choice, Class<T> screen, int resultCode, Intent reply) {
        // Reset so a toast left by an earlier step cannot satisfy a later check.
        ShadowToast.reset();
        main.findViewById(button).performClick();
        // The latest dialog is the sheet opened by the button; choice is the id of the entry to
        // press there.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        T picker = Robolectric.buildActivity(screen, request.intent).setup().get();
        // The picker screen starts its own system request for a result. Answering it with
        // resultCode and reply plays the system app's part, and the picker then sets its own
        // result.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, resultCode, reply);
        // Hands the picker's result code and data back to main under the original request, as
        // finishing the picker would.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Runs the app's crop screen on the picture, then returns the photo the server now serves for the member. */
    static BufferedImage cropAndUpload(Activity main) throws Exception {
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // uCrop's result goes back to the requesting screen, which uploads the photo and shows a
        // toast ending in Update Successful.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Update Successful."));
        Cursor user = appDb()
                .rawQuery("SELECT user_id, session_id FROM mst_user_setting", null);
        user.moveToFirst();
        String photo;
        // Queries the server's profile endpoint with the stored session for cover_photo, the key
        // the new photo is served under.
        try (InputStream in = new URL(main.getString(R.string.url_address_lh) + "api/private/profile.php?u=" + user.getString(0) + "&s=" + user.getString(1)).openStream()) {
            photo = new JSONObject(new String(in.readAllBytes())).getJSONArray("profile").getJSONObject(0).getString("cover_photo");
        }
        // the app saves the member's new photo in the local row and keeps one JPEG of it to upload
        String key = photo;
        SQLiteDatabase db = appDb();
        // Waits until the local row holds the same key the server reports.
        waitFor(() -> key.equals(DatabaseUtils.stringForQuery(db, "SELECT user_cover_url FROM mst_user_setting", null)));
        // ActivityUpdateProfile keeps its temporary photos in photo_temp_dir under external
        // storage; other screens keep them in the cache directory.
        File saved = main instanceof ActivityUpdateProfile ? new File(Environment.getExternalStorageDirectory() + main.getString(R.string.photo_temp_dir)) : main.getCacheDir();
        // Only files named with 14 digits followed by .jpg are checked.
        for (File f : saved.listFiles((dir, name) -> name.matches("\\d{14}\\.jpg"))) {
            // ISO_8859_1 maps each byte to one char, so splitting is byte-exact. Two pieces means
            // the marker appears exactly once, so each file holds a single image; the file name is
            // the failure message.
            assertEquals(f.getName(), 2, new String(Files.readAllBytes(f.toPath()), ISO_8859_1).split("\u00ff\u00d8\u00ff", -1).length);
        }
        return ImageIO.read(new URL(main.getString(R.string.url_photo) + photo));
    }

    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        return bitmap;
    }

    @Test
    public void cameraAndAlbumPhotosAreCroppedSquareAndUploaded() throws Exception {
        MainActivity main = ProfileTest.profile("alice", "alice123");
        // A cancelled camera ends with the Cancelled toast.
        pick(main, R.id.edit_img_btn, R.id.sheet_camera, ActivityCamera.class, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        pick(main, R.id.edit_img_btn, R.id.sheet_camera, ActivityCamera.class, Activity.RESULT_OK, new Intent().putExtra("data", picture(400, 300)));
        BufferedImage fromCamera = cropAndUpload(main);
        // 400x300 is cropped to its shorter side, giving 300x300.
        assertEquals(300, fromCamera.getWidth());
        assertEquals(300, fromCamera.getHeight());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture(200, 500).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Registers the JPEG so that opening this content URI returns its bytes; the album result
        // carries the URI as its data.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(jpeg.toByteArray()));
        pick(main, R.id.edit_img_btn, R.id.sheet_gallery, ActivityAlbumLibrary.class, Activity.RESULT_OK, new Intent().setData(chosen));
        BufferedImage fromAlbum = cropAndUpload(main);
        // 200x500 gives 200x200.
        assertEquals(200, fromAlbum.getWidth());
        assertEquals(200, fromAlbum.getHeight());
    }
}
