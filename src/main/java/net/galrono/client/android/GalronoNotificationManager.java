/*
 * Posts, replaces and cancels the app's Android notifications for chat messages, calls, missed
 * calls and call pushes, and sets up the notification channels they are posted to. Channel ids are
 * generated once, stored in the "galronoClient" shared preferences and read back on every post.
 * Building an instance may regenerate the ids and delete every channel, so the instance must exist
 * before the create*Channel methods run. On Android 8.0+ those methods must run before anything is
 * posted, because a notification posted to a channel that doesn't exist is not shown. Taps come
 * back as PendingIntents to MainActivity with a "type" extra naming the tap, or as a broadcast to
 * NotificationBroadcastReceiver when a call is declined.
 */
package net.galrono.client.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.List;

import net.galrono.client.onsite.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds, posts and cancels the chat, call, missed-call and call-push notifications. Channel ids
 * live in the "galronoClient" preferences, each under a fixed key.
 */
public class GalronoNotificationManager {

    /**
     * These two keys are the extras put on the decline broadcast to NotificationBroadcastReceiver,
     * and the tap-type key is also set on the call-push accept intent.
     */
    public static final String EXTRA_TAPTYPE = "net.galrono.client.android.TapType";
    public static final String EXTRA_PHONECALLID = "net.galrono.client.android.PhonecallId";
    /**
     * Fixed notification ids, so posting again replaces the shown notification and each cancel
     * method targets exactly one of them. Chat and missed-call notifications use the bare JID hash
     * as their id instead.
     */
    public static final int S_CALL_NOTIFICATION_ID = 478;
    public static final int S_FOREGROUND_CALL_NOTIFICATION_ID = 479;
    public static final int S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID = 480;
    /**
     * Each key names a preference entry and is also the prefix of the channel id stored under it,
     * so the chat id is this string plus a random suffix.
     */
    private static final String NOTIFICATION_CHANNEL_KEY_CHAT = "galrono_notification_channel_chat_";
    private static final String NOTIFICATION_CHANNEL_KEY_CALL = "galrono_notification_channel_call_";
    private static final String NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL = "galrono_notification_channel_foreground_call_";
    private static final String NOTIFICATION_CHANNEL_KEY_JOURNAL = "galrono_notification_channel_journal_";
    private static final String NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH = "galrono_notification_channel_foreground_call_push_";
    private static final String NOTIFICATION_CHANNEL_REINITIALIZE_FLAG = "reinitializeNotificationChannels";
    /**
     * Preference key of a counter that showNotificationForCallPush raises by one per push and
     * cancelNotificationForCallPush resets to 0.
     */
    public static final String IN_FLIGHT_CALL_PUSH_COUNT = "inFlightCallPushCount";
    /**
     * Context for the preferences, the system notification service and the PendingIntents of the
     * instance methods; the static methods take their own Context so they work without an
     * instance.
     */
    private final MainActivity mainActivity;


    public GalronoNotificationManager(MainActivity parent) {
        mainActivity = parent;
        // Runs during construction, so creating an instance can regenerate every id and delete all
        // existing channels.
        readNotificationChannelIds();
    }

    /**
     * Checks and logs. When any of the five ids is missing it sets the reinitialize flag and
     * generates new ids. The ids are not kept here; every use reads them from preferences again.
     */
    private void readNotificationChannelIds() {
        SharedPreferences sharedPref = mainActivity.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);

        String notificationChannelIdChat = sharedPref.getString(NOTIFICATION_CHANNEL_KEY_CHAT, null);
        String notificationChannelIdCall = sharedPref.getString(NOTIFICATION_CHANNEL_KEY_CALL, null);
        String notificationChannelIdForegroundCall = sharedPref.getString(NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL, null);
        String notificationChannelIdForegroundCallPush = sharedPref.getString(NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH, null);
        String notificationChannelIdJournal = sharedPref.getString(NOTIFICATION_CHANNEL_KEY_JOURNAL, null);

