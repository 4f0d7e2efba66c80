/*
 * Checks push handling in three parts. Topic subscriptions are made with the registration token
 * and the choice survives a restart. A pushed message raises a dialog, which offers View only when
 * the message names an item. PushActivity logs a push's extras. token reads the saved registration
 * token. subscriptions switches the top ParentActivity to MapListActivity kind 3 and returns that
 * list's dump.
 */
package com.lanreno.universal.template.data;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.activities.MapListActivity;
import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.activities.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import device.Device;
import device.DeviceRunner;
import push.PushMessaging;

@RunWith(DeviceRunner.class)
public class MessageReceivingServiceTest {
    /**
     * The topic ARN expected in the push stub's subscription set for the token after News is
     * chosen.
     */
    private static final String NEWS = "arn:aws:sns:us-east-1:000000000000:sample-news";

    private static String token() {
        return MessageReceivingService.savedValues.getString("registration_token", null);
    }

    private static String subscriptions() {
        ((ParentActivity) Device.top()).switchToFragment(MapListActivity.newInstance(3), false);
        Device.settle();
        return Device.screen();
    }

    @Test
    public void topicsAreSubscribedWithTheRegisteredTokenAndStayChosenAfterARestart() throws Exception {
        Sample.start();
        assertFalse(token().isEmpty());
        assertShows(subscriptions(), "- Events\n  - News\n");

        // A tap toggles the topic: chosen topics gain a check mark prefix, and the tap below on
        // that marked label unsubscribes again.
        assertShows(Sample.tap("News"), "- Events\n  - \u2714 News\n");
        assertEquals(Collections.singleton(NEWS), PushMessaging.subscriptions(token()));

        // After the restart the check mark is still there, so the choice was saved and not just
        // held on screen.
        Sample.restart();
        assertShows(subscriptions(), "- Events\n  - \u2714 News\n");
        Sample.tap("\u2714 News");
        assertTrue(PushMessaging.subscriptions(token()).isEmpty());
        Sample.restart();
        assertShows(subscriptions(), "- Events\n  - News\n");
    }

    @Test
    public void aMessageAboutAnItemOffersToViewIt() throws Exception {
        Sample.start();

        // The second argument is the item id that the message refers to, and null means the
        // message has none.
        Device.push("Doors open in five minutes", "it-keynote");
        Device.settle();
        assertShows(Device.screen(), "-- dialog\n  Notification\n  Doors open in five minutes\n  (Dismiss)\n  (View)\n");

        assertShows(Sample.tap("View"), "  Opening Keynote\n");
    }

    @Test
    public void aMessageWithoutAnItemCanOnlyBeDismissed() throws Exception {
        Sample.start();

        Device.push("Welcome to the conference", null);
        Device.settle();
        String screen = Device.screen();
        assertShows(screen, "  Welcome to the conference\n  (Dismiss)\n");
        assertFalse(screen, screen.contains("(View)"));
        // After Dismiss the dialog, with its Notification title, is gone from the screen.
        assertFalse(Sample.tap("Dismiss").contains("Notification"));
    }

    @Test
    public void aPushedAlertsExtrasGoToTheLog() throws Exception {
        Sample.start();

        Device.top().startActivity(new Intent(Device.top(), PushActivity.class).putExtra("alert", "Keynote moved"));
        Device.settle();

        String tag = PushActivity.class.getName();
        // The entries are checked by position, 1 and 2. A log call added earlier under this tag
        // would shift them.
        assertEquals("Got Push here! Keynote moved", ShadowLog.getLogsForTag(tag).get(1).msg);
        assertEquals("have extra key: alert", ShadowLog.getLogsForTag(tag).get(2).msg);
    }
}
