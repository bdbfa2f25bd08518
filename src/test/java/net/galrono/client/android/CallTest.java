/*
 * Robolectric tests that drive the app through its Android surfaces. Each test launches
 * MainActivity with a playable default ringtone and binds PcConnectionService to the shadow
 * Telecom. Tests then feed in pushes, core call states, audio routes, notification actions and
 * phone broadcasts, and check Telecom connection states, audio mode, wake locks, notifications and
 * the calls logged toward the core. PcConnectionService keeps connections in static state, so
 * dropConnections clears them after each test to keep ids from leaking into the next one. Timed
 * behaviour is checked by idling the main looper, except the proximity lock release, which waits
 * in real time.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 8 to 11, 17 and 18: Telecom calls, call state from the core, audio routing, call
 * notifications, the cell phone state and the app swiped away.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private MainActivity activity;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    @Before
    public void launch() {
        // as on a device: a default ringtone that plays
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        // Registers a 1000 ms clip with no preparation delay for the ringtone URI, so the shadow
        // MediaPlayer can prepare and play the ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(AppHost.app(), RingtoneManager.TYPE_RINGTONE, ringtone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = AppHost.launch().get();
        // Must follow the launch, because it picks the connection service out of the services
        // MainActivity started.
        AppHost.connectionService();
        notificationManager = AppHost.app().getSystemService(NotificationManager.class);
        audioManager = AppHost.app().getSystemService(AudioManager.class);
    }

    @After
    public void dropConnections() {
        // Connections live in static state that outlasts each test's activity.
        PcConnectionService.cleanupConnections();
    }

    private static PcConnection ringViaPush(String callId) {
        // The connection is already there when receivePush returns, so it is looked up straight
        // away.
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"" + callId + "\",\"number\":\"100\",\"name\":\"Alice\"}");
        return PcConnectionService.getConnection(callId);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, without
        // waiting in real time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aCallPushRingsATelecomCallAndShowsTheCallPushNotification() {
        PcConnection connection = ringViaPush("c1");

        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("Alice", connection.getName());
        assertEquals("100", connection.getNumber());
        // The address is the number under the sip scheme.
        assertEquals("sip:100", connection.getAddress().toString());
        Notification notification = shadowOf(notificationManager).getNotification(GalronoNotificationManager.S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID);
        assertEquals("Incoming Call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AppHost.coreCalls().contains("onCallPushReceived(c1, 100)"));
    }

    @Test
    public void answeringStartsMainActivityToAnswerTheCall() {
        ringViaPush("c1").onAnswer();

        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Answering a ringing connection opens MainActivity with type "answercall" instead of
        // answering inside the service.
        assertEquals("answercall", started.getStringExtra("type"));
    }

    @Test
    public void rejectAndDisconnectHangTheCallUpInTheCore() {
        ringViaPush("c1").onReject();
        // Reject removes the connection at once, while disconnect leaves it in place until the
        // core reports the hangup.
        assertNull(PcConnectionService.getConnection("c1"));

        ringViaPush("c2").onDisconnect();
        // the core hangs it up and reports the hangup
        assertNotNull(PcConnectionService.getConnection("c2"));

        assertTrue(AppHost.coreCalls().containsAll(Arrays.asList("hangupCall(c1)", "hangupCall(c2)")));
    }

    @Test
    public void aCallStillRingingAfter45SecondsIsDropped() {
        PcConnection connection = ringViaPush("c1");
        // 44 999 ms is 1 ms short of 45 s, so the call is still ringing; the extra 1 ms below
        // crosses the limit, which disconnects and removes the call and clears the push
        // notification.
        idle(44_999);
        assertEquals(Connection.STATE_RINGING, connection.getState());

        idle(1);

        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertNull(PcConnectionService.getConnection("c1"));
        assertNull(shadowOf(notificationManager).getNotification(GalronoNotificationManager.S_FOREGROUND_CALL_PUSH_NOTIFICATION_ID));
    }

    @Test
    public void callStatesFromTheCoreDriveTelecomRingingAudioAndProximityLock() throws InterruptedException {
        PhoneStatusManager status = activity.phoneStatusManager;

        status.setPhoneRinging("c3", "300", "Carol", false, true);
        PcConnection connection = PcConnectionService.getConnection("c3");
        assertEquals(PhonecallHandler.PhoneState.ringing, status.getPhoneState());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("Carol", connection.getName());
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertTrue(status.isVibrating());

        status.setPhoneBusy("c3", "300", "Carol", false, false);
        // Read straight after busy, when the proximity lock is the latest wake lock created.
        PowerManager.WakeLock proximityLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PhonecallHandler.PhoneState.busy, status.getPhoneState());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(status.isVibrating());
        assertEquals("galrono:proximityLock", shadowOf(proximityLock).getTag());
        assertTrue(proximityLock.isHeld());

        status.setPhoneHold("c3", "300", "Carol", false, false);
        assertEquals(PhonecallHandler.PhoneState.hold, status.getPhoneState());
        assertEquals(Connection.STATE_HOLDING, connection.getState());

        status.setPhoneIdle();
        assertEquals(PhonecallHandler.PhoneState.idle, status.getPhoneState());
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(PcConnectionService.isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // The audio state reaches the core only once the looper runs, so the last logged call is
        // checked after 100 ms of idling.
        idle(100);
        assertEquals("syncCallAudioState(0)", AppHost.coreCalls().get(AppHost.coreCalls().size() - 1));
        // the proximity lock goes 1.5 s after idle
        for (int i = 0; i < 50 && proximityLock.isHeld(); i++) {
            Thread.sleep(100);
        }
        assertFalse(proximityLock.isHeld());
    }

    @Test
    public void audioRoutesReachTheCore() {
        PhoneManager phoneManager = activity.getPhoneManager();
        // Each route change reaches the core only after idling; the expected list pairs speaker
        // off, earpiece and Bluetooth with 1, 0 and 2, in that order.
        phoneManager.setSpeaker(false);
        idle(100);
        phoneManager.setEarpiece();
        idle(100);
        phoneManager.setBluetoothHeadset();
        idle(100);

        assertEquals(Arrays.asList("syncCallAudioState(1)", "syncCallAudioState(0)", "syncCallAudioState(2)"), AppHost.coreCalls());
    }

    @Test
    public void bluetoothIsUsedOnlyWithAConnectedHeadset() {
        activity.bluetoothManager.enableBluetooth();
        // With no connected headset, enableBluetooth leaves bluetoothActive false, yet the core
        // still gets state 0.
        assertFalse(activity.bluetoothManager.bluetoothActive);
        idle(100);

        // SCO available off call, an enabled adapter and a connected headset profile together let
        // enableBluetooth turn Bluetooth on.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        activity.bluetoothManager.enableBluetooth();
        assertTrue(activity.bluetoothManager.bluetoothActive);
        idle(100);
        activity.bluetoothManager.disableBluetooth();
        assertFalse(activity.bluetoothManager.bluetoothActive);
        idle(100);

        assertEquals(Arrays.asList("syncCallAudioState(0)", "syncCallAudioState(2)", "syncCallAudioState(0)"), AppHost.coreCalls());
    }

    @Test
    public void aWiredHeadsetKeepsTheAudioUnlessTheSpeakerIsForced() {
        // A wired headset among the output devices makes isWiredHeadsetOn true and so
        // shouldDisableProximityLock true; the speakerphone still follows setSpeaker either way.
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        PhoneManager phoneManager = activity.getPhoneManager();
        assertTrue(phoneManager.isWiredHeadsetOn());
        assertTrue(activity.screenManager.shouldDisableProximityLock());

        phoneManager.setSpeaker(false);
        assertFalse(audioManager.isSpeakerphoneOn());
        phoneManager.setSpeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void gsmCallSimCheckAndBadge() {
        PhoneManager phoneManager = activity.getPhoneManager();
        phoneManager.makeGSMCall("123");
        // Without CALL_PHONE no activity starts; once the permission is granted, an ACTION_CALL
        // with a tel: URI is started.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        phoneManager.makeGSMCall("123");
        Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:123", call.getDataString());

        TelephonyManager telephonyManager = AppHost.app().getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // hasGSMSim follows the SIM state: absent gives false, ready gives true.
        assertFalse(phoneManager.hasGSMSim());
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(phoneManager.hasGSMSim());

        phoneManager.updateBadgeCount(5);
        assertEquals(5, Statics.getBadgeCount());
    }

    @Test
    public void callNotificationsAndTheirActions() throws Exception {
        GalronoNotificationManager notifications = activity.galronoNotificationManager;
        notifications.displayCallNotification("Call", "Alice", "c7", "Answer", "Hang up", true);
        Notification call = shadowOf(notificationManager).getNotification(GalronoNotificationManager.S_CALL_NOTIFICATION_ID);
        assertEquals(2, call.actions.length);
        // a call push meanwhile leaves the tap its own intent
        GalronoNotificationManager.showNotificationForCallPush(activity, "c9", "call", "900", "Bob", "Decline");
        // The call notification's content intent keeps type "callnotificationtap" after the push
        // notification is shown.
        assertEquals("callnotificationtap", shadowOf(call.contentIntent).getSavedIntent().getStringExtra("type"));

        notifications.showForegroundCallNotification("Call", "Alice", "Answer", "Hang up", "c7");
        // Showing the foreground call notification removes the plain call notification.
        assertNull(shadowOf(notificationManager).getNotification(GalronoNotificationManager.S_CALL_NOTIFICATION_ID));
        Notification foreground = shadowOf(notificationManager).getNotification(GalronoNotificationManager.S_FOREGROUND_CALL_NOTIFICATION_ID);

        // Action 0 starts an activity with the accept type; action 1 reaches the core only after
        // the main looper runs, so the looper is idled before the core calls are checked.
        foreground.actions[0].actionIntent.send();
        assertEquals("acceptcallnotificationtap", shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("type"));
        foreground.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onCallPushReceived(c9, 900)", "hangupCall(c7)"), AppHost.coreCalls());
    }

    @Test
    public void aCellCallRingingWhileTheSoftphoneIsBusyIsEndedBeforeO() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to N_MR1 so the pre-O path runs, and the finally block restores it for
        // the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // the telephony service a device has
        ShadowServiceManager.addBinderService("phone", ITelephony.class, ITelephony.Stub.asInterface(new Binder()));
        try {
            activity.phoneStatusManager.setPhoneBusy("c4", "400", "Dave", false, false);
            // A ringing cell call while the softphone is busy should mark the cell phone as not
            // idle and log that the call is hung up.
            AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(AppHost.prefs().getBoolean("cellPhoneIsIdle", true));
        assertTrue(AppHost.logged("Softphone is not idle hangup call"));
    }

    @Test
    public void swipingTheAppAwayCancelsTheCallNotifications() {
        activity.galronoNotificationManager.showForegroundCallNotification("Call", "Bob", "Answer", "Hang up", "c8");
        activity.galronoNotificationManager.displayCallNotification("Call", "Alice", "c7", "Answer", "Hang up", false);
        assertEquals(2, shadowOf(notificationManager).size());

        // onTaskRemoved is what Android calls when the task is swiped away; both call
        // notifications must be gone afterwards.
        Robolectric.buildService(CleanupService.class).create().get().onTaskRemoved(new Intent());

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void aCallPushWakesTheScreenUntilTheCoreReportsTheCall() {
        PowerManager.WakeLock screenLock;
        // Without a reported call, the timeout frees the screen lock after
        // CHECK_CALL_STATE_INTERVAL and clears incomingTimerStarted.
        activity.onNewIntent(new Intent(AppHost.app(), MainActivity.class).putExtra("type", "pushmessage").putExtra("etype", "call"));
        screenLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(activity.incomingTimerStarted);
        assertTrue(screenLock.isHeld());
        idle(Statics.CHECK_CALL_STATE_INTERVAL);
        assertFalse(activity.incomingTimerStarted);
        assertFalse(screenLock.isHeld());

        activity.onNewIntent(new Intent(AppHost.app(), MainActivity.class).putExtra("type", "pushmessage").putExtra("etype", "call"));
        // A reported ringing call cancels the timer but leaves the screen lock held past the
        // interval.
        activity.phoneStatusManager.setPhoneRinging("c5", "500", "Eve", false, false);
        assertFalse(activity.incomingTimerStarted);
        idle(Statics.CHECK_CALL_STATE_INTERVAL);
        assertTrue(screenLock.isHeld());
    }

    @Test
    public void connectionRules() {
        PhoneStatusManager status = activity.phoneStatusManager;
        // the greatest call id in String order, not the newest call
        status.setPhoneRinging("9", "900", "", false, false);
        status.setPhoneRinging("10", "1000", "", false, false);
        assertEquals("9", PcConnectionService.getLast().getCallid());
        // an empty name shows the number
        assertEquals("1000", PcConnectionService.getConnection("10").getCallerDisplayName());
        // the core going idle ends every call
        status.setPhoneIdle();
        assertTrue(PcConnectionService.isEmpty());

        // an outgoing call dials
        status.setPhoneRinging("11", "1100", "Out", true, false);
        assertEquals(Connection.STATE_DIALING, PcConnectionService.getConnection("11").getState());
        // a call the core reports busy before Telecom knew it is added active, after 2 s
        status.setPhoneBusy("12", "1200", "In", false, false);
        PcConnection busy = PcConnectionService.getConnection("12");
        // A call added active stays STATE_NEW until 2000 ms of looper time have passed.
        assertEquals(Connection.STATE_NEW, busy.getState());
        idle(2000);
        assertEquals(Connection.STATE_ACTIVE, busy.getState());
        // a hangup from the core removes that call only
        status.hangupCall("11");
        assertNull(PcConnectionService.getConnection("11"));
        assertNotNull(PcConnectionService.getConnection("12"));
    }

    @Test
    public void aCallPushWithoutCallIdIsNotSyncedToTheCore() {
        // A callId of "0" is registered under "ANDROID_PUSH", and that id, not "0", is what
        // reaches the core.
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"0\",\"number\":\"100\"}");
        assertNotNull(PcConnectionService.getConnection("ANDROID_PUSH"));
        assertEquals(Arrays.asList("onCallPushReceived(ANDROID_PUSH, 100)"), AppHost.coreCalls());
    }
}
