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

    /**
     * Only message 2001 is handled here. All other messages go to the default Handler behaviour.
     */
    @Override
    public final void handleMessage(Message message) {
        if (message.what == 2001) {
            VpnBridge vpnBridge = this.bridge;
            Bundle data = message.getData();
            // Missing keys become "", so the comparisons below need no null checks.
            String string = data.getString("type", "");
            String string2 = data.getString("operation", "");
            String string3 = data.getString("state", "");
            String string4 = data.getString("dataPlaneId", "");
            long processPid = data.getLong("processPid", -1L);
            Log.i("AndroidVpnBridge", "process_event type=" + string + " requestId=" + data.getString("requestId") + " sessionId=" + data.getString("switchSessionId") + " dataPlaneId=" + string4 + " activeDataPlaneId=" + vpnBridge.activeDataPlaneId + " processPid=" + processPid + " lifecycleEpoch=" + vpnBridge.lifecycleEpoch);
            // process_exiting is handled before the dataPlaneId filters. Its exit time, cooldown
            // and request settlement apply even when it comes from a non-active data plane.
            if ("process_exiting".equals(string)) {
                vpnBridge.lastProcessExitAtMs = System.currentTimeMillis();
                vpnBridge.exitingDataPlaneId = string4 != null ? string4 : "";
                if (processPid >= 0) {
                    vpnBridge.processPid = processPid;
                }
                // Keys are copied as strings and null keys are dropped. A missing or non-Map
                // snapshot becomes an empty map, which replaces the previous one only when the
                // active data plane exits (below).
                Object serializable = data.getSerializable("snapshot");
                HashMap hashMap = new HashMap();
                if (serializable instanceof Map) {
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) serializable).entrySet()) {
                        if (entry.getKey() != null) {
                            hashMap.put(entry.getKey().toString(), entry.getValue());
                        }
                    }
                }
                Boolean bool = Boolean.TRUE;
                // Only values equal to Boolean.TRUE count as dirty. A missing key or the string
                // "true" leaves the exit clean.
                vpnBridge.cleanupDirty = bool.equals(hashMap.get("cleanupDirty")) || bool.equals(hashMap.get("tun2socksCleanupDirty")) || bool.equals(hashMap.get("lastTun2SocksJoinAlive"));
                vpnBridge.resetRequired = vpnBridge.cleanupDirty;
                // A dirty exit stretches the cooldown from 2000 to 3000 ms, measured from
                // lastProcessExitAtMs set above.
                vpnBridge.cooldownMs = vpnBridge.cleanupDirty ? 3000 : 2000;
                hashMap.put("resetRequired", vpnBridge.resetRequired);
                VpnRequestRegistry vpnRequestRegistry = vpnBridge.pendingRequests;
                // The registry sees the event first, then the rest is settled in bulk. A dirty
                // exit clears every pending request, a clean exit completes the stops, and stale
                // requests fail in both cases.
                vpnRequestRegistry.handleTunnelEvent(data);
                if (vpnBridge.cleanupDirty) {
                    vpnRequestRegistry.clearAllPending("STOP_CLEANUP_DIRTY", "VPN 原生资源未完全释放，正在重置");
                } else {
                    vpnRequestRegistry.completeAllStops("PROCESS_EXITING_RECEIVED");
                }
                vpnRequestRegistry.failStaleRequests("PROCESS_EXITING_RECEIVED");
                Log.i("AndroidVpnBridge", "process_exiting_flush_pending_requests dataPlaneId=" + string4 + " processPid=" + processPid + " cleanupDirty=" + vpnBridge.cleanupDirty + " cooldownMs=" + vpnBridge.cooldownMs + " snapshot=" + hashMap);
                // For a non-active exit, the active dataPlaneId, the snapshot and Flutter status
                // are left alone. An empty id counts as non-active only while some id is active.
                if ((string4.isEmpty() || !string4.equals(vpnBridge.activeDataPlaneId)) && !vpnBridge.activeDataPlaneId.isEmpty()) {
                    Log.w("AndroidVpnBridge", "process_exiting_non_active dataPlaneId=" + string4 + " activeDataPlaneId=" + vpnBridge.activeDataPlaneId + " processPid=" + processPid);
                    vpnBridge.refreshLifecycle("handleProcessEvent:process_exiting_non_active");
                    return;
                }
                vpnBridge.activeDataPlaneId = "";
                vpnBridge.snapshot = hashMap;
                // A dirty snapshot is kept so its dirty flags and resetRequired stay visible until
                // a reset.
                if (!vpnBridge.cleanupDirty) {
                    vpnBridge.snapshot = new HashMap();
                }
                Log.i("AndroidVpnBridge", "active_dataplane_cleared dataPlaneId=" + string4 + " processPid=" + processPid);
                vpnBridge.refreshLifecycle("handleProcessEvent:process_exiting_active");
                vpnBridge.statusNotifier.forwardStatus(data);
                return;
            } else if (string4.isEmpty() && !vpnBridge.activeDataPlaneId.isEmpty()) {
                Log.w("AndroidVpnBridge", "legacy_event_ignored type=" + string + " activeDataPlaneId=" + vpnBridge.activeDataPlaneId);
                return;
            } else if (!string4.isEmpty() && !vpnBridge.activeDataPlaneId.isEmpty() && !string4.equals(vpnBridge.activeDataPlaneId)) {
                Log.w("AndroidVpnBridge", "stale_event_ignored dataPlaneId=" + string4 + " activeDataPlaneId=" + vpnBridge.activeDataPlaneId + " type=" + string + " processPid=" + processPid);
                return;
            } else {
                // The first event that carries an id is adopted when no data plane is active.
                if (!string4.isEmpty()) {
                    vpnBridge.activeDataPlaneId = string4;
                }
                if (processPid >= 0) {
                    vpnBridge.processPid = processPid;
                }
                VpnRequestRegistry vpnRequestRegistry2 = vpnBridge.pendingRequests;
                vpnRequestRegistry2.handleTunnelEvent(data);
                if ("request_success".equals(string) && "stop".equals(string2)) {
                    // This uses elapsedRealtime, unlike lastProcessExitAtMs, which uses wall-clock
                    // time.
                    vpnBridge.lastStopSuccessAtMs = SystemClock.elapsedRealtime();
                }
                // Unlike process_exiting, a missing snapshot here keeps the previous one.
                Object serializable2 = data.getSerializable("snapshot");
                if (serializable2 instanceof Map) {
                    HashMap hashMap2 = new HashMap();
                    for (Map.Entry entry2 : (Set<Map.Entry>) ((Map) serializable2).entrySet()) {
                        if (entry2.getKey() != null) {
                            hashMap2.put(entry2.getKey().toString(), entry2.getValue());
                        }
                    }
                    vpnBridge.snapshot = hashMap2;
                }
                // A disconnected status forces the run and busy flags false, whatever the service
                // reported. Dirty flags are not cleared, so either one keeps resetRequired true.
                if ("status".equals(string) && "disconnected".equalsIgnoreCase(string3)) {
                    vpnBridge.lastDisconnectedAtMs = SystemClock.elapsedRealtime();
                    vpnBridge.snapshot.put("serviceRunning", Boolean.FALSE);
                    vpnBridge.snapshot.put("serviceActive", Boolean.FALSE);
                    vpnBridge.snapshot.put("startupCompleted", Boolean.FALSE);
                    vpnBridge.snapshot.put("coreRunning", Boolean.FALSE);
                    vpnBridge.snapshot.put("xrayAlive", Boolean.FALSE);
                    vpnBridge.snapshot.put("tun2socksRunning", Boolean.FALSE);
                    vpnBridge.snapshot.put("tun2socksThreadAlive", Boolean.FALSE);
                    vpnBridge.snapshot.put("tunFdActive", Boolean.FALSE);
                    vpnBridge.snapshot.put("tunFdPresent", Boolean.FALSE);
                    vpnBridge.snapshot.put("stopInProgress", Boolean.FALSE);
                    vpnBridge.snapshot.put("cleanupInProgress", Boolean.FALSE);
                    vpnBridge.snapshot.put("lifecycleBusy", Boolean.FALSE);
                    vpnBridge.snapshot.put("cleanupCooldown", Boolean.FALSE);
                    vpnBridge.snapshot.put("switchInProgress", Boolean.FALSE);
                    vpnBridge.snapshot.put("startInProgress", Boolean.FALSE);
                    if (VpnBridge.flagIsTrue("cleanupDirty", vpnBridge.snapshot) || VpnBridge.flagIsTrue("tun2socksCleanupDirty", vpnBridge.snapshot)) {
                        vpnBridge.snapshot.put("resetRequired", Boolean.TRUE);
                    } else {
                        vpnBridge.snapshot.put("resetRequired", vpnBridge.resetRequired);
                    }
                    vpnBridge.snapshot.put("reason", "DISCONNECTED_STATUS_RECEIVED");
                }
                // This runs after the disconnected overrides, so isDataPlaneClean sees them.
                if ("request_success".equals(string) && "stop".equals(string2) && vpnBridge.isDataPlaneClean()) {
                    vpnBridge.clearStaleLifecycleFlags("STOP_SUCCESS_RECEIVED");
                }
                vpnBridge.refreshLifecycle("handleProcessEvent:" + string);
                vpnBridge.statusNotifier.forwardStatus(data);
                return;
            }
        }
        super.handleMessage(message);
    }
}
