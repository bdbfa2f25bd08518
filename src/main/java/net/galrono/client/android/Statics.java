/*
 * Static helpers used across the client: a file logger, badge counting, audio-mode and call-state
 * checks, platform capability tests, a guard around native calls, and random strings. Logging and
 * initialization share the monitor lock and the startUpLog buffer. While initialized is false, log
 * queues lines in memory, and setInitialized(true) replays them into client.log under
 * MainActivity.filesDir. Settings come from the private "galronoClient" preferences, including the
 * servicesInitialized flag that guardedNativeCall reads and clears.
 */
package net.galrono.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Statics {
    public static final Object monitor = new Object();
    /**
     * Lines logged before initialization, kept in call order; read and cleared only while holding
     * monitor.
     */
    private static final ArrayList<LogMessageLine> startUpLog = new ArrayList<>();
    public static final String ALLOWED_RANDOM_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    public static boolean initialized = false;

    /**
     * Starts true, so debug lines are kept until setDebugMode(false) is called.
     */
    public static boolean debugMode = true;

    public static final int CHECK_CALL_STATE_INTERVAL = 45000;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setInitialized(boolean b) {
        synchronized (monitor) {
            initialized = b;
            if (initialized) {
                // Replay calls log while already holding monitor; Java monitors are reentrant, and
                // since initialized is now true each line goes to the file. The debug filter runs
                // again here, so a debug line buffered earlier is dropped if debug mode was
                // switched off before initialization.
                for (LogMessageLine line : startUpLog) {
                    Statics.log(line.type, line.msg);
                }
                startUpLog.clear();
            }
        }
    }

    public static PowerManager.WakeLock getScreenWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is returned unacquired; the caller acquires and releases it.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it lit
        // briefly after release.
        return powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK /* deprecated */ |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "galrono:screenWakeLock");
    }

    public static void log(int type, String msg) {
        // This filter runs before taking the lock, so skipped debug lines are never buffered
        // either.
        if (debugMode == false && type == PcLog.Type.DEBUG.ordinal()) {
            return; // we are not in debug mode and the log type is debug, thus we early return here and skip log
        }
        synchronized (monitor) {
            if (initialized) {
                String filepath = MainActivity.filesDir + File.separatorChar + "client.log";
                File f = new File(filepath);
                try {
                    // createNewFile does nothing when the file exists, and the writer appends, so
                    // earlier log content is kept. On IOException the stack trace is printed and
                    // that line is lost.
                    f.createNewFile();
                    if (f.canWrite()) {
                        FileWriter fw = new FileWriter(f, true); //the true will append the new data
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(msg);//appends the string to the file
                        bw.close();
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The type is stored with the message so the replay can apply the same debug
                // filter.
                startUpLog.add(new LogMessageLine(msg, type));
            }
        }
    }

    /**
     * Held only in memory, so each process starts counting from 0 whatever the launcher badge
     * shows.
     */
    private static int badgeCount = 0;

    public static int getBadgeCount() {
        return badgeCount;
    }

    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static boolean connectionServiceAvailable() {
        // Requires API 26 (Android O) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean audioSwitchingViaConnectionServicePossible(Context context) {
        SharedPreferences sett =
                context.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
        boolean prefSet = sett.getBoolean("useConnectionService", false);
        boolean osIsAllowing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // Both the user preference and API 28 (Android P) or later are required; either one alone
        // gives false.
        return prefSet && osIsAllowing;
    }

    public static void updateBadgeCount(Context ctx, int count) {
        badgeCount = count;
        ShortcutBadger.applyCount(ctx, count);
    }

    public static void increaseBadgeCount(Context ctx) {
        int count = getBadgeCount();
        // For example, a cached count of 3 becomes 4, and 4 is both stored and pushed to the
        // launcher badge.
        updateBadgeCount(ctx, ++count);
    }

    public static boolean isAudioModeInCall(Context ctx) {
        int mode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getMode();
        PcLog.d(Statics.class, "Checking if mode is inCall, current mode is:" + mode);
        // True for communication, call and ringtone modes; normal mode and any other value give
        // false.
        if (AudioManager.MODE_IN_COMMUNICATION == mode) {
            return true;
        } else if (AudioManager.MODE_IN_CALL == mode) {
            return true;
        } else return AudioManager.MODE_RINGTONE == mode;
    }

    public static class LogMessageLine {
        public final String msg;
        public final Integer type;

        public LogMessageLine(String msg, Integer type) {
            this.msg = msg;
            this.type = type;
        }
    }

    // sets the audiomode only if it is not currently set to the given value
    public static void ensureAudioMode(Context ctx, int audioMode) {
        PcLog.d(Statics.class, "ensureAudioMode: " + audioMode);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            ensureAudioMode(am, audioMode);
        } else {
            PcLog.e(Statics.class, "AudioManager not available");
        }
    }

    /**
     * Calls setMode only when the current mode differs, logging either way.
     */
    public static void ensureAudioMode(AudioManager am, int audioMode) {
        int mode = am.getMode();
        if (mode != audioMode) {
            PcLog.d(Statics.class, "Changing AudioMode from: " + mode + " to: " + audioMode);
            am.setMode(audioMode);
        } else {
            PcLog.d(Statics.class, "AudioMode is already " + audioMode + ", doing nothing");
        }
    }

    public static String getVendorInfo() {
        String infoString = "";
        // Produces "MANUFACTURER - MODEL (PRODUCT) ABIS:" followed by each supported ABI after a
        // space, in the order Build lists them.
        infoString += Build.MANUFACTURER + " - " + Build.MODEL + " (" + Build.PRODUCT + ") ABIS:";
        for (String abi : Build.SUPPORTED_ABIS) {
            infoString += " " + abi;
        }
        return infoString;
    }

    public static boolean isTelephonyIdle(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tm.getCallState();
        PcLog.d(Statics.class, "Current TelephonyManager call state: [" + callState + "]");
        // True only in the idle state, so both ringing and off-hook count as not idle.
        return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Runs func only when the servicesInitialized preference is true, or when ctx is null, in
     * which case the check is skipped. It returns true only if func ran without an
     * UnsatisfiedLinkError.
     */
    public static boolean guardedNativeCall(final Context ctx, final Runnable func) {
        boolean preConditionOk;
        SharedPreferences sett = null;
        if (ctx != null) {
            sett = ctx.getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
            preConditionOk = sett.getBoolean("servicesInitialized", false);
        } else {
            preConditionOk = true;
        }
        try {
            if (preConditionOk) {
                func.run();
                return true;
            } else {
                PcLog.d(Statics.class, "Not calling native function, services are not initialized");
            }
        } catch (UnsatisfiedLinkError err) {
            PcLog.e(Statics.class, "Failed to call native function, services are not initialized. Updating shared pref state.", err);
            if (sett != null) { // as we say earlier, ctx can be null, so we have to check that
                SharedPreferences.Editor editor = sett.edit();
                editor.putBoolean("servicesInitialized", false);
                editor.apply();
            }
        }

        return false;
    }

    /**
     * Each character is drawn on its own and uniformly from allowedCharacters; for example, size 4
     * with ALLOWED_RANDOM_CHARACTERS picks 4 of its 36 symbols. A size of 0 returns "", and an
     * empty allowedCharacters makes nextInt throw IllegalArgumentException.
     */
    public static String getRandomString(final int sizeOfRandomString, final String allowedCharacters) {
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(allowedCharacters.charAt(random.nextInt(allowedCharacters.length())));
        return sb.toString();
    }
}
