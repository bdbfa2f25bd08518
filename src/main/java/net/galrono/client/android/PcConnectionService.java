/*
 * Serves as the app's self-managed Telecom ConnectionService. It registers a phone account on
 * creation, builds PcConnection objects for incoming and outgoing requests, and keeps them in a
 * static map keyed by call id that all the static helpers read and change. Requests flagged active
 * are activated after a delay; otherwise incoming calls ring and outgoing calls dial, and incoming
 * ones may post a call-push notification. Audio-route requests are applied to every tracked
 * connection. The route and state of the "last" connection are reported to the native layer and
 * turned into an AudioManager mode.
 */
package net.galrono.client.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.galrono.client.onsite.android.R;

public class PcConnectionService extends ConnectionService {
    public static final String EXTRA_CALL_DISPLAY_NAME = "net.galrono.connectionservice.CALL_DISPLAY_NAME";
    public static final String EXTRA_CALL_NUMBER = "net.galrono.connectionservice.CALL_NUMBER";
    public static final String EXTRA_CALL_ID = "net.galrono.connectionservice.CALL_ID";
    public static final String EXTRA_CALL_IS_ACTIVE = "net.galrono.connectionservice.CALL_IS_ACTIVE";
    /**
     * Used by registerPhoneAccount both to find an existing self-managed account and to build a
     * new handle.
     */
    public static final ComponentName componentName = new ComponentName("net.galrono.client.onsite.android", PcConnectionService.class.getName());
    /**
     * Static, so PcConnection callbacks and other classes can reach it without a service instance.
     * The key is the call id read at creation, and a second connection with the same id replaces
     * the first entry.
     */
    private static final HashMap<String, PcConnection> activeConnections = new HashMap<>();
    /**
     * Main-looper handler that receives the delayed setActive posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PhoneAccountHandle phoneAccountHandle;
    private TelecomManager telecomManager;

    // static helper methods ###################################################################################################################


    public static void syncCallAudioState() {
        // Only getLast()'s connection is reported, and nothing is sent when the map is empty;
        // routes other than Bluetooth and speaker, or an unknown audio state, map to 0.
        final PcConnection conn = getLast();
        if (null != conn) {
            final CallAudioState s = conn.getCallAudioState();
            // native audio device: 0 = earpiece/other, 1 = speaker, 2 = bluetooth
            int audioState = 0;
            if (null != s) {
                switch (s.getRoute()) {
                    case CallAudioState.ROUTE_BLUETOOTH:
                        audioState = 2;
                        break;
                    case CallAudioState.ROUTE_SPEAKER:
                        audioState = 1;
                        break;
                }
            }
            final int syncedAudioState = audioState;
            // Connections whose call id equals "ANDROID_PUSH" skip the native sync;
            // guardedNativeCall gets a null context here.
            if (!"ANDROID_PUSH".equals(conn.getCallid())) {
                Statics.guardedNativeCall(null, () -> GalronoClientNative.syncCallAudioState(syncedAudioState));
            }
        }
    }

    public static void removeConnection(Uri uri) {
        logAllConnections();
        // Finds the first connection whose address equals uri, in HashMap iteration order; a uri
        // that matches nothing is ignored.
        PcConnection connectionToRemove = getConnection(uri);
        if (null != connectionToRemove) {
            String uriStr = "" + connectionToRemove.getAddress();
            String connectionCallId = connectionToRemove.getCallid();
            PcLog.d(PcConnectionService.class, "Remove PcConnection with uri " + uriStr + " , callId " + connectionCallId);
            // The entry is dropped before setDisconnected, so the onStateChanged this triggers
            // finds nothing left to remove.
            activeConnections.remove(connectionToRemove.getCallid());
            connectionToRemove.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            connectionToRemove.destroy();
        }
    }

    public static void logAllConnections() {
        // Returns before the loop outside debug mode, so the listing costs nothing there.
        if (!Statics.isDebugMode())
            return;
        PcLog.d(PcConnectionService.class, "-- Current PcConnections --");
        for (PcConnection connection : activeConnections.values()) {
            if (null != connection) {
                String conId = connection.getCallid();
                String conAddr = "" + connection.getAddress();
                String conState = PcConnection.stateToString(connection.getState());
                PcLog.d(PcConnectionService.class, "Connection Id:" + conId + ", Address:" + conAddr + ", State:" + conState);
            }
        }
        PcLog.d(PcConnectionService.class, "---------------------------");
    }

    public static void removeConnection(PcConnection connectionToRemove) {
        logAllConnections();
        // Keys are collected first and removed in a second loop, because removing from the map
        // while iterating its entry set would throw ConcurrentModificationException. Every key
        // mapped to this object is removed, but the connection itself is neither disconnected nor
        // destroyed.
        Set<String> idsToRemove = new HashSet<>();
        for (Map.Entry<String, PcConnection> e : activeConnections.entrySet()) {
            if (e.getValue() == connectionToRemove)
                idsToRemove.add(e.getKey());
        }
        for (String cId : idsToRemove) {
            PcLog.d(PcConnectionService.class, "Remvoing connection:" + cId);
            activeConnections.remove(cId);
        }
    }

    public static PcConnection getLast() {
        if (activeConnections.isEmpty())
            return null;
        // Picks the greatest call id by String comparison, which is lexicographic, not insertion
        // order: with ids "9" and "10", the "9" connection is returned.
        return activeConnections.get(Collections.max(activeConnections.keySet()));
    }

    public static boolean isEmpty() {
        return activeConnections.isEmpty();
    }

    public static void cleanupConnections() {
        // A copy, as setDisconnected ends up in onStateChanged, which removes from the map.
        for (PcConnection c : new ArrayList<>(activeConnections.values())) {
            c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            c.destroy();
        }
        // Clears whatever entries the disconnect callbacks did not remove.
        activeConnections.clear();
    }

    /**
     * Scans the values instead of using containsKey, so it compares each connection's current call
     * id rather than the key it was stored under.
     */
    public static boolean exists(String callId) {
        if (isEmpty())
            return false;
        for (PcConnection con : activeConnections.values())
            if (null != con && con.getCallid().equals(callId))
                return true;
        return false;
    }

