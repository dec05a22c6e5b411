package com.beldevio.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app: a fresh stand-in server (stubs/server) for each test class
 * on 127.0.0.1:8089, unless one already listens there, and the host's part of moving between screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (!listening()) startServer(new File("."));
    }

    /** Starts the stand-in server in a folder that holds its seed.txt and placeholder.png, or stubs/server/ below it. */
    static void startServer(File dir) throws Exception {
        server = new ProcessBuilder("java", new File("stubs/server/ClubServer.java").getAbsolutePath()).directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "club-server.log")).start();
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) fail("stand-in server did not start");
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
        server = null;
    }

    /** Android starts the manifest's providers with the app (FirebaseInitProvider); the phone is on Wi-Fi and names its networks. */
    @Before
    public void startApp() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.beldevio.main.firebaseinitprovider");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** The stand-in server's log, written where startServer sends it: one line per request with its whole address. */
    static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "club-server.log").toPath()));
    }

    /** A password's hash as the club's server stores it: MD5 in lower-case hex. */
    static String md5(String text) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, as time passes on a phone. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the activity starts another one, then creates and shows that one as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            fail("started " + started[0].getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Logs in through the check-in screen, as a member does, and returns the main screen. */
    static MainActivity login(String username, String password) {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ActivityCheckIn checkIn = next(splash, ActivityCheckIn.class);
        ((EditText) checkIn.findViewById(R.id.edit_username)).setText(username);
        ((EditText) checkIn.findViewById(R.id.edit_password)).setText(password);
        checkIn.findViewById(R.id.check_login).performClick();
        return next(checkIn, MainActivity.class);
    }

    /** Enters as a guest through the check-in screen and returns the main screen. */
    static MainActivity guest() {
        ActivityCheckIn checkIn = next(Robolectric.buildActivity(ActivitySplash.class).setup().get(), ActivityCheckIn.class);
        checkIn.findViewById(R.id.guest_login_btn).performClick();
        return next(checkIn, MainActivity.class);
    }

    /** Opens the drawer menu with the toolbar's button and taps the row with this title, scrolling the menu down to it. */
    static void menu(MainActivity main, String title) {
        android.view.ViewGroup bar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        androidx.recyclerview.widget.RecyclerView rows = main.findViewById(R.id.menu_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            android.view.View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((android.widget.TextView) row.findViewById(R.id.menu_item_title)).getText().toString().equals(title)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu row " + title);
    }

    /** The app's local database, opened as the app opens it. */
    static android.database.sqlite.SQLiteDatabase appDb() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    /** The member granted earlier what the home screen asks for, so Android shows no permission request. */
    static void permissionsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.BLUETOOTH",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }
}
