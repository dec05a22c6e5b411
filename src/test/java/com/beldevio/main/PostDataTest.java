/*
 * Checks PostData's multipart image upload twice. Against the app's server, the uploaded photo
 * must be served back under its returned key at its original size. Against a local HttpServer that
 * records each request, the test checks the body framing. NATIVE graphics mode makes Bitmap
 * compress and decode real JPEGs, so photo writes a genuine 80x60 file and the captured image
 * parts can be decoded and measured. The captured sizes must shrink from the SOCIAL upload to
 * PROFILE to OTHER.
 */
package com.beldevio.main;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostDataTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** An 80x60 JPEG of random pixels (so JPEG quality shows in its size). */
    private File photo(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // Seed 1 makes the noise, and so the file, the same on every run.
        Random random = new Random(1);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 60; y++) bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written at quality 100, the top of the JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void uploadedPhotoIsServedUnderItsKey() throws Exception {
        login("alice", "alice123");
        // The session stored by login sits in mst_user_setting; its user_id and session_id become
        // the u and s query parameters.
        Cursor user = appDb().rawQuery("SELECT user_id, session_id FROM mst_user_setting", null);
        user.moveToFirst();
        String url = app.getString(R.string.url_address_lh) + app.getString(R.string.url_main_ver)
                + "private/upload_image.php?u=" + user.getString(0) + "&s=" + user.getString(1);
        user.close();
        // triggerPost returns the server's reply body as a string.
        String reply = new PostData("IMAGE", photo("profile.jpg").getPath(), url, "PROFILE").triggerPost();
        // The reply holds a photo array whose first entry carries status SENT and img_key, the
        // name the photo is then served under below url_photo.
        JSONObject sent = new JSONObject(reply).getJSONArray("photo").getJSONObject(0);
        assertEquals("SENT", sent.getString("status"));
        Bitmap served = BitmapFactory.decodeStream(new URL(app.getString(R.string.url_photo) + sent.getString("img_key")).openStream());
        assertEquals(80, served.getWidth());
        assertEquals(60, served.getHeight());
    }

    @Test
    public void multipartBodyQualityAndFailures() throws Exception {
        List<byte[]> bodies = new ArrayList<>();
        String[] type = new String[1];
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            // Each request overwrites this, so the boundary parsed below comes from the last
            // request, and every body is checked against it.
            type[0] = ex.getRequestHeaders().getFirst("Content-Type");
            bodies.add(ex.getRequestBody().readAllBytes());
            byte[] answer = "line 1\nline 2".getBytes(ISO_8859_1);
            // Paths ending in /refuse get status 500 with the same body, so the app must report
            // FAILED even though a body came back.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/refuse") ? 500 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        capture.start();
        String url = "http://127.0.0.1:" + capture.getAddress().getPort();
        // The space is written as %20, and the upload still finds the file.
        String path = photo("my photo.jpg").getPath().replace(" ", "%20");
        try {
            // The reply's line break survives intact.
            assertEquals("line 1\nline 2", new PostData("IMAGE", path, url + "/up", "SOCIAL").triggerPost());
            assertEquals("FAILED", new PostData("IMAGE", path, url + "/refuse", "PROFILE").triggerPost());
            // OTHER's reply is not checked; only its captured body is used.
            new PostData("IMAGE", path, url + "/up", "OTHER").triggerPost();
            // A TEXT kind and an empty path both return without sending, which is why only three
            // bodies arrive.
            assertEquals("ERR", new PostData("TEXT", path, url + "/up", "SOCIAL").triggerPost());
            assertEquals("FAILED", new PostData("IMAGE", "", url + "/up", "SOCIAL").triggerPost());
        } finally {
            capture.stop(0);
        }
        assertEquals(3, bodies.size());
        String boundary = type[0].replaceAll("^multipart/form-data; boundary=", "");
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            String body = new String(bodies.get(i), ISO_8859_1);
            assertTrue(body.startsWith("--" + boundary + "\r\n"));
            assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
            // start skips past the blank line that ends the part headers. end drops the closing
            // CRLF, two dashes, the boundary, two dashes and CRLF, which is 2 + 2 + boundary + 2 +
            // 2, or the boundary length plus 8 bytes.
            int start = body.indexOf("\r\n\r\n") + 4, end = body.length() - boundary.length() - 8;
            assertTrue(body.substring(0, start).contains("Content-Disposition: form-data; name=\"file_content\"; filename=\"image.jpg\""));
            assertEquals(80, BitmapFactory.decodeByteArray(Arrays.copyOfRange(bodies.get(i), start, end), 0, end - start).getWidth());
            sizes[i] = end - start;
        }
        // Bodies arrive in the order SOCIAL, PROFILE, OTHER; each later one carries a smaller JPEG
        // of the same 80-pixel-wide picture.
        assertTrue(sizes[0] > sizes[1] && sizes[1] > sizes[2]);
    }
}