    /**
     * Returns the first match in HashMap iteration order, or null if there is none.
     */
    public static PcConnection getConnection(String callId) {
        for (PcConnection con : activeConnections.values())
            if (null != con && con.getCallid().equals(callId))
                return con;
        return null;
    }

    public static PcConnection getConnection(Uri address) {
        for (PcConnection con : activeConnections.values())
            if (null != con && Objects.equals(con.getAddress(), address))
                return con;
        return null;
    }

    public static boolean hasRingingConnection() {
        for (PcConnection con : activeConnections.values())
            if (null != con && con.getState() == Connection.STATE_RINGING)
                return true;
        return false;
    }

    public static void setActiveDelayed(final Handler h, PcConnection connection) {
        // Holding only a weak reference means the pending post does not keep the connection alive.
        // After 2000 ms the connection is activated unless it has been collected or is already
        // active or disconnected.
        final WeakReference<PcConnection> wConn = new WeakReference<>(connection);
        h.postDelayed(() -> {
            PcConnection conn = wConn.get();
            if (null == conn)
                return;
            if (conn.getState() != Connection.STATE_ACTIVE && conn.getState() != Connection.STATE_DISCONNECTED) {
                PcLog.d(PcConnectionService.class, "Setting connection to active after delay");
                conn.setActive();
            }
        }, 2000);
    }

    public static void enableBluetoothHeadset() {
        PcLog.d(PcConnectionService.class, "enableBluetoothHeadset. Connections: " + activeConnections.size());
        // Each connection records its own previous route before switching.
        for (PcConnection c : activeConnections.values())
            c.enableBluetoothHeadset();
    }

    public static void enableSpeaker(boolean disableBluetooth) {
        PcLog.d(PcConnectionService.class, "enableSpeaker. force:" + disableBluetooth + ". Connections: " + activeConnections.size());
        for (PcConnection c : activeConnections.values())
            c.enableSpeaker(disableBluetooth);
    }

    public static void enableEarpiece() {
        PcLog.d(PcConnectionService.class, "enableEarpiece. Connections: " + activeConnections.size());
        for (PcConnection c : activeConnections.values())
            c.enableEarpiece();
    }

    @Override
    public void onCreate() {
        PcLog.d(this, "onCreate");
        // telecomManager must be set before registerPhoneAccount, which uses it.
        telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        registerPhoneAccount();
    }

