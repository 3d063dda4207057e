/*
 * Receives service events on the main looper and applies them to the shared VpnBridge state. Only
 * messages whose what is 2001 are handled, and the Bundle's type picks the path. process_exiting
 * starts the exit cooldown, records dirty cleanup and settles pending requests, but clears the
 * active data plane only when the event belongs to it. Other events are dropped when their
 * dataPlaneId conflicts with the active one; otherwise they resolve pending requests, replace or
 * patch the snapshot and are forwarded. Every event that is not dropped ends with a
 * refreshLifecycle pass.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Handles VPN service -> bridge events delivered over the control-plane
// Messenger.
public final class VpnEventHandler extends Handler {
    public final VpnBridge bridge;

    public VpnEventHandler(VpnBridge vpnBridge, Looper looper) {
        super(looper);
        this.bridge = vpnBridge;
    }

    @Override
    public final void handleMessage(Message message) {
        // Messages with any other what value fall through to Handler's default handling.
        if (message.what == 2001) {
            Bundle data = message.getData();
            String type = data.getString("type", "");
            String operation = data.getString("operation", "");
            String state = data.getString("state", "");
            String dataPlaneId = data.getString("dataPlaneId", "");
            // -1 when absent, which leaves the bridge's stored pid unchanged.
            long processPid = data.getLong("processPid", -1L);
            Log.i("AndroidVpnBridge", "process_event type=" + type + " requestId=" + data.getString("requestId") + " sessionId=" + data.getString("switchSessionId") + " dataPlaneId=" + dataPlaneId + " activeDataPlaneId=" + bridge.activeDataPlaneId + " processPid=" + processPid + " lifecycleEpoch=" + bridge.lifecycleEpoch);
            if ("process_exiting".equals(type)) {
                // Wall-clock stamp to match isInExitCooldown; the cooldown starts even when the
                // exiting data plane is not the active one.
                bridge.lastProcessExitAtMs = System.currentTimeMillis();
                bridge.exitingDataPlaneId = dataPlaneId != null ? dataPlaneId : "";
                if (processPid >= 0) {
                    bridge.processPid = processPid;
                }
                // Keys are copied as strings and null keys are dropped. A missing or non-Map
                // snapshot becomes an empty map, which replaces the previous one only when the
                // active data plane exits (below).
                Object eventSnapshot = data.getSerializable("snapshot");
                HashMap snapshot = new HashMap();
                if (eventSnapshot instanceof Map) {
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) eventSnapshot).entrySet()) {
                        if (entry.getKey() != null) {
                            snapshot.put(entry.getKey().toString(), entry.getValue());
                        }
                    }
                }
                // Any of the three dirty indicators marks cleanup dirty, demands a reset on the
                // next start and stretches the cooldown from 2000 to 3000 ms.
                bridge.cleanupDirty = VpnBridge.flagIsTrue("cleanupDirty", snapshot) || VpnBridge.flagIsTrue("tun2socksCleanupDirty", snapshot) || VpnBridge.flagIsTrue("lastTun2SocksJoinAlive", snapshot);
                bridge.resetRequired = bridge.cleanupDirty;
                bridge.cooldownMs = bridge.cleanupDirty ? 3000 : 2000;
                snapshot.put("resetRequired", bridge.resetRequired);
                VpnRequestRegistry registry = bridge.pendingRequests;
                // Requests are settled before the active-id check, so they are flushed for any
                // exiting data plane, current or not.
                registry.handleTunnelEvent(data);
                if (bridge.cleanupDirty) {
                    // Dirty cleanup fails all pending requests, while a clean exit counts pending
                    // stops as done.
                    registry.clearAllPending("STOP_CLEANUP_DIRTY", "VPN 原生资源未完全释放，正在重置");
                } else {
                    registry.completeAllStops("PROCESS_EXITING_RECEIVED");
                }
                registry.failStaleRequests("PROCESS_EXITING_RECEIVED");
                Log.i("AndroidVpnBridge", "process_exiting_flush_pending_requests dataPlaneId=" + dataPlaneId + " processPid=" + processPid + " cleanupDirty=" + bridge.cleanupDirty + " cooldownMs=" + bridge.cooldownMs + " snapshot=" + snapshot);
                // On the exit of another data plane while one is active, only a refresh runs; the
                // active id and snapshot are kept and nothing is forwarded.
                if ((dataPlaneId.isEmpty() || !dataPlaneId.equals(bridge.activeDataPlaneId)) && !bridge.activeDataPlaneId.isEmpty()) {
                    Log.w("AndroidVpnBridge", "process_exiting_non_active dataPlaneId=" + dataPlaneId + " activeDataPlaneId=" + bridge.activeDataPlaneId + " processPid=" + processPid);
                    bridge.refreshLifecycle("handleProcessEvent:process_exiting_non_active");
                    return;
                }
                bridge.activeDataPlaneId = "";
                bridge.snapshot = snapshot;
                // The exiting snapshot is kept only when dirty, so its flags drive
                // getStatusSnapshot and the reset path. A clean exit leaves an empty map that
                // refresh fills with defaults once the cooldown ends.
                if (!bridge.cleanupDirty) {
                    bridge.snapshot = new HashMap();
                }
                Log.i("AndroidVpnBridge", "active_dataplane_cleared dataPlaneId=" + dataPlaneId + " processPid=" + processPid);
                // During the cooldown this refresh stops after its stale-request and active-id
                // steps, so the empty map stays empty until a later call.
                bridge.refreshLifecycle("handleProcessEvent:process_exiting_active");
                bridge.statusNotifier.forwardStatus(data);
                return;
            } else if (dataPlaneId.isEmpty() && !bridge.activeDataPlaneId.isEmpty()) {
                Log.w("AndroidVpnBridge", "legacy_event_ignored type=" + type + " activeDataPlaneId=" + bridge.activeDataPlaneId);
                return;
            } else if (!dataPlaneId.isEmpty() && !bridge.activeDataPlaneId.isEmpty() && !dataPlaneId.equals(bridge.activeDataPlaneId)) {
                Log.w("AndroidVpnBridge", "stale_event_ignored dataPlaneId=" + dataPlaneId + " activeDataPlaneId=" + bridge.activeDataPlaneId + " type=" + type + " processPid=" + processPid);
                return;
            } else {
                if (!dataPlaneId.isEmpty()) {
                    // An accepted id becomes the active one, so the first event after the active
                    // id was cleared claims the data plane.
                    bridge.activeDataPlaneId = dataPlaneId;
                }
                if (processPid >= 0) {
                    bridge.processPid = processPid;
                }
                bridge.pendingRequests.handleTunnelEvent(data);
                if ("request_success".equals(type) && "stop".equals(operation)) {
                    bridge.lastStopSuccessAtMs = SystemClock.elapsedRealtime();
                }
                Object eventSnapshot = data.getSerializable("snapshot");
                // Without a Map snapshot the previous snapshot is kept, and only the disconnected
                // handling below may change it.
                if (eventSnapshot instanceof Map) {
                    HashMap snapshot = new HashMap();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) eventSnapshot).entrySet()) {
                        if (entry.getKey() != null) {
                            snapshot.put(entry.getKey().toString(), entry.getValue());
                        }
                    }
                    bridge.snapshot = snapshot;
                }
                // A disconnected status forces the running and in-progress flags false, in place
                // on the current snapshot. The dirty flags are kept, and either one of them sets
                // resetRequired.
                if ("status".equals(type) && "disconnected".equalsIgnoreCase(state)) {
                    bridge.lastDisconnectedAtMs = SystemClock.elapsedRealtime();
                    bridge.snapshot.put("serviceRunning", Boolean.FALSE);
                    bridge.snapshot.put("serviceActive", Boolean.FALSE);
                    bridge.snapshot.put("startupCompleted", Boolean.FALSE);
                    bridge.snapshot.put("coreRunning", Boolean.FALSE);
                    bridge.snapshot.put("xrayAlive", Boolean.FALSE);
                    bridge.snapshot.put("tun2socksRunning", Boolean.FALSE);
                    bridge.snapshot.put("tun2socksThreadAlive", Boolean.FALSE);
                    bridge.snapshot.put("tunFdActive", Boolean.FALSE);
                    bridge.snapshot.put("tunFdPresent", Boolean.FALSE);
                    bridge.snapshot.put("stopInProgress", Boolean.FALSE);
                    bridge.snapshot.put("cleanupInProgress", Boolean.FALSE);
                    bridge.snapshot.put("lifecycleBusy", Boolean.FALSE);
                    bridge.snapshot.put("cleanupCooldown", Boolean.FALSE);
                    bridge.snapshot.put("switchInProgress", Boolean.FALSE);
                    bridge.snapshot.put("startInProgress", Boolean.FALSE);
                    if (VpnBridge.flagIsTrue("cleanupDirty", bridge.snapshot) || VpnBridge.flagIsTrue("tun2socksCleanupDirty", bridge.snapshot)) {
                        bridge.snapshot.put("resetRequired", Boolean.TRUE);
                    } else {
                        bridge.snapshot.put("resetRequired", bridge.resetRequired);
                    }
                    bridge.snapshot.put("reason", "DISCONNECTED_STATUS_RECEIVED");
                }
                // A successful stop on an already clean data plane resets leftover lifecycle flags
                // at once, instead of waiting for clearSnapshotIfProcessMissing's 2000 ms delay.
                if ("request_success".equals(type) && "stop".equals(operation) && bridge.isDataPlaneClean()) {
                    bridge.clearStaleLifecycleFlags("STOP_SUCCESS_RECEIVED");
                }
                bridge.refreshLifecycle("handleProcessEvent:" + type);
                bridge.statusNotifier.forwardStatus(data);
                return;
            }
        }
        super.handleMessage(message);
    }
}
