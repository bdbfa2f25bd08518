/*
 * Launches MainActivity through AppHost and checks its start sequence, the client.log under
 * MainActivity.filesDir, and the Statics helpers that the core calls. Tests change process-wide
 * state such as Statics.initialized, debug mode, Build fields and stored preferences, and restore
 * debug mode in finally so later log checks still see debug lines. Core calls are read from
 * AppHost.coreCalls and started services from the shadow application's queue.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1, 2 and 19: the launch, the log, and the helpers the core calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads all of client.log as UTF-8 so the tests can search it for lines PcLog wrote.
     */
    static String clientLog() throws IOException {
        return new String(Files.readAllBytes(new File(MainActivity.filesDir, "client.log").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchStartsTheAppAndItsCore() throws IOException {
        Statics.initialized = false; // a new process
        // left by onNewToken while the core was not loaded
        AppHost.prefs().edit().putString("pushToken", "kept-token").commit();
        // Logged before the launch; the check below expects it in client.log ahead of the core's
        // first line, so early lines must be kept and written first.
        PcLog.i(this, "logged before start");

        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();

        for (Object manager : Arrays.asList(activity.screenManager, activity.bluetoothManager, activity.getPhoneManager(),
                activity.galronoNotificationManager, activity.phoneStatusManager, activity.permissionManager,
                activity.phonebookManager, activity.fileManager)) {
            assertNotNull(manager);
        }
        // The flag is set both on the activity and in preferences; active is true after launch and
        // turns false on pause.
        assertTrue(activity.servicesInitialized);
        assertTrue(AppHost.prefs().getBoolean("servicesInitialized", false));
        assertTrue(AppHost.prefs().getBoolean("active", false));
        // The saved token reaches the core exactly once and is then removed from preferences, so
        // it is not sent again.
        assertEquals(Arrays.asList("onPushTokenRefresh(kept-token)"), AppHost.coreCalls());
        assertFalse(AppHost.prefs().contains("pushToken"));

        String log = clientLog();
        System.out.print(log); // the README's start command shows it
        assertTrue(log.indexOf("logged before start") >= 0);
        assertTrue(log.indexOf("logged before start") < log.indexOf("core: onPushTokenRefresh(kept-token)"));

        List<String> started = new ArrayList<>();
        // Drains the started-services queue; exactly CleanupService and then PcConnectionService
        // are expected, in that order.
        for (Intent service; (service = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(CleanupService.class.getName(), PcConnectionService.class.getName()), started);
        boolean receiverRegistered = false;
        // Checks every registered receiver for a CellPhoneStateReceiver whose filter includes the
        // phone-state-changed action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            receiverRegistered |= wrapper.broadcastReceiver instanceof CellPhoneStateReceiver
                    && wrapper.intentFilter.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        }
        assertTrue(receiverRegistered);

        controller.pause();
        assertFalse(AppHost.prefs().getBoolean("active", true));
    }

    @Test
    public void debugLinesAreLeftOutOfTheLogWhenDebugModeIsOff() throws IOException {
        AppHost.launch();
        // Debug mode is turned back on in finally, so a throwing log call cannot leave later tests
        // without debug lines.
        Statics.setDebugMode(false);
        try {
            PcLog.d(this, "a debug line");
            PcLog.w(this, "a warning line");
        } finally {
            Statics.setDebugMode(true);
        }
        String log = clientLog();
        // A line reads [level] [tag], then two spaces and the message, and the tag here is the
        // caller's simple class name.
        assertTrue(log.contains("[warning] [MainActivityTest]  a warning line\n"));
        assertFalse(log.contains("a debug line"));
    }

    @Test
    public void helpersForTheCore() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model");
        ShadowBuild.setProduct("product");
        ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a", "x86_64"});
        // Vendor info is manufacturer - model, the product in parentheses, then ABIS: followed by
        // each ABI separated by spaces.
        assertEquals("Maker - Model (product) ABIS: arm64-v8a x86_64", Statics.getVendorInfo());

        AudioManager audioManager = AppHost.app().getSystemService(AudioManager.class);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        // MODE_RINGTONE counts as in call; MODE_NORMAL does not.
        assertTrue(Statics.isAudioModeInCall(AppHost.app()));
        audioManager.setMode(AudioManager.MODE_NORMAL);
        assertFalse(Statics.isAudioModeInCall(AppHost.app()));

        // Eight characters drawn from ALLOWED_RANDOM_CHARACTERS are all digits or lower-case
        // letters; a length of 0 gives the empty string even with an empty alphabet.
        assertTrue(Statics.getRandomString(8, Statics.ALLOWED_RANDOM_CHARACTERS).matches("[0-9a-z]{8}"));
        assertEquals("", Statics.getRandomString(0, ""));

        Statics.updateBadgeCount(AppHost.app(), 3);
        Statics.increaseBadgeCount(AppHost.app());
        // Setting the count to 3 and increasing it once gives 4.
        assertEquals(4, Statics.getBadgeCount());
    }

    @Test
    public void guardedNativeCallRunsOnlyWhileTheServicesAreInitialized() {
        boolean[] ran = {false};
        AppHost.prefs().edit().putBoolean("servicesInitialized", false).commit();
        // With the stored flag false the call is skipped and false returned, so ran stays false.
        assertFalse(Statics.guardedNativeCall(AppHost.app(), () -> ran[0] = true));
        assertFalse(ran[0]);
        // without a context there is nothing to check
        assertTrue(Statics.guardedNativeCall(null, () -> ran[0] = true));
        // With no context the lambda runs and true is returned.
        assertTrue(ran[0]);
    }
}
