/*
 * Tracks the native VPN service's lifecycle as the app sees it. startTunnelWithReset and
 * stopTunnel send commands to LinkXvpnVpnService and park the caller's MethodChannel.Result in
 * pendingRequests. VpnEventHandler, running on the main looper, feeds service events back through
 * messenger and updates the shared snapshot map and timestamp fields. refreshLifecycle is the
 * reconciliation pass that the public queries run first: it expires requests, drops stale ones
 * once the data plane is clean, forgets an abandoned active id and resets leftover flags.
 * getStatusSnapshot merges that state with the pending counts into the map reported to callers.
 */
package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.example.client.MainActivity;
import com.example.client.vpn.LinkXvpnVpnService;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

// VPN lifecycle bridge between Flutter and the native VPN service.
// Starts and stops LinkXvpnVpnService, keeps the pending start/stop requests,
// the active dataPlaneId, the process-exit cooldown and the last status
// snapshot reported by the service over the Messenger.
public final class VpnBridge {
    /**
     * Holds start and stop requests that are waiting for a service reply. The registry object is
     * also the lock around compound sequences such as fail-then-add and prune-then-check.
     */
    public final VpnRequestRegistry pendingRequests = new VpnRequestRegistry();
    public final StatusForwarder statusNotifier = new StatusForwarder();
    public final Context context;
    /**
     * Passed to the service on every start and stop, so that its events come back to
     * VpnEventHandler.
     */
    public final Messenger messenger;

    /**
     * Last status map from the service, keyed by flag name. It is either replaced by a new map or
     * edited in place; an empty map means no report is held.
     */
    public volatile HashMap snapshot = new HashMap();

    /**
     * Wall-clock time (System.currentTimeMillis) of the last process_exiting event; 0 means none
     * and disables the exit cooldown. The other *AtMs fields use SystemClock.elapsedRealtime, so
     * the two kinds must not be compared.
     */
    public volatile long lastProcessExitAtMs = 0;
    public volatile String exitingDataPlaneId = "";
    public volatile String activeDataPlaneId = "";

    /**
     * Stays -1 until an event reports a pid; getStatusSnapshot omits processPid while it is
     * negative.
     */
    public volatile long processPid = -1;
    public volatile long lifecycleEpoch = 0;
    public volatile long lastStopSuccessAtMs = 0;
    public volatile long lastDisconnectedAtMs = 0;

    /**
     * Length of the exit cooldown: 2000 ms after a clean exit, 3000 ms when the exiting process
     * reported dirty cleanup.
     */
    public volatile long cooldownMs = 2000;

    /**
     * Both are set together from the process_exiting snapshot. While resetRequired is true, the
     * next start takes the reset path and isLifecycleBusy reports false.
     */
    public volatile boolean cleanupDirty = false;
    public volatile boolean resetRequired = false;
    /**
     * elapsedRealtime of the last fast local disconnect; a start within 300 ms of it takes the
     * reset path.
     */
    public volatile long lastFastStopAtMs = 0;

    public VpnBridge(MainActivity activity) {
        this.context = activity.getApplicationContext();
        // The handler is bound to the main looper, so service events are processed on the main
        // thread whichever thread delivers them.
        this.messenger = new Messenger(new VpnEventHandler(this, Looper.getMainLooper()));
    }

    // --- Tunnel lifecycle ---

