/*
 * Tests the home sections, pull-to-refresh, the "more" lists, event details with photos and the
 * happenings list, against a server started from a filtered copy of the seed. The class's
 * startServer copies the seed without its lines beginning "content|5|", and the home screen's
 * promo section is expected to be empty. list waits for a RecyclerView to have both adapter items
 * and laid-out children before rows are read with getChildAt. The last test stops and restarts the
 * server around the home screen and leaves it running in every outcome.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

/** Home, "more" lists, event details with its photos, happenings; the club has no promotions running. */
public class HomeTest extends AppTest {
    /** Hides AppTest's: this class runs its own stand-in server on a seed without the promotion. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Asserts nothing is listening yet, so the server started below is the one the tests
        // reach.
        assertFalse("127.0.0.1:8089 is taken", listening());
        // A fresh temporary directory holds the filtered seed and the placeholder image; the
        // source paths are relative to the working directory.
        Path dir = Files.createTempDirectory("seed");
        Files.copy(Path.of("stubs/server/placeholder.png"), dir.resolve("placeholder.png"));
        // Every line starting "content|5|" is dropped and the rest are copied in order.
        Files.write(dir.resolve("seed.txt"), Files.readAllLines(Path.of("stubs/server/seed.txt")).stream()
                .filter(l -> !l.startsWith("content|5|")).collect(Collectors.toList()));
        startServer(dir.toFile());
    }

    private static RecyclerView list(android.app.Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        // Both counts must be positive: items alone would leave getChildAt returning null until
        // the rows are laid out.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeSectionsRefreshAndMoreLists() {
        MainActivity main = guest();
        RecyclerView upcoming = list(main, R.id.frag_upcoming);
        assertEquals("Annual Gala Dinner", text(upcoming.getChildAt(0), R.id.event_name));
        assertEquals(2, upcoming.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.frag_sport_act)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.frag_club_notice)).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.frag_promo).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_promo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.empty_upcoming).getVisibility());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh_items);
        long t = SystemClock.uptimeMillis();
        // A down at y 20, moves in 40-pixel steps to 600 and an up, all stamped with time t, pull
        // the layout far enough to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation never ends to call the listener itself
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The count is still 2 after the refresh, so the rows were replaced, not added a second
        // time.
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, upcoming.getAdapter().getItemCount());

        // Parallel arrays: button i opens a list whose title is shown[i][0] and whose second row
        // reads shown[i][1].
        int[] more = {R.id.frag_btn_upcoming_more, R.id.frag_btn_sport_act_more, R.id.frag_btn_notice_more};
        String[][] shown = {{"Upcoming Event", "Family Fun Day"}, {"Sports and Activities", "Badminton Ladder"}, {"Notice", "Notice of AGM"}};
        for (int i = 0; i < more.length; i++) {
            main.findViewById(more[i]).performClick();
            ActivityMoreList moreList = next(main, ActivityMoreList.class);
            RecyclerView rows = list(moreList, R.id.content_list);
            assertEquals(shown[i][0], moreList.getTitle().toString());
            assertEquals(2, rows.getAdapter().getItemCount());
            // getChildAt(1) is the second laid-out row.
            assertEquals(shown[i][1], text(rows.getChildAt(1), R.id.item_title));
        }
    }

    @Test
    public void eventDetailsWithPhotosAndPreview() {
        MainActivity main = guest();
        list(main, R.id.frag_upcoming).getChildAt(0).performClick();
        ActivityEventDetails details = next(main, ActivityEventDetails.class);
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.evt_title).equals("Annual Gala Dinner"));
        assertTrue(text(details.getWindow().getDecorView(), R.id.evt_desc).startsWith("Join us in the Grand Ballroom"));
        assertEquals("http://127.0.0.1:8089/pages/amenities/3.html", text(details.getWindow().getDecorView(), R.id.exturl1));
        // Only the first external link is filled; the second link view is gone.
        assertEquals(View.GONE, details.findViewById(R.id.exturl2).getVisibility());
        RecyclerView photos = list(details, R.id.event_other_img);
        assertEquals(2, photos.getAdapter().getItemCount());
        // Tapping the second photo opens a preview holding both photos.
        photos.getChildAt(1).performClick();
        PhotoPreview preview = next(details, PhotoPreview.class);
        assertEquals(2, ((LinearLayout) preview.findViewById(R.id.preview_photos)).getChildCount());
    }

    @Test
    public void happeningsListOpensEvent() {
        MainActivity main = guest();
        menu(main, "Happenings");
        RecyclerView rows = list(main, R.id.content_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Annual Gala Dinner", text(rows.getChildAt(0), R.id.item_title));
        // The second row opens Family Fun Day, whose details have no first link.
        rows.getChildAt(1).performClick();
        ActivityEventDetails details = next(main, ActivityEventDetails.class);
        assertEquals("Family Fun Day", details.getTitle().toString());
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.evt_title).equals("Family Fun Day"));
        assertEquals(View.GONE, details.findViewById(R.id.exturl1).getVisibility());
    }

    /** The club's server is out of reach when home opens, comes back, then fails one later refresh. */
    @Test
    public void homeWithoutServerKeepsMoreButtonsAndShownLists() throws Exception {
        permissionsGranted();
        // The server is down before the guest's home screen opens, so the first load fails with a
        // toast.
        stopServer();
        try {
            MainActivity main = guest();
            waitFor(() -> ShadowToast.showedToast("Connection Fail"));
            main.findViewById(R.id.frag_btn_upcoming_more).performClick();
            // Without loaded data the "more" button starts nothing.
            assertNull(shadowOf(main).getNextStartedActivity());

            // This calls the class's own startServer, so the filtered seed is rebuilt in a new
            // temporary directory, and its not-listening assertion holds because the server was
            // just stopped.
            startServer();
            // The listener is called directly, as in the earlier test, because the spinner's
            // animation never ends here.
            SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(main.findViewById(R.id.swiperefresh_items), "mListener");
            refresh.onRefresh();
            RecyclerView upcoming = list(main, R.id.frag_upcoming);
            stopServer();
            // The toast count is taken first so that the wait detects the new failure toast,
            // whatever its text.
            int toasts = ShadowToast.shownToastCount();
            refresh.onRefresh();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            upcoming.getChildAt(0).performClick();
            // The rows loaded before the failed refresh remain and still open event details with
            // the event's name as an extra.
            assertEquals("Annual Gala Dinner", shadowOf(main).getNextStartedActivity().getStringExtra("_name"));
        } finally {
            // Restarts only if nothing is listening, so later tests have a server whether or not
            // this test failed.
            if (!listening()) startServer();
        }
    }
}
