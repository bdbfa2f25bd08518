/*
 * Works out which Android runtime permissions and system settings the app still lacks, asks the
 * user for them, and reports the gaps to the native core. The constructor fixes the permission
 * list for the running API level. checkPermissions walks that list, requests permissions or
 * records them in missingPermissions, and adds two extra entries for battery optimisation and
 * background data. checkMissingPermissions then sends that list to the core, so it only reports
 * what the latest checkPermissions call left there. The settings helpers open system screens for
 * this package when a dialog cannot be used.
 */
package net.galrono.client.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * Request code handed to requestPermissions; the system gives it back with the grant result.
     */
    private static final int PERMISSION_REQUEST = 0;
    /**
     * Filled once in the constructor. From API 33 on it holds the notification permission and the
     * three media read permissions; below that it holds the two external storage permissions
     * instead.
     */
    private ArrayList<String> PERMISSIONS_REQUIRED;
    private final MainActivity mainActivity;
    /**
     * Holds permission names that are still missing, plus the two extra entries for battery
     * optimisation and background data. It is cleared and rebuilt on each checkPermissions call.
     */
    public ArrayList<String> missingPermissions = new ArrayList<String>();

    /**
     * True only until the first checkPermissions call finishes. While it is true, that call
     * requests every missing permission and asks for the battery exemption without needing the
     * flag.
     */
    private boolean checkPermissions = true;
    /**
     * Created once, the first time READ_CONTACTS is found granted. The null check keeps repeated
     * checks from registering a second observer.
     */
    ContactsChangeObserver contactsObserver;

    public PermissionManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        PERMISSIONS_REQUIRED = new ArrayList<String>();
        PERMISSIONS_REQUIRED.add(Manifest.permission.RECORD_AUDIO);
        PERMISSIONS_REQUIRED.add(Manifest.permission.CALL_PHONE);
        PERMISSIONS_REQUIRED.add(Manifest.permission.CAMERA);
        PERMISSIONS_REQUIRED.add(Manifest.permission.READ_CONTACTS);
        PERMISSIONS_REQUIRED.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS_REQUIRED.add(Manifest.permission.POST_NOTIFICATIONS);
            PERMISSIONS_REQUIRED.add(Manifest.permission.READ_MEDIA_AUDIO);
            PERMISSIONS_REQUIRED.add(Manifest.permission.READ_MEDIA_VIDEO);
            PERMISSIONS_REQUIRED.add(Manifest.permission.READ_MEDIA_IMAGES);

        } else {
            PERMISSIONS_REQUIRED.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            PERMISSIONS_REQUIRED.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Sends the missing permissions to the core
     */
    public void checkMissingPermissions() {
        // The core's permission toasts are reset even when nothing is missing. With an empty list
        // this reset is the only effect.
        GalronoClientNative.resetAndroidPermissionToasts();
        if (!missingPermissions.isEmpty()) {
            for (final String permission : missingPermissions) {
                GalronoClientNative.onMissedPermission(permission);
            }
        }
    }

    /**
     * Request Permissions from user
     *
     * @param flag true if request dialog should be shown
     */
    public void checkPermissions(boolean flag) {

        // The list is rebuilt from scratch, so a permission granted since the last call drops out.
        missingPermissions.clear();

        final List<String> permissionsToRequest = new ArrayList<String>();

        boolean goToAppSettings = false;
        for (String permission : PERMISSIONS_REQUIRED) {
            // Check for missing Android permissions
            if (ContextCompat.checkSelfPermission(mainActivity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // The rationale check returns false both before the first request and after the
                // user chose not to be asked again. Either case marks the run as one that may need
                // the settings screen.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
                    goToAppSettings = true;
                }
                // Missing permissions are either queued for the dialog or recorded as missing,
                // never both. For example, on the first call with flag false, a missing CAMERA
                // goes to the request list, so missingPermissions holds at most the two extra
                // entries.
                if (checkPermissions || flag) {
                    permissionsToRequest.add(permission);
                } else {
                    missingPermissions.add(permission);
                }
            } else  {
                if (permission.equals(Manifest.permission.READ_CONTACTS) && contactsObserver == null) {
                    contactsObserver = new ContactsChangeObserver(mainActivity);

                    // Register the observer to listen for changes in the contacts
                    mainActivity.getApplicationContext().getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI,
                            true,
                            contactsObserver
                    );
                }
            }
        }


        // Request missing Android permissions
        if (checkPermissions || flag) {
            // When the user explicitly asks (flag true) and some missing permission would show no
            // rationale, the app details screen opens instead of a dialog that might not appear.
            if (flag && goToAppSettings) {
                openAppSettings();
            } else if (permissionsToRequest.size() > 0) {
                ActivityCompat.requestPermissions(mainActivity, permissionsToRequest.toArray(
                        new String[0]), PERMISSION_REQUEST);
            }
        }

        PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);

        boolean onBatteryWhitelist = powerManager.isIgnoringBatteryOptimizations("net.galrono.client.onsite.android");

        if (!onBatteryWhitelist) {
            missingPermissions.add("android.permission.not_on_battery_whitelist");
        }

        // The exemption is recorded as missing on every call but requested only on the first call.
        if (!onBatteryWhitelist && checkPermissions) {
            requestIgnoreBattery();
        }

        if (!checkDataSaver()) {
            missingPermissions.add("android.permission.background_data_disabled");
        }

        // From here on, permissions are requested only when the caller passes flag true.
        checkPermissions = false;
    }

    public void requestDataUsage() {
        // From API 28 the data restriction screen for this package opens; older versions fall back
        // to the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.fromParts("package", "net.galrono.client.onsite.android", null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } else {
            openAppSettings();
        }
    }

    /**
     * Returns false only on API 24+ when background data restriction is fully enabled for this
     * app. The whitelisted and disabled statuses, and all older versions, give true.
     */
    public boolean checkDataSaver() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                return false;
            }
        }
        return true;
    }

    public void requestIgnoreBattery() {
        // From API 23 it asks for the battery exemption through a system dialog, and only when the
        // package is not already exempt. Below 23 the app details screen opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();

            PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations("net.galrono.client.onsite.android")) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + "net.galrono.client.onsite.android"));

                mainActivity.startActivity(intent);
            }
        } else {
            openAppSettings();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "net.galrono.client.onsite.android", null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(intent);
    }

    private void openXiaomiSpecialSettings() {
        boolean success = MiuiUtils.openMiuiPermissionSettings(mainActivity);
        if (!success) {
            openAppSettings();
        }
    }
    
}
