/*
 * Watches cellular call state while the app runs. On registration it records whether the phone is
 * idle, and each phone-state broadcast updates the same "cellPhoneIsIdle" flag in the private
 * "galronoClient" preferences. When a cellular call starts ringing while the softphone reports a
 * state other than idle or unknown, it ends that call through reflection on TelephonyManager. The
 * owner calls register and later unregister on the same activity. Broadcasts are ignored entirely
 * when Statics reports the connection service available.
 */
package net.galrono.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CellPhoneStateReceiver extends BroadcastReceiver {
    private final MainActivity mainActivity;
    private final PhoneStatusManager phoneStatusManager;

    public CellPhoneStateReceiver(final MainActivity mainActivity, final PhoneStatusManager phoneStatusManager) {
        this.mainActivity = mainActivity;
        this.phoneStatusManager = phoneStatusManager;
    }

    /**
     * Registers for ACTION_PHONE_STATE_CHANGED and seeds the preference from the current call
     * state, so the flag is correct before the first broadcast arrives; any failure is only
     * logged.
     */
    protected void register() {
        try {
            IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            this.mainActivity.registerReceiver(this, intentFilter);
            TelephonyManager telephonyManager = ((TelephonyManager)this.mainActivity.getSystemService(Context.TELEPHONY_SERVICE));
            int callState = telephonyManager.getCallState();
            updatePreferences(callState == TelephonyManager.CALL_STATE_IDLE);
        }
        catch (Exception e) {
            PcLog.e(this, "Failed to register intent listener", e);
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, which is caught and logged, so
     * this may be called even after register failed.
     */
    protected void unregister() {
        try {
            this.mainActivity.unregisterReceiver(this);
        }
        catch (Exception e) {
            PcLog.e(this, "Failed to unregister intent receiver", e);
        }
    }

    private void updatePreferences(final boolean cellPhoneIsIdle) {
        // apply updates the in-memory preference values at once and writes them to disk in the
        // background.
        SharedPreferences preferences = this.mainActivity.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cellPhoneIsIdle", cellPhoneIsIdle);
        editor.apply();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Statics.connectionServiceAvailable()) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }
        
        PhonecallHandler.PhoneState state = phoneStatusManager.getPhoneState();
        // An unknown softphone state counts as idle, so only a known non-idle state can trigger
        // the hangup below.
        boolean softphoneIsIdle = (state == PhonecallHandler.PhoneState.idle || state == PhonecallHandler.PhoneState.unknown);
        String callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        // Any state other than EXTRA_STATE_IDLE, including a missing extra, is stored as not idle.
        boolean cellPhoneIsIdle = TelephonyManager.EXTRA_STATE_IDLE.equals(callState);
        
        // Remember the cell phone state in the preferences
        updatePreferences(cellPhoneIsIdle);

        // Only the ringing state triggers a hangup; an offhook cellular call during a softphone
        // call is only recorded.
        if (!softphoneIsIdle && TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
            PcLog.i(this, "Softphone is not idle hangup call");
            hangupCall(context);
        }
    }

    /**
     * Looks up getITelephony on the concrete TelephonyManager class, makes it accessible and calls
     * endCall on the object it returns; each of the caught reflection failures is logged, and the
     * cellular call then keeps ringing.
     */
    private void hangupCall(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephonyMethod = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            Object iTelephony = getITelephonyMethod.invoke(tm);
            Method endCallMethod = Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("endCall");
            endCallMethod.invoke(iTelephony);
        } catch (NoSuchMethodException e) {
            PcLog.e(this, "error on hangup", e);
        } catch (IllegalAccessException e) {
            PcLog.e(this, "error on hangup", e);
        } catch (InvocationTargetException e) {
            PcLog.e(this, "error on hangup", e);
        } catch (ClassNotFoundException e) {
            PcLog.e(this, "error on hangup", e);
        }
    }
}