        // All five ids must be present. A single missing id causes all five to be regenerated, not
        // only the missing one.
        boolean initialized = notificationChannelIdChat != null
                &&  notificationChannelIdCall != null
                &&  notificationChannelIdForegroundCall != null
                &&  notificationChannelIdForegroundCallPush != null
                &&  notificationChannelIdJournal != null;

        if(!initialized) {
            PcLog.e(this, "Not all Notification Channel IDs where initialized!");
            sharedPref.edit().putBoolean(NOTIFICATION_CHANNEL_REINITIALIZE_FLAG, true).apply();
            reinitializeNotificationChannelIds();
        }

        // These are the values read before any regeneration, so after a reinitialize the log still
        // shows null for the ids that were missing.
        PcLog.d(this, "Read the following Notification Channel IDs:\nnotificationChannelIdChat: " + notificationChannelIdChat +
                "\nnotificationChannelIdCall: " + notificationChannelIdCall +
                "\nnotificationChannelIdForegroundCall: " + notificationChannelIdForegroundCall +
                "\nnotificationChannelIdForegroundCallPush: " + notificationChannelIdForegroundCallPush +
                "\nnotificationChannelIdJournal: " + notificationChannelIdJournal + "\n");
    }

    /**
     * Works only on Android 8.0+. Each id gets a fresh suffix of 5 chars from a 36-char alphabet,
     * for example "galrono_notification_channel_call_" plus five chars. A new id is needed because
     * a channel recreated under a deleted id comes back with its old settings. Afterwards every
     * channel of the app is deleted, so the create*Channel methods must run again before anything
     * is posted.
     */
    private void reinitializeNotificationChannelIds() {

        // Before Android 8.0 nothing is generated and the ids stay null, so
        // readNotificationChannelKey returns null. That null is passed to NotificationCompat,
        // which does not use channels on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences sharedPref = mainActivity.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            String notificationChannelIdChat       = NOTIFICATION_CHANNEL_KEY_CHAT + Statics.getRandomString(5, Statics.ALLOWED_RANDOM_CHARACTERS);
            String notificationChannelIdCall       = NOTIFICATION_CHANNEL_KEY_CALL + Statics.getRandomString(5, Statics.ALLOWED_RANDOM_CHARACTERS);
            String notificationChannelIdForegroundCall       = NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL + Statics.getRandomString(5, Statics.ALLOWED_RANDOM_CHARACTERS);
            String notificationChannelIdForegroundCallPush       = NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH + Statics.getRandomString(5, Statics.ALLOWED_RANDOM_CHARACTERS);
            String notificationChannelIdJournal    = NOTIFICATION_CHANNEL_KEY_JOURNAL + Statics.getRandomString(5, Statics.ALLOWED_RANDOM_CHARACTERS);


            editor.putString(NOTIFICATION_CHANNEL_KEY_CHAT       , notificationChannelIdChat);
            editor.putString(NOTIFICATION_CHANNEL_KEY_CALL       , notificationChannelIdCall);
            editor.putString(NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL       , notificationChannelIdForegroundCall);
            editor.putString(NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH       , notificationChannelIdForegroundCallPush);
            editor.putString(NOTIFICATION_CHANNEL_KEY_JOURNAL    , notificationChannelIdJournal);

            // apply updates the in-memory preferences at once and writes to disk later, so
            // readNotificationChannelKey sees the new ids immediately.
            editor.apply();

            PcLog.d(this, "Notification Channel IDs where set to:\nnotificationChannelIdChat: " + notificationChannelIdChat +
                    "\nnotificationChannelIdCall: " + notificationChannelIdCall +
                    "\nnotificationChannelIdForegroundCall: " + notificationChannelIdForegroundCall +
                    "\nnotificationChannelIdForegroundCallPush: " + notificationChannelIdForegroundCallPush +
                    "\nnotificationChannelIdJournal: " + notificationChannelIdJournal + "\n");

            NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);

            // The returned list holds every channel of the app, including those created under the
            // old ids, so none of them survive.
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

            for(NotificationChannel notificationChannel : notificationChannels) {
                notificationManager.deleteNotificationChannel(notificationChannel.getId());
            }
        }
    }

    /**
     * Posts or replaces the one notification for a chat. bareJID must not be null, because its
     * hash is the notification id.
     */
    public static void showChatNotification(Context context, String fullName, String msg, String bareJID, boolean ismuc, boolean toLock) {
        PcLog.d(GalronoNotificationManager.class, "Showing chat notification, chatId:" + bareJID + "isPushed: " + toLock);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type", "chatnotificationtap");
        intent.putExtra("chatId", bareJID);
        // "isMuc" is stored as the string "true" or "false", not as a boolean extra, so whoever
        // reads it must parse the string.
        intent.putExtra("isMuc", "" +ismuc);
        intent.setAction(Intent.ACTION_MAIN);

        // The request code hashes all three values. For bareJID "a@b", msg "hi" and toLock true it
        // is "a@b-hi-true".hashCode(). A new message therefore gets its own PendingIntent, and a
        // repeat of the same string reuses one whose extras FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pending = PendingIntent.getActivity(context,
                String.format("%s-%s-%b", bareJID, msg, toLock).hashCode(),
                intent,
                pendingIntentFlags());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // On Android 8.0+ the chat channel decides sound, lights and vibration; the builder's
        // light and sound settings take effect only on older versions.
        Notification notif = new NotificationCompat.Builder(context, readNotificationChannelKey(context, NOTIFICATION_CHANNEL_KEY_CHAT))
                .setContentTitle(fullName)
                .setContentText(msg)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pending)
                .setAutoCancel(true)//removes when it is clicked
                .setColor(Color.rgb(210,1,42))
                .setLights(Color.BLUE, 400, 300)
                .setSound(defaultSoundUri)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Using the bareJID hash as id keeps one notification per chat, with a newer message
        // replacing the older one. showMissedCallNotification uses the same id for the same
        // bareJID, so the two replace each other.
        notificationManager.notify(bareJID.hashCode(), notif);

    }

    /**
     * If a channel with this id already exists, Android updates only its name and description. A
     * change to sound or vibration therefore needs new ids from
     * reinitializeNotificationChannelIds.
     */
    public void createChatNotificationChannel(String channelDisplayName, String channelDescription) {
        createNotificationChannelForNotification(readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_CHAT), channelDisplayName, channelDescription);
    }

    public void createJournalNotificationChannel(String channelDisplayName, String channelDescription) {
        createNotificationChannelForNotification(readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_JOURNAL), channelDisplayName, channelDescription);
    }

    /**
     * Returns the channel id stored under key, or null when none has been stored yet or the device
     * is older than Android 8.0.
     */
    private static String readNotificationChannelKey(Context ctx, String key) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
        String channelName = sharedPref.getString(key, null);
        PcLog.d(GalronoNotificationManager.class, "Read notification channel key \""+key+"\" from shared prefs: " + channelName);
        return channelName;
    }




    /**
     * Posts the call notification under S_CALL_NOTIFICATION_ID, replacing any earlier one. It is
     * ongoing and not auto-cancelled, so it stays until cancelCallNotification runs. With
     * showAnswer false only the hang-up action is shown.
     */
    public void displayCallNotification(String title, String msg, String phonecallId, String labelAnswer, String labelHangup, boolean showAnswer) {
        PcLog.d(this, "displayCallNotification: " + phonecallId);

        Intent intent = new Intent(mainActivity, MainActivity.class);
        intent.putExtra("type", "callnotificationtap");
        intent.setAction(Intent.ACTION_MAIN);


        // Request code 0 keeps this apart from the accept intent built in
        // showNotificationForCallPush, which has the same MainActivity and ACTION_MAIN but request
        // code 1.
        PendingIntent pending = PendingIntent.getActivity(mainActivity,
                0,
                intent,
                pendingIntentFlags());
        
        Intent intentAccept = new Intent(mainActivity, MainActivity.class);
        intentAccept.putExtra("type", "acceptcallnotificationtap");
        intentAccept.setAction(Intent.ACTION_MAIN);


        // Request code from msg, e.g. "Incoming-accept".hashCode(). Intents with the same
        // component and action match whatever their extras, so the same msg in
        // showForegroundCallNotification yields this same PendingIntent.
        PendingIntent pendingAccept = PendingIntent.getActivity(mainActivity,
                String.format("%s-accept", msg).hashCode(),intentAccept,
                pendingIntentFlags());


        // Declining goes to the broadcast receiver, carrying the call id, instead of opening the
        // activity.
        Intent intentDecline = new Intent(mainActivity, NotificationBroadcastReceiver.class);

        intentDecline.putExtra(EXTRA_TAPTYPE, "declinecallnotificationtap");
        intentDecline.putExtra(EXTRA_PHONECALLID, phonecallId);

        // Extras are ignored when Android matches PendingIntents. Keying the request code on
        // phonecallId keeps two calls apart; with one shared code, FLAG_UPDATE_CURRENT would
        // overwrite the earlier call's id with the later one.
        PendingIntent pendingDecline = PendingIntent.getBroadcast(mainActivity,
                phonecallId.hashCode(),intentDecline,
                pendingIntentFlags());

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mainActivity, readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_CALL))
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentIntent(pending)
                        .setAutoCancel(false)
                        .setColor(Color.rgb(210,1,42))
                        .setLights(Color.BLUE, 400, 300)
                        .setOngoing(true);

        if(showAnswer) {
            builder.addAction(R.drawable.phone_available, labelAnswer, pendingAccept);
        }

        builder.addAction(R.drawable.phone_available, labelHangup, pendingDecline);

        Notification notif  = builder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);
        notificationManager.notify(S_CALL_NOTIFICATION_ID, notif);
    }

    public void cancelCallNotification() {
        PcLog.d(this, "cancelCallNotification");
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(S_CALL_NOTIFICATION_ID);
    }

    /**
     * Shows the high-priority call notification on the foreground-call channel. It always has both
     * the answer and the hang-up action and replaces any earlier one under
     * S_FOREGROUND_CALL_NOTIFICATION_ID.
     */
    public void showForegroundCallNotification(String title, String msg, String labelAnswer, String labelHangup, String phonecallId){
        // Cancelling first keeps the regular and the foreground call notification from showing at
        // the same time.
        cancelCallNotification();
        PcLog.d(this, "showForegroundCallNotification, callId:" + phonecallId);
        Intent intent = new Intent(mainActivity, MainActivity.class);
        intent.putExtra("type", "callnotificationtap");
        intent.setAction(Intent.ACTION_MAIN);

        // With msg "Call" the request code is "Call-479".hashCode().
        PendingIntent pending = PendingIntent.getActivity(mainActivity,
                String.format("%s-%s", msg, S_FOREGROUND_CALL_NOTIFICATION_ID).hashCode(),
                intent,
                pendingIntentFlags());

        Intent intentAccept = new Intent(mainActivity, MainActivity.class);
        intentAccept.putExtra("type", "acceptcallnotificationtap");
        intentAccept.setAction(Intent.ACTION_MAIN);


        PendingIntent pendingAccept = PendingIntent.getActivity(mainActivity,
                String.format("%s-accept", msg).hashCode(),intentAccept,
                pendingIntentFlags());




        Intent intentDecline = new Intent(mainActivity, NotificationBroadcastReceiver.class);

        intentDecline.putExtra(EXTRA_TAPTYPE, "declinecallnotificationtap");
        intentDecline.putExtra(EXTRA_PHONECALLID, phonecallId);

        PendingIntent pendingDecline = PendingIntent.getBroadcast(mainActivity,
                phonecallId.hashCode(),intentDecline,
                pendingIntentFlags());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // PRIORITY_MAX and the vibrate pattern matter only before Android 8.0. From 8.0 on, the
        // channel, which has high importance, no sound and no vibration, decides.
        Notification notif = new NotificationCompat.Builder(mainActivity, readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(msg)
                .setVibrate(new long[] { 0 })
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pending)
                .addAction(R.drawable.phone_available, labelAnswer, pendingAccept)
                .addAction(R.drawable.phone_available, labelHangup, pendingDecline)
                .setAutoCancel(false)
                .setColor(Color.rgb(210,1,42))
                .setLights(Color.BLUE, 400, 300)
                .setOngoing(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);
        notificationManager.notify(S_FOREGROUND_CALL_NOTIFICATION_ID, notif);
    }

    public void cancelForegroundCallNotification() {
        PcLog.d(this, "cancelForegroundCallNotification");
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(S_FOREGROUND_CALL_NOTIFICATION_ID);
    }
    /**
     * Posts a missed-call notification on the journal channel, keyed by the bareJID hash, so a
     * newer missed call from the same party replaces the older one.
     */
    public void showMissedCallNotification(String title, String msg, String bareJID, String name, String labelCallBack) {
        PcLog.d(this, "showMissedCallNotification: " + title + " for phone number: " + bareJID);

        Intent intentCallback = new Intent(mainActivity, MainActivity.class);
        intentCallback.putExtra("type", "missedcallcallbacknotificationtap");
        intentCallback.putExtra("missedCallPhone", bareJID);
        intentCallback.setAction(Intent.ACTION_MAIN);

        Intent intent = new Intent(mainActivity, MainActivity.class);
        intent.putExtra("type", "missedcallnotificationtap");
        intent.putExtra("missedCallPhone", bareJID);
        intent.putExtra("name", name);
        intent.setAction(Intent.ACTION_MAIN);


        // With msg "Missed call" and bareJID "a@b" the request code is "Missed
        // call-a@b-callback".hashCode(). The "-callback" suffix keeps it from matching the tap
        // intent's code.
        PendingIntent pendingCallback = PendingIntent.getActivity(mainActivity,
                String.format("%s-%s-callback", msg, bareJID).hashCode(),intentCallback,
                pendingIntentFlags());

        PendingIntent pending = PendingIntent.getActivity(mainActivity,
                String.format("%s-%s", msg, name).hashCode(),
                intent,
                pendingIntentFlags());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notif = new NotificationCompat.Builder(mainActivity, readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_JOURNAL))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(msg)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pending)
                .addAction(R.drawable.phone_available, labelCallBack, pendingCallback)
                .setAutoCancel(true)//removes when it is clicked
                .setColor(Color.rgb(210,1,42))
                .setLights(Color.BLUE, 400, 300)
                .setSound(defaultSoundUri)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);
        notificationManager.notify(bareJID.hashCode(), notif);
    }

    /**
     * Cancels the same id that cancelChatNotification uses for that bareJID, so either method
     * removes whichever of the two notifications is showing.
     */
    public void cancelMissedCallNotification(String bareJID) {
        PcLog.d(this, "cancelMissedCallNotification:" + bareJID);
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(bareJID.hashCode());
    }

    public void cancelChatNotification(String bareJID) {
        PcLog.d(this, "cancelChatNotification:" + bareJID);
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(bareJID.hashCode());
    }

    /**
     * Call channel: default importance, no sound, vibration or lights. The foreground-call channel
     * below differs only in its high importance.
     */
    public void createCallNotificationChannel(String channelDisplayName, String channelDescription) {
        createNotificationChannelForCall(readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_CALL), channelDisplayName, channelDescription, NotificationManager.IMPORTANCE_DEFAULT, null, false, false);
    }

    public void createForegroundCallNotificationChannel(String channelDisplayName, String channelDescription) {
        createNotificationChannelForCall(readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL), channelDisplayName, channelDescription, NotificationManager.IMPORTANCE_HIGH, null, false, false);
    }
    /**
     * Push channel: high importance, with vibration and lights, ringing with the user's default
     * ringtone. If no ringtone is set, the URI is null and the channel is silent.
     */
    public void createForegroundCallPushNotificationChannel(String channelDisplayName, String channelDescription) {
        createNotificationChannelForCall(readNotificationChannelKey(mainActivity, NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH), channelDisplayName, channelDescription, NotificationManager.IMPORTANCE_HIGH, RingtoneManager.getActualDefaultRingtoneUri(mainActivity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE), true, true);
    }

    /**
     * Takes effect only for a new channel id, because an existing channel keeps its sound,
     * vibration, lights and visibility.
     */
    private void createNotificationChannelForCall(String channelId, String channelDisplayName, String channelDescription, int importance, Uri sound, boolean vibrate, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PcLog.d(this, "Creating call notification channel:" + channelId + " DisplayName: " + channelDisplayName);

            NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, importance);

            channel.setDescription(channelDescription);
            channel.enableVibration(vibrate);
            channel.enableLights(light);
            // Public visibility shows the full content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound makes the channel silent; otherwise the attributes mark the sound as
            // ringtone usage.
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    private void createNotificationChannelForNotification(String channelId, String channelDisplayName, String channelDescription) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PcLog.d(this, "Creating notification channel:" + channelId + " DisplayName: " + channelDisplayName);

            NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(channelDescription);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attr);
            NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Adds up every value of the object. getInt coerces numeric strings and truncates doubles, so
     * {"a":2,"b":"3","c":"x"} gives 5 and logs one error for "c". An empty object gives 0, and a
     * sum past Integer.MAX_VALUE wraps.
     */
    public static int unreadMessagesSum(JSONObject unreadMessages ) {
        Iterator<String> iter = unreadMessages.keys();
        int sum = 0;
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                sum += (unreadMessages.getInt(key));
            } catch (JSONException e) {
                PcLog.e(GalronoNotificationManager.class, "Error while summing up unread messages:", e);
            }
        }
        return sum;
    }

    /**
     * Reports the push to native code, counts it, then posts the call-push notification. With a
     * null ctx it only logs, leaving the counter and notifications untouched.
     */
    public static void showNotificationForCallPush(Context ctx, String callId, String type, String phoneNumber, String displayName, String declineButtonLabel){
        if(ctx != null) {
            Statics.guardedNativeCall(ctx, new Runnable() {
                @Override
                public void run() {
                    // The native side is notified first, through Statics.guardedNativeCall, before
                    // the counter or the notification changes.
                    GalronoClientNative.onCallPushReceived(callId, phoneNumber);
                }
            });

            // Increase the count of in flight call pushes:
            //
            SharedPreferences sharedPref = ctx.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
            // The count is read, raised and written back. apply makes the new value visible in
            // memory at once, and the count keeps growing with each push until
            // cancelNotificationForCallPush sets it to 0.
            int number = sharedPref.getInt(IN_FLIGHT_CALL_PUSH_COUNT, 0);
            number++;
            sharedPref.edit().putInt(IN_FLIGHT_CALL_PUSH_COUNT, number).apply();

            // Prepare intent in case user taps on the notification action:
            //
            PcLog.d(GalronoNotificationManager.class, "Prepare foreground call push notification.");

            Intent intentAcceptCallPush = new Intent(ctx, MainActivity.class);
            intentAcceptCallPush.setAction(Intent.ACTION_MAIN);
            intentAcceptCallPush.putExtra("withUserInteraction", "true");
            intentAcceptCallPush.putExtra("type", "pushmessage");
            intentAcceptCallPush.putExtra("etype", type);
            intentAcceptCallPush.putExtra("callId", callId);

            if(phoneNumber != null && !phoneNumber.isEmpty()) {
                intentAcceptCallPush.putExtra("number", phoneNumber);
            }
            intentAcceptCallPush.putExtra(EXTRA_TAPTYPE, "acceptCall");

            // With a fixed code 1 and FLAG_UPDATE_CURRENT, each new push updates the extras of the
            // same PendingIntent, so it carries the newest callId, etype and number.
            int intentRequestCode = 1; //Make a constant to reuse the same push notification for parallel phone calls.

            PendingIntent notificationTapIntent = PendingIntent.getActivity(ctx, intentRequestCode, intentAcceptCallPush, pendingIntentFlags());

            // The full-screen intent names its component with an explicit package string and gets
            // request code 2, keeping it apart from the accept intent. timeReceived is the current
            // time in milliseconds as a decimal string.
            Intent fullScreenIntent = new Intent(Intent.ACTION_MAIN);
            fullScreenIntent.setComponent(new ComponentName("net.galrono.client.onsite.android", MainActivity.class.getName()));
            fullScreenIntent.putExtra("timeReceived", Long.valueOf( System.currentTimeMillis() ).toString());
            fullScreenIntent.putExtra("type", "pushmessage");
            fullScreenIntent.putExtra("etype", type);
            fullScreenIntent.putExtra("callId", callId);

            if(phoneNumber != null && !phoneNumber.isEmpty()) {
                fullScreenIntent.putExtra("number", phoneNumber);
            }

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(ctx, 2, fullScreenIntent, pendingIntentFlags());

            // The fixed id S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID means a second push replaces the
            // shown notification instead of adding another.
            Notification notifForeCallPush = new NotificationCompat.Builder(ctx, readNotificationChannelKey(ctx, GalronoNotificationManager.NOTIFICATION_CHANNEL_KEY_FOREGROUND_CALL_PUSH))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(displayName)
                    .setContentText(phoneNumber)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setCategory(Notification.CATEGORY_CALL)
                    .addAction(R.drawable.notification_icon, declineButtonLabel, notificationTapIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setTimeoutAfter(Statics.CHECK_CALL_STATE_INTERVAL) //Removes itself after 45 seconds.
                    .build();

            PcLog.d(GalronoNotificationManager.class, "Will show foreground call push notification.");

            // Only a SecurityException is caught. The counter has already been raised even when
            // posting fails.
            try {
                //Posting the notification might throw a security exception.
                NotificationManagerCompat.from(ctx).notify(S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID, notifForeCallPush);
                PcLog.d(GalronoNotificationManager.class, "Foreground call push notification posted.");
            } catch (SecurityException exception) {
                PcLog.e(GalronoNotificationManager.class, "Failed to post notification with error: " + exception.getMessage());
            }
        } else {
            PcLog.e(GalronoNotificationManager.class, "Given context is null, unable to show notification to user!");
        }
    }

    /**
     * ctx must not be null here, unlike in showNotificationForCallPush. The counter goes back to 0
     * however many pushes were counted.
     */
    public static void cancelNotificationForCallPush(Context ctx) {
        PcLog.d(GalronoNotificationManager.class, "cancelNotificationForCallPush");
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID);
        SharedPreferences sharedPref = ctx.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
        // Reset the count of in flight call pushes:
        sharedPref.edit().putInt(IN_FLIGHT_CALL_PUSH_COUNT, 0).apply();
    }

    /**
     * Deletes every channel of the app but leaves the ids in preferences, so later create*Channel
     * calls recreate channels under the same ids.
     */
    public void removeAllNotificationChannels() {
        PcLog.i(this, "removing all notification channels");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);
            List<NotificationChannel> oldChannels = notificationManager.getNotificationChannels();

            for(NotificationChannel channel: oldChannels) {
                String notificationChannelId = channel.getId();
                PcLog.d(this, "Removing notificationChannel:" + notificationChannelId);
                notificationManager.deleteNotificationChannel(notificationChannelId);
            }

        }
    }

    /**
     * FLAG_IMMUTABLE satisfies Android 12+, which requires every PendingIntent to state its
     * mutability, and stops the receiving side from filling in the intent. FLAG_UPDATE_CURRENT
     * keeps a matching PendingIntent and replaces its extras with the new ones.
     */
    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

}
