/*
 * Tests startTunnel failures, each checked through the error code in the reply sent back to
 * Flutter. Most tests break one precondition of a start and call startCode: a missing core
 * library, a blocked asset copy, a taken port, refused VPN consent or a config without the mixed
 * inbound. The rest race a second start, a stop or a direct service start against a first start.
 * dispatchStart sends that first start without waiting, so the main looper can be pumped until the
 * service reaches a given point. Progress is read from the service's static snapshot flags and
 * from log lines tagged LinkXvpn.
 */
package com.example.client;

import static com.example.client.TunnelJobsTest.GOOD;
import static com.example.client.TunnelJobsTest.args;
import static com.example.client.TunnelJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.example.client.vpn.LinkXvpnVpnService;

import app.vpn.VpnBridge;

import host.AppHost;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/** startTunnel failures, each answered to Flutter with its code. */
@RunWith(RobolectricTestRunner.class)
public class StartFailuresTest {
    private AppHost host;

    @Before
    public void launch() {
        host = new AppHost(false, line -> { });
    }

    @After
    public void stopAll() {
        host.stopIfActive();
    }

    private String startCode(String config) {
        // Starts with the fixed ids start-1 and dp-1 and returns only the reply's error code.
        return host.call("startTunnel", start(config, "start-1", "dp-1")).code;
    }

    private AppHost.Reply dispatchStart(String requestId, String dataPlaneId) {
        AppHost.Reply reply = new AppHost.Reply();
        // Dispatches straight on MainActivity's channel without pumping, so the start is still in
        // progress when this returns and the test can step it with pumpUntil.
        host.dart.dispatch(MainActivity.CHANNEL, new MethodCall("startTunnel", start(GOOD, requestId, dataPlaneId)), reply);
        return reply;
    }

    @Test
    public void missingCoreOrAssetIsReported() throws Exception {
        String libDir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        File empty = java.nio.file.Files.createTempDirectory("nolib").toFile();
        // Points the app at an empty native library directory so the core binary cannot be found;
        // the real path is restored right after.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = empty.getPath();
        assertEquals("XRAY_NOT_FOUND", startCode(GOOD));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir;

        // A directory where geoip.dat is to be copied makes the asset copy fail.
        File blocker = new File(RuntimeEnvironment.getApplication().getDir("xray_exec", Context.MODE_PRIVATE), "geoip.dat");
        blocker.delete();
        // A directory now sits where the asset file is to be copied.
        blocker.mkdirs();
        // Waits for the failed service to go before the next start.
        host.pumpUntil(() -> host.service() == null, 5000);
        assertEquals("ASSET_NOT_FOUND", startCode(GOOD));
        blocker.delete();
    }

    @Test
    public void coreThatCannotListenIsAProcessError() throws Exception {
        // Holds the core's socks port 10808 on loopback so the core cannot listen; the socket is
        // closed when the try block ends.
        try (ServerSocket taken = new ServerSocket(10808, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("PROCESS_ERROR", startCode(GOOD));
        }
    }

    @Test
    public void withoutVpnConsentTheTunCannotBeEstablished() {
        Intent consent = new Intent("android.net.vpn.action.CONFIRM");
        // prepare now returns a consent intent, the Android signal that the app lacks VPN
        // permission.
        ShadowVpnService.setPrepareResult(consent);
        assertEquals("TUN_ESTABLISH_FAILED", startCode(GOOD));
        // MainActivity asked the user for consent while the start went on.
        assertEquals(consent, shadowOf(host.activity).getNextStartedActivityForResult().intent);
    }

    @Test
    public void missingMixedInboundTimesOutTheLocalProxy() {
        // Only a socks inbound on 10808, with no mixed inbound on 2080, so the local proxy wait
        // runs out.
        String socksOnly = "{\"inbounds\": [{\"port\": 10808, \"protocol\": \"socks\"}], \"outbounds\": [{\"protocol\": \"freedom\"}]}";
        assertEquals("LOCAL_PROXY_TIMEOUT", startCode(socksOnly));
    }

    @Test
    public void secondStartWhileTheServiceStartsIsRejectedAsBusy() {
        AppHost.Reply first = dispatchStart("start-1", "dp-1");
        // Past the pre-start reset: the first start's core runs and it has not connected yet.
        host.pumpUntil(() -> flag("coreRunning") && flag("startInProgress"), 5000);
        AppHost.Reply second = host.call("startTunnel", start(GOOD, "start-2", "dp-2"));
        assertEquals("LIFECYCLE_BUSY", second.code);
        // The bridge's snapshot still looked clean, so it settled the first start as stale.
        assertEquals("START_SUPERSEDED_OR_STALE", first.code);
    }

    @Test
    public void startDuringThePreStartResetIsRejectedAsBusy() {
        dispatchStart("start-1", "dp-1");
        // The first run has logged the end of its pre-start reset, the window in which the second
        // start arrives.
        host.pumpUntil(() -> logged("runVpn_pre_start_reset_complete"), 5000);
        AppHost.Reply second = host.call("startTunnel", start(GOOD, "start-2", "dp-2"));
        assertEquals("LIFECYCLE_BUSY", second.code);
        // The first run goes on and connects.
        assertTrue(host.pumpUntil(() -> "connected".equals(host.statuses.get(host.statuses.size() - 1).get("state")), 10000));
    }

    @Test
    public void stopDuringThePreStartResetCancelsTheStart() {
        dispatchStart("start-1", "dp-1");
        host.pumpUntil(() -> logged("runVpn_pre_start_reset_complete"), 5000);
        assertEquals(Boolean.TRUE, host.call("stopTunnel", args("requestId", "stop-1", "waitForStopped", true)).value);
        // Waits until the run either logs its abort or logs a core start; the assertion below
        // allows only the abort.
        host.pumpUntil(() -> logged("abort runVpn") || logged("[CoreStart]"), 10000);
        // No core was started after the stop.
        assertFalse(logged("[CoreStart]"));
    }

    @Test
    public void startReachingARunningTunnelIsADuplicate() {
        // bridge is a private field of MainActivity, read by reflection so a second start can be
        // registered on it.
        VpnBridge bridge = ReflectionHelpers.getField(host.activity, "bridge");
        host.call("startTunnel", start(GOOD, "start-1", "dp-1"));
        AppHost.Reply duplicate = new AppHost.Reply();
        // Registers start-2 so the service's answer to the direct start below has a pending
        // request to settle.
        bridge.pendingRequests.addRequest(bridge.pendingRequests.startRequests, "start-2", "start", "dp-1",
                duplicate, 20000, "START_TIMEOUT");
        // Sends the start straight to the service, not through MainActivity's channel, using the
        // same data plane as the running tunnel.
        LinkXvpnVpnService.start(host.activity, GOOD, "", false, null, 5, "start-2", "dp-1", bridge.messenger);
        host.pumpUntil(() -> duplicate.done, 5000);
        assertEquals("ALREADY_ACTIVE_IN_SERVICE", duplicate.code);
        assertEquals(Boolean.TRUE, host.call("isTrulyActiveRunning", args()).value);
    }

    private static boolean logged(String prefix) {
        // True when any LinkXvpn log message starts with the prefix.
        return ShadowLog.getLogsForTag("LinkXvpn").stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    private static boolean flag(String key) {
        // A missing or non-Boolean key counts as false.
        return Boolean.TRUE.equals(LinkXvpnVpnService.getStatusSnapshot().get(key));
    }
}