    public void syncCallAudioModes() {
        // When Statics.isTelephonyIdle reports false, the audio mode is left untouched.
        if (!Statics.isTelephonyIdle(this)) {
            PcLog.d(Statics.class, "TelephonyManager state is not idle, avoid syncing call audio modes");
            return;
        }
        PcLog.d(this, "syncCallAudioModes");
        final PcConnection conn = getLast();
        if (conn != null) {
            // Only the last connection's state is used: ACTIVE selects MODE_IN_COMMUNICATION and
            // RINGING selects MODE_RINGTONE, while HOLDING and any other state leave the mode as
            // it is.
            switch (conn.getState()) {
                case Connection.STATE_HOLDING:
                    break;
                case Connection.STATE_ACTIVE:
                    Statics.ensureAudioMode(this, AudioManager.MODE_IN_COMMUNICATION);
                    break;
                case Connection.STATE_RINGING:
                    Statics.ensureAudioMode(this, AudioManager.MODE_RINGTONE);
                    break;
            }
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        PcLog.d(this, "onCreateOutgoingConnection " + request.getAddress());
        PcConnection conn = new PcConnection(this, request);
        // The connection is stored under its call id before it is returned to Telecom.
        activeConnections.put(conn.getCallid(), conn);
        // The active flag is read from the top-level extras here, while the constructor reads call
        // data from inside the outgoing call extras bundle; a missing flag counts as false and the
        // call dials.
        boolean isActive = request.getExtras().getBoolean(EXTRA_CALL_IS_ACTIVE);
        if (isActive) {
            setActiveDelayed(handler, conn);
        } else {
            conn.setDialing();
        }
        PcLog.d(this, "Currently " + activeConnections.size() + " connections");
        return conn;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        PcLog.w(this, "onCreateOutgoingConnectionFailed " + request.getAddress());
        // Removal by address only acts if a tracked connection has an equal address.
        PcConnectionService.removeConnection(request.getAddress());
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        PcLog.d(this, "onCreateIncomingConnection " + request.getAddress());

        PcConnection conn = new PcConnection(this, request);
        activeConnections.put(conn.getCallid(), conn);
        PcLog.d(this, "currently " + activeConnections.size() + " connections");
        // For incoming calls the active flag is read only from the EXTRA_INCOMING_CALL_EXTRAS
        // bundle and defaults to false when the bundle or the key is missing.
        boolean isActive = false;
        Bundle extras = request.getExtras();
        Bundle callExtras = null;
        if (null != extras) {
            callExtras = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
            if (null != callExtras)
                isActive = callExtras.getBoolean(EXTRA_CALL_IS_ACTIVE);
        }

        if (isActive) {
            setActiveDelayed(handler, conn);
        } else {
            conn.setRinging();
            conn.setRingbackRequested(true);
        }

        if (null != callExtras) {
            String etype = callExtras.getString("etype");
            String number = callExtras.getString("number");
            String callId = callExtras.getString("callId");

            // Notification texts come from the "galronoClient" shared preferences, with English
            // fallbacks. Only the etype values "call" and "dial" post a notification; any other or
            // missing etype posts none.
            SharedPreferences sharedPref = getSharedPreferences(
                    "galronoClient", Context.MODE_PRIVATE);

            if ("call".equals(etype)) {
                PcLog.d(this, "notify user about incoming call");
                String title = sharedPref.getString("incomingCall", "Incoming Call");
                String show = sharedPref.getString("show", "Show");
                GalronoNotificationManager.showNotificationForCallPush(this, callId, etype, number, title, show);
            } else if ("dial".equals(etype)) {
                PcLog.d(this, "notify user about incoming dial");
                String title = sharedPref.getString("incomingDial", "Incoming Dial");
                String show = sharedPref.getString("show", "Show");
                GalronoNotificationManager.showNotificationForCallPush(this, callId, etype, number, title, show);
            }
        }

        return conn;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        PcLog.w(this, "onCreateIncomingConnectionFailed " + request.getAddress());
        PcConnectionService.removeConnection(request.getAddress());
    }

    /**
     * An account is registered only if none with a matching componentName was found. Without
     * READ_PHONE_STATE the lookup is skipped, so a new account is registered on every onCreate.
     */
    private void registerPhoneAccount() {
        PcLog.d(this, "registerPhoneAccount");
        PhoneAccount newAccount;
        String newAccountName = "galrono";
        boolean alreadyExists = false;
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
            List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getSelfManagedPhoneAccounts();
            for (PhoneAccountHandle ph : phoneAccountHandles) {
                if (componentName.equals(ph.getComponentName())) {
                    PcLog.d(this, "PhoneAccount already registered");
                    alreadyExists = true;
                    this.phoneAccountHandle = ph;
                    break;
                }
            }
        } else {
            PcLog.w(this, "Missing Permission READ_PHONE_STATE, can't check if account already exists");
        }
        if (!alreadyExists) {
            PcLog.d(this, "registering new PhoneAccount");
            phoneAccountHandle = new PhoneAccountHandle(componentName, newAccountName);
            // The new account accepts tel and sip addresses and is self-managed, matching
            // PROPERTY_SELF_MANAGED on each PcConnection.
            newAccount = PhoneAccount.builder(phoneAccountHandle, newAccountName)
                    .addSupportedUriScheme("tel")
                    .addSupportedUriScheme("sip")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .build();
            telecomManager.registerPhoneAccount(newAccount);
        }
    }
}