    public static HashMap defaultStatusSnapshot(String reason) {
        // Baseline map with every flag false except tun2socksStopped. The local-port flags are
        // absent, which flagIsTrue reads as false.
        HashMap hashMap = new HashMap();
        hashMap.put("serviceRunning", Boolean.FALSE);
        hashMap.put("serviceActive", Boolean.FALSE);
        hashMap.put("startupCompleted", Boolean.FALSE);
        hashMap.put("coreRunning", Boolean.FALSE);
        hashMap.put("xrayAlive", Boolean.FALSE);
        hashMap.put("tun2socksRunning", Boolean.FALSE);
        hashMap.put("tun2socksThreadAlive", Boolean.FALSE);
        hashMap.put("tunFdActive", Boolean.FALSE);
        hashMap.put("tunFdPresent", Boolean.FALSE);
        hashMap.put("startInProgress", Boolean.FALSE);
        hashMap.put("stopInProgress", Boolean.FALSE);
        hashMap.put("cleanupInProgress", Boolean.FALSE);
        hashMap.put("switchInProgress", Boolean.FALSE);
        hashMap.put("cleanupCooldown", Boolean.FALSE);
        hashMap.put("lifecycleBusy", Boolean.FALSE);
        hashMap.put("tun2socksStopped", Boolean.TRUE);
        hashMap.put("cleanupDirty", Boolean.FALSE);
        hashMap.put("tun2socksCleanupDirty", Boolean.FALSE);
        hashMap.put("lastTun2SocksJoinAlive", Boolean.FALSE);
        hashMap.put("resetRequired", Boolean.FALSE);
        hashMap.put("reason", reason);
        return hashMap;
    }

    public static boolean flagIsTrue(String key, Map map) {
        // Only Boolean.TRUE counts; a missing key, null, the string "true" or any other value
        // reads as false.
        return Boolean.TRUE.equals(map.get(key));
    }

    public static boolean isAnyRuntimeAlive(HashMap hashMap) {
        // startupCompleted alone counts as alive; otherwise any core, tun2socks, tun fd or
        // local-port flag does. serviceRunning, serviceActive and the dirty flags are not
        // considered here.
        if (flagIsTrue("startupCompleted", hashMap)) {
            return true;
        }
        return flagIsTrue("coreRunning", hashMap) || flagIsTrue("xrayAlive", hashMap) || flagIsTrue("tun2socksRunning", hashMap) || flagIsTrue("tun2socksThreadAlive", hashMap) || flagIsTrue("tunFdActive", hashMap) || flagIsTrue("tunFdPresent", hashMap) || flagIsTrue("socks10808Open", hashMap) || flagIsTrue("mixed2080Open", hashMap) || flagIsTrue("dns10809Open", hashMap);
    }

