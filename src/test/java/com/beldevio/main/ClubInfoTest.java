/*
 * Checks the club information screens as a guest: amenity and bye-law lists that open web pages,
 * the About Us text, and the contact form's field checks before it posts. openPage verifies each
 * page three ways: the row text in the list, the web screen's title and loaded URL, and the page
 * body fetched straight from that URL.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;

public class ClubInfoTest extends AppTest {

    private static void openPage(MainActivity main, String menuRow, int listId, int row, String title, String url) throws Exception {
        menu(main, menuRow);
        ListView list = main.findViewById(listId);
        // Waits until the list has laid out more than row children, so row must be a shown index
        // and not just an adapter position.
        waitFor(() -> list.getChildCount() > row);
        assertEquals(title, ((TextView) list.getChildAt(row)).getText().toString());
        list.getChildAt(row).performClick();
        ActivityWebPage page = next(main, ActivityWebPage.class);
        assertEquals(title, page.getTitle().toString());
        // Robolectric's WebView shadow records the last URL it was asked to load instead of
        // rendering it, so the page content is fetched separately below.
        String loaded = shadowOf((WebView) page.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertEquals(url, loaded);
        // Reads the page over the network from the test server and expects an h2 heading equal to
        // the title; the bytes are decoded with the platform default charset.
        assertTrue(new String(new URL(loaded).openStream().readAllBytes()).contains("<h2>" + title + "</h2>"));
    }

    @Test
    public void amenitiesAndByeLawsOpenTheirPages() throws Exception {
        MainActivity main = guest();
        // Row index 2 is the third amenity.
        openPage(main, "Club Amenities", R.id.amenities_listing, 2, "Grand Ballroom", "http://127.0.0.1:8089/pages/amenities/3.html");
        openPage(main, "Club Bye-Laws", R.id.byelaw_listing, 0, "Membership", "http://127.0.0.1:8089/pages/byelaws/1.html");
    }

    @Test
    public void aboutUsShowsTheClubText() {
        MainActivity main = guest();
        menu(main, "About Us");
        assertEquals("About Us", main.getTitle().toString());
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // exactly one view under the container must hold the about text.
        main.findViewById(R.id.container).findViewsWithText(found, main.getString(R.string.about_us_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void contactFormNeedsNameAndPhoneThenReachesTheServer() {
        MainActivity main = guest();
        menu(main, "Contact Us");
        ((EditText) main.findViewById(R.id.contact_message)).setText("Is the pool open on Sunday?");
        // With only the message filled in, the name is reported first, before the phone.
        main.findViewById(R.id.submit_form_btn).performClick();
        assertEquals("Please fill your name", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.contact_name)).setText("Alice Tan");
        main.findViewById(R.id.submit_form_btn).performClick();
        assertEquals("Please fill your contact number", ShadowToast.getTextOfLatestToast());
        // After the missing-phone toast, focus is expected on the phone field.
        assertTrue(main.findViewById(R.id.contact_phone).hasFocus());

        ((EditText) main.findViewById(R.id.contact_phone)).setText("0128887766");
        main.findViewById(R.id.submit_form_btn).performClick();
        // Checks for null first, since no dialog may exist yet while the form is posting.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Enquiry Submitted", ((TextView) result.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Thank you, Alice Tan. Your enquiry (ref. C1) has been received.",
                ((TextView) result.findViewById(R.id.dialog_message)).getText().toString());
        // A successful submit is expected to clear the name field.
        assertEquals("", ((EditText) main.findViewById(R.id.contact_name)).getText().toString());
    }
}
