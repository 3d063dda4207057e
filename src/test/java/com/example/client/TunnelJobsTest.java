/*
 * End-to-end tests of the tunnel jobs. Each call goes through AppHost to MainActivity's method
 * channel and on to the real VPN service, core process and tun2socks. The tests then check the
 * replies, the statuses sent to Flutter, the notification text and whether the local ports accept
 * connections. The static constants and helpers here are also imported by the other client test
 * classes. Each test launches a fresh host, and stopAll stops any tunnel still active afterwards.
 */
package com.example.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.client.vpn.LinkXvpnVpnService;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The tunnel jobs, from MainActivity's channel through the real service. */
@RunWith(RobolectricTestRunner.class)
public class TunnelJobsTest {
    /**
     * Three local inbounds, socks on 10808, mixed on 2080 and http on 10809, which are the ports
     * portOpen checks.
     */
    static final String INBOUNDS = "[{\"port\": 10808, \"protocol\": \"socks\"}, {\"port\": 2080, \"protocol\": \"mixed\"},"
            + " {\"port\": 10809, \"protocol\": \"http\"}]";
    /**
     * Those inbounds with a single freedom outbound, the config the tests expect to connect.
     */
    static final String GOOD = "{\"inbounds\": " + INBOUNDS + ", \"outbounds\": [{\"protocol\": \"freedom\"}]}";

    AppHost host;

    @Before
    public void launch() {
        host = new AppHost(false, line -> { });
    }

    @After
    public void stopAll() {
        host.stopIfActive();
    }

