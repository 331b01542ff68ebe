/*
 * Checks RGInternetConnectionUtil against a local PingServer whose URL path picks the HTTP status
 * it answers. Each check is made through initializeInternetMonitoring and waited for by joining
 * the threads it starts, so results are read only after the ping has ended. The utility's state is
 * static and carries from one check to the next. setUp therefore puts it in a known not-available
 * state, and each test relies on the order of its checks. With the thresholds set in setUp, a
 * local answer counts as GOOD.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import localhost.PingServer;

@RunWith(RobolectricTestRunner.class)
public class RGInternetConnectionUtilTest {

    /**
     * Strength codes as getReachabilityStrength returns them: NONE when no answer counts, then
     * GOOD, AVERAGE and BAD as the answer comes later.
     */
    private static final int NONE = 0, GOOD = 1, AVERAGE = 2, BAD = 3;

    private Activity game;
    private PingServer server;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = new PingServer();
        RGInternetConnectionUtil.setReachabilityStrengthTime(2, 7, 10);
        // A plain-http URL never counts as available, so this leaves the state at not available
        // with NONE; any message it sends is cleared next.
        check("http://localhost/204");
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // Stopping after each test ends any loop and unregisters the receiver, so nothing runs on
        // into the next test.
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        server.stop();
    }

    /** Initializes monitoring with url and waits for the check that it starts. */
    private void check(String url) throws InterruptedException {
        // Threads alive before the call are noted so that only the ones the call starts are
        // joined.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        RGInternetConnectionUtil.initializeInternetMonitoring(game, url, 1, "Network", "onChange");
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are left alone; each new non-daemon thread gets at most 10 s, so a
            // hung ping cannot stall the test for longer.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void initializeRunsOneCheckAndTellsUnity() throws Exception {
        check(server.url(204));
        assertTrue(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals(GOOD, RGInternetConnectionUtil.getReachabilityStrength());
        assertEquals(Arrays.asList(Arrays.asList("Network", "onChange", "hello")), UnityPlayer.messages);
    }

    @Test
    public void answersFromTheServerCountAsUpButServerErrorsAndPlainHttpDoNot() throws Exception {
        // Each code is preceded by a 500 so the state is down first; a 200 or a 4xx still shows
        // the server answered, and turns the state back up.
        for (int code : new int[]{200, 400, 401, 403, 429}) {
            check(server.url(500));
            check(server.url(code));
            assertTrue("HTTP " + code, RGInternetConnectionUtil.isInternetAvailable());
        }
        // A 500 counts as down, yet strength stays GOOD, since the server did answer quickly.
        check(server.url(500));
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals(GOOD, RGInternetConnectionUtil.getReachabilityStrength());
        // Index 2 of the split is the port and path, so this reaches the same server over plain
        // http, which counts as down with strength NONE.
        check("http://localhost:" + server.url(204).split(":")[2]);
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals(NONE, RGInternetConnectionUtil.getReachabilityStrength());
    }

    @Test
    public void thresholdsDecideStrength() throws Exception {
        // With the first threshold below any ping time and the other two at zero, a local answer
        // is AVERAGE; lowering the second as well makes it BAD.
        RGInternetConnectionUtil.setReachabilityStrengthTime(-1, 0, 0);
        check(server.url(204));
        assertEquals(AVERAGE, RGInternetConnectionUtil.getReachabilityStrength());
        RGInternetConnectionUtil.setReachabilityStrengthTime(-1, -1, 0);
        check(server.url(204));
        assertEquals(BAD, RGInternetConnectionUtil.getReachabilityStrength());
        // The bad time also bounds the wait for a server that takes the connection but never answers.
        RGInternetConnectionUtil.setReachabilityStrengthTime(0, 0, 1);
        // Port 0 takes a free port. The socket's backlog accepts the connection without any accept
        // call, so the client connects and then hears nothing until the one-second bound ends the
        // check as NONE.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            check("https://localhost:" + silent.getLocalPort() + "/204");
            assertFalse(RGInternetConnectionUtil.isInternetAvailable());
            assertEquals(NONE, RGInternetConnectionUtil.getReachabilityStrength());
        }
    }

    @Test
    public void unityIsToldOnlyOnAChange() throws Exception {
        // setUp leaves the state down, so only the first 204 (down to up) and the first 500 (up to
        // down) send a message, each with the text hello.
        check(server.url(204));
        check(server.url(204));
        check(server.url(500));
        check(server.url(500));
        assertEquals(Arrays.asList(Arrays.asList("Network", "onChange", "hello"), Arrays.asList("Network", "onChange", "hello")),
                UnityPlayer.messages);
    }

    @Test
    public void monitoringLoopStartsAndStops() throws Exception {
        RGInternetConnectionUtil.setReachabilityStrengthTime(0, 0, 1);
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            // Each ping now takes a second, so the stop and start below come while one is running.
            check("https://localhost:" + silent.getLocalPort() + "/204");
            RGInternetConnectionUtil.startMonitoringInternetConnection();
            for (int i = 0; i < 100 && !RGInternetConnectionUtil.isInternetMonitoringInProgress(); i++) {
                Thread.sleep(50);
            }
            assertTrue(RGInternetConnectionUtil.isInternetMonitoringInProgress());
            RGInternetConnectionUtil.stopMonitoringInternetConnection();
            // Starting again straight after a stop, while the old loop's ping still runs, must
            // leave monitoring on; the check after 2 s sees it in progress.
            RGInternetConnectionUtil.startMonitoringInternetConnection();
            Thread.sleep(2000);
            assertTrue("restarted at once after a stop", RGInternetConnectionUtil.isInternetMonitoringInProgress());
        }
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        // The loop ends on its own thread, so the stop is polled for up to 5 s.
        for (int i = 0; i < 100 && RGInternetConnectionUtil.isInternetMonitoringInProgress(); i++) {
            Thread.sleep(50);
        }
        assertFalse(RGInternetConnectionUtil.isInternetMonitoringInProgress());
    }

    @Test
    public void networkChangeRunsNewCheckUntilStopped() throws Exception {
        check(server.url(204));
        server.stop();
        // The connectivity broadcast reaches the receiver only when the main looper is idled; its
        // new check finds the server gone and sends the second message.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && UnityPlayer.messages.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, UnityPlayer.messages.size());
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());

        // Exactly one receiver is registered for the application, and stopping monitoring removes
        // it.
        assertEquals(1, shadowOf(game.getApplication()).getRegisteredReceivers().size());
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        assertTrue(shadowOf(game.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
