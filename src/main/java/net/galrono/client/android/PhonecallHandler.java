/*
 * Keeps the last call state the core reported and mirrors calls into Telecom's self-managed
 * account. onRinging, onRingingViaPush and onBusy add a call through addCall, which does nothing
 * when a connection with that id already exists. onBusy and onHold move an existing PcConnection
 * to active or held, while onIdle and onHangup remove connections through PcConnectionService's
 * static methods. addCall also does nothing when the "useConnectionService" preference is off;
 * that preference defaults to whether the connection service is available. The state is a plain
 * field with no locking.
 */
package net.galrono.client.android;

import android.content.Context;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Keeps the call state the core reports and, where Telecom is in use, reports the calls to it
 * through PcConnectionService's self-managed phone account.
 */
public class PhonecallHandler {
    public enum PhoneState {
        unknown,
        idle,
        ringing,
        busy,
        hold
    }

    private final Context context;
    /**
     * Starts as unknown until the first report. onHangup does not change it, so after a hangup the
     * last state remains until onIdle.
     */
    private PhoneState state = PhoneState.unknown;

    public PhonecallHandler(Context context) {
        this.context = context;
    }

    public PhoneState getState() {
        return state;
    }

    /**
     * @param direction true for an outgoing call, false for an incoming one
     */
    public void onRinging(String callId, String number, String name, boolean direction) {
        state = PhoneState.ringing;
        // direction is passed to addCall as outgoing: true places an outgoing call, false adds an
        // incoming one.
        addCall(callId, number, name, direction, false, new Bundle());
    }

    /**
     * An incoming call announced by a push, before the core knows it. The push bundle's keys go
     * with the call extras to PcConnectionService.
     */
    public void onRingingViaPush(String callId, String number, String displayName, Bundle bundle) {
        state = PhoneState.ringing;
        // Copying the push bundle keeps the call keys that addCall adds out of the caller's
        // bundle.
        addCall(callId, number, displayName, false, false, new Bundle(bundle));
    }

    public void onBusy(String callId, String number, String name, boolean direction) {
        state = PhoneState.busy;
        // A busy call that Telecom already holds is set active in place; one it never saw, such as
        // a call reported busy without ringing first, is added with the active flag true.
        PcConnection connection = PcConnectionService.getConnection(callId);
        if (connection != null) {
            connection.setActive();
        } else {
            addCall(callId, number, name, direction, true, new Bundle());
        }
    }

    public void onHold(String callId, String number, String name, boolean direction) {
        state = PhoneState.hold;
        PcConnection connection = PcConnectionService.getConnection(callId);
        // A held call with no connection is not added; only the state changes.
        if (connection != null) {
            connection.setOnHold();
        }
    }

    public void onIdle() {
        state = PhoneState.idle;
        // Every connection is cleaned up, not just the one the core was talking about.
        PcConnectionService.cleanupConnections();
    }

    public void onHangup(String callId) {
        PcConnection connection = PcConnectionService.getConnection(callId);
        if (connection != null) {
            // The connection is removed by its address, not by callId.
            PcConnectionService.removeConnection(connection.getAddress());
        }
    }

    private void addCall(String callId, String number, String name, boolean outgoing, boolean active, Bundle callExtras) {
        boolean useConnectionService = context.getSharedPreferences("galronoClient", Context.MODE_PRIVATE)
                .getBoolean("useConnectionService", Statics.connectionServiceAvailable());
        // An existing connection for the id turns repeated reports for the same call into no-ops
        // here.
        if (!useConnectionService || PcConnectionService.exists(callId)) {
            return;
        }
        callExtras.putString(PcConnectionService.EXTRA_CALL_ID, callId);
        callExtras.putString(PcConnectionService.EXTRA_CALL_NUMBER, number);
        callExtras.putString(PcConnectionService.EXTRA_CALL_DISPLAY_NAME, name);
        callExtras.putBoolean(PcConnectionService.EXTRA_CALL_IS_ACTIVE, active);

        // The handle pairs PcConnectionService's component with the account id "galrono", and both
        // branches below use it.
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(PcConnectionService.componentName, "galrono");
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        Bundle extras = new Bundle();
        try {
            if (outgoing) {
                PcLog.d(this, "Place outgoing call " + callId);
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
                // The account handle selects the self-managed account, and the call extras go
                // under EXTRA_OUTGOING_CALL_EXTRAS so the service can read the call id, number,
                // name and active flag.
                telecomManager.placeCall(PcConnection.uriFromPhoneNumber(number), extras);
            } else {
                PcLog.d(this, "Add incoming call " + callId);
                extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, PcConnection.uriFromPhoneNumber(number));
                extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
                telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
            }
        } catch (SecurityException e) {
            PcLog.e(this, "Telecom refused the call " + callId, e);
        }
    }
}
