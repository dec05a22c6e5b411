/*
 * Covers the member profile screen: the details shown, the signed QR code and its renewal every
 * five minutes, the statement link, the payment hand-off, password and field edits, behaviour
 * after the connection drops, and a refused session. profile grants permissions, logs in, opens
 * Profile from the drawer and waits for the membership id; ProfilePhotoTest reuses it. qr decodes
 * the drawn QR bitmap with ZXing, then Base64, then JSON, and checkQr checks its id and MD5 key
 * and returns its timestamp in epoch milliseconds. The password tests read the server's request
 * log to confirm the MD5 of the new password never appears in it.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;

public class ProfileTest extends AppTest {

    /** The member has granted what the home screen asks for. */
    static MainActivity profile(String user, String pass) {
        permissionsGranted();
        MainActivity main = login(user, pass);
        menu(main, "Profile");
        // A non-empty membership id shows that the profile data has been filled in.
        waitFor(() -> ((TextView) main.findViewById(R.id.mem_memid)).getText().length() > 0);
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static EditText editText(View v) {
        // Depth-first search that returns the first EditText in the tree, or null if there is
        // none; the password dialog's field is found by type, not by id.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // new String without a charset decodes with the platform default.
            return new String(in.readAllBytes());
        }
    }

    /** Reads the member QR code as the club's scanner does: QR text, then Base64, then JSON. */
    private static JSONObject qr(MainActivity main) throws Exception {
        // Assumes a BitmapDrawable; any other drawable throws ClassCastException.
        Bitmap b = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.member_qr)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // RGBLuminanceSource takes packed ARGB ints, the format getPixels fills px with.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // The MIME decoder skips line breaks, so a Base64 text wrapped across lines still decodes.
        return new JSONObject(new String(Base64.getMimeDecoder().decode(text), "UTF-8"));
    }

    private static long checkQr(MainActivity main) throws Exception {
        JSONObject payload = qr(main);
        assertEquals("SC0001", payload.getString("id"));
        // key must be the MD5 of the id, then the timestamp, then the string resource s, joined in
        // that order.
        String salted = "SC0001" + payload.getString("timestamp") + main.getString(R.string.s);
        assertEquals(md5(salted), payload.getString("key"));
        // Parsed in the default time zone, then returned as epoch milliseconds so it can be
        // compared with System.currentTimeMillis.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(payload.getString("timestamp")).getTime();
    }

    @Test
    public void profileShowsDetailsQrAndStatement() throws Exception {
        MainActivity main = profile("alice", "alice123");
        assertEquals("Alice Tan", text(main, R.id.mem_fname));
        assertEquals("alice", text(main, R.id.mem_username));
        assertEquals("SC0001", text(main, R.id.mem_memid));
        assertEquals("alice@example.com", text(main, R.id.mem_email));
        assertEquals("0128887766", text(main, R.id.mem_contact));
        assertEquals("150.00", text(main, R.id.outstanding_bal));
        // Expected as the last day of the previous month: the first of this month minus one day,
        // so a run on the 15th shows the last day of the month before.
        assertEquals(LocalDate.now().withDayOfMonth(1).minusDays(1).toString(), text(main, R.id.outstanding_date));
        assertEquals(View.VISIBLE, main.findViewById(R.id.member_qr).getVisibility());

        main.findViewById(R.id.statement_btn).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Fetches the page behind the view intent's URL and checks that it is a statement naming
        // the member.
        String statement = get(view.getDataString());
        assertTrue(statement, statement.contains("Statement of Account") && statement.contains("SC0001"));
    }

    @Test
    public void qrCodeIsSignedAndRenewedEveryFiveMinutes() throws Exception {
        MainActivity main = profile("alice", "alice123");
        long first = checkQr(main);
        // The timestamp lies about 300000 ms, within one minute, ahead of now, so it marks an
        // expiry five minutes out rather than the time of creation.
        assertTrue(Math.abs(first - System.currentTimeMillis() - 300000) < 60000);
        Object shown = ((ImageView) main.findViewById(R.id.member_qr)).getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        // After 299 simulated seconds the countdown shows 0 min with a single-digit second count,
        // and the same drawable is still on screen.
        assertTrue(text(main, R.id.countdown_text), text(main, R.id.countdown_text).matches("0 min, [0-9] sec"));
        assertEquals(shown, ((ImageView) main.findViewById(R.id.member_qr)).getDrawable());
        // The timestamp has one-second resolution; the real one-second sleep keeps the renewed
        // value from equalling the first before two more simulated seconds trigger the renewal.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(checkQr(main) > first);
    }

    @Test
    public void paymentButtonOpensFpxWithBalance() {
        MainActivity main = profile("alice", "alice123");
        main.findViewById(R.id.payment_btn).performClick();
        ActivityFPX fpx = next(main, ActivityFPX.class);
        // The payment screen shows the outstanding balance and the membership number, each after a
        // colon.
        assertEquals(": RM150.00", ((TextView) fpx.findViewById(R.id.lbl_amount_pay)).getText().toString());
        assertEquals(": SC0001", ((TextView) fpx.findViewById(R.id.lbl_membership_no)).getText().toString());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        MainActivity main = profile("dayang", "dayang123");
        main.findViewById(R.id.edit_password_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("newpass9");
        // The positive button sends the new password typed into the dialog's only field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Update Successful.".equals(ShadowToast.getTextOfLatestToast()));
        String log = serverLog();
        // The update goes to profile_update.php, but the MD5 of the new password never appears in
        // the logged request.
        assertTrue(log, log.contains("POST /api/private/profile_update.php?") && !log.contains(md5("newpass9")));

        main.findViewById(R.id.logout_btn).performClick();
        next(main, ActivityCheckIn.class);
        // Logging back in with the new password shows that the server stored it.
        assertEquals("dayang", text(profile("dayang", "newpass9"), R.id.mem_username));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editScreenChangesOnlyFilledFields() throws Exception {
        MainActivity main = profile("bernard", "bernard123");
        main.findViewById(R.id.editprofilebtn).performClick();
        ActivityUpdateProfile edit = next(main, ActivityUpdateProfile.class);
        ((EditText) edit.findViewById(R.id.fname_v)).setText("Bernard Lim Jr");
        ((EditText) edit.findViewById(R.id.contact_v)).setText("0131112222");
        edit.findViewById(R.id.saveBtn).performClick();
        // After saving, the screen shows stored values as hints. Fields left empty keep their old
        // values, as email and username show.
        waitFor(() -> "Bernard Lim Jr".contentEquals(((EditText) edit.findViewById(R.id.fname_v)).getHint()));
        assertEquals("0131112222", ((EditText) edit.findViewById(R.id.contact_v)).getHint().toString());
        assertEquals("bernard@example.com", ((EditText) edit.findViewById(R.id.email_v)).getHint().toString());
        assertEquals("bernard", ((EditText) edit.findViewById(R.id.username_v)).getHint().toString());
        waitFor(() -> "Profile updated. Update Successful.".equals(ShadowToast.getTextOfLatestToast()));

        ProfilePhotoTest.pick(edit, R.id.changeImgBtn, R.id.sheet_camera, ActivityCamera.class, Activity.RESULT_OK, new Intent().putExtra("data", ProfilePhotoTest.picture(240, 320)));
        BufferedImage photo = ProfilePhotoTest.cropAndUpload(edit);
        assertEquals(240, photo.getWidth());
        assertEquals(240, photo.getHeight());
        // Reopening Profile on the main screen must show the name saved from the edit screen.
        menu(main, "Profile");
        waitFor(() -> text(main, R.id.mem_fname).equals("Bernard Lim Jr"));
    }

    @Test
    public void editScreenKeepsProfileOfflineAndReportsRefusal() throws Exception {
        MainActivity main = profile("bernard", "bernard123");
        main.findViewById(R.id.editprofilebtn).performClick();
        ActivityUpdateProfile edit = next(main, ActivityUpdateProfile.class);
        ((EditText) edit.findViewById(R.id.fname_v)).setText("Bernard Lim Jr");
        // the connection drops after the update is saved, before the edit screen and then the profile screen reload it
        ProxySelector direct = ProxySelector.getDefault();
        // Each task runs normally, then the default proxy is pointed at a local port with no
        // listener. The save itself goes through, and every connection after it fails.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        });
        try {
            edit.findViewById(R.id.saveBtn).performClick();
            waitFor(() -> "Profile updated. Update Successful.".equals(ShadowToast.getTextOfLatestToast()));
            // The stored full name keeps its old value, since the reload after the save could not
            // connect.
            assertEquals("Bernard Lim", android.database.DatabaseUtils.stringForQuery(appDb(), "SELECT user_fullname FROM mst_user_setting", null));
            menu(main, "Profile");
            // The profile screen reports Connection Fail; with nothing loaded, the statement
            // button has no statement to open.
            waitFor(() -> "Connection Fail".equals(ShadowToast.getTextOfLatestToast()));
            main.findViewById(R.id.statement_btn).performClick();
            assertEquals("No Statement Available", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the default executor and proxy even when an assertion fails, so later tests
            // connect normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            ProxySelector.setDefault(direct);
        }

        ((EditText) edit.findViewById(R.id.username_v)).setText("alice");
        ((EditText) edit.findViewById(R.id.password_v)).setText("secret77");
        edit.findViewById(R.id.saveBtn).performClick();
        // startsWith skips past the success toast left by the earlier save and waits for the
        // refusal.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Username"));
        assertEquals("Username already taken. Update Failed.", ShadowToast.getTextOfLatestToast());
        // The refused update is still sent and logged, and the new password's MD5 does not appear
        // in it.
        assertTrue(serverLog().contains("POST /api/private/profile_update.php?") && !serverLog().contains(md5("secret77")));
    }

    @Test
    public void refusedSessionLogsOut() {
        permissionsGranted();
        MainActivity main = login("bernard", "bernard123");
        android.database.sqlite.SQLiteDatabase db = appDb();
        // An unknown session id makes the profile request get refused, which logs the member out
        // and empties the table.
        db.execSQL("UPDATE mst_user_setting SET session_id = 'expired'");
        menu(main, "Profile");
        waitFor(() -> "Session expired. Please log in again. Logging Out...".equals(ShadowToast.getTextOfLatestToast()));
        next(main, ActivityCheckIn.class);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "mst_user_setting"));
    }
}
