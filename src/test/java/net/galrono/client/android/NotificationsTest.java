/*
 * Robolectric tests of the app's notification manager, run against the system NotificationManager
 * of an app launched through AppHost. The launch stores one generated channel id per CHANNEL_KEYS
 * entry in preferences, and the tests read these ids back through channelId. Channels only exist
 * after createChannels has been called, as the core would do it. With the channels in place, the
 * tests check the channels, the chat and missed-call notifications posted under them with their
 * tap and action intents, and the static helper that sums unread counters.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12: notification channels, chat and missed-call notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Preference keys in the order chat, journal, call, foreground call and call push. Each key is
     * also the prefix of the id stored under it, and channelId indexes this array, so index 0 is
     * chat and index 4 is the ringing-call channel.
     */
    private static final String[] CHANNEL_KEYS = {
            "galrono_notification_channel_chat_",
            "galrono_notification_channel_journal_",
            "galrono_notification_channel_call_",
            "galrono_notification_channel_foreground_call_",
            "galrono_notification_channel_foreground_call_push_"};
    private GalronoNotificationManager notifications;
    private NotificationManager notificationManager;

    @Before
    public void launch() {
        // The launch writes the channel id preferences, so they can be read before any channel is
        // made.
        notifications = AppHost.launch().get().galronoNotificationManager;
        notificationManager = AppHost.app().getSystemService(NotificationManager.class);
    }

    /** What the core does at its start. */
    private void createChannels() {
        notifications.createChatNotificationChannel("Chat", "Messages");
        notifications.createJournalNotificationChannel("Journal", "Missed calls");
        notifications.createCallNotificationChannel("Call", "Calls");
        notifications.createForegroundCallNotificationChannel("Foreground call", "Calls in progress");
        notifications.createForegroundCallPushNotificationChannel("Incoming call", "Ringing calls");
    }

    /**
     * Yields null when the key was never stored, so a later matches call on it throws a
     * NullPointerException instead of failing an assertion.
     */
    private static String channelId(int key) {
        return AppHost.prefs().getString(CHANNEL_KEYS[key], null);
    }

    @Test
    public void newChannelIdsAndTheChannelsUnderThem() {
        // a fresh install gets new ids at launch, and the core is asked to make the channels
        assertTrue(AppHost.prefs().getBoolean("reinitializeNotificationChannels", false));
        // Only the chat id is checked before the channels exist. An id has the form key plus five
        // lowercase letters or digits, for example the chat key followed by a1b2c.
        assertTrue(channelId(0).matches(CHANNEL_KEYS[0] + "[0-9a-z]{5}"));
        createChannels();

        // The names follow CHANNEL_KEYS order, just as createChannels passes them.
        String[] names = {"Chat", "Journal", "Call", "Foreground call", "Incoming call"};
        for (int key = 0; key < CHANNEL_KEYS.length; key++) {
            assertTrue(channelId(key).matches(CHANNEL_KEYS[key] + "[0-9a-z]{5}"));
            assertEquals(names[key], notificationManager.getNotificationChannel(channelId(key)).getName());
        }
        // Only the call-push channel is checked for high importance and vibration.
        NotificationChannel callPush = notificationManager.getNotificationChannel(channelId(4));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, callPush.getImportance());
        assertTrue(callPush.shouldVibrate());

        // new ids drop the old channels
        String chatId = channelId(0);
        // The method is private, so it is reached by reflection. It stores new ids and deletes the
        // channels under the old ids, which leaves no channel at all.
        ReflectionHelpers.callInstanceMethod(notifications, "reinitializeNotificationChannelIds");
        assertNotEquals(chatId, channelId(0));
        assertTrue(notificationManager.getNotificationChannels().isEmpty());

        // The channels are made again under the new ids, so the removal below is checked against
        // the ids now in use.
        createChannels();
        notifications.removeAllNotificationChannels();
        assertTrue(notificationManager.getNotificationChannels().isEmpty());
    }

    @Test
    public void chatAndMissedCallNotificationsArePostedAndCancelledByConversation() throws Exception {
        createChannels();
        // This call is static and takes the context directly. The two false flags are not examined
        // in this test.
        GalronoNotificationManager.showChatNotification(AppHost.app(), "Alice", "hi", "alice@x", false, false);
        // a caller known only by number
        notifications.showMissedCallNotification("Missed call", "+48601555123 called", "+48601555123", "+48601555123", "Call back");

        // Notifications are looked up by the String.hashCode of the conversation id, and the
        // cancel calls below use that same id.
        Notification chat = shadowOf(notificationManager).getNotification("alice@x".hashCode());
        assertEquals(channelId(0), chat.getChannelId());
        // The shadow returns the Intent saved inside the PendingIntent, so the tap payload can be
        // read without sending it.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals("chatnotificationtap", tap.getStringExtra("type"));
        assertEquals("alice@x", tap.getStringExtra("chatId"));
        Notification missed = shadowOf(notificationManager).getNotification("+48601555123".hashCode());
        assertEquals(channelId(1), missed.getChannelId());
        // The first action is the call-back button. Its intent carries the number, while a tap on
        // the body sends a different type.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        assertEquals("missedcallcallbacknotificationtap", callBack.getStringExtra("type"));
        assertEquals("+48601555123", callBack.getStringExtra("missedCallPhone"));
        assertEquals("missedcallnotificationtap", shadowOf(missed.contentIntent).getSavedIntent().getStringExtra("type"));

        // Cancelling by the same keys used for posting removes both notifications.
        notifications.cancelChatNotification("alice@x");
        notifications.cancelMissedCallNotification("+48601555123");
        assertNull(shadowOf(notificationManager).getNotification("alice@x".hashCode()));
        assertNull(shadowOf(notificationManager).getNotification("+48601555123".hashCode()));
    }

    @Test
    public void unreadMessagesSumSkipsWhatIsNoNumber() throws Exception {
        // The sum is 2 from a, plus 3 parsed from the string in b, giving 5; the x in c is not a
        // number and adds nothing. An empty object gives 0.
        assertEquals(5, GalronoNotificationManager.unreadMessagesSum(new JSONObject("{\"a\":2,\"b\":\"3\",\"c\":\"x\"}")));
        assertEquals(0, GalronoNotificationManager.unreadMessagesSum(new JSONObject()));
    }
}
