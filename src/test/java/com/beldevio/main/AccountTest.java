/*
 * Runs the account flows end to end against the local server on port 8089: login, guest entry,
 * registration, password reset and session expiry. Each test starts at the splash screen and moves
 * between screens with AppTest's next. It types into fields and taps buttons by id. It then checks
 * what the user would see (toasts, dialog texts, the next screen) and what the app stored in its
 * mst_user_setting table. The tests rely on accounts seeded on the server, and on waitFor letting
 * server replies reach the main looper.
 */
package com.beldevio.main;

import static android.database.DatabaseUtils.queryNumEntries;
import static android.database.DatabaseUtils.stringForQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

public class AccountTest extends AppTest {

    /**
     * Starts the app at its splash screen and returns the check-in screen that splash forwards to;
     * next fails the test if splash starts any other screen.
     */
    private static ActivityCheckIn checkIn() {
        return next(Robolectric.buildActivity(ActivitySplash.class).setup().get(), ActivityCheckIn.class);
    }

    /**
     * Works for both an activity and a dialog, so the check-in screen, the register screen and the
     * forgot-password form are all filled in the same way by id.
     */
    private static void type(Object screen, int id, String text) {
        EditText field = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        field.setText(text);
    }

    private static void tap(Object screen, int id) {
        (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id)).performClick();
    }

    /** The text of the latest dialog's view with this id, "" when it has none. */
    private static String dialogText(int id) {
        // With no dialog shown yet, this returns "" instead of failing, so waitFor can poll it
        // before any dialog appears.
        TextView view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void logIn(ActivityCheckIn screen, String user, String pass) {
        type(screen, R.id.edit_username, user);
        type(screen, R.id.edit_password, pass);
        tap(screen, R.id.check_login);
    }

    private static void waitForToast(String text) {
        // This compares only the latest toast, so once a later toast appears, an earlier toast
        // with the same text no longer satisfies it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresSessionAndProfile() throws Exception {
        login("alice", "alice123");
        // A login must leave exactly one row in the local settings table.
        Cursor row = appDb().rawQuery("SELECT user_id, session_id, user_is_login, user_name, user_fullname, user_email, user_contact FROM mst_user_setting", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // Columns 0 and 2 to 6 are joined and compared. session_id (column 1) is not compared
        // here; it is used below to query the server.
        assertEquals("1 YES alice Alice Tan alice@example.com 0128887766",
                String.join(" ", row.getString(0), row.getString(2), row.getString(3), row.getString(4), row.getString(5), row.getString(6)));
        // Sends the server the same profile.php query the app's session check uses, with the
        // stored id and session, to show that the server accepts this session.
        try (InputStream in = new URL("http://127.0.0.1:8089/api/private/profile.php?u=1&s=" + row.getString(1)).openStream()) {
            assertTrue(new String(in.readAllBytes()).startsWith("{\"session\":[{\"status\":\"YES\""));
        }
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndSuspendedAccount() {
        ActivityCheckIn screen = checkIn();
        // With both fields empty, the username check runs first.
        tap(screen, R.id.check_login);
        assertEquals("Username is empty", ShadowToast.getTextOfLatestToast());
        // These empty-field toasts are checked right after the tap, because they are raised on the
        // main thread without a network call.
        logIn(screen, "alice", "");
        assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());
        logIn(screen, "alice", "alice124");
        // A wrong password produces the failure dialog only after the server replies, so the test
        // waits instead of asserting at once.
        waitFor(() -> dialogText(R.id.dialog_message).equals("Invalid username or password"));
        assertEquals("Login Fail", dialogText(R.id.dialog_title));
        // This seeded account has the right password but a suspended status, so it gets its own
        // message and, like the attempts before it, never leaves the check-in screen.
        logIn(screen, "chong", "chong123");
        waitFor(() -> dialogText(R.id.dialog_message).equals("Account suspended. Please contact the club office."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // After the failed attempts, a settings row still exists and is marked as not logged in;
        // stringForQuery would fail if there were no row.
        assertEquals("NO", stringForQuery(appDb(), "SELECT user_is_login FROM mst_user_setting", null));
    }

    @Test
    public void guestEntersTheHomeScreenSignedOut() {
        MainActivity main = guest();
        // The home fragment is placed in R.id.container after MainActivity has started, so the
        // test waits for it instead of checking at once.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMain);
        // A guest sees the sign-out row relabelled as sign-in, and no user header.
        assertEquals("SIGN IN", ((TextView) main.findViewById(R.id.menu_sign_out)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.user_login_header).getVisibility());
    }

    @Test
    public void loginFetchesTheProfileInTheBackground() {
        ActivityCheckIn screen = checkIn();
        // From here on, the background part of each AsyncTask waits in this executor until runAll,
        // and onPostExecute still needs the main looper to be idled.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        logIn(screen, "alice", "alice123");
        // only the background step has run, not the main thread after it
        background.runAll();
        // So the stored full name shows that the profile row is written in the background step
        // itself, not after it on the main thread.
        assertEquals("Alice Tan", stringForQuery(appDb(), "SELECT user_fullname FROM mst_user_setting", null));
    }

    @Test
    public void registeredAccountCanLogIn() throws Exception {
        ActivityCheckIn screen = checkIn();
        tap(screen, R.id.check_register);
        ActivityRegister register = next(screen, ActivityRegister.class);
        type(register, R.id.reg_username, "evelyn");
        type(register, R.id.reg_password, "eve12345");
        tap(register, R.id.register_button);
        // Registering first shows the terms; the request is sent only after OK is tapped in that
        // dialog.
        assertEquals("Terms and Condition", dialogText(R.id.dialog_title));
        tap(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        waitFor(() -> dialogText(R.id.dialog_title).equals("Registration Successful."));
        tap(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        // After the success dialog, the app opens a new check-in screen, and the new account logs
        // in there.
        logIn(next(register, ActivityCheckIn.class), "evelyn", "eve12345");
        waitForToast("Welcome back member");
        assertEquals("evelyn", stringForQuery(appDb(), "SELECT user_name FROM mst_user_setting WHERE user_is_login = 'YES'", null));
        // the password hash travels in the request bodies, so no requested address shows it
        String log = serverLog();
        // Each request's address carries the username, and the server log records one line per
        // request address.
        assertTrue(log.contains("/api/private/register.php?u=") && log.contains("/api/private/login.php?u="));
        assertFalse(log.contains(md5("eve12345")));
    }

    @Test
    public void registrationOfflineOrWithTheServerDownReportsTheFailure() throws Exception {
        ActivityCheckIn screen = checkIn();
        tap(screen, R.id.check_register);
        ActivityRegister register = next(screen, ActivityRegister.class);
        type(register, R.id.reg_username, "evelyn");
        type(register, R.id.reg_password, "eve12345");
        // The Wi-Fi info is kept so it can be restored; a null active network is how the app sees
        // that it is offline.
        ConnectivityManager cm = (ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(register, R.id.register_button);
        // Tapping OK on the terms dialog is what leads to the network check and the request.
        tap(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        waitFor(() -> ShadowToast.showedToast("Please turn on Network Connection"));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // With the network back but the server stopped, the connection itself fails, which gives a
        // different toast.
        stopServer();
        try {
            tap(register, R.id.register_button);
            tap(ShadowDialog.getLatestDialog(), R.id.ok_btn);
            waitFor(() -> ShadowToast.showedToast("Connection Fail"));
        } finally {
            // The server is restarted in finally, so later tests in this class still find it even
            // if the wait times out.
            startServer();
        }
    }

    @Test
    public void registerRefusesEmptyFieldsAndTakenUsername() {
        ActivityCheckIn screen = checkIn();
        tap(screen, R.id.check_register);
        ActivityRegister register = next(screen, ActivityRegister.class);
        tap(register, R.id.register_button);
        // The password is checked before the username, so a completely empty form reports the
        // missing password first.
        assertEquals("Please Fill In Password", ShadowToast.getTextOfLatestToast());
        type(register, R.id.reg_password, "secret1");
        tap(register, R.id.register_button);
        assertEquals("Please Fill In Username", ShadowToast.getTextOfLatestToast());
        type(register, R.id.reg_username, "alice");
        tap(register, R.id.register_button);
        // The taken-username refusal comes from the server after the terms are accepted.
        // waitForToast compares the text exactly, so the leading space in the expected text must
        // stay.
        tap(ShadowDialog.getLatestDialog(), R.id.ok_btn);
        waitForToast(" Registration Fail. Username already taken");
    }

    @Test
    public void forgotPasswordChecksTheFormThenReplacesThePassword() {
        ActivityCheckIn screen = checkIn();
        tap(screen, R.id.btn_forget_password);
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.email, "dayang@example.com");
        // With only the email filled in, the form is refused on the device before any request is
        // sent.
        tap(form, R.id.btn_proceed);
        assertEquals("Please fill in email and member id to proceed", ShadowToast.getTextOfLatestToast());
        type(form, R.id.member_id, "SC0001");
        tap(form, R.id.btn_proceed);
        // The server refuses a member id that does not belong to that email.
        waitForToast("The email and member ID do not match our records.");

        // The form is a new dialog each time it opens, so the test fetches it again.
        tap(screen, R.id.btn_forget_password);
        form = ShadowDialog.getLatestDialog();
        type(form, R.id.email, "dayang@example.com");
        type(form, R.id.member_id, "SC0004");
        tap(form, R.id.btn_proceed);
        waitForToast("A temporary password has been sent to dayang@example.com.");
        // Once the temporary password has replaced it, the old password no longer works.
        logIn(screen, "dayang", "dayang123");
        waitFor(() -> dialogText(R.id.dialog_message).equals("Invalid username or password"));
    }

    @Test
    public void refusedSessionLogsOutToCheckIn() {
        // Granting the home screen's permissions in advance keeps a permission request from
        // getting in the way of the menu steps later.
        permissionsGranted();
        MainActivity main = login("alice", "alice123");
        // The server does not know this session id, so the next session check must refuse it.
        appDb().execSQL("UPDATE mst_user_setting SET session_id = 'expired'");
        // Opening splash again runs the session check; it fails, marks the user as logged out, and
        // forwards to check-in.
        checkIn();
        assertEquals("NO", stringForQuery(appDb(), "SELECT user_is_login FROM mst_user_setting", null));

        // Set back to logged in, with the refused session id still stored, so that opening Profile
        // from the old main screen meets the same refusal.
        appDb().execSQL("UPDATE mst_user_setting SET user_is_login = 'YES'");
        menu(main, "Profile");
        next(main, ActivityCheckIn.class);
        assertEquals("Session expired. Please log in again. Logging Out...", ShadowToast.getTextOfLatestToast());
        // This path deletes the settings row entirely, whereas the splash check above keeps the
        // row with user_is_login set to NO.
        assertEquals(0, queryNumEntries(appDb(), "mst_user_setting"));
    }
}
