/*
 * Covers the older time-list and court-button screens, opened directly from hand-built intents,
 * and the chip screen that follows the time list. timeList and courtButtons build each activity
 * with fixed Tennis Courts extras and wait for its spinner; drag imitates a long-press drag across
 * slot rows. One test pauses the AsyncTask executor to see the slot list still empty after the
 * background work, then stops the server to check that the Next buttons start nothing. The other
 * checks that a drag, a single tap and a court button all reach the summary with the right range.
 */
package com.beldevio.main;

import static com.beldevio.main.BookingTest.chip;
import static com.beldevio.main.BookingTest.loaded;
import static com.beldevio.main.BookingTest.slot;
import static com.beldevio.main.BookingTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

/**
 * The drag and tap helpers use coordinates from laid-out rows, so the screen size is fixed here
 * too.
 */
@Config(qualifiers = "w411dp-h891dp")
public class EarlierBookingTest extends AppTest {

    /** The time list for Tennis Courts on the day, with the extras ActivitySelectDate hands on; destroy it when left. */
    static ActivityController<ActivitySelectBookingTime> timeList(LocalDate day) {
        // The controller is returned, not the activity, so the caller can destroy one list before
        // building the next; facilitytypeID "1" is the same value BookingTest pairs with Tennis
        // Courts.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySelectBookingTime.class)
                .putExtra("_selectedFacName", "Tennis Courts").putExtra("_selectedFacID", "TEN").putExtra("_coverPhoto", "facilities/tennis.png")
                .putExtra("_selectedDate", day.toString()).putExtra("_courtinfo", "").putExtra("facilitytypeID", "1").putExtra("bookingMaxDuration", "2");
        ActivityController<ActivitySelectBookingTime> time = Robolectric.buildActivity(ActivitySelectBookingTime.class, i).setup();
        loaded();
        return time;
    }

    /** The court buttons for Tennis Courts on the day, 9:30 to 11:00, with the extras the time list hands on. */
    static ActivitySelectSubFac courtButtons(LocalDate day) {
        // _startTime stops one second short of _eTime, and hour_gap is the only int extra; the
        // rest are strings.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySelectSubFac.class)
                .putExtra("_selectedFacName", "Tennis Courts").putExtra("_selectedFacID", "TEN").putExtra("_coverPhoto", "facilities/tennis.png")
                .putExtra("_selectedDate", day.toString()).putExtra("_startTime", "09:30:00").putExtra("_endTime", "10:59:59")
                .putExtra("_sTime", "09:30:00").putExtra("_eTime", "11:00:00").putExtra("hour_gap", 3).putExtra("courtinfo", "")
                .putExtra("facilitytypeID", "1");
        // Only the activity is kept, so callers have no controller to drive its lifecycle.
        ActivitySelectSubFac court = Robolectric.buildActivity(ActivitySelectSubFac.class, i).setup().get();
        loaded();
        return court;
    }

    static Button button(ViewGroup area, String name) {
        for (int i = 0; i < area.getChildCount(); i++) {
            // Every child of area is cast to Button and matched by prefix; the first match wins,
            // as in BookingTest.chip.
            if (((Button) area.getChildAt(i)).getText().toString().startsWith(name)) return (Button) area.getChildAt(i);
        }
        throw new AssertionError("no court " + name);
    }

