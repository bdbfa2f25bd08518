/*
 * Robolectric tests of incoming pushes while the app runs. AppHost.receivePush hands a payload to
 * the messaging service, and the tests then inspect posted notifications, preference counters and
 * the core calls AppHost records. Setup turns the connection service preference off, so a call
 * push shows the shared call-push notification unless a test turns that preference back on.
 * Because PcConnectionService is reached through static methods, the connections it holds are
 * cleared after every test. The tests cover call, dial and hangup counting, do-not-disturb, chat
 * and seen bookkeeping with the badge, unpair while paused, token refresh, encrypted or bad
 * payloads, and how a chat's conversation and text are chosen.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 3 to 7 and the push token of job 19: pushes from Firebase with the app running.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * All call pushes post under this single id, so a newer call-push notification replaces the
     * older one.
     */
    private static final int CALL_PUSH = GalronoNotificationManager.S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID;
    private ActivityController<MainActivity> controller;
    private NotificationManager notificationManager;

    @Before
    public void launch() {
        controller = AppHost.launch();
        notificationManager = AppHost.app().getSystemService(NotificationManager.class);
        // commit writes synchronously, so the very first push already reads false.
        AppHost.prefs().edit().putBoolean("useConnectionService", false).commit();
    }

    @After
    public void dropConnections() {
        PcConnectionService.cleanupConnections();
    }

    private Notification notification(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * getCharSequence returns null for an absent extra, and toString on it then throws a
     * NullPointerException.
     */
    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void aCallPushWithoutTelecomShowsTheCallPushNotification() {
        // The core receives the call id and number. The count of in-flight call pushes goes from 0
        // to 1.
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c1\",\"number\":\"100\"}");

        assertEquals("Incoming Call", text(notification(CALL_PUSH), Notification.EXTRA_TITLE));
        assertEquals("100", text(notification(CALL_PUSH), Notification.EXTRA_TEXT));
        assertEquals(1, AppHost.prefs().getInt("inFlightCallPushCount", 0));
        assertEquals(Arrays.asList("onCallPushReceived(c1, 100)"), AppHost.coreCalls());
    }

    @Test
    public void doNotDisturbDropsCallPushesButNotDialsOrCallsItLetsThrough() {
        // With a priority-only filter and no calls category allowed, a call push posts nothing and
        // never reaches the core. A dial push is shown anyway. After policy access is granted and
        // a policy letting calls through is set, c3 reaches the core, and c1 is missing from the
        // expected core calls.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c1\",\"number\":\"100\"}");
        assertNull(notification(CALL_PUSH));

        AppHost.receivePush("{\"event\":\"dial\",\"callId\":\"c2\",\"number\":\"200\"}");
        assertNotNull(notification(CALL_PUSH));

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        notificationManager.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, 0, 0));
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c3\",\"number\":\"300\"}");

        assertEquals(Arrays.asList("onCallPushReceived(c2, 200)", "onCallPushReceived(c3, 300)"), AppHost.coreCalls());
    }

    @Test
    public void hangupPushesCountDownAndEndTheCall() {
        // Two calls raise the count to 2, and each hangup lowers it by one. The notification stays
        // at 2 to 1 and is cancelled at 1 to 0.
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c1\",\"number\":\"100\"}");
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c2\",\"number\":\"200\"}");
        AppHost.receivePush("{\"event\":\"hangup\",\"callId\":\"c1\"}");
        assertEquals(1, AppHost.prefs().getInt("inFlightCallPushCount", -1));
        assertNotNull(notification(CALL_PUSH));
        AppHost.receivePush("{\"event\":\"hangup\",\"callId\":\"c2\"}");
        assertEquals(0, AppHost.prefs().getInt("inFlightCallPushCount", -1));
        assertNull(notification(CALL_PUSH));

        // with Telecom, the call's connection goes too
        AppHost.prefs().edit().putBoolean("useConnectionService", true).commit();
        // The connection service is set up before the push, so the connection made for the call
        // can be looked up by its call id.
        AppHost.connectionService();
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c3\",\"number\":\"300\"}");
        assertNotNull(PcConnectionService.getConnection("c3"));
        // a second call push while one rings is dismissed
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c4\",\"number\":\"400\"}");
        // c4 gets no connection, and the last assertion checks that it never reaches the core
        // either.
        assertNull(PcConnectionService.getConnection("c4"));
        AppHost.receivePush("{\"event\":\"hangup\",\"callId\":\"c3\"}");
        assertNull(PcConnectionService.getConnection("c3"));

        assertTrue(AppHost.coreCalls().containsAll(Arrays.asList(
                "onHangupPushReceived(c1)", "onHangupPushReceived(c2)", "onHangupPushReceived(c3)")));
        assertFalse(AppHost.coreCalls().contains("onCallPushReceived(c4, 400)"));
    }

    @Test
    public void aChatPushNotifiesCountsAndTellsTheCoreWhileActive() throws Exception {
        // The seed gives one conversation 2 unread messages and marks alice@x as seen.
        AppHost.prefs().edit().putString("unreadCounters", "{\"bob@x\":2}")
                .putString("pushedSeenConversations", "{\"alice@x\":true}").commit();

        // One push posts the notification and appends the message with a receive time to
        // pushedMessages. It also sets alice@x's counter from absent to 1 and clears its seen
        // mark. The badge is the sum of all counters, 2 plus 1, which is 3.
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Alice\",\"text\":\"hi\",\"jid\":\"alice@x\"}");

        Notification chat = notification("alice@x".hashCode());
        assertEquals("Alice", text(chat, Notification.EXTRA_TITLE));
        assertEquals("hi", text(chat, Notification.EXTRA_TEXT));
        JSONObject pushed = new JSONArray(AppHost.prefs().getString("pushedMessages", "")).getJSONObject(0);
        assertEquals("hi", pushed.getString("text"));
        assertTrue(pushed.has("timeReceived"));
        JSONObject unread = new JSONObject(AppHost.prefs().getString("unreadCounters", ""));
        assertEquals(1, unread.getInt("alice@x"));
        assertEquals("{}", AppHost.prefs().getString("pushedSeenConversations", ""));
        assertEquals(3, Statics.getBadgeCount());
        assertEquals(Arrays.asList("onChatPushReceived()"), AppHost.coreCalls());

        // While paused, the counter still rises from 1 to 2, but the core gets no second call.
        controller.pause();
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Alice\",\"text\":\"again\",\"jid\":\"alice@x\"}");
        assertEquals(2, new JSONObject(AppHost.prefs().getString("unreadCounters", "")).getInt("alice@x"));
        assertEquals(1, AppHost.coreCalls().size());
    }

    @Test
    public void aSeenPushClearsTheConversation() {
        // The counter starts at 2 and the chat push raises it to 3.
        AppHost.prefs().edit().putString("unreadCounters", "{\"alice@x\":2}").commit();
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Alice\",\"text\":\"hi\",\"jid\":\"alice@x\"}");

        // The seen push cancels the notification and removes the counter key entirely. It also
        // marks the conversation seen and brings the badge to 0. The core hears about both the
        // chat and the seen push.
        AppHost.receivePush("{\"event\":\"pushseen\",\"target\":\"alice@x\"}");

        assertNull(notification("alice@x".hashCode()));
        assertEquals("{}", AppHost.prefs().getString("unreadCounters", ""));
        assertEquals("{\"alice@x\":true}", AppHost.prefs().getString("pushedSeenConversations", ""));
        assertEquals(0, Statics.getBadgeCount());
        assertEquals(Collections.nCopies(2, "onChatPushReceived()"), AppHost.coreCalls());
    }

    @Test
    public void anUnpairPushReachesTheActiveCoreOrIsKept() {
        // An active core is told directly. While paused, the unpairReceived flag is stored and the
        // core gets no second call.
        AppHost.receivePush("{\"event\":\"unpair\"}");
        assertEquals(Arrays.asList("onUnpair()"), AppHost.coreCalls());

        controller.pause();
        AppHost.receivePush("{\"event\":\"unpair\"}");
        assertTrue(AppHost.prefs().getBoolean("unpairReceived", false));
        assertEquals(1, AppHost.coreCalls().size());
    }

    @Test
    public void aNewTokenGoesToTheLoadedCore() {
        // The service is built on its own. The new token goes to the core and is not written to
        // preferences.
        Robolectric.buildService(ClientMessagingService.class).create().get().onNewToken("token-2");
        assertEquals(Arrays.asList("onPushTokenRefresh(token-2)"), AppHost.coreCalls());
        assertFalse(AppHost.prefs().contains("pushToken"));
    }

    @Test
    public void thePushTokenComesFromFirebaseAsTheAppSettingsInitializeIt() {
        // what Android does at app start with the manifest's provider
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.galrono.client.onsite.android.firebaseinitprovider");
        // Setting up the provider initialises the default FirebaseApp from the app's options. The
        // token call passes as long as it does not throw.
        assertEquals("galrono-placeholder", FirebaseApp.getInstance().getOptions().getProjectId());
        Statics.getPushToken();
    }

    @Test
    public void payloadRules() throws Exception {
        // encrypted with the push secret
        AppHost.prefs().edit().putString("pushSecret", "0123456789abcdef").commit();
        // AES in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes of the 16-character secret,
        // produces a payload the service can decrypt.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] chat = "{\"event\":\"chat\",\"name\":\"Alice\",\"text\":\"secret\",\"jid\":\"alice@x\"}".getBytes(StandardCharsets.UTF_8);
        // AppHost.push wraps the raw cipher bytes as the message.
        Robolectric.buildService(ClientMessagingService.class).create().get().onMessageReceived(AppHost.push(cipher.doFinal(chat)));
        assertEquals("secret", text(notification("alice@x".hashCode()), Notification.EXTRA_TEXT));
        // a plain payload does not decrypt and is dropped
        AppHost.receivePush("{\"event\":\"unpair\"}");
        // without "event" nothing happens; an unknown event is logged
        AppHost.prefs().edit().remove("pushSecret").commit();
        AppHost.receivePush("{\"name\":\"Alice\",\"text\":\"no event\",\"jid\":\"alice@x\"}");
        AppHost.receivePush("{\"event\":\"other\"}");

        // Only the encrypted chat reaches the core and pushedMessages. The plain unpair fails
        // decryption, the push without an event does nothing, and the unknown event is only
        // logged.
        assertEquals(Arrays.asList("onChatPushReceived()"), AppHost.coreCalls());
        assertEquals(1, new JSONArray(AppHost.prefs().getString("pushedMessages", "")).length());
        assertTrue(AppHost.logged("Error while decrypting"));
        assertTrue(AppHost.logged("Push message for unknown event \"other\" received."));
    }

    @Test
    public void chatConversationAndTextRules() throws Exception {
        // a group's "target" replaces a "groups/" source, without "/assets"; "source" replaces "jid"
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Bob\",\"group\":\"team\",\"text\":\"hi\",\"eventId:\":\"e1\","
                + "\"jid\":\"j\",\"source\":\"groups/team\",\"target\":\"team@conf/assets\"}");
        // The title is the name, then @, then the group. The conversation comes from the target
        // with its /assets suffix removed, giving team@conf. The eventId: key, colon included, is
        // kept as it was sent.
        assertEquals("Bob@team", text(notification("team@conf".hashCode()), Notification.EXTRA_TITLE));
        assertEquals("e1", new JSONArray(AppHost.prefs().getString("pushedMessages", "")).getJSONObject(0).getString("eventId:"));
        // Without a group, the conversation is the source, not the target.
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Bob\",\"text\":\"hi\",\"source\":\"bob@x\",\"target\":\"me@x\"}");
        assertNotNull(notification("bob@x".hashCode()));

        // a file shows the preference's text for a photo or another file; a group "@g" is appended as it is
        AppHost.prefs().edit().putString("photoPushMessage", "Photo").putString("filePushMessage", "File").commit();
        // The uppercase JPG extension still counts as a photo.
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Al\",\"group\":\"@g\",\"filename\":\"a.JPG\",\"source\":\"al@x\"}");
        assertEquals("Photo", text(notification("al@x".hashCode()), Notification.EXTRA_TEXT));
        assertEquals("Al@g", text(notification("al@x".hashCode()), Notification.EXTRA_TITLE));
        AppHost.receivePush("{\"event\":\"chat\",\"name\":\"Al\",\"filename\":\"a.pdf\",\"source\":\"al@x\"}");
        assertEquals("File", text(notification("al@x".hashCode()), Notification.EXTRA_TEXT));

        // team@conf got one push and al@x got two file pushes, giving 1 and 2.
        JSONObject unread = new JSONObject(AppHost.prefs().getString("unreadCounters", ""));
        assertEquals(1, unread.getInt("team@conf"));
        assertEquals(2, unread.getInt("al@x"));
    }
}
