/*
 * Turns call state changes from the core into local effects: ringtone, vibration, audio mode,
 * Bluetooth, proximity lock and notifications. Each set* method first updates PhonecallHandler and
 * then adjusts the other managers; setPhoneBusy and playRingtone read the ringer and handler state
 * after that update. The current ringtone and a vibrating flag are kept here, so stopRingtone and
 * stopVibrating can end whatever playRingtone started. setPhoneIdle restores earpiece and normal
 * mode, then releases the proximity lock and power save 1.5 seconds later, only if no new call has
 * begun by then.
 */
package net.galrono.client.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneStatusManager {

    private final MainActivity mainActivity;
    private final PhonecallHandler phonecallHandler;
    private final ScreenManager screenManager;
    private final PhoneManager phoneManager;
    private final BluetoothManager bluetoothManager;
    private final GalronoNotificationManager galronoNotificationManager;

    /**
     * Replaced on every setPhoneIdle call, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer phoneIdleTimer = new Timer();

    private Ringtone currentRingtone = null;
    /**
     * Only tracks vibration started by playRingtone. It is cleared by stopVibrating, which cancels
     * the device vibrator whether or not this flag is set.
     */
    private boolean isVibrating = false;

    public PhoneStatusManager(MainActivity mainActivity,
                              PhonecallHandler phonecallHandler,
                              ScreenManager screenManager,
                              PhoneManager phoneManager,
                              BluetoothManager bluetoothManager,
                              GalronoNotificationManager galronoNotificationManager) {
        this.mainActivity = mainActivity;
        this.phonecallHandler = phonecallHandler;
        this.screenManager = screenManager;
        this.phoneManager = phoneManager;
        this.bluetoothManager = bluetoothManager;
        this.galronoNotificationManager = galronoNotificationManager;
    }

    /**
     * @return current PhoneState
     */
    public PhonecallHandler.PhoneState getPhoneState() {
        return phonecallHandler.getState();
    }

    /**
     * Switches to ringing state
     *
     * @param callId Call ID sent by Galrono Server
     * @param number    sip URI
     * @param name      number name
     * @param direction outbound/inbound
     * @param vibrate   vibrate on incoming
     */
    public void setPhoneRinging(String callId, String number, String name, boolean direction, boolean vibrate) {
        PcLog.d(this, "setPhoneRinging");
        phonecallHandler.onRinging(callId, number, name, direction);

        mainActivity.cancelCallWakeTimer();

        // incoming
        if (!direction) {
            playRingtone(vibrate);
            // Disable proximity lock on incoming calls
            screenManager.disableProximityLock();
            // outgoing
        } else {
            screenManager.enableProximityLock();
            bluetoothManager.enableBluetooth();
        }
    }

    /**
     * Sets Busy State
     *
     * @param callId Call ID sent by Galrono Server
     * @param number    sip URI
     * @param name      number name
     * @param direction outbound/inbound
     * @param vibrate   vibrate on incoming
     */
    public void setPhoneBusy(String callId, String number, String name, boolean direction, boolean vibrate) {
        PcLog.d(this, "setPhoneBusy");
        phonecallHandler.onBusy(callId, number, name, direction);
        screenManager.turnOnScreen();
        mainActivity.cancelCallWakeTimer();
        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        stopRingtone();
        stopVibrating();

        // Communication mode is enforced once the call is connected, after the ringtone and
        // vibration stop.
        Statics.ensureAudioMode(audioManager, AudioManager.MODE_IN_COMMUNICATION);

        // The state is read after onBusy has updated the handler. Bluetooth is enabled only when
        // that state is not ringing and Bluetooth is not already active.
        if (getPhoneState() != PhonecallHandler.PhoneState.ringing) {
            if (!bluetoothManager.bluetoothActive) {
                bluetoothManager.enableBluetooth();
            }
        }

        if (screenManager.shouldDisableProximityLock()) {
            screenManager.disableProximityLock();
        } else {
            screenManager.enableProximityLock();
        }
    }

    /**
     * Sets On Hold State
     *
     * @param callId Call ID sent by Galrono Server
     * @param number    sip URI
     * @param name      number name
     * @param direction outbound/inbound
     * @param vibrate   vibrate on incoming
     */
    public void setPhoneHold(String callId, String number, String name, boolean direction, boolean vibrate) {
        PcLog.d(this, "setPhoneHold");
        phonecallHandler.onHold(callId, number, name, direction);
    }

    /**
     * Sets Idle State
     */
    public void setPhoneIdle() {
        PcLog.d(this, "setPhoneIdle");

        phonecallHandler.onIdle();
        stopRingtone();
        stopVibrating();

        // setEarpiece runs before the mode is reset. It also turns the proximity lock on, which
        // the delayed task below turns off again.
        phoneManager.setEarpiece();

        final AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        Statics.ensureAudioMode(audioManager, AudioManager.MODE_NORMAL);

        // SCO is stopped only when the Bluetooth manager marks it active, and the flag is cleared,
        // so the next call starts without Bluetooth.
        if (bluetoothManager.bluetoothActive) {
            // Switch audio back
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            bluetoothManager.bluetoothActive = false;
        }

        galronoNotificationManager.cancelCallNotification();
        GalronoNotificationManager.cancelNotificationForCallPush(mainActivity.getApplicationContext());

        // Disable proximity lock after timer has ended; only if phone state is idle or unknown
        phoneIdleTimer.cancel();
        phoneIdleTimer = new Timer();
        phoneIdleTimer.schedule(new TimerTask() {
            private PhonecallHandler phonecallHandler;
            private ScreenManager screenManager;
            private MainActivity mainActivity;

            @Override
            public void run() {
                // Runs on the Timer thread 1500 ms later. If a call began in the meantime, the
                // state is no longer idle or unknown and the lock stays as it is.
                if (phonecallHandler.getState() == PhonecallHandler.PhoneState.idle || phonecallHandler.getState() == PhonecallHandler.PhoneState.unknown) {
                    screenManager.disableProximityLock();
                    // Power save is allowed again only when the activity has not started its
                    // incoming call timer.
                    if (!mainActivity.incomingTimerStarted) {
                        screenManager.allowPowersave();
                    }
                }
            }

            // Copies the three references into the task's own fields and returns the task, so the
            // anonymous class can be built and scheduled in one expression.
            public TimerTask init(PhonecallHandler phonecallHandler,
                                  ScreenManager screenManager,
                                  MainActivity mainActivity) {
                this.phonecallHandler = phonecallHandler;
                this.screenManager = screenManager;
                this.mainActivity = mainActivity;
                return this;
            }
        }.init(phonecallHandler, screenManager, mainActivity), 1500);
    }

    /**
     * Initiate hangup
     *
     * @param callId Call ID sent by Galrono Server
     */
    public void hangupCall(String callId)  {
        phonecallHandler.onHangup(callId);
    }

    /**
     * Play default incoming call ringtone
     *
     * @param vibrate vibrate on incoming call?
     */
    public void playRingtone(boolean vibrate) {
        PcLog.d(this, "PlayRingtone. Vibration" + vibrate);
        // Anything started by an earlier call is stopped first, so only one ringtone and one
        // vibration pattern run at a time.
        stopRingtone();
        stopVibrating();

        AudioManager am = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        // The ringtone plays only in normal ringer mode and while the audio mode is not already in
        // a call. Silent or vibrate-only ringer modes skip it.
        if (am.getMode() != AudioManager.MODE_IN_CALL && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            Statics.ensureAudioMode(am, AudioManager.MODE_RINGTONE);
            currentRingtone = currentRingtone();
            currentRingtone.play();
        }

        // Vibration needs both the vibrate argument and a ringer mode of vibrate or normal; silent
        // mode never vibrates.
        if (vibrate && (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL)) {
            Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                // Pattern: wait 0 ms, vibrate 800 ms, pause 800 ms. Repeat index 0 loops it from
                // the start until stopVibrating cancels it.
                vibrator.vibrate(new long[]{0, 800, 800}, 0);
                isVibrating = true;
            }
        }
        GalronoNotificationManager.cancelNotificationForCallPush(mainActivity.getApplicationContext());
    }

    /**
     * @return true if ringtone is playing
     */
    public boolean isRingtonePlaying(){
        return currentRingtone != null && currentRingtone.isPlaying();
    }

    /**
     * @return true if phone is vibrating
     */
    public boolean isVibrating() {
        return isVibrating;
    }

    /**
     * Stops previous started vibrating
     */
    public void stopVibrating() {
        final Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        isVibrating = false;
    }

    /**
     * Stops current ringtone
     */
    public void stopRingtone () {
        if(isRingtonePlaying()){
            currentRingtone.stop();
        }
        // Cleared even if it was not playing, so isRingtonePlaying stays false until playRingtone
        // runs again.
        currentRingtone = null;
    }

    /**
     * Looks up a fresh Ringtone for the device's default ringtone URI on each call; the field of
     * the same name keeps the one that is playing.
     */
    private Ringtone currentRingtone() {
        Uri currentRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(mainActivity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        return RingtoneManager.getRingtone(mainActivity.getApplicationContext(), currentRingtoneURI);
    }
}
