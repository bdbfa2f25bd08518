package net.galrono.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the decline action of the call notifications and hangs that call up through the core.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String tapType = intent.getStringExtra(GalronoNotificationManager.EXTRA_TAPTYPE);
        if ("declinecallnotificationtap".equals(tapType)) {
            final String callId = intent.getStringExtra(GalronoNotificationManager.EXTRA_PHONECALLID);
            PcLog.d(this, "Call notification declined, callId: " + callId);
            Statics.guardedNativeCall(context, () -> GalronoClientNative.hangupCall(callId));
        }
    }
}