    /**
     * Builds a map from alternating keys and values; a repeated key keeps its later value, and an
     * odd count throws ArrayIndexOutOfBoundsException when reading the last key's value.
     */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
        return args;
    }

    /**
     * Shared startTunnel arguments: remark Tokyo appears in the notification text, and
     * tunnelGeneration 5 comes back on statuses as 5L.
     */
    static Map<String, Object> start(String config, String requestId, String dataPlaneId) {
        return args("config", config, "remark", "Tokyo", "requestId", requestId, "dataPlaneId", dataPlaneId,
                "tunnelGeneration", 5);
    }

    /**
     * True only if a loopback TCP connect succeeds within 200 ms; any exception, whether refused
     * or timed out, counts as closed.
     */
    static boolean portOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    List<Object> states() {
        return host.statuses.stream().map(s -> s.get("state")).collect(Collectors.toList());
    }

    Map<String, Object> snapshot() {
        return (Map<String, Object>) host.call("getStatusSnapshot", args()).value;
    }

    @Test
    public void startConnectsAndShowsTheNotification() {
        AppHost.Reply reply = host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        assertEquals(Boolean.TRUE, reply.value);
        assertEquals(List.of("starting", "connected"), states());
        // The generation is sent as an int and read back on the status as a long.
        assertEquals(5L, host.statuses.get(1).get("tunnelGeneration"));
        assertEquals("LinkXVPN | 已连接: Tokyo", host.notification());
        assertTrue(portOpen(10808) && portOpen(2080) && portOpen(10809));
    }

    @Test
    public void unknownCallIsNotImplemented() {
        assertEquals("notImplemented", host.call("connectBluetooth", args()).code);
    }

    @Test
    public void statusQueriesFollowTheTunnelAndTheExitCooldown() {
        host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        Map<String, Object> connected = snapshot();
        assertEquals(Boolean.TRUE, connected.get("serviceRunning"));
        assertEquals(Boolean.TRUE, connected.get("coreRunning"));
        assertEquals("dp-1", connected.get("dataPlaneId"));
        assertEquals(0, connected.get("pendingRequestCount"));
        assertEquals(Boolean.TRUE, host.call("isTrulyActiveRunning", args()).value);
        // A connected tunnel is neither busy nor cooling down.
        assertEquals(Boolean.FALSE, host.call("isLifecycleBusyOrCoolingDown", args()).value);

        host.call("stopTunnel", args("requestId", "stop-1", "waitForStopped", true));
        host.pumpUntil(() -> host.service() == null, 10000);
        Map<String, Object> cooling = snapshot();
        assertEquals("PROCESS_EXIT_COOLDOWN", cooling.get("reason"));
        assertEquals("dp-1", cooling.get("exitingDataPlaneId"));
        assertEquals(Boolean.TRUE, host.call("isLifecycleBusyOrCoolingDown", args()).value);
        assertEquals(Boolean.FALSE, host.call("isTrulyActiveRunning", args()).value);
        // 2100 ms passes the 2000 ms exit cooldown, so the reason turns to CLEAN_STOPPED and the
        // busy flag clears.
        host.pumpFor(2100);
        assertEquals("CLEAN_STOPPED", snapshot().get("reason"));
        assertEquals(Boolean.FALSE, host.call("isLifecycleBusyOrCoolingDown", args()).value);
    }

    @Test
    public void waitingStopReleasesTheCoreAndItsPorts() {
        host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        // The reply arrives with the disconnected status already sent; the ports close only after
        // the service has gone.
        AppHost.Reply stop = host.call("stopTunnel", args("requestId", "stop-1", "waitForStopped", true));
        assertEquals(Boolean.TRUE, stop.value);
        assertEquals("disconnected", states().get(2));
        assertEquals("用户已断开连接", host.statuses.get(2).get("message"));
        assertTrue(host.pumpUntil(() -> host.service() == null, 10000));
        assertFalse(portOpen(10808) || portOpen(2080) || portOpen(10809));
        assertFalse(LinkXvpnVpnService.isServiceActive());
        assertEquals("", host.notification());
    }

    @Test
    public void fastStopThenImmediateStartEndsAsTheCodeDecidesAndALaterStartConnects() {
        host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        // The stop answers without waiting for cleanup, so the immediate next start may still fall
        // inside the exit cooldown.
        AppHost.Reply stop = host.call("stopTunnel", args("requestId", "stop-1", "waitForStopped", false));
        assertEquals(Boolean.TRUE, stop.value);
        assertEquals("disconnected", states().get(2));
        AppHost.Reply again = host.call("startTunnel", start(GOOD, "start-2", "dp-2"));
        // Either outcome is accepted: the start connects, or it is rejected as LIFECYCLE_BUSY.
        assertTrue(Boolean.TRUE.equals(again.value) || "LIFECYCLE_BUSY".equals(again.code));
        if (again.value == null) {
            // After a rejection, 1000 ms is enough for a third start to connect.
            host.pumpFor(1000);
            assertEquals(Boolean.TRUE, host.call("startTunnel", start(GOOD, "start-3", "dp-3")).value);
        }
        assertEquals("connected", states().get(states().size() - 1));
    }

    @Test
    public void rejectedConfigFailsTheTestRunAndNoConfigTimesOut() {
        // An empty inbounds list fails the core's test run, giving XRAY_TEST_FAILED both in the
        // reply and in the error status.
        AppHost.Reply rejected = host.call("startTunnel", start("{\"inbounds\": []}", "start-1", "dp-1"));
        assertEquals("XRAY_TEST_FAILED", rejected.code);
        assertEquals("error", states().get(1));
        assertEquals("XRAY_TEST_FAILED", host.statuses.get(1).get("code"));
        host.pumpUntil(() -> host.service() == null, 5000);

        AppHost.Reply none = new AppHost.Reply();
        // Dispatched without a config, so nothing answers the start and only the registry's
        // timeout settles it.
        host.dart.dispatch(MainActivity.CHANNEL, new io.flutter.plugin.common.MethodCall("startTunnel",
                start(null, "start-2", "dp-2")), none);
        host.pumpFor(200);
        assertFalse(none.done);
        // Moving the clock 20 s fires the 20000 ms start timeout, which has been open since
        // dispatch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("START_TIMEOUT", none.code);
    }

    @Test
    public void revokeDisconnectsAndReleasesTheNativeResources() {
        host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        host.revoke();
        Map<String, Object> revoked = host.statuses.get(2);
        assertEquals("disconnected", revoked.get("state"));
        assertEquals("VPN 权限已撤销", revoked.get("message"));
        // The system then destroys the stopped service, which reports the disconnect as cancelled.
        assertEquals(List.of("starting", "connected", "disconnected", "disconnected"), states());
        // The service's static snapshot shows the core, the TUN descriptor and the tun2socks
        // thread all released.
        Map<String, Object> service = LinkXvpnVpnService.getStatusSnapshot();
        assertEquals(Boolean.FALSE, service.get("coreRunning"));
        assertEquals(Boolean.FALSE, service.get("tunFdPresent"));
        assertEquals(Boolean.FALSE, service.get("tun2socksThreadAlive"));
        assertFalse(portOpen(10808));
        assertNull(host.service());
    }
}
