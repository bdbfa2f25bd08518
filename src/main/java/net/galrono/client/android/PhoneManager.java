/*
 * Switches call audio between speaker, earpiece and Bluetooth headset, and answers simple device
 * queries for the rest of the app. The set*ForAudioPlayback and resetAudioManager methods only
 * change AudioManager mode, speakerphone and SCO. setSpeaker, setEarpiece and setBluetoothHeadset
 * also change the proximity lock, may forward the route to PcConnectionService, and call
 * syncCallAudioState. That method reports the resulting route to the native core a moment later on
 * the main thread. The remaining methods place a cellular call, check SIM readiness, forward the
 * badge count and detect wired output devices.
 */
package net.galrono.client.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class PhoneManager {

    private final MainActivity mainActivity;
    private final BluetoothManager bluetoothManager;
    private final ScreenManager screenManager;
    /**
     * Bound to the main looper, so the delayed audio state report runs on the UI thread whatever
     * thread asked for it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PhoneManager(MainActivity mainActivity, BluetoothManager bluetoothManager, ScreenManager screenManager) {
        this.mainActivity = mainActivity;
        this.bluetoothManager = bluetoothManager;
        this.screenManager = screenManager;
    }

    /**
     * Resets the audio mode to enable speaker
     */
    public void setSpeakerForAudioPlayback() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // Playback on the loudspeaker uses normal mode, not communication mode, and SCO is stopped
        // so audio does not stay on a headset.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * Set bluetooth headset audio mode
     */
    public void setBluetoothHeadsetForAudioPlayback() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before SCO starts, matching the mode used while a call is
        // active.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * Set earpiece audio mode
     */
    public void setEarpieceForAudioPlayback() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * Resets audiomanager to normal mode
     */
    public void resetAudioManager() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Switches to speaker and disables proximity sensor
     */
    public void setSpeaker(boolean force) {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // If neither Bluetooth is active nor a wired headset is plugged in, OR force=true
        if ((!bluetoothManager.bluetoothActive && !isWiredHeadsetOn()) || force) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setSpeakerphoneOn(true);
            syncCallAudioState();
            screenManager.disableProximityLock();
            // The route is also handed to the connection service only where Statics reports that
            // switching through it is possible on this device.
            if (Statics.audioSwitchingViaConnectionServicePossible(mainActivity.getApplicationContext())) {
                PcConnectionService.enableSpeaker(force);
            }
        } else {
            syncCallAudioState();
        }
    }

    /**
     * Switches back to earpiece and activates proximity sensor
     */
    public void setEarpiece() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // SCO is turned off first, and speakerphone is switched on and then off, so the call ends
        // on the earpiece with the proximity lock active.
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setSpeakerphoneOn(false);
        syncCallAudioState();
        screenManager.enableProximityLock();
        if (Statics.audioSwitchingViaConnectionServicePossible(mainActivity.getApplicationContext())) {
            PcConnectionService.enableEarpiece();
        }
    }

    /**
     * Switches to bluetooth headset and disables proximity sensor
     */
    public void setBluetoothHeadset() {
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        // Speaker is turned off before SCO starts, so audio does not stay on the loudspeaker while
        // the headset link comes up.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        syncCallAudioState();
        screenManager.disableProximityLock();
        if (Statics.audioSwitchingViaConnectionServicePossible(mainActivity.getApplicationContext())) {
            PcConnectionService.enableBluetoothHeadset();
        }
    }

    /**
     * @return lowercased device manufacturer
     */
    public String getManufacturer() {
        return Build.MANUFACTURER.toLowerCase();
    }

    /**
     * @param number number to call
     */
    public void makeGSMCall(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.fromParts("tel", number, null));
        // The intent is pinned to the system telecom package. Without CALL_PHONE granted the
        // method returns without doing anything.
        callIntent.setPackage("com.android.server.telecom");
        if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            mainActivity.startActivity(callIntent);
        }
    }

    /**
     * Checks if device has a gsm SIM card
     *
     * @return true if the SIM state is ready
     */
    public boolean hasGSMSim() {
        TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the READY state counts. Absent, locked and unknown SIM states all give false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Updates Badge count
     *
     * @param badgeCount new badge count
     */
    public void updateBadgeCount(int badgeCount) {
        Statics.updateBadgeCount(mainActivity.getApplicationContext(), badgeCount);
    }

    /**
     * Check if wired headset is plugged in
     *
     * @return true if connected false if not
     */
    public boolean isWiredHeadsetOn() {
        final AudioManager audio = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        // Only output devices are checked. An empty array skips the loop and gives false.
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices.length > 0) {
            for (AudioDeviceInfo device : devices) {
                // Any of four wired output types counts as a headset. A USB or Bluetooth device
                // does not match here.
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_AUX_LINE
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_LINE_ANALOG) {
                    return true;
                }
            }
        }
        return false;
    }
    public void syncCallAudioState() {
        // Read 100 ms later, so the AudioManager changes just made are reported rather than the
        // state before them.
        handler.postDelayed(() -> {
            AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
            boolean speaker = audioManager.isSpeakerphoneOn();
            boolean bluetooth = audioManager.isBluetoothScoOn();

            // Speaker wins over Bluetooth: speaker on gives 1 even with SCO on; SCO alone gives 2;
            // neither gives 0.
            int audioState = (speaker ? 1 : (bluetooth ? 2 : 0));

            Statics.guardedNativeCall(mainActivity, () -> {
                GalronoClientNative.syncCallAudioState(audioState);
            });
        }, 100);
    }
}
