/*
 * Robolectric tests for the reservation screen and the booking-time pickers: the upcoming card and
 * the list below it, cancelling, a refused session, slot choice on the newer and older screens,
 * and lists whose background loads are held back. The helpers poll with waitFor instead of idling
 * once, because each step waits on a server reply. Rows are read by adapter position after they
 * have been scrolled into view.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * The qualifiers give every test a 411 x 891 dp screen, so how many rows a list lays out at once
 * does not depend on Robolectric's default device.
 */
@Config(qualifiers = "w411dp-h891dp")
public class ReservationTest extends AppTest {

    /** Opens the drawer from the toolbar, taps "Reservation" and waits for the list to load. */
    static View reservations(MainActivity main) {
        menu(main, "Reservation");
        // The container keeps the previous fragment until the transaction runs, so reading getView
        // before this wait would return the old screen's views.
        waitFor(() -> main.fm.findFragmentById(R.id.container) instanceof FragmentReservation);
        View screen = main.fm.findFragmentById(R.id.container).getView();
        // The book button getting its listener is taken as the sign that the load has finished; a
        // click before that finds no listener and does nothing.
        waitFor(() -> screen.findViewById(R.id.book_new_button).hasOnClickListeners());
        return screen;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to a row and returns it once laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A RecyclerView has holders only for rows it has laid out, and it applies
        // scrollToPosition on its next layout pass, so the holder is polled for instead of being
        // read straight after the scroll.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a button of the newest dialog once it shows. */
    static void dialogButton(int id) {
        // The dialog must exist, be showing and have the button inflated; right after the click
        // that opens it, the latest dialog can still be an older one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void listsUpcomingFirstAndCancels() {
        View screen = reservations(login("alice", "alice123"));
        // Seeded bookings sit a number of days from today, so the expected date is built at run
        // time, two days after the day the test runs.
        String day2 = LocalDate.now().plusDays(2).toString();
        assertEquals("Tennis Courts|" + day2 + "|9:00 AM - 10:00 AM|Court 1|CONFIRMED", card(screen));
        RecyclerView list = screen.findViewById(R.id.frag_reservation_type);
        // The Tennis Courts booking appears only on the card, so the list holds the member's other
        // two reservations.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Badminton Hall|CONFIRMED", text(row(list, 0), R.id.reserved_name) + "|" + text(row(list, 0), R.id.reserved_status));
        assertEquals("CANCELLED", text(row(list, 1), R.id.reserved_status));

        screen.findViewById(R.id.cancel_upcoming).performClick();
        dialogButton(R.id.ok_btn);
        // The card's name changing shows that the cancel reply and the reload have both come back;
        // the next confirmed booking, Badminton Hall, then moves up to the card.
        waitFor(() -> text(screen, R.id.fac_name_upcoming).equals("Badminton Hall"));
        // The cancelled Tennis Courts booking now sits at the top of the list, with its date,
        // court and new status.
        View first = row(list, 0);
        assertEquals("Tennis Courts|" + day2 + "|Court 1|CANCELLED", text(first, R.id.reserved_name) + "|"
                + text(first, R.id.reserved_date) + "|" + text(first, R.id.reserved_sub_fac) + "|" + text(first, R.id.reserved_status));
    }

    @Test
    public void refusedSessionLogsOut() throws Exception {
        permissionsGranted();
        View screen = reservations(login("alice", "alice123"));
        // After the restart the test expects the server to refuse the stored session, so the
        // cancel below is answered with a session refusal instead of being carried out.
        stopServer();
        startServer();
        screen.findViewById(R.id.cancel_upcoming).performClick();
        dialogButton(R.id.ok_btn);
        next((MainActivity) screen.getContext(), ActivityCheckIn.class);
        // The server's "Session expired. Please log in again" with the app's own logging-out note
        // added after it.
        assertEquals("Session expired. Please log in again. Logging Out...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, appDb().rawQuery("SELECT * FROM mst_user_setting", null).getCount());
    }

    /** Whether the slot shows as chosen, once the list has redrawn. */
    static boolean chosen(RecyclerView list, String start) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = BookingTest.slot(list, start);
        // A chosen slot's background is a plain ColorDrawable in the lightchampagne colour; any
        // other drawable type would throw a ClassCastException here.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getColor(R.color.lightchampagne);
    }

    @Test
    public void timeSlotsFollowOpeningHoursAndStayContiguous() {
        ActivitySelectBookingTimeV2 time = BookingTest.timeScreen(login("alice", "alice123"), "Indoor Courts", "Badminton Hall", LocalDate.now());
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // 28 half-hour slots cover 8:00 AM to 10:00 PM: (22 - 8) x 2 = 28. That is one slot for
        // each key ClubServer.timeSlots writes across the opening hours.
        assertEquals(28, slots.getAdapter().getItemCount());
        assertEquals("8:00 AM", text(row(slots, 0), R.id.from_start_time));
        assertEquals("9:30 PM until 10:00 PM", text(row(slots, 27), R.id.from_start_time) + " " + text(row(slots, 27), R.id.to_end_time));
        time.findViewById(R.id.btn_booknow).performClick();
        assertEquals("Please select booking time", ShadowToast.getTextOfLatestToast());

        // Tapping 8:00 and then 9:00 would leave 8:30 out of the run, so 9:00 is not taken.
        BookingTest.slot(slots, "8:00 AM").performClick();
        BookingTest.slot(slots, "9:00 AM").performClick();
        assertFalse(chosen(slots, "9:00 AM"));
        BookingTest.slot(slots, "8:30 AM").performClick();
        BookingTest.slot(slots, "9:00 AM").performClick();
        assertTrue(chosen(slots, "8:30 AM") && chosen(slots, "9:00 AM"));
        BookingTest.slot(slots, "9:30 AM").performClick();
        BookingTest.slot(slots, "9:00 AM").performClick();
        assertTrue(chosen(slots, "9:00 AM"));
        time.findViewById(R.id.btn_booknow).performClick();
        // Today's first slot starts at 8:00 AM, so only a run before 8:00 still has the chosen
        // times ahead of now and reaches court choice; later in the day the app refuses them with
        // a toast.
        if (LocalTime.now().isBefore(LocalTime.of(8, 0))) {
            next(time, ActivitySelectSubFacV2.class);
        } else {
            assertEquals("Selected time has passed current time", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void earlierScreensFillGapsAndAskForACourt() {
        login("alice", "alice123");
        LocalDate day = LocalDate.now().plusDays(2);
        ActivityController<ActivitySelectBookingTime> list = EarlierBookingTest.timeList(day);
        ActivitySelectBookingTime time = list.get();
        time.findViewById(R.id.btn_booknow).performClick();
        assertEquals("Please select booking time", ShadowToast.getTextOfLatestToast());
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // Only 9:00 and 10:30 are tapped. The screen fills in the 9:30 and 10:00 slots between
        // them, so the summary below runs from 9:00 AM to 11:00 AM, where the 10:30 slot ends,
        // which is 120 minutes.
        BookingTest.slot(slots, "9:00 AM").performClick();
        BookingTest.slot(slots, "10:30 AM").performClick();
        time.findViewById(R.id.btn_booknow).performClick();
        ActivitySelectSubFacV2 chips = next(time, ActivitySelectSubFacV2.class);
        BookingTest.loaded();
        chips.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Please select court references", ShadowToast.getTextOfLatestToast());
        BookingTest.chip(chips.findViewById(R.id.chipgroup), "Court 2").performClick();
        chips.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Court 2|" + day + "|9:00 AM-11:00 AM|120 minutes", BookingTest.summary(next(chips, ActivityBookingSummary.class)));

        list.destroy();
        ActivitySelectSubFac court = EarlierBookingTest.courtButtons(day);
        // On the older court screen the Court 1 tap still counts as no selection, so next gives
        // the same prompt as an empty choice.
        EarlierBookingTest.button(court.findViewById(R.id.button_area), "Court 1").performClick();
        court.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Please select court references", ShadowToast.getTextOfLatestToast());
    }

    /** The screens' loads are held back, as on a slow network: a list changes only when its load is shown. */
    @Test
    public void listsChangeWhenTheirLoadIsShown() throws Exception {
        MainActivity main = login("alice", "alice123");
        // AsyncTask background work is queued on this executor and runs only when worker.runAll()
        // is called.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Intent i = new Intent(main, ActivitySelectBookingTimeV2.class).putExtra("_selectedFacName", "Badminton Hall").putExtra("_selectedFacID", "BAD")
                .putExtra("_coverPhoto", "").putExtra("_selectedDate", LocalDate.now().plusDays(1).toString()).putExtra("facilitytypeID", "2");
        RecyclerView slots = Robolectric.buildActivity(ActivitySelectBookingTimeV2.class, i).setup().get().findViewById(R.id.time_hour_lists);
        // runAll does the background part, but its result still waits on the paused main looper.
        // So the adapter stays empty here and has its 28 rows only after BookingTest.loaded().
        worker.runAll();
        assertEquals(0, slots.getAdapter().getItemCount());
        BookingTest.loaded();
        assertEquals(28, slots.getAdapter().getItemCount());

        menu(main, "Reservation");
        waitFor(() -> main.fm.findFragmentById(R.id.container) instanceof FragmentReservation);
        View screen = main.fm.findFragmentById(R.id.container).getView();
        RecyclerView list = screen.findViewById(R.id.frag_reservation_type);
        worker.runAll();
        assertEquals(0, list.getAdapter().getItemCount());
        // The server is stopped after the load's background part has run, so the rows that appear
        // next come from that reply and not from a later request.
        stopServer();
        waitFor(() -> screen.findViewById(R.id.book_new_button).hasOnClickListeners());
        assertEquals(2, list.getAdapter().getItemCount());
        screen.findViewById(R.id.book_new_button).performClick();
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview)).getAdapter().getCount());
        startServer();
    }

    private static String card(View s) {
        return text(s, R.id.fac_name_upcoming) + "|" + text(s, R.id.date_upcoming) + "|" + text(s, R.id.time_upcoming) + "|"
                + text(s, R.id.subfac_upcoming) + "|" + text(s, R.id.status_upcoming);
    }
}
