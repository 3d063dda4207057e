/*
 * Robolectric tests of VpnBridge's status snapshot, its busy and running checks, and its stop and
 * start paths. setUp builds the bridge on a real MainActivity. It replaces the notifier's channel
 * with one whose Dart side only records each call's arguments, so tests can read the pushed states
 * from flutterCalls. Requests are registered directly in pendingRequests. Answers that the bridge
 * posts are seen only after the main looper is idled, which is why several tests idle before
 * checking a reply. Started services are read back from Robolectric's record of started intents.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.example.client.MainActivity;
import com.example.client.vpn.LinkXvpnVpnService;

import host.AppHost;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VpnBridgeTest {
    private VpnBridge bridge;
    private final List<Object> flutterCalls = new ArrayList<>();

    @Before
    public void setUp() {
        bridge = new VpnBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        DartExecutor dart = new DartExecutor();
        // The arguments of each outgoing call are recorded in order, so the statuses pushed to
        // Flutter can be checked.
        dart.dartSide = (channel, call) -> flutterCalls.add(call.arguments);
        bridge.statusNotifier.channel = new MethodChannel(dart, "test");
    }

    private AppHost.Reply pendingStart(String id) {
        AppHost.Reply reply = new AppHost.Reply();
        // With a 20000 ms limit, the timeout is not due when a test idles the main looper.
        bridge.pendingRequests.addRequest(bridge.pendingRequests.startRequests, id, "start", "dp-1", reply, 20000, "START_TIMEOUT");
        return reply;
    }

    @Test
    public void emptySnapshotReportsCleanStopped() {
        HashMap snapshot = bridge.getStatusSnapshot();
        assertEquals("CLEAN_STOPPED", snapshot.get("reason"));
        assertEquals(Boolean.FALSE, snapshot.get("lifecycleBusy"));
        assertEquals(0, snapshot.get("pendingRequestCount"));
        assertFalse(bridge.isBusyOrCoolingDown());
        assertFalse(bridge.isRunningWithLiveDataPlane());
    }

    @Test
    public void pendingRequestMakesALiveSnapshotBusyAndACleanOneSettlesIt() {
        bridge.snapshot.put("coreRunning", Boolean.TRUE);
        AppHost.Reply start = pendingStart("s1");
        // A running core plus a pending start gives the reason PENDING_REQUEST and counts as busy.
        HashMap live = bridge.getStatusSnapshot();
        assertEquals(Boolean.TRUE, live.get("pendingRequestBusy"));
        assertEquals("PENDING_REQUEST", live.get("reason"));
        assertTrue(bridge.isBusyOrCoolingDown());

        bridge.snapshot.put("coreRunning", Boolean.FALSE);
        // Once coreRunning is false, reading the snapshot settles the pending start. The answer is
        // posted, so it only shows after the idle.
        assertEquals("CLEAN_STOPPED", bridge.getStatusSnapshot().get("reason"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("START_SUPERSEDED_OR_STALE", start.code);
        assertEquals("DATAPLANE_ALREADY_CLEAN", start.message);
    }

    @Test
    public void exitCooldownHidesTheLiveSnapshotUntilItEnds() {
        bridge.snapshot.put("serviceRunning", Boolean.TRUE);
        bridge.snapshot.put("dirtyReason", "NATIVE_RESOURCE_NOT_RELEASED");
        // An exit 1200 ms ago with a 3000 ms cooldown leaves about 1800 ms. The check accepts 1500
        // to 1800 to allow for time that passes while the test runs.
        bridge.lastProcessExitAtMs = System.currentTimeMillis() - 1200;
        bridge.cooldownMs = 3000;
        HashMap cooling = bridge.getStatusSnapshot();
        assertEquals("PROCESS_EXIT_COOLDOWN", cooling.get("reason"));
        assertEquals(Boolean.TRUE, cooling.get("cleanupCooldown"));
        // During the cooldown the snapshot reports serviceRunning as false even though the stored
        // flag is true, but it keeps dirtyReason.
        assertEquals(Boolean.FALSE, cooling.get("serviceRunning"));
        assertEquals("NATIVE_RESOURCE_NOT_RELEASED", cooling.get("dirtyReason"));
        long remaining = (Long) cooling.get("cleanupCooldownRemainingMs");
        assertTrue(remaining > 1500 && remaining <= 1800);
        assertTrue(bridge.isBusyOrCoolingDown());

        // 3001 ms ago is past the 3000 ms cooldown, so the reason falls back to CLEAN_STOPPED.
        bridge.lastProcessExitAtMs = System.currentTimeMillis() - 3001;
        bridge.snapshot.put("serviceRunning", Boolean.FALSE);
        assertEquals("CLEAN_STOPPED", bridge.getStatusSnapshot().get("reason"));
        assertFalse(bridge.isBusyOrCoolingDown());
    }

    @Test
    public void runningNeedsBothAServiceFlagAndARuntimeFlag() {
        bridge.activeDataPlaneId = "dp-1";
        bridge.snapshot.put("serviceRunning", Boolean.TRUE);
        // serviceRunning alone is not enough; a runtime flag such as socks10808Open is also
        // needed.
        assertFalse(bridge.isRunningWithLiveDataPlane());
        bridge.snapshot.put("socks10808Open", Boolean.TRUE);
        assertTrue(bridge.isRunningWithLiveDataPlane());
        // The String "true" fails, because only Boolean.TRUE counts.
        bridge.snapshot.put("serviceRunning", "true");
        assertFalse(bridge.isRunningWithLiveDataPlane());
    }

    @Test
    public void dirtyFlagsSurviveStaleFlagClearingUntilReset() {
        bridge.snapshot.put("cleanupDirty", Boolean.TRUE);
        bridge.snapshot.put("stopInProgress", Boolean.TRUE);
        // Clearing stale flags leaves stopInProgress in place while cleanupDirty is set.
        // resetLocalState then clears cleanupDirty and sets lastFastStopAtMs to 0.
        bridge.clearStaleLifecycleFlags("test");
        assertEquals(Boolean.TRUE, bridge.snapshot.get("stopInProgress"));
        bridge.resetLocalState("RESET_BEFORE_START");
        assertEquals(Boolean.FALSE, bridge.snapshot.get("cleanupDirty"));
        assertEquals(0, bridge.lastFastStopAtMs);
    }

    @Test
    public void toIntTruncatesAndDefaultsToZero() {
        // 2.9 gives 2, so the conversion truncates. A numeric string is parsed, while a
        // non-numeric string and null give 0.
        assertEquals(2, VpnBridge.toInt(2.9));
        assertEquals(12, VpnBridge.toInt("12"));
        assertEquals(0, VpnBridge.toInt("x"));
        assertEquals(0, VpnBridge.toInt(null));
    }

    @Test
    public void fastStopAnswersAtOnceAndSettlesPendingRequests() {
        AppHost.Reply start = pendingStart("s1");
        bridge.activeDataPlaneId = "dp-1";
        AppHost.Reply stop = new AppHost.Reply();
        // Without waitForStopped, the stop replies TRUE at once, without waiting for the service.
        bridge.stopTunnel("t1", false, stop);
        assertEquals(Boolean.TRUE, stop.value);
        // The pending start is failed with DISCONNECT_FAST through the main looper, so the idle
        // must come first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECT_FAST", start.code);
        assertEquals("", bridge.activeDataPlaneId);
        // The last status pushed to Flutter is "disconnected".
        assertEquals("disconnected", ((Map) flutterCalls.get(flutterCalls.size() - 1)).get("state"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.example.client.vpn.STOP", intent.getAction());
        assertTrue(bridge.lastFastStopAtMs > 0);
    }

    @Test
    public void waitingStopStaysPendingUntilTheServiceAnswers() {
        AppHost.Reply stop = new AppHost.Reply();
        // With waitForStopped, the reply stays open and is counted as a pending stop.
        bridge.stopTunnel("t1", true, stop);
        assertFalse(stop.done);
        assertEquals(1, bridge.pendingRequests.getPendingSnapshot().get("pendingStopCount"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(intent.getBooleanExtra("waitForStopped", false));
        // The service takes the stop, so the stop-in-progress flag does not outlive this test.
        Robolectric.buildService(LinkXvpnVpnService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void cleanStartRegistersTheRequestAndStartsTheService() {
        AppHost.Reply reply = new AppHost.Reply();
        // No reset is needed, so the start is sent right away, and "starting" is the first status
        // pushed.
        bridge.startTunnelWithReset("{}", "Tokyo", false, null, 3, "s1", "dp-9", reply);
        assertEquals("dp-9", bridge.activeDataPlaneId);
        assertEquals(1, bridge.pendingRequests.getPendingSnapshot().get("pendingStartCount"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("dp-9", intent.getStringExtra("dataPlaneId"));
        assertEquals(3L, intent.getLongExtra("tunnelGeneration", -1));
        assertNotNull(intent.getParcelableExtra("replyMessenger"));
        assertEquals("starting", ((Map) flutterCalls.get(0)).get("state"));
    }

    @Test
    public void dirtyOrJustStoppedStartTakesTheResetPath() {
        bridge.resetRequired = true;
        AppHost.Reply reply = new AppHost.Reply();
        bridge.startTunnelWithReset("{}", "", false, null, -1, "s1", "dp-2", reply);
        // Nothing was live, so no stop is sent and the retry runs at once after a local reset.
        assertEquals("", bridge.activeDataPlaneId);
        // The retry was posted. After the idle, resetRequired is cleared and dp-2 is active.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.resetRequired);
        assertEquals("dp-2", bridge.activeDataPlaneId);
        // The retried start's intent carries no action, unlike the stop intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        bridge.resetLocalState("DISCONNECT_FAST_LOCAL");
        bridge.snapshot.put("coreRunning", Boolean.TRUE);
        // With the core running, the reset path first sends a stop, and its timestamp lies within
        // the last 300 ms.
        bridge.startTunnelWithReset("{}", "", false, null, -1, "s2", "dp-3", new AppHost.Reply());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.example.client.vpn.STOP", stop.getAction());
        assertTrue(SystemClock.elapsedRealtime() - bridge.lastFastStopAtMs < 300);
    }
}
