package net.galrono.client.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class MiuiUtils {
    /**
     * Opens MIUI's permission editor for this app.
     *
     * @return false where there is no such screen, as on every other system
     */
    public static boolean openMiuiPermissionSettings(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            PcLog.w(MiuiUtils.class, "No MIUI permission settings", e);
            return false;
        }
    }
}
