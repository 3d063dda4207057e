/*
 * Tests how the static reporter methods, as the service uses them, turn events into messages that
 * reach a VpnBridge through replyMessenger. The bridge updates its own state, settles pending
 * requests and forwards statuses to Flutter. setUp builds the bridge on a real MainActivity and
 * replaces the status notifier's channel with one whose Dart side records each call's arguments
 * into statuses. It also points the reporter at the bridge's messenger and tags later events with
 * dp-1, 42 as the pid and 7 as the tunnel generation. Messages are handled on the main looper, so
 * each test calls deliver() before asserting.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.vpn.VpnBridge;

import com.example.client.MainActivity;

import host.AppHost;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The service's events, sent as it sends them, reaching the bridge through its Messenger. */
@RunWith(RobolectricTestRunner.class)
public class VpnEventReporterTest {
    private VpnBridge bridge;
    /**
     * Arguments of each status call sent to Flutter, in order; it stays empty when the bridge
     * drops an event.
     */
    private final List<Map<String, Object>> statuses = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        bridge = new VpnBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        DartExecutor dart = new DartExecutor();
        // Status calls are sent with map arguments, so each one is stored as a map.
        dart.dartSide = (channel, call) -> statuses.add((Map<String, Object>) call.arguments);
        bridge.statusNotifier.channel = new MethodChannel(dart, "test");
        // The reporter's target is static, so it is set again in each test to reach that test's
        // bridge.
        VpnEventReporter.replyMessenger = bridge.messenger;
        // Events sent after this carry dp-1, which the bridge compares with activeDataPlaneId to
        // tell current events from stale ones.
        VpnEventReporter.updateDataPlane("dp-1", 42, 1, 7);
    }

    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The 60000 ms timeout never fires here, because deliver() only runs due tasks and does not
     * move the clock.
     */
    private AppHost.Reply pending(HashMap bucket, String id, String operation) {
        AppHost.Reply reply = new AppHost.Reply();
        bridge.pendingRequests.addRequest(bucket, id, operation, "dp-1", reply, 60000, "TIMEOUT");
        return reply;
    }

    /**
     * Service snapshot of a stopped core; dirty chooses between the clean and the dirty process
     * exit paths.
     */
    private static Map<String, Object> snapshot(boolean dirty) {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("coreRunning", Boolean.FALSE);
        snapshot.put("cleanupDirty", dirty);
        return snapshot;
    }

    @Test
    public void statusReachesFlutterTaggedWithTheDataPlane() {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("serviceRunning", Boolean.TRUE);
        snapshot.put("coreRunning", Boolean.TRUE);
        // No code is passed, so the status map has no code key at all; the nested snapshot arrives
        // as a single string.
        VpnEventReporter.sendStatus("connected", null, "Android VPN 已连接", null, -1L, snapshot);
        deliver();
        Map<String, Object> status = statuses.get(0);
        assertEquals("connected", status.get("state"));
        assertEquals("Android VPN 已连接", status.get("message"));
        assertEquals(7L, status.get("tunnelGeneration"));
        assertFalse(status.containsKey("code"));
        assertTrue(((String) status.get("snapshot")).contains("coreRunning=true"));
        // Handling the status also adopts the event's data plane and pid, which is what makes the
        // bridge report itself running with a live data plane.
        assertEquals("dp-1", bridge.activeDataPlaneId);
        assertEquals(42, bridge.processPid);
        assertTrue(bridge.isRunningWithLiveDataPlane());
    }

    @Test
    public void startAndSwitchFailuresFailTheirRequests() {
        AppHost.Reply start = pending(bridge.pendingRequests.startRequests, "s1", "start");
        AppHost.Reply failed = pending(bridge.pendingRequests.switchRequests, "w1", "switch");
        AppHost.Reply cold = pending(bridge.pendingRequests.switchRequests, "w2", "switch");
        AppHost.Reply rollback = pending(bridge.pendingRequests.switchRequests, "w3", "switch");
        bridge.activeDataPlaneId = "dp-1";
        // A live data plane: a clean one would settle the pending requests as stale first.
        bridge.snapshot.put("coreRunning", Boolean.TRUE);
        VpnEventReporter.reportStartFailed("s1", "XRAY_TEST_FAILED", "节点配置校验失败，请切换节点后重试");
        VpnEventReporter.reportSwitchFailed("w1", "LIFECYCLE_BUSY", "VPN 正在停止或清理中");
        // A rollback failure passes no code; the bridge fails the switch with
        // SWITCH_NEEDS_COLD_RESTART and keeps the given message.
        VpnEventReporter.reportSwitchRollbackFailed("w2", "需要完整重连");
        // A hand-built switch bundle sent through the generic path settles its switch just like
        // the report methods do.
        VpnEventReporter.sendBundle(VpnEventReporter.createSwitchBundle(
                "switch_rollback_ok", "w3", "SWITCH_ROLLBACK_OK", "目标节点不可达，已保持原节点"));
        deliver();
        assertEquals("XRAY_TEST_FAILED", start.code);
        assertEquals("LIFECYCLE_BUSY", failed.code);
        assertEquals("SWITCH_NEEDS_COLD_RESTART", cold.code);
        assertEquals("需要完整重连", cold.message);
        assertEquals("SWITCH_ROLLBACK_OK", rollback.code);
    }

    @Test
    public void staleAndUntaggedEventsAreDropped() {
        AppHost.Reply start = pending(bridge.pendingRequests.startRequests, "s1", "start");
        // The bridge now follows dp-2 while events still carry dp-1, so the start failure counts
        // as stale and the request stays open.
        bridge.activeDataPlaneId = "dp-2";
        VpnEventReporter.reportStartFailed("s1", "PROCESS_ERROR", "stale");
        // An empty data plane id and -1 values leave the next status untagged, and the bridge
        // forwards nothing for it.
        VpnEventReporter.updateDataPlane("", -1, -1, -1);
        VpnEventReporter.sendStatus("connected", null, "untagged", null, -1L, null);
        deliver();
        assertFalse(start.done);
        assertTrue(statuses.isEmpty());
        assertEquals("dp-2", bridge.activeDataPlaneId);
    }

    @Test
    public void cleanProcessExitCompletesTheStopAndStartsTheCooldown() {
        AppHost.Reply stop = pending(bridge.pendingRequests.stopRequests, "t1", "stop");
        bridge.activeDataPlaneId = "dp-1";
        // The stop id matches and the cleanup is clean, so the stop completes and a 2000 ms
        // cooldown begins with no reset. The active data plane is cleared, while dp-1 is kept as
        // the exiting one.
        VpnEventReporter.reportStopComplete("t1", snapshot(false));
        deliver();
        assertEquals(Boolean.TRUE, stop.value);
        assertEquals(2000, bridge.cooldownMs);
        assertFalse(bridge.resetRequired);
        assertEquals("", bridge.activeDataPlaneId);
        HashMap status = bridge.getStatusSnapshot();
        assertEquals("PROCESS_EXIT_COOLDOWN", status.get("reason"));
        assertEquals("dp-1", status.get("exitingDataPlaneId"));
        assertTrue(bridge.isBusyOrCoolingDown());
    }

    @Test
    public void dirtyProcessExitClearsPendingAndRequiresAReset() {
        AppHost.Reply start = pending(bridge.pendingRequests.startRequests, "s1", "start");
        AppHost.Reply stop = pending(bridge.pendingRequests.stopRequests, "t1", "stop");
        bridge.activeDataPlaneId = "dp-1";
        // t9 matches no pending stop, yet the single pending stop t1 still completes. The dirty
        // snapshot raises the cooldown to 3000 ms, requires a reset and fails the pending start
        // with STOP_CLEANUP_DIRTY.
        VpnEventReporter.reportStopComplete("t9", snapshot(true));
        deliver();
        assertEquals(3000, bridge.cooldownMs);
        assertTrue(bridge.resetRequired);
        assertEquals(Boolean.TRUE, stop.value);
        assertEquals("STOP_CLEANUP_DIRTY", start.code);
        assertEquals(Boolean.TRUE, bridge.getStatusSnapshot().get("cleanupDirty"));
    }

    @Test
    public void nonActiveProcessExitKeepsTheActiveDataPlane() {
        // The exit carries dp-1 while the bridge follows dp-2, so only the exit time is recorded;
        // the active plane and the running flag stay, and nothing reaches Flutter.
        bridge.activeDataPlaneId = "dp-2";
        bridge.snapshot.put("coreRunning", Boolean.TRUE);
        VpnEventReporter.reportStopComplete("t1", snapshot(false));
        deliver();
        assertEquals("dp-2", bridge.activeDataPlaneId);
        assertEquals(Boolean.TRUE, bridge.snapshot.get("coreRunning"));
        assertTrue(bridge.lastProcessExitAtMs > 0);
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void disconnectedStatusForcesTheRunFlagsOff() {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("serviceRunning", Boolean.TRUE);
        snapshot.put("coreRunning", Boolean.TRUE);
        snapshot.put("tun2socksCleanupDirty", Boolean.TRUE);
        // Although the snapshot says running, a disconnected status forces coreRunning to false,
        // and the dirty tun2socks cleanup becomes resetRequired.
        VpnEventReporter.sendStatus("disconnected", null, "VPN 已断开", null, -1L, snapshot);
        deliver();
        assertEquals(Boolean.FALSE, bridge.snapshot.get("coreRunning"));
        assertEquals(Boolean.TRUE, bridge.snapshot.get("resetRequired"));
        assertEquals("disconnected", statuses.get(0).get("state"));
    }
}
