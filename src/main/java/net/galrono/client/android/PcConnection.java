/*
 * Represents one self-managed Telecom call built from a ConnectionRequest. It holds the call id,
 * name and number read from the request extras and pushes them to Telecom as the caller display
 * name and a sip address. Telecom's answer, abort, reject and disconnect callbacks are forwarded
 * to the native layer through Statics.guardedNativeCall; when that call is not made, the
 * connection is removed from PcConnectionService's static map directly. State and audio-route
 * changes trigger the service's audio syncing, and a delayed main-thread check drops calls that
 * are still ringing after a timeout.
 */
package net.galrono.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

public class PcConnection extends Connection {
    private final PcConnectionService connectionService;
    /**
     * Holds the route seen just before the latest enable* call, not the route that call asked for;
     * it stays -1 until one of them runs while the audio state is known.
     */
    private int currentAudioRoute = -1;
    /**
     * These start empty and are replaced by setCallData; the constructor only passes values that
     * are not null.
     */
    private String name = "", number = "", callid = "";

    public PcConnection(PcConnectionService connectionService, ConnectionRequest request) {
        PcLog.d(this, "Creating new connection");
        this.connectionService = connectionService;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
        // call data may be wrapped in the incoming or outgoing call extras
        Bundle extras = request.getExtras();
        Bundle callExtras = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        if (null == callExtras)
            callExtras = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        if (null != callExtras)
            extras = callExtras;
        // nonNullString turns a missing extra into an empty string, so the call id used as the
        // service's map key is not null for connections built here.
        String name = nonNullString(extras.getString(PcConnectionService.EXTRA_CALL_DISPLAY_NAME));
        String number = nonNullString(extras.getString(PcConnectionService.EXTRA_CALL_NUMBER));
        String callid = nonNullString(extras.getString(PcConnectionService.EXTRA_CALL_ID));
        setCallData(callid, name, number);
        // After CHECK_CALL_STATE_INTERVAL (45 s), checkCallState drops the call if it is still
        // ringing. The post is never cancelled, so the runnable itself checks the state and leaves
        // answered or ended calls alone.
        new Handler(Looper.getMainLooper()).postDelayed(checkCallState, Statics.CHECK_CALL_STATE_INTERVAL);
        // Marks the connection initialized only after the call data and the timeout post are in
        // place.
        setInitialized();
    }

    /**
     * Builds a sip-scheme Uri, so number "100" gives sip:100.
     * PcConnectionService.getConnection(Uri) matches connections by equality with this address.
     */
    public static Uri uriFromPhoneNumber(String number) {
        return Uri.fromParts("sip", number, null);
    }


    public static String nonNullString(String str) {
        return str != null ? str : "";
    }

    /**
     * Prefers the name and falls back to the number when the name is null or empty. For example,
     * (null, "42") gives "42" and ("Desk", "42") gives "Desk".
     */
    public static String nameOrNumber(String name, String number) {
        name = nonNullString(name);
        number = nonNullString(number);
        if ("".equals(name))
            return number;
        return name;
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        // syncCallAudioState is static and reports the route of the service's last connection,
        // which is not necessarily this one; the null check only decides whether it runs.
        if (null != connectionService)
            PcConnectionService.syncCallAudioState();
    }

    /**
     * Records the prior route, then requests Bluetooth only when the call is not already on it;
     * nothing happens while the audio state is still unknown.
     */
    public void enableBluetoothHeadset() {
        final CallAudioState s = getCallAudioState();
        if (null != s) {
            int route = s.getRoute();
            currentAudioRoute = route;
            if (CallAudioState.ROUTE_BLUETOOTH != route)
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        }
    }

    public void enableSpeaker(boolean disableBluetooth) {
        final CallAudioState s = getCallAudioState();
        if (null != s) {
            int route = s.getRoute();
            currentAudioRoute = route;
            // While Bluetooth or a wired headset is in use, the speaker is forced only when
            // disableBluetooth is true. For example, route BLUETOOTH with false returns without
            // any change.
            if (CallAudioState.ROUTE_BLUETOOTH == route || CallAudioState.ROUTE_WIRED_HEADSET == route) {
                if (!disableBluetooth)
                    return;
            }
            if (CallAudioState.ROUTE_SPEAKER != route)
                setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        }
    }

