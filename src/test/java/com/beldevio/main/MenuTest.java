/*
 * Drives the main screen's side drawer under Robolectric. A member checks the drawer header, opens
 * each entry in turn and signs out. Guests who pick a members-only entry get a log-in toast and
 * are moved to the check-in screen. The helpers read a TextView's text, or press the toolbar's
 * image button and then advance the paused main looper by one second so the drawer can settle
 * before the next assertion.
 */
package com.beldevio.main;

import static android.database.DatabaseUtils.queryNumEntries;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no such view is in the layout.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void toggleMenu(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toggle is found by type, not by id, so every ImageButton child of the toolbar is
        // clicked; with two image buttons both would be pressed.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Robolectric's paused looper runs nothing that was posted or delayed until it is idled,
        // so one simulated second lets the drawer finish before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void drawerShowsMemberOpensEveryScreenAndSignsOut() {
        permissionsGranted();
        MainActivity main = login("alice", "alice123");
        View drawer = main.findViewById(R.id.menu_linear);
        assertEquals("Alice Tan", text(main, R.id.menu_profile_name));
        assertEquals("SIGN OUT", text(main, R.id.menu_sign_out));
        // The header picture is filled in after the text, so the test waits for a drawable before
        // it starts opening entries.
        waitFor(() -> ((ImageView) main.findViewById(R.id.userProfileImg)).getDrawable() != null);

        // The two arrays run in parallel: titles[i] must open a fragment of class screens[i].
        // Welcome comes last and must bring back FragmentMain.
        String[] titles = {"Voucher", "Profile", "Reservation", "Happenings", "Club Amenities", "Club Bye-Laws", "About Us", "Contact Us", "Welcome"};
        Class<?>[] screens = {FragmentVoucher.class, FragmentProfile.class, FragmentReservation.class, FragmentHappenings.class,
                FragmentClubAmenities.class, FragmentClubByeLaws.class, FragmentAboutUs.class, FragmentContactUs.class, FragmentMain.class};
        for (int i = 0; i < titles.length; i++) {
            toggleMenu(main);
            // The drawer has to be open before each pick, which is why every pass toggles it
            // first.
            assertEquals(View.VISIBLE, drawer.getVisibility());
            menu(main, titles[i]);
            // The element is copied to a local so the lambda, which needs an effectively final
            // variable, can read it.
            Class<?> screen = screens[i];
            waitFor(() -> {
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
                // The pass ends only when the container holds a resumed fragment of the expected
                // class and the drawer has been hidden as INVISIBLE.
                return screen.isInstance(shown) && shown.isResumed() && drawer.getVisibility() == View.INVISIBLE;
            });
        }

        main.findViewById(R.id.menu_sign_out).performClick();
        assertEquals("Signing Out...", ShadowToast.getTextOfLatestToast());
        next(main, ActivityCheckIn.class);
        // Signing out empties the user-settings table, so no stored session is left.
        assertEquals(0, queryNumEntries(appDb(), "mst_user_setting"));
    }

    @Test
    public void guestIsSentToCheckInForPrivateScreensAndSignIn() {
        permissionsGranted();
        MainActivity main = guest();
        // Reservation is members-only, so a guest gets the log-in toast and ends up on check-in.
        menu(main, "Reservation");
        assertEquals("Please Log In", ShadowToast.getTextOfLatestToast());
        next(main, ActivityCheckIn.class);
        // Sign out also works from a guest session and leads to check-in again.
        main.findViewById(R.id.menu_sign_out).performClick();
        next(main, ActivityCheckIn.class);
    }

    @Test
    public void guestAfterSignOutIsSentToCheckInForPrivateScreens() {
        permissionsGranted();
        MainActivity member = login("alice", "alice123");
        member.findViewById(R.id.menu_sign_out).performClick();
        ActivityCheckIn checkIn = next(member, ActivityCheckIn.class);
        // Entering as a guest after a member has signed out must not keep the member's access:
        // Voucher asks for log-in again.
        checkIn.findViewById(R.id.guest_login_btn).performClick();
        MainActivity main = next(checkIn, MainActivity.class);
        menu(main, "Voucher");
        assertEquals("Please Log In", ShadowToast.getTextOfLatestToast());
        next(main, ActivityCheckIn.class);
    }
}
