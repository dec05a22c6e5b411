/*
 * Tests the voucher screen's two tabs, the page a voucher opens, and a refused session. tab()
 * clicks a tab and waits until the pager shows that page with rows laid out. text() then reads
 * rows by child index, which matches list order only while no row has been scrolled off.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;

public class VoucherTest extends AppTest {

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static RecyclerView tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.voucher_tabs)).getTabAt(position).view.performClick();
        ViewPager pager = main.findViewById(R.id.voucher_pager);
        // The one-element array lets the lambda hand back the list it found.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> pager.getCurrentItem() == position && (list[0] = pager.getChildAt(position).findViewById(R.id.recycler_view)) != null
                && list[0].getChildCount() > 0);
        return list[0];
    }

    @Test
    public void newVoucherOpensItsPage() throws Exception {
        MainActivity main = login("alice", "alice123");
        menu(main, "Voucher");
        RecyclerView list = tab(main, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Free Drink", text(list, 0, R.id.title));
        // Valid-until dates are offsets from today, shown with a 12-hour time.
        assertEquals("Valid until " + LocalDate.now().plusDays(30) + " 11:59 PM", text(list, 0, R.id.datetime));
        assertEquals("Valid until " + LocalDate.now().plusDays(60) + " 12:30 PM", text(list, 1, R.id.datetime));

        list.getChildAt(0).performClick();
        ActivityWebPage page = next(main, ActivityWebPage.class);
        assertEquals("Voucher", page.getTitle().toString());
        // The shadow WebView records the URL without rendering it, so the test fetches the page
        // from the server itself.
        String url = shadowOf((WebView) page.findViewById(R.id.web_page)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes());
            // The code joins the member ID and the voucher ID, as ClubServer.voucherView builds
            // it; on failure the page text is printed as the message.
            assertTrue(html, html.contains("Free Drink") && html.contains("SC0001-1") && html.contains("NEW"));
        }
    }

    @Test
    public void usedTabShowsRedemptionAndExpiry() {
        MainActivity main = login("alice", "alice123");
        menu(main, "Voucher");
        // The used tab lists expired and redeemed vouchers, earliest valid-until first. Court
        // Hour, which expired three days ago, comes before Birthday Cake, which is valid for 20
        // more days.
        RecyclerView list = tab(main, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Court Hour", text(list, 0, R.id.title));
        assertEquals("EXPIRED", text(list, 0, R.id.status));
        // An expired voucher was never redeemed, so its redeemed-by line is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.redeemed_by).getVisibility());
        assertEquals("Valid until " + LocalDate.now().minusDays(3) + " 11:59 PM", text(list, 0, R.id.datetime));
        assertEquals("Birthday Cake", text(list, 1, R.id.title));
        assertEquals("USED (" + LocalDate.now().minusDays(4) + " 12:15 PM)", text(list, 1, R.id.status));
        assertEquals("Redeemed By: Front Desk (Siti)", text(list, 1, R.id.redeemed_by));
        assertEquals("Valid until " + LocalDate.now().plusDays(20) + " 12:30 PM", text(list, 1, R.id.datetime));
    }

    @Test
    public void refusedSessionShowsServerMessageAndNoVouchers() {
        MainActivity main = login("bernard", "bernard123");
        appDb()
                .execSQL("UPDATE mst_user_setting SET session_id = 'expired'");
        menu(main, "Voucher");
        waitFor(() -> "Session expired. Please log in again".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = ((ViewPager) main.findViewById(R.id.voucher_pager)).getChildAt(0).findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
