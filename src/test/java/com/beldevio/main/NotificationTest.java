/*
 * Feeds data messages to the messaging service the way the push service would, then inspects the
 * notification that Robolectric records. push builds a message with title, message, type and id
 * fields, and opens finds the posted notification by its title. opens checks the notification's
 * text and that the first intent started by a tap targets MainActivity. The tests read the second
 * intent to see which screen or which post the tap leads to.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTest {

    /** Hands the service a data message as the push service would, and returns the intents its notification's tap starts. */
    private static Intent[] push(String type, String id) {
        // Type and id are put into the title so each push can be found by a unique title; two
        // pushes with the same type and id would match whichever is found first.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("club@fcm.googleapis.com")
                .addData("title", "Club news " + type + id).addData("message", "Tap to see").addData("type", type).addData("id", id).build());
        return opens("Club news " + type + id);
    }

    private static Intent[] opens(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get() throws NoSuchElementException when no notification with this title was posted,
        // which fails the test.
        Notification n = shadowOf(manager).getAllNotifications().stream()
                .filter(shown -> shadowOf(shown).getContentTitle().toString().equals(title)).findFirst().get();
        assertEquals("Tap to see", shadowOf(n).getContentText().toString());
        // The saved intents are the stack a tap starts; index 0 must be MainActivity, so the main
        // screen sits beneath the target screen.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[0].getComponent().getClassName());
        return opens;
    }

    @Test
    public void postOpensEventAndProfileOpensVouchers() {
        MainActivity main = login("alice", "alice123");
        // For type POST and id 3, the second intent opens the event details screen, which must
        // load that post's title.
        Intent open = push("POST", "3")[1];
        ActivityEventDetails details = Robolectric.buildActivity(ActivityEventDetails.class, open).setup().get();
        waitFor(() -> ((TextView) details.findViewById(R.id.evt_title)).getText().toString().equals("Junior Tennis Clinic"));

        open = push("PROFILE", "")[1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A PROFILE notification brings the running MainActivity forward through
        // FLAG_ACTIVITY_REORDER_TO_FRONT instead of starting a new one, which is why the test
        // delivers it through onNewIntent.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        main.onNewIntent(open);
        // The main looper is idled before the container is checked, so any work posted by the new
        // intent has run.
        shadowOf(Looper.getMainLooper()).idle();
        // fm is read directly from the activity; after the intent, the container must hold
        // FragmentVoucher and the title must read Voucher.
        assertTrue(main.fm.findFragmentById(R.id.container) instanceof FragmentVoucher);
        assertEquals("Voucher", main.getTitle().toString());
    }

    @Test
    public void eachNotificationOpensItsOwnPostAndOneWithoutTypeShows() {
        push("POST", "3");
        push("POST", "1");
        // Each notification keeps its own id extra, so the push for post 1 does not overwrite the
        // intent of the earlier push for post 3.
        assertEquals("3", opens("Club news POST3")[1].getStringExtra("id"));
        assertEquals("1", opens("Club news POST1")[1].getStringExtra("id"));
        // A message with no type must still post a notification with the expected title and text;
        // opens checks these without using the intents.
        push(null, "");
    }
}
