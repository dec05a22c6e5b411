/*
 * Drives the booking screens end to end under Robolectric: reservation list, category sheet,
 * facility list, calendar, time slots, court chips and the summary. Its static helpers find rows,
 * slots, chips and dialog texts by their shown text, and EarlierBookingTest reuses them.
 * timeScreen walks the screens in the order the app opens them and calls loaded after each screen
 * that fetches data, because the lists fill asynchronously. The assertions expect Court 1 to show
 * as reserved, and expect a second submit of the same booking to be refused.
 */
package com.beldevio.main;

import static com.beldevio.main.ReservationTest.dialogButton;
import static com.beldevio.main.ReservationTest.row;
import static com.beldevio.main.ReservationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDate;

/**
 * The touch helpers aim at coordinates taken from laid-out views, so the tests run on a fixed 411
 * by 891 dp screen.
 */
@Config(qualifiers = "w411dp-h891dp")
public class BookingTest extends AppTest {

    /** From the reservation screen through "New Booking", the category sheet, the facility list and the calendar to the time slots. */
    static ActivitySelectBookingTimeV2 timeScreen(MainActivity main, String category, String facility, LocalDate day) {
        permissionsGranted();
        ReservationTest.reservations(main).findViewById(R.id.book_new_button).performClick();
        // Polls until the newest dialog is the bottom sheet that holds the category list; read any
        // earlier, it could be another dialog or a sheet with no list yet.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview) != null);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview);
        // Each item is compared with the category string, so the items must equal the shown names;
        // the loop does not stop at a match, so every equal row is clicked, with getView building
        // a row view for the click and the position doubling as the id.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (sheet.getAdapter().getItem(i).equals(category)) sheet.performItemClick(sheet.getAdapter().getView(i, null, sheet), i, i);
        }
        // next is used to obtain the facility-list activity that the category click started.
        ActivityReservationType type = next(main, ActivityReservationType.class);
        RecyclerView facilities = type.findViewById(R.id.content_list);
        // The facility rows arrive from the server, so the titles are scanned only once the
        // adapter holds at least one item.
        waitFor(() -> facilities.getAdapter().getItemCount() > 0);
        for (int i = 0; i < facilities.getAdapter().getItemCount(); i++) {
            if (text(row(facilities, i), R.id.item_title).equals(facility)) row(facilities, i).performClick();
        }
        ActivitySelectDate date = next(type, ActivitySelectDate.class);
        loaded();
        // pickDay is given the whole calendar view and searches its tree for the month view to
        // tap.
        pickDay(date.findViewById(R.id.calendarView), day);
        date.findViewById(R.id.date_nextbtn).performClick();
        ActivitySelectBookingTimeV2 time = next(date, ActivitySelectBookingTimeV2.class);
        loaded();
        return time;
    }

    /** Waits for the screen's loading spinner to go. */
    static void loaded() {
        // Only the newest dialog is checked, so the wait ends as soon as whichever dialog opened
        // last is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the day in the calendar's month view, as a finger does. */
    static void pickDay(View v, LocalDate day) {
        // Recurses through every descendant; a ViewGroup is only searched, never tapped itself, so
        // just the leaf month views are tested below.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickDay(((ViewGroup) v).getChildAt(i), day);
        } else if (v.getClass().getSimpleName().equals("SimpleMonthView") && (int) ReflectionHelpers.getField(v, "mYear") == day.getYear()
                && (int) ReflectionHelpers.getField(v, "mMonth") == day.getMonthValue() - 1) {
            Rect r = new Rect();
            // getBoundsForDay fills r with that day's cell rectangle, and both touch events land
            // on its centre.
            ReflectionHelpers.callInstanceMethod(v, "getBoundsForDay", ClassParameter.from(int.class, day.getDayOfMonth()), ClassParameter.from(Rect.class, r));
            long t = SystemClock.uptimeMillis();
            // A down and an up at the same point, sharing downTime t and 50 ms apart, make a plain
            // tap that the month view takes as choosing that day.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        }
    }

    /** The time-slot row that starts at the given time ("9:00 AM"). */
    static View slot(RecyclerView list, String start) {
        // Returns the first row whose start-time text equals start exactly, so "9:00 AM" does not
        // match "09:00 AM".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), R.id.from_start_time).equals(start)) return row(list, i);
        }
        // Failing with the missing time names the slot that the server did not list.
        throw new AssertionError("no slot " + start);
    }

    /** A text of the newest dialog, "" while another dialog is on top. */
    static String dialogText(int id) {
        TextView v = ShadowDialog.getLatestDialog().findViewById(id);
        // When the newest dialog lacks the view, "" is returned, so callers waiting for a title
        // keep polling instead of crashing.
        return v == null ? "" : v.getText().toString();
    }

    /**
     * Matches by prefix, so "Court 1" finds the chip whose text is "Court 1 (R) "; the first match
     * wins, and every child is cast to TextView.
     */
    static View chip(ChipGroup chips, String title) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().startsWith(title)) return chips.getChildAt(i);
        }
        throw new AssertionError("no court " + title);
    }

    /**
     * Joins five summary fields as "court|date|start-end|minutes", for example "Court 2|<day>|9:00
     * AM-10:00 AM|60 minutes"; the decor view lets text search the whole window.
     */
    static String summary(ActivityBookingSummary s) {
        View v = s.getWindow().getDecorView();
        return text(v, R.id.selected_sub) + "|" + text(v, R.id.selected_date) + "|" + text(v, R.id.selected_s_time) + "-"
                + text(v, R.id.selected_e_time) + "|" + text(v, R.id.selected_mins);
    }

    /**
     * Books a court, then submits the same booking again and expects a refusal, and finally finds
     * the booking confirmed in the reservation list.
     */
    @Test
    public void booksACourtThatIsThenTaken() {
        MainActivity main = login("alice", "alice123");
        LocalDate day = LocalDate.now().plusDays(2);
        ActivitySelectBookingTimeV2 time = timeScreen(main, "Tennis", "Tennis Courts", day);
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // Picking the 9:00 and 9:30 half-hour slots gives 9:00 to 10:00: the range ends 30 minutes
        // after the last start, 9:30 + 30 = 10:00, hence the 60 minutes asserted below.
        slot(slots, "9:00 AM").performClick();
        slot(slots, "9:30 AM").performClick();
        time.findViewById(R.id.btn_booknow).performClick();

        ActivitySelectSubFacV2 court = next(time, ActivitySelectSubFacV2.class);
        loaded();
        ChipGroup chips = court.findViewById(R.id.chipgroup);
        // The reserved court's label carries "(R) " with a trailing space, and the exact string is
        // asserted.
        assertEquals("Court 1 (R) ", ((TextView) chip(chips, "Court 1")).getText().toString());
        chip(chips, "Court 2").performClick();
        court.findViewById(R.id.subfac_nextbtn).performClick();

        ActivityBookingSummary summary = next(court, ActivityBookingSummary.class);
        assertEquals("Court 2|" + day + "|9:00 AM-10:00 AM|60 minutes", summary(summary));
        ((EditText) summary.findViewById(R.id.edit_pax)).setText("2");
        ((EditText) summary.findViewById(R.id.edit_remarks)).setText("Singles");
        summary.findViewById(R.id.btn_booknow).performClick();
        // The first OK confirms the booking; the second dismisses the "Reservation Submitted"
        // dialog, after which the main screen is started.
        dialogButton(R.id.ok_btn);
        waitFor(() -> dialogText(R.id.dialog_title).equals("Reservation Submitted"));
        dialogButton(R.id.ok_btn);
        MainActivity back = next(summary, MainActivity.class);

        // Pressing Book Now on the same summary again resends the identical booking; the refusal
        // quotes the first booking's 09:00 - 10:00 range in 24-hour form.
        summary.findViewById(R.id.btn_booknow).performClick();
        dialogButton(R.id.ok_btn);
        waitFor(() -> dialogText(R.id.dialog_title).equals("Reservation Fail"));
        assertEquals("Court 2 is not available: Reserved 09:00 - 10:00", dialogText(R.id.dialog_message));

        View list = ReservationTest.reservations(back);
        // The new booking is expected as the first row of the returned main screen's reservation
        // list, already CONFIRMED.
        View booked = row(list.findViewById(R.id.frag_reservation_type), 0);
        assertEquals("Tennis Courts|" + day + "|9:00 AM - 10:00 AM|Court 2|CONFIRMED", text(booked, R.id.reserved_name) + "|"
                + text(booked, R.id.reserved_date) + "|" + text(booked, R.id.reserved_time) + "|" + text(booked, R.id.reserved_sub_fac) + "|"
                + text(booked, R.id.reserved_status));
    }

    @Test
    public void listsTheOpenCourtsOnceAfterComingBack() {
        login("alice", "alice123");
        // Opens the date screen directly with hand-built extras, so no facility list is involved.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySelectDate.class).putExtra("facilitytypeID", "1").putExtra("_facname", "Tennis Courts")
                .putExtra("_faccode", "TEN").putExtra("_coverPhoto", "").putExtra("_startday", "0").putExtra("_endday", "14");
        ActivityController<ActivitySelectDate> date = Robolectric.buildActivity(ActivitySelectDate.class, i).setup();
        loaded();
        // A full stop-and-restart cycle makes the screen load again; the whole message is compared
        // afterwards, so a court listed twice would fail it.
        date.pause().stop().restart().start().resume();
        loaded();
        date.get().findViewById(R.id.fac_info_btn_date).performClick();
        // The message starts with a newline and ends each line with one; only Court 3 is listed
        // for these extras.
        assertEquals("\nName : Court 3\nDays : Sat,Sun\nFrom : 08:00:00 to 10:00:00\n", dialogText(R.id.dialogmessage));
    }

    @Test
    public void sendsAnEnquiryForAFunctionRoom() {
        LocalDate day = LocalDate.now().plusDays(3);
        // A function room goes from the time list straight to the summary, with no court screen in
        // between.
        ActivitySelectBookingTimeV2 time = timeScreen(login("bernard", "bernard123"), "Function Rooms", "Grand Ballroom", day);
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // Three half-hour picks from 7:00 PM give 7:00 to 8:30 PM: 8:00 + 30 minutes, 90 minutes
        // in all.
        slot(slots, "7:00 PM").performClick();
        slot(slots, "7:30 PM").performClick();
        slot(slots, "8:00 PM").performClick();
        time.findViewById(R.id.btn_booknow).performClick();

        ActivityBookingSummary summary = next(time, ActivityBookingSummary.class);
        assertEquals("Grand Ballroom|" + day + "|7:00 PM-8:30 PM|90 minutes", summary(summary));
        // No confirm dialog is answered here; the enquiry result dialog is awaited directly.
        summary.findViewById(R.id.btn_booknow).performClick();
        waitFor(() -> dialogText(R.id.dialog_title).equals("Enquiry Submitted"));
        // The message gives the range in 24-hour form, 19:00 - 20:30, and only its start is
        // checked.
        assertTrue(dialogText(R.id.dialog_message).startsWith("Your enquiry for Grand Ballroom on " + day + " 19:00 - 20:30 has been sent."));
    }
}
