/*
 * Static helpers for Robolectric tests that do the system's part: launching MainActivity, creating
 * the PcConnectionService it started and wiring it into the shadow Telecom, and building and
 * delivering Firebase pushes. What the app sent toward the core is read back from PcLog.TAG log
 * messages, so tests check it with coreCalls or logged.
 */
package net.galrono.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Test helper: does what Android does for the app (launch, services, pushes) and reads what the
 * stand-in core reported.
 */
final class AppHost {
    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("galronoClient", Context.MODE_PRIVATE);
    }

    /** MainActivity started by its launcher intent, resumed. */
    static ActivityController<MainActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives create, start and resume, so onCreate has started its services and handled
        // the intent before this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The PcConnectionService that MainActivity started, created, and bound to Telecom, which
     * allows every call.
     */
    static PcConnectionService connectionService() {
        // getNextStartedService takes each started intent off the queue in order, so other
        // services such as CleanupService are skipped. A second call finds nothing already taken;
        // if no connection service is queued, started ends as null.
        Intent started = shadowOf(app()).getNextStartedService();
        while (started != null && !PcConnectionService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        PcConnectionService service = Robolectric.buildService(PcConnectionService.class, started).create().get();
        ShadowTelecomManager telecom = shadowOf(app().getSystemService(TelecomManager.class));
        // Telecom requests then reach this service instance, and ALLOW_ALL makes the shadow accept
        // every placeCall and addNewIncomingCall.
        telecom.setConnectionService(service);
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        return service;
    }

    /** A push as Firebase hands it over: the payload Base64 under "d". */
    static RemoteMessage push(byte[] payload) {
        Bundle data = new Bundle();
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        data.putString("d", Base64.encodeToString(payload, Base64.NO_WRAP));
        // Both priority keys are set to high so the message looks like a high-priority delivery.
        data.putString("google.delivered_priority", "high");
        data.putString("google.original_priority", "high");
        return new RemoteMessage(data);
    }

    static void receivePush(String json) {
        // A new service is created for every push, so no state carries over between pushes inside
        // the service object.
        Robolectric.buildService(ClientMessagingService.class).create().get()
                .onMessageReceived(push(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** What the stand-in core reported, in order, as "call(arguments)". */
    static List<String> coreCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PcLog.TAG)) {
            // Only the first "core: " in a message counts. Example: "x core: hangupCall(c1) "
            // yields "hangupCall(c1)".
            int at = item.msg.indexOf("core: ");
            if (at >= 0) {
                calls.add(item.msg.substring(at + "core: ".length()).trim());
            }
        }
        return calls;
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PcLog.TAG)) {
            // A substring match over every message under the tag, not only the core calls.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
