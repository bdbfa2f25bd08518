/*
 * Routes call audio to or from a Bluetooth headset through the system AudioManager's SCO link and
 * records the outcome in the public bluetoothActive flag. Enabling first checks that SCO is usable
 * off-call and that the default adapter is on with a headset or A2DP profile connected. Disabling
 * stops SCO unconditionally. Both paths then ask the activity's PhoneManager, when one exists, to
 * resync the call audio state.
 */
package net.galrono.client.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

public class BluetoothManager {

    private final MainActivity mainActivity;
    /**
     * Set only by the two methods below, and left false when enableBluetooth finds no usable
     * device.
     */
    public boolean bluetoothActive = false;

    public BluetoothManager(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void disableBluetooth() {
        AudioManager audioManager = (AudioManager) this.mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // SCO is stopped before routing is switched off, the reverse of the order used in
        // enableBluetooth.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        bluetoothActive = false;

        PhoneManager phoneManager = this.mainActivity.getPhoneManager();
        if (phoneManager != null) {
            phoneManager.syncCallAudioState();
        }
    }

    public void enableBluetooth() {
        if (this.bluetoothAvailable()) {
            AudioManager audioManager = (AudioManager) this.mainActivity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothActive = true;
        }

        // The resync runs even when no device was available, so the call audio state is refreshed
        // either way.
        PhoneManager phoneManager = this.mainActivity.getPhoneManager();
        if (phoneManager != null) {
            phoneManager.syncCallAudioState();
        }
    }

    /**
     * Returns true only when every check passes; a RuntimeException from the audio or Bluetooth
     * services is logged and counts as unavailable.
     */
    private boolean bluetoothAvailable() {
        boolean available = false;
        try {
            AudioManager audioManager = (AudioManager) this.mainActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null && btAdapter.isEnabled()) {
                    // The headset profile is checked first, so a device connected on both profiles
                    // is logged as a headset; A2DP counts only when no headset is connected.
                    if (btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                        BluetoothProfile.STATE_CONNECTED) {
                        available = true;
                        PcLog.d(this,"Bluetooth headset device available");
                    }
                    else if (btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                             BluetoothProfile.STATE_CONNECTED) {
                        available = true;
                        PcLog.d(this,"Bluetooth a2dp device available");
                    }
                }
            }
        }
        catch (RuntimeException ex) {
            PcLog.w(this, "Bluetooth problem", ex);
        }

        if (available == false) {
            PcLog.d(this, "No bluetooth device is available");
        }

        return available;
    }
}
