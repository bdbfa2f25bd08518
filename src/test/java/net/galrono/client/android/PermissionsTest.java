/*
 * Robolectric tests of PermissionManager on a launched MainActivity. Setup grants every runtime
 * permission it lists, which leaves READ_CONTACTS as the one ungranted permission the tests see
 * requested. Started screens are read from the ShadowApplication queue, which startedScreens
 * empties on each call, so every check only sees what was started after the previous one. The
 * tests cover the first implicit check and the answer sent to the core, an explicit request with
 * the battery whitelisted and data saver on, the data and battery request helpers, and the choice
 * between a vendor permission editor and the app details screen.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 14: permissions, the battery whitelist, data saver and the settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Every settings intent must target this package, either as package: data or in an extra.
     */
    private static final String PACKAGE = "net.galrono.client.onsite.android";
    private MainActivity activity;
    private PermissionManager permissions;
    private ShadowApplication shadowApp;

    @Before
    public void launch() {
        activity = AppHost.launch().get();
        permissions = activity.permissionManager;
        shadowApp = shadowOf(AppHost.app());
        // READ_CONTACTS is left out of the grants, so it is the only runtime permission the checks
        // ask for.
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The screens started since the last call, but the permission dialog. */
    private List<Intent> startedScreens() {
        // Draining the queue means a later call sees only newer starts. Intents with the
        // REQUEST_PERMISSIONS action are the system permission dialog, and they are left out so
        // that only settings screens are counted.
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                started.add(intent);
            }
        }
        return started;
    }

    @Test
    public void theFirstCheckAsksAndTheAnswerTellsTheCoreWhatIsMissing() {
        // On this first implicit check, contacts is asked for through the dialog. The battery
        // optimisation request screen also opens, because the package is not whitelisted by
        // default.
        permissions.checkPermissions(false);

        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        List<Intent> started = startedScreens();
        assertEquals(1, started.size());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.get(0).getAction());
        assertEquals("package:" + PACKAGE, started.get(0).getDataString());

        // Contacts is denied. The core then gets a toast reset first, followed by one
        // onMissedPermission for each missing item, and the battery whitelist is reported as a
        // pseudo-permission.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(Arrays.asList("resetAndroidPermissionToasts()", "onMissedPermission(android.permission.READ_CONTACTS)",
                "onMissedPermission(android.permission.not_on_battery_whitelist)"), AppHost.coreCalls());
        // the battery dialog comes only once
        assertEquals(0, startedScreens().size());
    }

    @Test
    public void checkRules() {
        // Battery optimisation is ignored for the package and background data is restricted, so
        // data saver is the only system setting left to flag.
        shadowOf(AppHost.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PACKAGE, true);
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // The contacts dialog is filtered out, and an implicit check opens no settings screen.
        permissions.checkPermissions(false);
        // an explicit request, where Android would not ask again, opens the app's settings
        assertEquals(0, startedScreens().size());
        permissions.checkPermissions(true);
        Intent appSettings = startedScreens().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + PACKAGE, appSettings.getDataString());
        // After the explicit check, the list holds only the background-data pseudo-permission.
        assertEquals(Arrays.asList("android.permission.background_data_disabled"), permissions.missingPermissions);

        // This opens the system screen for exemption from background data restrictions.
        permissions.requestDataUsage();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, startedScreens().get(0).getAction());
        // The package is already whitelisted, so this request starts nothing.
        permissions.requestIgnoreBattery();
        assertEquals(0, startedScreens().size());
    }

    @Test
    public void xiaomiSettingsOpenMiuisScreenOrElseTheAppSettings() {
        // With activity checking on, starting an intent that no registered activity resolves
        // fails. Only the screens registered in this test can open.
        shadowApp.checkActivities(true);
        ShadowPackageManager packageManager = shadowOf(AppHost.app().getPackageManager());
        // The app details settings activity is registered for its action with package data, so the
        // fallback has a target.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        packageManager.addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        packageManager.addIntentFilterForActivity(settings, filter);

        // The method is private and is called by reflection. Since no vendor editor resolves yet,
        // the app details screen opens.
        ReflectionHelpers.callInstanceMethod(permissions, "openXiaomiSpecialSettings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.getNextStartedActivity().getAction());

        // Once the vendor permission editor resolves, it is started in preference to the fallback,
        // with the package in extra_pkgname, and the final null shows that nothing else was
        // started with it.
        ComponentName miuiEditor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        packageManager.addActivityIfNotPresent(miuiEditor);
        IntentFilter miuiFilter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        miuiFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(miuiEditor, miuiFilter);
        ReflectionHelpers.callInstanceMethod(permissions, "openXiaomiSpecialSettings");
        Intent miui = shadowApp.getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
        assertEquals(PACKAGE, miui.getStringExtra("extra_pkgname"));
        assertNull(shadowApp.getNextStartedActivity());
    }
}
