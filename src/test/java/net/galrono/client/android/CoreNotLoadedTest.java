package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.telecom.Connection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Before MainActivity has loaded the core: no test here launches it (each test class runs in a
 * JVM of its own, and a loaded library stays loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreNotLoadedTest {
    @After
    public void dropConnections() {
        PcConnectionService.cleanupConnections();
    }

    @Test
    public void aNewTokenIsKeptUntilTheCoreIsLoaded() {
        Robolectric.buildService(ClientMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", AppHost.prefs().getString("pushToken", null));
    }

    @Test
    public void aNativeCallThatFailsResetsServicesInitialized() {
        // left by an earlier run of the app
        AppHost.prefs().edit().putBoolean("servicesInitialized", true).commit();
        assertFalse(Statics.guardedNativeCall(AppHost.app(), GalronoClientNative::onUnpair));
        assertFalse(AppHost.prefs().getBoolean("servicesInitialized", true));
    }

    @Test
    public void aCallPushDisconnectedBeforeTheCoreRunsIsRemovedHere() {
        AppHost.connectionService();
        AppHost.receivePush("{\"event\":\"call\",\"callId\":\"c1\",\"number\":\"100\"}");
        PcConnection connection = PcConnectionService.getConnection("c1");
        assertEquals(Connection.STATE_RINGING, connection.getState());

        connection.onDisconnect();

        assertNull(PcConnectionService.getConnection("c1"));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }
}
