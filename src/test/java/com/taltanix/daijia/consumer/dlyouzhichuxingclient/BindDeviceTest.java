/*
 * Checks three things about a client id handed to PushReceiver with action 10002. It must be bound
 * to the stored phone number on a local ApiServer, a failed bind must be retried until the server
 * appears, and nothing may be sent once bindDevice is already true. Each test points server.url at
 * a free local port, calls the receiver directly and pumps the main looper while it polls the
 * bindDevice preference.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.receiver.PushReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

import stubs.ApiServer;

/** The client id that the push service hands over is bound on the app's server (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    private SharedPreferences sp;
    private ApiServer server;
    private int port;

    @Before
    public void setUp() throws IOException {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("em", Context.MODE_PRIVATE);
        sp.edit().putString("phone", "13800000000").apply();
        // Opening and closing a ServerSocket on port 0 reserves nothing; it only finds a port that
        // was free a moment ago, for the server that some tests start later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Redirects the client to that local port; tearDown clears the property so that later
        // tests see the default again.
        System.setProperty("server.url", "http://127.0.0.1:" + port);
    }

    @After
    public void tearDown() {
        System.clearProperty("server.url");
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bindDevice() throws Exception {
        server = new ApiServer(port);
        clientId("cid-1");
        waitUntilBound(5000);
        assertEquals("13800000000", server.devices.get("cid-1"));
    }

    @Test
    public void transportFailureRetriesUntilBound() throws Exception {
        clientId("cid-2");
        // Nothing is listening on the port yet, so every attempt during these 1.5 seconds fails
        // and the flag must stay false.
        waitUntilBound(1500);
        assertFalse(sp.getBoolean("bindDevice", false));
        // Starting the server afterwards on the same port lets a retry succeed within the ten
        // seconds allowed.
        server = new ApiServer(port);
        waitUntilBound(10000);
        assertEquals("13800000000", server.devices.get("cid-2"));
    }

    @Test
    public void boundDeviceSendsNothing() throws Exception {
        server = new ApiServer(port);
        sp.edit().putBoolean("bindDevice", true).apply();
        clientId("cid-3");
        // Waits long enough for any background request to begin, then drains main-thread work
        // before checking that none arrived.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.devices.isEmpty());
    }

    private void clientId(String cid) {
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("action", 10002).putExtra("clientid", cid));
    }

    private void waitUntilBound(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!sp.getBoolean("bindDevice", false) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            // Each drain of the main looper must finish within a second, so a callback that blocks
            // the main thread fails the test instead of only slowing it.
            assertTrue("main thread blocked", System.currentTimeMillis() - start < 1000);
        }
    }
}
