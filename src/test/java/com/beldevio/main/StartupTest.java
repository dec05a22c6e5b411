/*
 * Tests the splash screen's start-up paths: a first start creating the settings row, a stored
 * session opening the main screen and refreshing the profile, no network, a slow profile fetch, an
 * older settings table, and push-topic changes at login and sign-out. State is checked in the
 * app's database through appDb(), and user() reads one column of mst_user_setting.
 */
package com.beldevio.main;

import static android.database.DatabaseUtils.queryNumEntries;
import static android.database.DatabaseUtils.stringForQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class StartupTest extends AppTest {

    private static ActivitySplash splash() {
        return Robolectric.buildActivity(ActivitySplash.class).setup().get();
    }

    private static String user(String column) {
        // stringForQuery returns the first column of the first row and throws SQLiteDoneException
        // when the table is empty.
        return stringForQuery(appDb(), "SELECT " + column + " FROM mst_user_setting", null);
    }

    @Test
    public void firstStartSetsUpDatabaseAndOpensCheckIn() {
        next(splash(), ActivityCheckIn.class);
        assertEquals(1, queryNumEntries(appDb(), "mst_user_setting"));
        assertEquals("NO", user("user_is_login"));
    }

    @Test
    public void storedValidSessionOpensMainAndRefreshesProfile() {
        permissionsGranted();
        login("alice", "alice123");
        // A stale name and a blank email mean that only a fresh profile fetch can bring back the
        // values checked below.
        appDb().execSQL("UPDATE mst_user_setting SET user_fullname = 'old', user_email = ''");
        next(splash(), MainActivity.class);
        waitFor(() -> user("user_fullname").equals("Alice Tan"));
        assertEquals("alice@example.com", user("user_email"));
        assertEquals("YES", user("user_is_login"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash only shows a toast, and five seconds later it still
        // has not started another screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivitySplash offline = splash();
        assertEquals("Please turn on Network Connection", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void slowProfileFetchEndsBeforeTheSplashCloses() {
        permissionsGranted();
        login("alice", "alice123");
        appDb().execSQL("UPDATE mst_user_setting SET user_fullname = 'old'");
        PausedExecutorService fetch = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetch);
        // the profile fetch is held back until after the 2 s redirect delay
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        // Taken before any time passes, so the later assertion is about the dialog the splash
        // showed at start.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Three seconds passes the two-second redirect, but with the fetch still queued the splash
        // must not have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(splash.get().isFinishing());
        fetch.runAll();
        next(splash.get(), MainActivity.class);
        assertFalse(loading.isShowing());
        // The name is checked after the splash is torn down, so the fetched profile must stay
        // stored past its destroy.
        splash.pause().stop().destroy();
        assertEquals("Alice Tan", user("user_fullname"));
    }

    @Test
    public void olderDatabaseGetsAddedColumnsAndKeepsItsRow() {
        // The older schema lacks later columns such as user_member_id and user_group, and its one
        // row must survive the upgrade.
        appDb().execSQL("CREATE TABLE mst_user_setting (id INTEGER PRIMARY KEY, user_id, session_id, user_name, user_is_login, user_fullname)");
        appDb().execSQL("INSERT INTO mst_user_setting (user_id, user_name, user_is_login) VALUES ('1', 'alice', 'NO')");
        next(splash(), ActivityCheckIn.class);
        Cursor row = appDb().rawQuery("SELECT user_name, user_member_id, user_login_id, user_member_since, user_contact, user_group FROM mst_user_setting", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("alice", row.getString(0));
        // An added column reads "" in the kept row, not null.
        assertEquals("", row.getString(5));
    }

    @Test
    public void pushTopicsFollowLoginAndSignOut() throws Exception {
        // Firebase caches its topic store statically: drop the one an earlier test's app left, then start this app afresh.
        ReflectionHelpers.setStaticField(Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference", null);
        startApp();
        MainActivity main = login("alice", "alice123");
        // In this queue S! marks a subscribe and U! an unsubscribe, each entry ending in a comma;
        // login subscribes to the general, private and voucher topics.
        waitFor(() -> topics().contains("S!tp_general,") && topics().contains("S!tp_private,") && topics().contains("S!tp_voucher,"));
        assertFalse(topics().contains("U!"));
        // Once Firebase has logged something, no FCM token row should have been written to the
        // app's database.
        waitFor(() -> !ShadowLog.getLogsForTag("FIREBASE").isEmpty());
        assertEquals(0, queryNumEntries(appDb(), "mst_fcm_token"));

        main.findViewById(R.id.menu_sign_out).performClick();
        // Sign-out is checked for unsubscribes from the private and voucher topics only.
        waitFor(() -> topics().contains("U!tp_private,") && topics().contains("U!tp_voucher,"));
    }

    /** The topic operations FirebaseMessaging has queued for its service. */
    private static String topics() {
        // Defaults to "" so contains() gives false, not a NullPointerException, before anything is
        // queued.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }
}
