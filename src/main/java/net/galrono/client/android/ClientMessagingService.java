/*
 * Receives Firebase push messages and turns them into call, chat, read-state and unpair actions.
 * onMessageReceived reads the Base64 "d" field, decrypts it with AES when a "pushSecret"
 * preference is set, flattens the JSON into a string map and dispatches on its "event" value. The
 * process methods share state through the "galronoClient" preferences: pushed chat messages,
 * per-conversation unread counters, seen conversations, an in-flight call push count and the
 * "active" flag, which decides whether native code is notified at once. The static telephony and
 * DND checks decide whether an incoming call push may go ahead.
 */
package net.galrono.client.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientMessagingService extends FirebaseMessagingService {
    /**
     * Created lazily by the first call push handled through the connection service, then reused by
     * this service instance.
     */
    private PhonecallHandler phonecallHandler;

    /**
     * Only formats the sent time in the log line for deprioritized messages.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Maps a Firebase priority constant to a log label; any other value, e.g. 5, becomes
     * "undefined (5)".
     */
    private String remoteMessagePriority(int priority) {
        if (priority == RemoteMessage.PRIORITY_HIGH) {
            return "high (1)";
        } else if (priority == RemoteMessage.PRIORITY_NORMAL) {
            return "normal (2)";
        } else if (priority == RemoteMessage.PRIORITY_UNKNOWN) {
            return "unknown (0)";
        } else {
            return "undefined (" + priority + ")";
        }
    }

    /**
     * Returns false when telephony is not idle or the audio mode is in-call, whatever the event
     * type. DND blocks only events other than "dial": with DND on, a "call" push gives false and a
     * "dial" push gives true.
     */
    public static boolean shouldStartMainActivity(Context context, String eventType) {
        // Start the main activity so the push message can be handled and a ringing call shown
        // Do not start the activity if there is a (native) ringing call

        if (!Statics.isTelephonyIdle(context)) {
            PcLog.d(ClientMessagingService.class, "TelephonyManager state is not idle, avoid starting main activity");
            return false;
        }

        if (Statics.isAudioModeInCall(context)) {
            PcLog.d(ClientMessagingService.class, "AudioMode is inCall, avoid starting main activity");
            return false;
        }

        boolean phoneIsDND = isPhoneDnd(context);
        if (phoneIsDND && !"dial".equals(eventType)) {
            PcLog.d(ClientMessagingService.class, "Phone is in DND mode, avoid starting main activity");
            return false;
        }

        return true;
    }

    /**
     * Both total silence and priority mode count as DND; every other filter, including
     * alarms-only, does not. An exception while reading the filter is logged and gives false.
     */
    public static boolean isPhoneDnd(Context context) {
        boolean phoneIsDND = false;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE /* Total silence */ ||
                interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY /* Priority mode */) {
                phoneIsDND = true;
            }
        } catch (Exception e) {
            PcLog.e(ClientMessagingService.class, "Could not read DND mode", e);
        }

        return phoneIsDND;
    }

    /**
     * Without notification policy access this returns false, even in priority mode. Otherwise it
     * turns the policy's category bits into names, splits them on commas and requires both
     * priority mode and "PRIORITY_CATEGORY_CALLS"; in total-silence mode the result is false even
     * when calls are enabled as a category.
     */
    public static boolean callsAllowedWhileDND(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            return false;
        }
        int filter = notificationManager.getCurrentInterruptionFilter();
        // Calls pass only in priority mode when the policy lets calls through
        NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
        List<String> enabledCategories = Arrays.asList(NotificationManager.Policy.priorityCategoriesToString(
                        policy.priorityCategories
                    ).split(","));
        return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY &&
            enabledCategories.contains("PRIORITY_CATEGORY_CALLS");
    }

    @Override
    public void onNewToken(String token) {
        PcLog.d(this, "Refreshed token");
        try {
            // When the native library cannot be reached, the token is kept in the "pushToken"
            // preference instead.
            GalronoClientNative.onPushTokenRefresh(token);
        } catch (UnsatisfiedLinkError e) {
            PcLog.e(this, "Failed to update push token", e);
            SharedPreferences preferences = this.getSharedPreferences("galronoClient", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pushToken", token);
            editor.apply();
        }
    }

    /**
     * Builds the notification text and conversation id from the payload and shows a chat
     * notification. It then appends the payload with a receive time to "pushedMessages",
     * increments that conversation's unread counter, clears any seen mark for it, sets the badge
     * to the sum of all counters and notifies native code only while the app is active.
     */
    private void processChatPush(SharedPreferences preferences, HashMap<String, String> jsonMap) {
        String eventId = "";
        // the event id may come under either key spelling
        if (jsonMap.containsKey("eventId")) {
            eventId = jsonMap.get("eventId");
        } else if (jsonMap.containsKey("eventId:")) {
            eventId = jsonMap.get("eventId:");
        }

        String senderName = "";
        if (jsonMap.containsKey("name")) {
            senderName = jsonMap.get("name");
        }

        String group = "";
        if (jsonMap.containsKey("group")) {
            group = jsonMap.get("group");
        }

        // The group is appended to the sender: sender "x" with group "team" gives "x@team", and
        // with group "@team" it also gives "x@team".
        if (!group.isEmpty()) {
            if (group.startsWith("@")) {
                senderName= String.format("%s%s", senderName, group);
            } else {
                senderName= String.format("%s@%s", senderName, group);
            }
        }

        String text = "";
        if (jsonMap.containsKey("text")){
            text = jsonMap.get("text");
        }
        // A filename replaces any text. The image check is a plain suffix test on the lowercased
        // name, so "a.PNG" uses "photoPushMessage" and "a.pdf" uses "filePushMessage", each
        // falling back to the file name when the preference is unset.
        if (jsonMap.containsKey("filename")){
            text = jsonMap.get("filename");
            String textLower = text.toLowerCase();
            if (textLower.endsWith("jpg") || textLower.endsWith("jpeg") || textLower.endsWith("tiff") ||
                textLower.endsWith("png") || textLower.endsWith("gif") || textLower.endsWith("bmp")) {
                text = preferences.getString("photoPushMessage", text);
            }
            else {
                text = preferences.getString("filePushMessage", text);
            }
        }
        String conversationId = "";
        if (jsonMap.containsKey("jid")) {
            conversationId = jsonMap.get("jid");
        }
        // "source" overrides "jid". "target" then wins only when the id so far starts with
        // "groups/": source "groups/42" with target "groups/42/assets" gives "groups/42".
        if (jsonMap.containsKey("source")) {
            conversationId = jsonMap.get("source");
        }
        if (jsonMap.containsKey("target")) {
            if (conversationId.startsWith("groups/")) {
                conversationId = jsonMap.get("target");
                if (conversationId.endsWith("/assets")) {
                    conversationId = conversationId.replace("/assets", ""); // strip the "/assets" part from the conversation id
                }
            }
        }

        GalronoNotificationManager.showChatNotification(this.getApplicationContext(), senderName, text, conversationId, false, true);

        String pushedMessagesString = preferences.getString("pushedMessages",  "[]");
        JSONArray pushedMessages;
        try {
            // An empty stored string is treated like "[]". Unparsable content is discarded and the
            // list restarts empty, so earlier entries are lost.
            if (pushedMessagesString.isEmpty()) {
                pushedMessages = new JSONArray();
            } else {
                pushedMessages = new JSONArray(pushedMessagesString);
            }
        } catch (JSONException e) {
            PcLog.e(this, "Failed to parse pushed messages", e);
            pushedMessages = new JSONArray();
        }
        // The receive time goes into the shared map, so it is stored as part of the saved JSON
        // object.
        jsonMap.put("timeReceived", Long.toString(System.currentTimeMillis()));
        pushedMessages.put(new JSONObject(jsonMap));
        String updatedJsonArrayString = pushedMessages.toString();

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("pushedMessages", updatedJsonArrayString);

        JSONObject pushedUnreadCounters;
        try {
            String pushedUnreadCountersString = preferences.getString("unreadCounters", "{}");
            pushedUnreadCounters = new JSONObject(pushedUnreadCountersString);
        } catch (JSONException e) {
            PcLog.e(this, "Failed to parse unreadCounters", e);
            pushedUnreadCounters = new JSONObject();
        }
        // A missing or non-integer counter starts from 0, so the first message for a conversation
        // stores 1. When the payload had no id field, the counter is kept under the empty key.
        int unreadCount = 0;
        try {
            if (pushedUnreadCounters.has(conversationId)) {
                unreadCount = pushedUnreadCounters.getInt(conversationId);
            }
        } catch (JSONException e) {
            unreadCount = 0;
        }
        unreadCount++;
        try {
            pushedUnreadCounters.put(conversationId, unreadCount);
        } catch (JSONException e) {
            PcLog.e(this, "Failed to update unreadCounters", e);
        }

        preferencesEditor.putString("unreadCounters", pushedUnreadCounters.toString());

        // If this conversation was marked as read, remove the entry now
        JSONObject pushedSeenConversations = getPushedSeenConversations(preferences);
        // A new message undoes an earlier seen mark, so the conversation counts as unread again.
        if (pushedSeenConversations.has(conversationId)) {
            pushedSeenConversations.remove(conversationId);
            preferencesEditor.putString("pushedSeenConversations", pushedSeenConversations.toString());
        }

        // One apply writes the messages, the counters and the seen set together.
        preferencesEditor.apply();

        Statics.updateBadgeCount(this.getApplicationContext(),
                                 GalronoNotificationManager.unreadMessagesSum(pushedUnreadCounters)); 

        boolean isAppActive = preferences.getBoolean("active", false);
        if (isAppActive) {
            // Native code is called only while the app is marked active; otherwise the updated
            // preferences hold the new state.
            Statics.guardedNativeCall(this, () -> GalronoClientNative.onChatPushReceived());
        }
    }

    /**
     * When the app is not active, the unpair is recorded as the "unpairReceived" flag instead of a
     * native call.
     */
    private void processUnpairPush(SharedPreferences preferences) {
        PcLog.d(this, "received unpair push");

        boolean isAppActive = preferences.getBoolean("active", false);
        if (isAppActive) {
            Statics.guardedNativeCall(this, () -> GalronoClientNative.onUnpair());
        } else {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("unpairReceived", true);
            preferencesEditor.apply();
        }
    }

    /**
     * Drops the unread counter of the payload's "target", recomputes the badge, cancels the
     * notification whose id is the target's hashCode and marks the target as seen.
     */
    private void processSeenPush(SharedPreferences preferences, HashMap<String, String> jsonMap) {
        PcLog.d(this, "Received seen push");

        // Get the seen conversations and the pushedUnreadCounters
        JSONObject pushedUnreadCounters;
        JSONObject pushedSeenConversations = getPushedSeenConversations(preferences);
        try {
            String pushedUnreadCountersString = preferences.getString("unreadCounters", "{}");
            pushedUnreadCounters = new JSONObject(pushedUnreadCountersString);
        }
        catch (JSONException e) {
            PcLog.e(this, "Failed to parse unreadCounters", e);
            pushedUnreadCounters = new JSONObject();
        }

        // Remove the unread counters for the specified "target" contact/group
        String contact = jsonMap.get("target");
        try {
            if (pushedUnreadCounters.has(contact)) {
                pushedUnreadCounters.remove(contact);
            }
            Statics.updateBadgeCount(this.getApplicationContext(), GalronoNotificationManager.unreadMessagesSum(pushedUnreadCounters));
            NotificationManager notificationManager = (NotificationManager) (this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.cancel(contact.hashCode());

            // Add the read conversation to the pushedSeenConversations (persistently)
            pushedSeenConversations.put(contact, true);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("unreadCounters", pushedUnreadCounters.toString());
            preferencesEditor.putString("pushedSeenConversations", pushedSeenConversations.toString());
            preferencesEditor.apply();
        }
        catch (JSONException e) {
            PcLog.e(this, "Failed to process seen push", e);
        }

        boolean isAppActive = preferences.getBoolean("active", false);
        if (isAppActive) {
            Statics.guardedNativeCall(this, () -> GalronoClientNative.onChatPushReceived());
        }
    }

    private void processHangupPush(SharedPreferences preferences, HashMap<String, String> jsonMap) {
        // count down the in-flight call pushes and only cancel the
        // call notification once none is left
        int callPushCount = preferences.getInt("inFlightCallPushCount", 0);
        // The count never drops below 0. Two pending pushes need two hangups before the
        // notification is cancelled, and a hangup with nothing counted cancels it at once.
        if (callPushCount > 0) {
            callPushCount--;
        }
        preferences.edit().putInt("inFlightCallPushCount", callPushCount).apply();

        if (0 == callPushCount) {
            GalronoNotificationManager.cancelNotificationForCallPush(this.getApplicationContext());
        }

        // make sure there is no connection for the received callId
        if (jsonMap.containsKey("callId")) {
            String callId = jsonMap.get("callId");
            // Native code learns of the hangup before any local connection is looked up.
            Statics.guardedNativeCall(this, () -> GalronoClientNative.onHangupPushReceived(callId));
            // if there is a PcConnection for this callId, terminate it
            PcConnection connection = PcConnectionService.getConnection(callId);
            // When a connection exists, its notification is cancelled even if other call pushes
            // are still counted.
            if (connection != null) {
                PcLog.i(this, "Hangup push received, remove connection for callId: " + callId);
                GalronoNotificationManager.cancelNotificationForCallPush(this.getApplicationContext());
                PcConnectionService.removeConnection(connection.getAddress());
                PcConnectionService.logAllConnections();
            }
        }
    }

    /**
     * Drops the push when a connection is already ringing. Otherwise it applies the DND rules,
     * fills in the caller's name and number, and either hands the call to PhonecallHandler or
     * shows a call notification.
     */
    private void processCallOrDialPush(SharedPreferences preferences, HashMap<String, String> jsonMap) {
        if (PcConnectionService.hasRingingConnection()) {
            PcLog.d(this, "Dismiss call push, as there is already a ringing call.");
            return;
        }

        // An unset preference follows whether the connection service is available.
        boolean useConnectionService = preferences.getBoolean("useConnectionService", Statics.connectionServiceAvailable());
        PcConnectionService.logAllConnections();

        final String eventType = jsonMap.get("event");
        PcLog.d(this, "received call push of type: " + eventType);

        boolean shouldStartMainActivity = shouldStartMainActivity(this, eventType);
        boolean phoneIsDND = isPhoneDnd(this);
        // In DND mode the call is still allowed if the DND policy lets calls through
        if (!shouldStartMainActivity && phoneIsDND && callsAllowedWhileDND(this)) {
            PcLog.d(this, "Overriding DND mode, callthrough is enabled");
            shouldStartMainActivity = true;
        }

        // Only DND can stop the push here. A busy telephony state without DND makes
        // shouldStartMainActivity false, yet the call is still processed.
        if (phoneIsDND && !shouldStartMainActivity) {
            return;
        }

        String number = jsonMap.containsKey("number") ? jsonMap.get("number") : "";
        // A missing callId, or one equal to "0", becomes "ANDROID_PUSH".
        final String callId = jsonMap.containsKey("callId") && !"0".equals(jsonMap.get("callId"))
            ? jsonMap.get("callId")
            : "ANDROID_PUSH";
        
        if (useConnectionService) {
            if (this.phonecallHandler == null) {
                this.phonecallHandler = new PhonecallHandler(this.getApplicationContext());
            }
            String name;
            if (jsonMap.containsKey("name")){
                name = jsonMap.get("name");
            } else {
                name = "";
            }

            final String displayName;
            // Name and number fill in for each other: number "123" with no name gives name, number
            // and displayName all "123".
            if (name.isEmpty() && !number.isEmpty()) {
                name = number;
            }
            if (number.isEmpty() && !name.isEmpty()) {
                number = name;
            }

            if (!number.isEmpty() && name.isEmpty()) {
                displayName = number;
            }
            else {
                displayName = name;
            }

            // The extras mark the call as coming from a push and carry its event type, number and
            // id to the handler.
            Bundle bundle = new Bundle();
            bundle.putString("type", "pushmessage");
            bundle.putString("etype", eventType);
            bundle.putString("number", number);
            bundle.putString("callId", callId);

            this.phonecallHandler.onRingingViaPush(callId, number, displayName, bundle);

            return;
        }

        /*
         * incoming call is not handled by the connection service
         * show a notification for the incoming call push
         */

        GalronoNotificationManager.showNotificationForCallPush(this, callId, eventType, number,
                                                              preferences.getString("incomingCall", "Incoming Call"),
                                                              preferences.getString("show", "Show"));
    }

    /**
     * Unparsable stored JSON is logged and replaced by an empty object, so callers always get a
     * non-null object.
     */
    private JSONObject getPushedSeenConversations(SharedPreferences preferences) {
        JSONObject json;
        try {
            String pushedSeenConversationsString = preferences.getString("pushedSeenConversations", "{}");
            json = new JSONObject(pushedSeenConversationsString);
        }
        catch (JSONException e) {
            PcLog.e(this, "Failed to parse pushedSeenConversations", e);
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Decodes (and decrypts, if a push secret is set) the push payload and
     * dispatches it by its "event" type.
     *
     * @param remoteMessage FirebaseMessaging remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PcLog.d(this, "Received remote message");

        // log when the delivered priority differs from the original one
        if (remoteMessage.getPriority() != remoteMessage.getOriginalPriority()) {
           PcLog.i(this, "Attention: remote message was deprioritized! " +
                "Sent time: " + dateFormatter.format(new Date(remoteMessage.getSentTime())) +
                ", priority: " + remoteMessagePriority(remoteMessage.getPriority()) +
                ", orignial priority: " + remoteMessagePriority(remoteMessage.getOriginalPriority()));
        }

        Map<String, String> data = remoteMessage.getData();
        // Messages without data or without the "d" field are ignored.
        if (data.size() <= 0) {
            return;
        }

        if (!data.containsKey("d")) {
            return;
        }

        SharedPreferences preferences = this.getSharedPreferences("galronoClient", MODE_PRIVATE);

        byte[] decoded = Base64.decode(data.get("d"), Base64.DEFAULT);
        String messageJson;
        String pushSecret = preferences.getString("pushSecret", "");
        if (!pushSecret.isEmpty()) {
            try {
                // The key is the raw UTF-8 bytes of the stored secret, so its byte length must be
                // 16, 24 or 32; otherwise init throws and the message is dropped, like any other
                // decryption failure.
                SecretKeySpec key = new SecretKeySpec(pushSecret.getBytes(StandardCharsets.UTF_8), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                messageJson = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
            } catch (Exception e) {
                PcLog.e(this, "Error while decrypting", e);
                return;
            }
        } else {
            // Without a secret, the bytes are decoded with the platform default charset, while the
            // decrypted path uses UTF-8.
            messageJson = new String(decoded);
        }

        HashMap<String, String> jsonMap = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(messageJson);
            // Each value is read with getString, which converts numbers and booleans to text. On a
            // parse error the map keeps the keys read so far, and if "event" is missing the
            // message is dropped below.
            for (final Iterator<String> keys = jObject.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                jsonMap.put(key, jObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String event = null;
        if (jsonMap.containsKey("event")) {
            event = jsonMap.get("event");
            PcLog.d(this, "event: " + event);
        }
        else {
            return;
        }

        // Dispatch uses exact, case-sensitive event names; "call" and "dial" share one handler,
        // which uses the type for the DND exception.
        if ("call".equals(event) || "dial".equals(event)) {
            processCallOrDialPush(preferences, jsonMap);
            return;
        }
        if ("hangup".equals(event)) {
            processHangupPush(preferences, jsonMap);
            return;
        }

        if ("chat".equals(event)) {
            processChatPush(preferences, jsonMap);
            return;
        }
        if ("pushseen".equals(event)) {
            processSeenPush(preferences, jsonMap);
            return;
        }
        if ("unpair".equals(event)) {
            processUnpairPush(preferences);
            return;
        }

        PcLog.e(this, "Push message for unknown event \"" + event + "\" received.");
    }
}