    public void enableEarpiece() {
        final CallAudioState s = getCallAudioState();
        if (null != s) {
            int route = s.getRoute();
            currentAudioRoute = route;
            // ROUTE_WIRED_OR_EARPIECE lets Telecom pick a wired headset if one is attached, and
            // otherwise the earpiece.
            if (CallAudioState.ROUTE_WIRED_OR_EARPIECE != route)
                setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        }
    }

    public int getCurrentAudioRoute() {
        return currentAudioRoute;
    }

    public String getCallid() {
        return callid;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Changing callid here does not re-key the service's map, because the entry was stored under
     * the id read at creation. The service's syncCallAudioState runs afterwards so the native side
     * sees the current route.
     */
    public void setCallData(String callid, String name, String number) {
        PcLog.d(this, "setCallData. ID:" + callid + " Name:" + name + " Number:" + number);
        this.callid = callid;
        this.name = name;
        this.number = number;
        final Uri handle = uriFromPhoneNumber(number);
        setCallerDisplayName(nameOrNumber(name, number), TelecomManager.PRESENTATION_ALLOWED);
        setAddress(handle, TelecomManager.PRESENTATION_ALLOWED);
        if (null != connectionService)
            PcConnectionService.syncCallAudioState();
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        PcLog.d(this, "Connection (callId: " + getCallid() + ") " + getAddress() + " - State Changed: " + state + " / " + stateToString(state));
        if (null != connectionService)
            connectionService.syncCallAudioModes();
        // The removal matches by object identity, so it still finds the entry if setCallData
        // changed the id after insertion.
        if (state == Connection.STATE_DISCONNECTED) {
            // not calling onAbort or others
            PcConnectionService.removeConnection(this);
        }
    }

    @Override
    public void onAnswer() {
        super.onAnswer();
        if (null != connectionService) {
            PcLog.d(this, "onAnswer() - start main activity to answer call");

            // Answering is handed to the main activity through an explicit launcher intent tagged
            // type=answercall. FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from
            // the application context rather than from an activity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("net.galrono.client.onsite.android", MainActivity.class.getName()));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("type", "answercall");

            Context context = connectionService.getApplicationContext();
            context.startActivity(intent);
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();

        if (null != connectionService) {
            PcLog.d(this, "onAbort() - abort call " + getAddress());
            // The returned boolean tells whether the native hangup ran; when it is false, the
            // connection is removed by its address here instead.
            boolean callHanged = Statics.guardedNativeCall(
              connectionService,
              () -> {
                  GalronoClientNative.hangupCall(getCallid());
              }
            );
            if (!callHanged) {
                PcLog.i(this, "Main Activities services are not initialized (yet or anymore), removing connection manually");
                PcConnectionService.removeConnection(getAddress());
            }
        }
    }

    @Override
    public void onReject() {
        super.onReject();

        if (null != connectionService) {
            PcLog.d(this, "onReject() - system requested call reject, destroying connection");
            // Unlike onAbort and onDisconnect, the connection is removed first (disconnected and
            // destroyed), so the reject takes effect whether or not the native hangup runs.
            PcConnectionService.removeConnection(getAddress());
            boolean callHanged = Statics.guardedNativeCall(
              connectionService,
              () -> {
                  GalronoClientNative.hangupCall(getCallid());
              }
            );
            if (!callHanged) {
                PcLog.i(this, "Main Activities services are not initialized (yet or anymore), nothing to do.");
            }
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        if (null != connectionService) {
            PcLog.d(this, "onDisconnect() - disconnect call " + getAddress());
            boolean hangedCall = Statics.guardedNativeCall(
              connectionService,
              () -> GalronoClientNative.hangupCall(getCallid())
            );
            if (!hangedCall) {
                PcLog.i(this, "Main Activities services are not initialized (yet or anymore), removing connection manually");
                PcConnectionService.removeConnection(getAddress());
            }

        }
    }
    /**
     * Runs once on the main looper. A call that is still ringing gets its call-push notification
     * cancelled and is removed by address, which also marks it disconnected and destroys it.
     */
    private final Runnable checkCallState = new Runnable() {
        @Override
        public void run() {
            if (PcConnection.this.getState() == STATE_RINGING) {
                PcLog.i(this, "Call with callId " + callid + " was not accepted until timeout, giving up");
                GalronoNotificationManager.cancelNotificationForCallPush(connectionService.getApplicationContext());
                PcConnectionService.removeConnection(PcConnection.this.getAddress());
            }
        }
    };
}