    /**
     * Lenient conversion for counts read from maps. A Number truncates via intValue, and null or
     * unparsable text gives 0; e.g. "3" gives 3 and "3.5" gives 0.
     */
    public static int toInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj == null) {
            return 0;
        }
        try {
            return Integer.parseInt(obj.toString());
        } catch (Exception unused) {
            return 0;
        }
    }

    // --- Lifecycle state machine / snapshot ---

    public final void cleanupStalePendingRequests() {
        // Runs only when the snapshot shows no live or dirty data plane. In that state a pending
        // stop can be reported done, and a pending start or switch can no longer succeed.
        if (!isDataPlaneClean()) return;
        VpnRequestRegistry vpnRequestRegistry = this.pendingRequests;
        HashMap pendingSnapshot = vpnRequestRegistry.getPendingSnapshot();
        int pendingStop = toInt(pendingSnapshot.get("pendingStopCount"));
        int pendingStart = toInt(pendingSnapshot.get("pendingStartCount"));
        int pendingSwitch = toInt(pendingSnapshot.get("pendingSwitchCount"));
        if (pendingStop > 0) {
            Log.w("AndroidVpnBridge", "pending_stop_completed_because_dataplane_clean pendingStop=" + pendingStop + " snapshot=" + pendingSnapshot);
            vpnRequestRegistry.completeAllStops("STOP_ALREADY_CLEAN");
        }
        if (pendingStart > 0 || pendingSwitch > 0) {
            Log.w("AndroidVpnBridge", "stale_pending_request_removed_because_dataplane_clean pendingStart=" + pendingStart + " pendingSwitch=" + pendingSwitch + " snapshot=" + pendingSnapshot);
            vpnRequestRegistry.failStaleRequests("DATAPLANE_ALREADY_CLEAN");
        }
        // Flags are reset only when no request remains and the cooldown is over, so the cooldown's
        // busy state is not erased early.
        if (vpnRequestRegistry.getPendingSnapshot().get("pendingRequestCount").equals(0) && !isInExitCooldown()) {
            clearStaleLifecycleFlags("cleanupStalePendingRequestsIfDataPlaneClean");
        }
    }

    public final void clearStaleActiveDataPlane() {
        // The active id is forgotten only after a process exit has been seen, its cooldown has
        // ended, nothing is pending and none of these six flags is set. E.g. an exit at T with a
        // 2000 ms cooldown and no pending requests clears the id at the first call after T+2000.
        if (this.activeDataPlaneId.isEmpty() || this.lastProcessExitAtMs <= 0 || isInExitCooldown() || this.pendingRequests.hasPendingRequests() || flagIsTrue("serviceRunning", this.snapshot) || flagIsTrue("serviceActive", this.snapshot) || flagIsTrue("coreRunning", this.snapshot) || flagIsTrue("tun2socksRunning", this.snapshot) || flagIsTrue("tunFdActive", this.snapshot) || flagIsTrue("xrayAlive", this.snapshot)) {
            return;
        }
        Log.w("AndroidVpnBridge", "clear_stale_active_dataplane_after_cooldown dataPlaneId=" + this.activeDataPlaneId + " exitingDataPlaneId=" + this.exitingDataPlaneId);
        this.activeDataPlaneId = "";
        // A fresh empty map, which later refreshes fill with the CLEAN_STOPPED defaults.
        this.snapshot = new HashMap();
    }

    public final void clearStaleLifecycleFlags(String reason) {
        // Dirty state is never cleared here; it stays until resetLocalState wipes it before a
        // reset start.
        if (this.resetRequired || flagIsTrue("cleanupDirty", this.snapshot) || flagIsTrue("tun2socksCleanupDirty", this.snapshot)) {
            Log.w("AndroidVpnBridge", "skip_clear_dirty_lifecycle_flags reason=" + reason + " snapshot=" + this.snapshot);
            return;
        }
        // Acts only when a busy flag is still set or the snapshot is empty; a non-busy, non-empty
        // snapshot is left as reported.
        if (!isLifecycleBusy() && !this.snapshot.isEmpty()) {
            return;
        }
        Log.w("AndroidVpnBridge", "clear_stale_lifecycle_flags reason=" + reason + " snapshot=" + this.snapshot);
        // Edits the map in place rather than swapping it, so any holder of the current snapshot
        // reference sees the defaults too.
        this.snapshot.clear();
        this.snapshot.putAll(defaultStatusSnapshot("CLEAN_STOPPED"));
    }

    public final synchronized HashMap getStatusSnapshot() {
        // Reconciles first, so the report reflects expiry, stale-request cleanup and flag resets
        // done just now.
        refreshLifecycle("getStatusSnapshot");
        HashMap pendingSnapshot = this.pendingRequests.getPendingSnapshot();
        // During the exit cooldown, a synthetic busy report is built and the stored snapshot is
        // ignored apart from four dirty keys. E.g. an exit 500 ms ago with a 2000 ms cooldown
        // gives cleanupCooldownRemainingMs 1500.
        if (isInExitCooldown()) {
            long sinceExitMs = System.currentTimeMillis() - this.lastProcessExitAtMs;
            HashMap defaultStatusSnapshot = defaultStatusSnapshot("PROCESS_EXIT_COOLDOWN");
            defaultStatusSnapshot.put("cleanupCooldown", Boolean.TRUE);
            defaultStatusSnapshot.put("lifecycleBusy", Boolean.TRUE);
            defaultStatusSnapshot.put("cleanupCooldownRemainingMs", Long.valueOf(this.cooldownMs - sinceExitMs));
            defaultStatusSnapshot.put("exitingDataPlaneId", this.exitingDataPlaneId);
            defaultStatusSnapshot.put("cleanupDirty", Boolean.valueOf(this.cleanupDirty));
            defaultStatusSnapshot.put("resetRequired", Boolean.valueOf(this.resetRequired));
            HashMap lastSnapshot = this.snapshot;
            for (String key : new String[]{"cleanupDirty", "tun2socksCleanupDirty", "lastTun2SocksJoinAlive", "dirtyReason"}) {
                if (lastSnapshot.containsKey(key)) {
                    defaultStatusSnapshot.put(key, lastSnapshot.get(key));
                }
            }
            defaultStatusSnapshot.putAll(pendingSnapshot);
            // When the registry supplies pendingTotalCount, it overrides pendingRequestCount in
            // the report.
            if (pendingSnapshot.containsKey("pendingTotalCount")) {
                defaultStatusSnapshot.put("pendingRequestCount", pendingSnapshot.get("pendingTotalCount"));
            }
            return defaultStatusSnapshot;
        }
        // Works on a copy, so changes made to the report never reach the stored snapshot.
        HashMap status = new HashMap(this.snapshot);
        if (status.isEmpty()) {
            status = defaultStatusSnapshot("CLEAN_STOPPED");
        }
        status.putAll(pendingSnapshot);
        if (pendingSnapshot.containsKey("pendingTotalCount")) {
            status.put("pendingRequestCount", pendingSnapshot.get("pendingTotalCount"));
        }
        // Any pending request marks the report busy even when the stored flags are clear; the
        // reason records whether the data plane already looks clean.
        if (toInt(status.get("pendingRequestCount")) > 0) {
            status.put("lifecycleBusy", Boolean.TRUE);
            status.put("pendingRequestBusy", Boolean.TRUE);
            if (isDataPlaneClean()) {
                status.put("reason", "PENDING_REQUEST_CLEAN_DATAPLANE");
                Log.w("AndroidVpnBridge", "clean_snapshot_with_pending_detected snapshot=" + status);
            } else {
                status.put("reason", "PENDING_REQUEST");
            }
            Log.i("AndroidVpnBridge", "synthetic_pending_request_status snapshot=" + status);
        } else if (!isInExitCooldown() && isDataPlaneClean()) {
            status.putAll(defaultStatusSnapshot("CLEAN_STOPPED"));
            Log.i("AndroidVpnBridge", "synthetic_clean_stopped snapshot=" + status);
        }
        if (!this.activeDataPlaneId.isEmpty()) {
            status.put("dataPlaneId", this.activeDataPlaneId);
        }
        if (this.processPid >= 0) {
            status.put("processPid", Long.valueOf(this.processPid));
        }
        // The bridge's own resetRequired overrides whatever the service reported; cleanupDirty can
        // only be raised here, never lowered.
        status.put("resetRequired", Boolean.valueOf(this.resetRequired));
        if (this.cleanupDirty) {
            status.put("cleanupDirty", Boolean.TRUE);
        }
        return status;
    }

    public final boolean isLifecycleBusy() {
        // Dirty or reset-required state counts as not busy, so clearStaleLifecycleFlags and
        // clearSnapshotIfProcessMissing leave it alone. Otherwise any in-progress, cooldown or
        // busy flag makes the lifecycle busy.
        if (this.resetRequired || flagIsTrue("cleanupDirty", this.snapshot) || flagIsTrue("tun2socksCleanupDirty", this.snapshot)) {
            return false;
        }
        return flagIsTrue("stopInProgress", this.snapshot) || flagIsTrue("cleanupInProgress", this.snapshot) || flagIsTrue("lifecycleBusy", this.snapshot) || flagIsTrue("cleanupCooldown", this.snapshot) || flagIsTrue("switchInProgress", this.snapshot) || flagIsTrue("startInProgress", this.snapshot);
    }

    public final boolean isDataPlaneClean() {
        // Clean means no dirty, service, runtime, tun fd or local-port flag is TRUE, so an empty
        // snapshot counts as clean.
        return (flagIsTrue("cleanupDirty", this.snapshot) || flagIsTrue("tun2socksCleanupDirty", this.snapshot) || flagIsTrue("serviceRunning", this.snapshot) || flagIsTrue("serviceActive", this.snapshot) || flagIsTrue("startupCompleted", this.snapshot) || flagIsTrue("coreRunning", this.snapshot) || flagIsTrue("xrayAlive", this.snapshot) || flagIsTrue("tun2socksRunning", this.snapshot) || flagIsTrue("tun2socksThreadAlive", this.snapshot) || flagIsTrue("tunFdActive", this.snapshot) || flagIsTrue("tunFdPresent", this.snapshot) || flagIsTrue("socks10808Open", this.snapshot) || flagIsTrue("mixed2080Open", this.snapshot) || flagIsTrue("dns10809Open", this.snapshot)) ? false : true;
    }

    public final boolean isInExitCooldown() {
        long lastExitAtMs = this.lastProcessExitAtMs;
        // E.g. with an exit at T and cooldownMs 2000, T+1999 is inside the cooldown and T+2000 is
        // not.
        return lastExitAtMs > 0 && System.currentTimeMillis() - lastExitAtMs < this.cooldownMs;
    }

    public final synchronized boolean isBusyOrCoolingDown() {
        refreshLifecycle("isLifecycleBusyOrCoolingDown");
        HashMap pendingSnapshot = this.pendingRequests.getPendingSnapshot();
        boolean hasPending;
        // Prune and check run under the registry lock, so no request is added or expires between
        // the two steps.
        synchronized (this.pendingRequests) {
            this.pendingRequests.pruneAllExpired(SystemClock.elapsedRealtime());
            hasPending = this.pendingRequests.hasPendingRequests();
        }
        boolean busy = isInExitCooldown() || hasPending || flagIsTrue("cleanupCooldown", this.snapshot) || flagIsTrue("lifecycleBusy", this.snapshot) || flagIsTrue("startInProgress", this.snapshot) || flagIsTrue("stopInProgress", this.snapshot) || flagIsTrue("cleanupInProgress", this.snapshot) || flagIsTrue("switchInProgress", this.snapshot);
        if (busy) {
            // The log calls getStatusSnapshot, which refreshes again; this is allowed because Java
            // monitors are reentrant.
            Log.w("AndroidVpnBridge", "lifecycle_busy_reason phase=isLifecycleBusyOrCoolingDown snapshot=" + getStatusSnapshot() + " pending=" + pendingSnapshot);
        }
        return busy;
    }

    public final synchronized boolean isRunningWithLiveDataPlane() {
        refreshLifecycle("isTrulyActiveRunning");
        // Running requires the service to be up and at least one runtime flag alive. An active id
        // with nothing running is only logged and counts as not running.
        boolean serviceUp = flagIsTrue("serviceRunning", this.snapshot) || flagIsTrue("serviceActive", this.snapshot);
        boolean isAnyRuntimeAlive = VpnBridge.isAnyRuntimeAlive(this.snapshot);
        if (!this.activeDataPlaneId.isEmpty() && !serviceUp && !isAnyRuntimeAlive) {
            Log.w("AndroidVpnBridge", "stale_active_dataplane_ignored_for_start dataPlaneId=" + this.activeDataPlaneId + " snapshot=" + this.snapshot);
        }
        return serviceUp && isAnyRuntimeAlive;
    }

    public final void clearSnapshotIfProcessMissing(String reason) {
        // Applies only when the data plane is clean, nothing is pending, the cooldown is over and
        // busy flags are still set. That is the case where a stop finished but no exit event
        // cleared the flags.
        if (!isDataPlaneClean() || this.pendingRequests.hasPendingRequests() || isInExitCooldown() || !isLifecycleBusy()) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long lastStopAtMs = Math.max(this.lastStopSuccessAtMs, this.lastDisconnectedAtMs);
        // Waits more than 2000 ms past the later of stop success and disconnected status. E.g.
        // with the last one at 10000 ms elapsed, a call at 11500 returns and a call at 12100
        // clears.
        if (lastStopAtMs <= 0 || elapsedRealtime - lastStopAtMs <= 2000L) {
            return;
        }
        Log.w("AndroidVpnBridge", "process_exiting_missing_but_dataplane_clean_clear_snapshot phase=" + reason + " lastStopSuccessAtMs=" + this.lastStopSuccessAtMs + " lastDisconnectedStatusAtMs=" + this.lastDisconnectedAtMs + " snapshot=" + this.snapshot);
        clearStaleLifecycleFlags("PROCESS_EXITING_MISSING_DATAPLANE_CLEAN");
    }

    public final synchronized void refreshLifecycle(String reason) {
        // Order matters. Expiry runs first so the later checks see the current pending set, and
        // during the exit cooldown nothing after the early return is touched, which keeps the
        // cooldown report busy.
        this.pendingRequests.pruneAllExpired(SystemClock.elapsedRealtime());
        cleanupStalePendingRequests();
        clearStaleActiveDataPlane();
        if (isInExitCooldown()) return;
        int pendingCount = toInt(this.pendingRequests.getPendingSnapshot().get("pendingRequestCount"));
        if (isDataPlaneClean() && pendingCount == 0) {
            if (isLifecycleBusy()) {
                Log.w("AndroidVpnBridge", "clear_stale_lifecycle_snapshot_flags phase=" + reason + " snapshot=" + this.snapshot);
                clearStaleLifecycleFlags(reason);
            } else if (this.snapshot.isEmpty()) {
                this.snapshot.putAll(defaultStatusSnapshot("CLEAN_STOPPED"));
            }
        }
        clearSnapshotIfProcessMissing(reason);
    }

    public final synchronized void resetLocalState(String reason) {
        // Drops everything learned from the service, including the cooldown, so a following start
        // is not blocked by it. Pending requests are not touched here.
        this.activeDataPlaneId = "";
        this.exitingDataPlaneId = "";
        this.lastProcessExitAtMs = 0;
        this.cooldownMs = 2000;
        this.cleanupDirty = false;
        this.resetRequired = false;
        if ("DISCONNECT_FAST_LOCAL".equals(reason)) {
            // Stamping the fast-stop time sends a start within the next 300 ms through the reset
            // path.
            this.lastFastStopAtMs = SystemClock.elapsedRealtime();
        }
        this.snapshot = new HashMap();
        // The reason passed in becomes the snapshot's reason value.
        this.snapshot.putAll(defaultStatusSnapshot(reason));
        Log.i("AndroidVpnBridge", "local_stopped_state_reset reason=" + reason + " snapshot=" + this.snapshot);
    }

    // --- Start / stop tunnel ---

    // Starts directly when the data plane is clean; otherwise stops any live
    // data plane and retries through ResetStartTask after a short delay.
    public final void startTunnelWithReset(String config, String remark, boolean killSwitch, String nodeTag, long tunnelGeneration, String requestId, String dataPlaneId, MethodChannel.Result result) {
        // Drops an abandoned active id first; refreshLifecycle repeats this check under the lock
        // below.
        clearStaleActiveDataPlane();
        long lastFastStop = this.lastFastStopAtMs;
        // E.g. after a fast stop at 5000 ms elapsed, a start at 5200 takes the reset path and a
        // start at 5300 skips this check.
        boolean recentFastStop = lastFastStop > 0 && SystemClock.elapsedRealtime() - this.lastFastStopAtMs < 300L;
        if (!recentFastStop) {
            boolean resetNeeded;
            synchronized (this) {
                this.refreshLifecycle("isResetRequired");
                // Any dirty or reset flag, including a tun2socks join thread reported still alive,
                // forces the reset path.
                resetNeeded = this.resetRequired || VpnBridge.flagIsTrue("cleanupDirty", this.snapshot) || VpnBridge.flagIsTrue("tun2socksCleanupDirty", this.snapshot) || VpnBridge.flagIsTrue("lastTun2SocksJoinAlive", this.snapshot);
            }
            // A direct start also needs no pending request, no cooldown, no busy flag and no
            // running data plane; both helper methods take the bridge lock themselves.
            if (!resetNeeded && !this.isBusyOrCoolingDown() && !this.isRunningWithLiveDataPlane()) {
                // dataPlaneId becomes the active id, and null becomes "". Events tagged with any
                // other id are then dropped as stale.
                this.activeDataPlaneId = dataPlaneId == null ? "" : dataPlaneId;
                // Counts starts that reach the service; its value only appears in log lines.
                this.lifecycleEpoch += 1L;
                Log.i("AndroidVpnBridge", "start_requested dataPlaneId=" + this.activeDataPlaneId + " requestId=" + requestId + " tunnelGeneration=" + tunnelGeneration + " lifecycleEpoch=" + this.lifecycleEpoch);
                VpnRequestRegistry vpnRequestRegistry = this.pendingRequests;
                String dataPlaneStartId = this.activeDataPlaneId;
                // The previous start is failed and the new one registered under one registry lock,
                // so no other thread sees the registry between the two steps.
                synchronized (vpnRequestRegistry) {
                    vpnRequestRegistry.failPendingRequests(vpnRequestRegistry.startRequests, "SUPERSEDED", "新的 startTunnel 已发起，前一次结果作废");
                    // The new request is keyed by requestId and tagged with the data-plane id,
                    // with a 20000 ms timeout labelled START_TIMEOUT.
                    vpnRequestRegistry.addRequest(vpnRequestRegistry.startRequests, requestId, "start", dataPlaneStartId, result, 20000L, "START_TIMEOUT");
                }
                this.statusNotifier.sendState("starting", "正在启动 Android VPN…");
                LinkXvpnVpnService.start(this.context, config, remark, killSwitch, nodeTag, tunnelGeneration, requestId, this.activeDataPlaneId, this.messenger);
                return;
            }
        }
        Log.w("AndroidVpnBridge", "start_uses_v2_reset_start snapshot=" + this.getStatusSnapshot() + " newDataPlaneId=" + dataPlaneId + " recentFastStop=" + recentFastStop);
        // The status is taken again after the log, so the live check below reads a single map.
        HashMap statusSnapshot = this.getStatusSnapshot();
        // Live means any runtime flag is alive, or the service reports itself running or active.
        boolean hasLiveDataPlane = VpnBridge.isAnyRuntimeAlive(statusSnapshot) || Boolean.TRUE.equals(statusSnapshot.get("serviceRunning")) || Boolean.TRUE.equals(statusSnapshot.get("serviceActive"));
        Log.w("AndroidVpnBridge", "reset_and_start_tunnel begin snapshot=" + statusSnapshot + " newDataPlaneId=" + dataPlaneId + " hasLiveDataPlane=" + hasLiveDataPlane);
        if (hasLiveDataPlane) {
            // This stop does not wait and adds no pending entry; its elapsed-time id keeps it
            // apart from caller stop requests.
            LinkXvpnVpnService.stop(this.context, "reset-before-start-" + SystemClock.elapsedRealtime(), false, this.messenger);
        } else {
            Log.i("AndroidVpnBridge", "reset_and_start_skip_stop_no_live_dataplane snapshot=" + statusSnapshot);
        }
        // Retries on the main looper after 150 ms when a stop was sent, and at once otherwise. The
        // same Result travels along, so the caller is answered only by the retried start. If a
        // request is still pending, the retry returns here and schedules again.
        new Handler(Looper.getMainLooper()).postDelayed(new ResetStartTask(this, config, remark, killSwitch, nodeTag, tunnelGeneration, requestId, dataPlaneId, result), hasLiveDataPlane ? 150L : 0L);
    }

    public final void stopTunnel(String requestId, boolean waitForStopped, MethodChannel.Result result) {
        // A fast stop answers the caller at once. It sends the stop without waiting, clears every
        // pending request, resets local state and broadcasts disconnected before any service
        // confirmation.
        if (!waitForStopped) {
            LinkXvpnVpnService.stop(this.context, requestId, false, this.messenger);
            this.pendingRequests.clearAllPending("DISCONNECT_FAST", "VPN 已断开");
            this.resetLocalState("DISCONNECT_FAST_LOCAL");
            this.statusNotifier.sendState("disconnected", "VPN 已断开");
            result.success(Boolean.TRUE);
            return;
        }
        VpnRequestRegistry vpnRequestRegistry = this.pendingRequests;
        String stopDataPlaneId = this.activeDataPlaneId;
        synchronized (vpnRequestRegistry) {
            // The stop is recorded with the active id at call time and a 10000 ms STOP_TIMEOUT.
            // The registry settles it on a stop reply, and a clean process exit completes it too.
            vpnRequestRegistry.addRequest(vpnRequestRegistry.stopRequests, requestId, "stop", stopDataPlaneId, result, 10000L, "STOP_TIMEOUT");
        }
        LinkXvpnVpnService.stop(this.context, requestId, true, this.messenger);
    }
}
