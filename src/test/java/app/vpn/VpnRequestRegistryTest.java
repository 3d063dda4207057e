/*
 * Unit tests for the registry that keeps pending start, stop and switch requests in per-operation
 * maps and settles each through an AppHost.Reply. Each test fills a bucket through add, then
 * drives the registry with tunnel event Bundles or direct calls. It then runs the main Looper
 * under Robolectric so that posted replies and timeouts execute before the assertions read them.
 * Time moves only through idleFor, which advances both the looper clock and
 * SystemClock.elapsedRealtime, the clock the deadlines are checked against.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VpnRequestRegistryTest {
    /**
     * JUnit builds a new test instance per method, so every test starts with empty buckets.
     */
    private final VpnRequestRegistry registry = new VpnRequestRegistry();

    /**
     * Registers id in the given bucket, always for data plane dp-1, and returns the reply the
     * registry will settle; timeoutMs and code are the delay and error code a timeout is expected
     * to produce.
     */
    private AppHost.Reply add(java.util.HashMap<String, VpnPendingRequest> bucket, String id, String operation, long timeoutMs, String code) {
        AppHost.Reply reply = new AppHost.Reply();
        registry.addRequest(bucket, id, operation, "dp-1", reply, timeoutMs, code);
        return reply;
    }

    /**
     * Builds an event Bundle keyed the way the registry reads it; operation and requestId are
     * omitted when null, so switch events can be matched by switchSessionId alone.
     */
    private static Bundle event(String type, String operation, String requestId) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        if (operation != null) bundle.putString("operation", operation);
        if (requestId != null) bundle.putString("requestId", requestId);
        return bundle;
    }

    /**
     * Runs every task already due on the main looper without moving the clock, so posted replies
     * land but no timeout fires.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void successCompletesOnceAndLaterErrorIsIgnored() {
        AppHost.Reply reply = add(registry.startRequests, "s1", "start", 20000, "START_TIMEOUT");
        VpnPendingRequest request = registry.startRequests.get("s1");
        // The success event settles the request first; the later failRequest on the same request
        // must leave TRUE and a null code, so a request completes at most once.
        registry.handleTunnelEvent(event("request_success", "start", "s1"));
        registry.failRequest(request, "LATE", "late");
        idle();
        assertEquals(Boolean.TRUE, reply.value);
        assertNull(reply.code);
        assertFalse(registry.hasPendingRequests());
        // The posted timeout finds nothing any more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(reply.code);
    }

    @Test
    public void requestErrorFailsStartWithItsCodeOrTheDefault() {
        AppHost.Reply coded = add(registry.startRequests, "s1", "start", 20000, "START_TIMEOUT");
        Bundle error = event("request_error", "start", "s1");
        error.putString("code", "XRAY_TEST_FAILED");
        error.putString("message", "bad");
        registry.handleTunnelEvent(error);
        // This stop error carries no code key, so the reply falls back to TUNNEL_ERROR.
        AppHost.Reply plain = add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        registry.handleTunnelEvent(event("request_error", "stop", "t1"));
        idle();
        assertEquals("XRAY_TEST_FAILED", coded.code);
        assertEquals("bad", coded.message);
        assertEquals("TUNNEL_ERROR", plain.code);
    }

    @Test
    public void timeoutsFailWithTheirCodesAfterTheDelay() {
        AppHost.Reply start = add(registry.startRequests, "s1", "start", 20000, "START_TIMEOUT");
        AppHost.Reply sw = add(registry.switchRequests, "w1", "switch", 60000, "SWITCH_TIMEOUT");
        AppHost.Reply stop = add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        // 19999 ms is one millisecond short of the 20000 ms start timeout, so the start is still
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19999));
        assertFalse(start.done);
        // Two more milliseconds make 20001 ms, past the start timeout and long past the 10000 ms
        // stop timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals("START_TIMEOUT", start.code);
        // The timeout message is built from the operation and the id.
        assertEquals("start timeout id=s1", start.message);
        assertEquals("STOP_TIMEOUT", stop.code);
        assertFalse(sw.done);
        // 20001 + 40000 = 60001 ms, which passes the 60000 ms switch timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("SWITCH_TIMEOUT", sw.code);
    }

    @Test
    public void pruneKeepsARequestAtItsDeadlineAndDropsItAfter() {
        AppHost.Reply stop = add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        // The clock has not moved since add, so this is exactly the stop's deadline; a request at
        // its deadline is kept, and one a millisecond past it fails with its own timeout code.
        long deadline = SystemClock.elapsedRealtime() + 10000;
        registry.pruneAllExpired(deadline);
        idle();
        assertTrue(registry.hasPendingRequests());
        registry.pruneAllExpired(deadline + 1);
        idle();
        assertEquals("STOP_TIMEOUT", stop.code);
    }

    @Test
    public void stopFallsBackToTheOnlyPendingStop() {
        AppHost.Reply only = add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        // The event names operation start and id other, yet process_exiting still settles the
        // single pending stop with TRUE.
        registry.handleTunnelEvent(event("process_exiting", "start", "other"));
        idle();
        assertEquals(Boolean.TRUE, only.value);

        AppHost.Reply a = add(registry.stopRequests, "a", "stop", 10000, "STOP_TIMEOUT");
        AppHost.Reply b = add(registry.stopRequests, "b", "stop", 10000, "STOP_TIMEOUT");
        // With two stops pending, the unmatched id has no single fallback, so neither completes
        // and both stay counted.
        registry.completeRequest("stop", "other");
        idle();
        assertFalse(a.done || b.done);
        assertEquals(2, registry.getPendingSnapshot().get("pendingStopCount"));
    }

    @Test
    public void switchEventsSettleTheSwitchSession() {
        AppHost.Reply ok = add(registry.switchRequests, "w1", "switch", 60000, "SWITCH_TIMEOUT");
        AppHost.Reply rollback = add(registry.switchRequests, "w2", "switch", 60000, "SWITCH_TIMEOUT");
        AppHost.Reply cold = add(registry.switchRequests, "w3", "switch", 60000, "SWITCH_TIMEOUT");
        AppHost.Reply failed = add(registry.switchRequests, "w4", "switch", 60000, "SWITCH_TIMEOUT");
        // Switch events carry their id under switchSessionId instead of requestId; only
        // switch_success completes with TRUE, and the other three fail with the event type in
        // upper case as the code.
        String[][] events = {{"switch_success", "w1"}, {"switch_rollback_ok", "w2"},
                {"switch_needs_cold_restart", "w3"}, {"switch_failed", "w4"}};
        for (String[] e : events) {
            Bundle bundle = event(e[0], "switch", null);
            bundle.putString("switchSessionId", e[1]);
            registry.handleTunnelEvent(bundle);
        }
        idle();
        assertEquals(Boolean.TRUE, ok.value);
        assertEquals("SWITCH_ROLLBACK_OK", rollback.code);
        assertEquals("SWITCH_NEEDS_COLD_RESTART", cold.code);
        assertEquals("SWITCH_FAILED", failed.code);
    }

    @Test
    public void bulkSettlingFailsStartsAndSwitchesButCompletesStops() {
        AppHost.Reply start = add(registry.startRequests, "s1", "start", 20000, "START_TIMEOUT");
        AppHost.Reply stop = add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        // Bulk clearing fails the start with the given code but completes the pending stop with
        // TRUE.
        registry.clearAllPending("DISCONNECT_FAST", "VPN 已断开");
        AppHost.Reply stale = add(registry.startRequests, "s2", "start", 20000, "START_TIMEOUT");
        AppHost.Reply staleSwitch = add(registry.switchRequests, "w1", "switch", 60000, "SWITCH_TIMEOUT");
        // The replies get operation-specific stale codes rather than the reason passed here.
        registry.failStaleRequests("PROCESS_EXITING_RECEIVED");
        idle();
        assertEquals("DISCONNECT_FAST", start.code);
        assertEquals(Boolean.TRUE, stop.value);
        assertEquals("START_SUPERSEDED_OR_STALE", stale.code);
        assertEquals("SWITCH_SUPERSEDED_OR_STALE", staleSwitch.code);
    }

    @Test
    public void snapshotCountsPendingRequestsAndTheOldestAge() {
        add(registry.startRequests, "s1", "start", 20000, "START_TIMEOUT");
        // The clock moves 1500 ms between the two adds, so the start is the oldest at 1500 ms and
        // the stop, just added, is 0 ms old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        add(registry.stopRequests, "t1", "stop", 10000, "STOP_TIMEOUT");
        java.util.HashMap<String, Object> snapshot = registry.getPendingSnapshot();
        assertEquals(2, snapshot.get("pendingRequestCount"));
        assertEquals(1500L, snapshot.get("oldestPendingAgeMs"));
        assertEquals(java.util.List.of("s1"), snapshot.get("pendingStartIds"));
    }
}
