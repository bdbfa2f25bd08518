/*
 * Builds the app's managers in onCreate, passing the one ScreenManager, BluetoothManager and
 * PhoneManager into PhoneStatusManager, then registers the cell state receiver and starts the
 * cleanup service, plus the connection service where it is available. It then loads the native
 * library, records the result in the "galronoClient" preferences and replays a push token saved
 * there. A "pushmessage" intent, whether it arrives at creation or through onNewIntent, turns the
 * screen on and schedules callWakeTimeout; the public cancelCallWakeTimer removes that pending
 * task. onResume and onPause keep an "active" preference, and onDestroy undoes the timer, the
 * receiver and the contacts observer.
 */
package net.galrono.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The start of the app: creates the managers the core works through, loads the core and keeps
 * the launch intent for it.
 */
public class MainActivity extends Activity {
    /**
     * The folder of client.log.
     */
    public static String filesDir;

    /**
     * True while the core is loaded; kept in the "servicesInitialized" preference too.
     */
    public boolean servicesInitialized = false;
    /**
     * True while the screen is kept on for a call push that the core has not reported yet.
     */
    public boolean incomingTimerStarted = false;

    ScreenManager screenManager;
    BluetoothManager bluetoothManager;
    PhoneManager phoneManager;
    GalronoNotificationManager galronoNotificationManager;
    PhoneStatusManager phoneStatusManager;
    PermissionManager permissionManager;
    PhonebookManager phonebookManager;
    FileManager fileManager;
    private CellPhoneStateReceiver cellPhoneStateReceiver;

    /**
     * Bound to the main looper, so callWakeTimeout runs on the UI thread; posting and removing
     * must use this same handler and Runnable instance for removeCallbacks to match.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets the screen sleep again when no call was reported within CHECK_CALL_STATE_INTERVAL.
     */
    private final Runnable callWakeTimeout = () -> {
        PcLog.i(this, "No call reported for the call push, allowing powersave");
        incomingTimerStarted = false;
        screenManager.allowPowersave();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PcLog.logIntent(this, "onCreate", getIntent(), true);
        // Static, so code without a reference to the activity can read it; it is set again on
        // every creation.
        filesDir = getFilesDir().getAbsolutePath();
        Statics.setInitialized(true);

        screenManager = new ScreenManager(this);
        bluetoothManager = new BluetoothManager(this);
        phoneManager = new PhoneManager(this, bluetoothManager, screenManager);
        galronoNotificationManager = new GalronoNotificationManager(this);
        phoneStatusManager = new PhoneStatusManager(this, new PhonecallHandler(this), screenManager,
                phoneManager, bluetoothManager, galronoNotificationManager);
        permissionManager = new PermissionManager(this);
        phonebookManager = new PhonebookManager(this);
        fileManager = new FileManager(this);
        cellPhoneStateReceiver = new CellPhoneStateReceiver(this, phoneStatusManager);
        // Paired with unregister in onDestroy.
        cellPhoneStateReceiver.register();

        startService(new Intent(this, CleanupService.class));
        if (Statics.connectionServiceAvailable()) {
            startService(new Intent(this, PcConnectionService.class));
        }

        loadCore();
        // getIntent is the intent that started the activity, so a call push that launches the app
        // wakes the screen just as one delivered later through onNewIntent does.
        startCallWakeTimer(getIntent());
    }

    private void loadCore() {
        boolean loaded;
        try {
            System.loadLibrary("galronoclient");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            PcLog.e(this, "Failed to load the core", e);
            loaded = false;
        }
        servicesInitialized = loaded;
        SharedPreferences preferences = getSharedPreferences("galronoClient", MODE_PRIVATE);
        // apply writes to disk asynchronously, but readers of the same preferences see the new
        // value at once.
        preferences.edit().putBoolean("servicesInitialized", loaded).apply();

        // a token that came while the core was not loaded
        final String pushToken = preferences.getString("pushToken", null);
        // The saved token is removed only when guardedNativeCall returns true; otherwise it stays
        // stored and the next loadCore tries to hand it over again.
        if (pushToken != null && Statics.guardedNativeCall(this, () -> GalronoClientNative.onPushTokenRefresh(pushToken))) {
            preferences.edit().remove("pushToken").apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PcLog.logIntent(this, "onNewIntent", intent, true);
        // Without setIntent, later getIntent calls would still return the launch intent instead of
        // this one.
        setIntent(intent);
        startCallWakeTimer(intent);
    }

    /**
     * Wakes the screen for a call push and keeps it on until the core reports the call.
     */
    private void startCallWakeTimer(Intent intent) {
        // The constant comes first so a missing "type" extra (null) simply returns; any other
        // intent leaves a running timer and the screen lock untouched.
        if (!"pushmessage".equals(intent.getStringExtra("type"))) {
            return;
        }
        // Cancelling first stops the same Runnable from being queued twice. Example: with two
        // pushes 10 s apart, the lock is released once, CHECK_CALL_STATE_INTERVAL after the second
        // push.
        cancelCallWakeTimer();
        screenManager.turnOnScreen();
        incomingTimerStarted = true;
        handler.postDelayed(callWakeTimeout, Statics.CHECK_CALL_STATE_INTERVAL);
    }

    public void cancelCallWakeTimer() {
        handler.removeCallbacks(callWakeTimeout);
        // Cancelling does not release the screen lock, because only the timeout calls
        // allowPowersave; a call reported in time therefore keeps the screen on.
        incomingTimerStarted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSharedPreferences("galronoClient", MODE_PRIVATE).edit().putBoolean("active", true).apply();
    }

    @Override
    protected void onPause() {
        // "active" is false from each pause until the next resume.
        getSharedPreferences("galronoClient", MODE_PRIVATE).edit().putBoolean("active", false).apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so it cannot run against a destroyed activity.
        cancelCallWakeTimer();
        cellPhoneStateReceiver.unregister();
        // The observer exists only once PermissionManager has created one, and it is removed from
        // the application context's resolver.
        if (permissionManager.contactsObserver != null) {
            getApplicationContext().getContentResolver()
                    .unregisterContentObserver(permissionManager.contactsObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again after every request result, whatever the requestCode, and
        // the missing-permission check runs inside guardedNativeCall.
        permissionManager.checkPermissions(false);
        Statics.guardedNativeCall(this, () -> permissionManager.checkMissingPermissions());
    }

    public PhoneManager getPhoneManager() {
        return phoneManager;
    }
}