    /** Presses on one slot until the long press starts the drag, then slides down to the other and lifts. */
    static void drag(RecyclerView list, String from, String to) {
        // Both slots are first located by start text, then turned into adapter positions so their
        // rows can be fetched again after the press.
        int a = list.getChildAdapterPosition(slot(list, from)), b = list.getChildAdapterPosition(slot(list, to));
        View v = ReservationTest.row(list, a);
        float x = v.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands at the centre of the starting row, in list coordinates, since the event
        // goes to the RecyclerView.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getTop() + v.getHeight() / 2f, 0));
        // Idling the main looper for a second runs past the long-press timeout, so the drag is
        // already active before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v = ReservationTest.row(list, b);
        float y = v.getTop() + v.getHeight() / 2f;
        // One move jumps straight to the centre of the target row; the move and the up share
        // downTime t but carry the current event time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A function room's slots show once loaded and want a pick; with the server gone no court screen goes on. */
    @Test
    public void bookNowWantsASlotAndTheCourts() throws Exception {
        permissionsGranted();
        login("alice", "alice123");
        LocalDate day = LocalDate.now().plusDays(2);
        // Background AsyncTask work is held in this executor until runAll, so the screen can be
        // seen before its data arrives.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySelectBookingTime.class).putExtra("_selectedFacName", "Grand Ballroom")
                .putExtra("_selectedFacID", "HALL").putExtra("_coverPhoto", "").putExtra("_selectedDate", day.toString()).putExtra("facilitytypeID", "3");
        ActivitySelectBookingTime hall = Robolectric.buildActivity(ActivitySelectBookingTime.class, i).setup().get();
        RecyclerView slots = hall.findViewById(R.id.time_hour_lists);
        worker.runAll();
        // Right after runAll the adapter is still empty; the 26 slots appear only after loaded's
        // wait.
        assertEquals(0, slots.getAdapter().getItemCount());
        loaded();
        assertEquals(26, slots.getAdapter().getItemCount());
        hall.findViewById(R.id.btn_booknow).performClick();
        // With no slot picked, Book Now shows a toast and starts no activity.
        assertEquals("Please select booking time", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hall).getNextStartedActivity());
        // Null drops the override, so the screens below load through the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(null);

        ActivitySelectBookingTime time = timeList(day).get();
        slot(time.findViewById(R.id.time_hour_lists), "10:00 AM").performClick();
        time.findViewById(R.id.btn_booknow).performClick();
        // The server is stopped after Book Now but before the chip screen loads, so that screen
        // and the court-button screen both load without it, and their Next buttons start nothing.
        stopServer();
        ActivitySelectSubFacV2 chips = next(time, ActivitySelectSubFacV2.class);
        loaded();
        chips.findViewById(R.id.subfac_nextbtn).performClick();
        assertNull(shadowOf(chips).getNextStartedActivity());
        ActivitySelectSubFac court = courtButtons(day);
        court.findViewById(R.id.subfac_nextbtn).performClick();
        assertNull(shadowOf(court).getNextStartedActivity());
        // The server is started again for the tests that follow.
        startServer();
    }

    @Test
    public void dragSelectedTimesAndCourtButtonsReachTheSummary() {
        login("alice", "alice123");
        LocalDate day = LocalDate.now().plusDays(2);
        ActivityController<ActivitySelectBookingTime> list = timeList(day);
        ActivitySelectBookingTime time = list.get();
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // Dragging from 9:30 to 10:30 selects three half-hour slots, 9:30 to 11:00 (10:30 + 30),
        // which is 90 minutes.
        drag(slots, "9:30 AM", "10:30 AM");
        time.findViewById(R.id.btn_booknow).performClick();
        ActivitySelectSubFacV2 chips = next(time, ActivitySelectSubFacV2.class);
        loaded();
        chip(chips.findViewById(R.id.chipgroup), "Court 2").performClick();
        chips.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Court 2|" + day + "|9:30 AM-11:00 AM|90 minutes", summary(next(chips, ActivityBookingSummary.class)));
        // Each time list is destroyed before a fresh one is built for the next case.
        list.destroy();

        list = timeList(day);
        // A single tap selects one slot: 10:00 to 10:30, 30 minutes.
        slot(list.get().findViewById(R.id.time_hour_lists), "10:00 AM").performClick();
        list.get().findViewById(R.id.btn_booknow).performClick();
        chips = next(list.get(), ActivitySelectSubFacV2.class);
        loaded();
        chip(chips.findViewById(R.id.chipgroup), "Court 2").performClick();
        chips.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Court 2|" + day + "|10:00 AM-10:30 AM|30 minutes", summary(next(chips, ActivityBookingSummary.class)));
        list.destroy();

        ActivitySelectSubFac court = courtButtons(day);
        ViewGroup area = court.findViewById(R.id.button_area);
        button(area, "Court 1").performClick();
        // Court 1 is taken from 09:00 to 10:00, which overlaps 9:30, so its button shows the
        // reservation in a toast.
        assertEquals("Reserved 09:00 - 10:00", ShadowToast.getTextOfLatestToast());
        button(area, "Court 2").performClick();
        court.findViewById(R.id.subfac_nextbtn).performClick();
        // The button screen's 9:30 to 11:00 extras give the same summary as the dragged range
        // above.
        assertEquals("Court 2|" + day + "|9:30 AM-11:00 AM|90 minutes", summary(next(court, ActivityBookingSummary.class)));
    }
}
