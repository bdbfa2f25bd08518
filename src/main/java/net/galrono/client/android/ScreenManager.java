package net.galrono.client.android;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * Holds the two wake locks of a call: the proximity lock, which turns the screen off at the ear,
 * and the screen wake lock, which turns it on for a call and keeps it on until allowPowersave.
 */
public class ScreenManager {
    private final MainActivity mainActivity;
    private PowerManager.WakeLock proximityWakeLock;
    private PowerManager.WakeLock screenWakeLock;

    public ScreenManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public synchronized void enableProximityLock() {
        if (proximityWakeLock == null) {
            PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "galrono:proximityLock");
        }
        if (!proximityWakeLock.isHeld()) {
            PcLog.d(this, "enableProximityLock");
            proximityWakeLock.acquire();
        }
    }

    public synchronized void disableProximityLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            PcLog.d(this, "disableProximityLock");
            proximityWakeLock.release();
        }
    }

    public synchronized void turnOnScreen() {
        if (screenWakeLock == null) {
            screenWakeLock = Statics.getScreenWakeLock(mainActivity);
        }
        if (!screenWakeLock.isHeld()) {
            PcLog.d(this, "turnOnScreen");
            screenWakeLock.acquire();
        }
    }

    public synchronized void allowPowersave() {
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            PcLog.d(this, "allowPowersave");
            screenWakeLock.release();
        }
    }

    /**
     * True while the call's audio is not at the ear: on the speaker, Bluetooth or a wired headset.
     */
    public boolean shouldDisableProximityLock() {
        AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        PhoneManager phoneManager = mainActivity.getPhoneManager();
        return audioManager.isSpeakerphoneOn() || audioManager.isBluetoothScoOn()
                || (phoneManager != null && phoneManager.isWiredHeadsetOn());
    }
}
