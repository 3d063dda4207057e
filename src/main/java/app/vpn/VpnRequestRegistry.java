/*
 * Holds the pending Flutter results for start, stop and switch requests in three maps keyed by
 * request id, and answers each once: from tunnel events, from the timeout posted when it was
 * added, or from bulk clean-up calls. Removals in the event and clean-up paths run under the
 * registry's monitor, while answers are posted to the main looper as DispatchTask or CallbackTask
 * and run outside the lock. Taking a request out of its map before answering it is what keeps a
 * later event, timeout or prune from answering it again.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter result registry and timeout owner.
 *
 * 正常生命周期：
 * - stop 的结果等待 VPN service 发出 request_success 或 process_exiting。
 *
 * 说明：
 * - 所有成功/失败 result 只允许回调一次，避免 Flutter 侧收到重复 completion。
 */
public final class VpnRequestRegistry {
    /**
     * Every answer and timeout built in this class is posted here, so Flutter results run on the
     * main thread whatever thread reported the event.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ids of different operations live in separate maps, so the same id can be pending as both a
     * start and a stop.
     */
    public final HashMap<String, VpnPendingRequest> startRequests = new HashMap<>();
    public final HashMap<String, VpnPendingRequest> stopRequests = new HashMap<>();
    public final HashMap<String, VpnPendingRequest> switchRequests = new HashMap<>();

    /**
     * The deadline is on the elapsedRealtime clock: added at 10000 with timeoutMs 15000 gives
     * deadlineMs 25000, and the TimeoutTask posted with the same delay fails it with timeoutCode
     * if it is still mapped then.
     */
    public void addRequest(HashMap<String, VpnPendingRequest> bucket, String id, String operation, String dataPlaneId, MethodChannel.Result result, long timeoutMs, String timeoutCode) {
        long now = SystemClock.elapsedRealtime();
        bucket.put(id, new VpnPendingRequest(id, operation, dataPlaneId, result, now, now + timeoutMs));
        Log.i("VpnRequestRegistry", "request_added operation=" + operation + " id=" + id + " dataPlaneId=" + dataPlaneId);
        logRegistryCount("add_" + operation);
        mainHandler.postDelayed(new TimeoutTask(this, operation, id, timeoutCode, 0), timeoutMs);
    }

    /**
     * 兜底 stop 完成器：以成功完成所有 pending stop 请求。
     */
    public synchronized void completeAllStops(String reason) {
        // Copy then clear, so the map is empty before any answer is posted; each stop then gets
        // success even without a service event.
        HashMap<String, VpnPendingRequest> copy = new HashMap<>(stopRequests);
        stopRequests.clear();
        for (VpnPendingRequest request : copy.values()) {
            Log.w("VpnRequestRegistry", "stop_request_fallback_success reason=" + reason + " id=" + request.id + " dataPlaneId=" + request.dataPlaneId);
            mainHandler.post(new DispatchTask(0, request));
        }
        if (!copy.isEmpty()) logRegistryCount("complete_all_stops_success");
    }

    public void completeRequest(String operation, String id) {
        VpnPendingRequest request;
        synchronized (this) {
            request = removeRequest(operation, id);
            // stop 兜底：requestId 未命中且当前只存在一个 stop pending 时，用唯一 pending 兜底完成。
            if (request == null && "stop".equals(operation) && stopRequests.size() == 1) {
                // size is exactly one here, so the first key is the only key whatever the HashMap
                // order.
                String fallbackId = stopRequests.keySet().iterator().next();
                request = stopRequests.remove(fallbackId);
                Log.w("VpnRequestRegistry", "stop_request_completed_by_single_pending_fallback requestedId=" + id + " fallbackId=" + fallbackId);
                logRegistryCount("stop_single_pending_fallback");
            }
        }
        // An unknown id or one already removed by a timeout leaves request null and nothing is
        // answered.
        if (request != null) {
            Log.i("VpnRequestRegistry", "request_completed operation=" + request.operation + " id=" + request.id);
            mainHandler.post(new DispatchTask(0, request));
        }
    }

    /**
     * An id that is not pending, null included, does nothing.
     */
    public void removeSwitchRequest(String id, String code, String message) {
        VpnPendingRequest request;
        synchronized (this) {
            request = switchRequests.remove(id);
            if (request != null) {
                Log.i("VpnRequestRegistry", "request_removed operation=switch id=" + id + " dataPlaneId=" + request.dataPlaneId + " code=" + code);
                logRegistryCount("remove_switch_error");
            }
        }
        if (request != null) {
            failRequest(request, code, message);
        }
    }

    /**
     * Start and switch requests fail with the given code, while pending stops are answered with
     * success, as in completeAllStops but without logging.
     */
    public synchronized void clearAllPending(String code, String message) {
        failPendingRequests(startRequests, code, message);
        failPendingRequests(switchRequests, code, message);
        HashMap<String, VpnPendingRequest> stopCopy = new HashMap<>(stopRequests);
        stopRequests.clear();
        for (VpnPendingRequest request : stopCopy.values()) {
            mainHandler.post(new DispatchTask(0, request));
        }
    }

    /**
     * Not synchronized itself; in this class it is called only from clearAllPending, which holds
     * the monitor.
     */
    public void failPendingRequests(
            HashMap<String, VpnPendingRequest> bucket,
            String code,
            String message) {
        HashMap<String, VpnPendingRequest> requestCopy = new HashMap<>(bucket);
        bucket.clear();
        for (VpnPendingRequest request : requestCopy.values()) {
            failRequest(request, code, message);
        }
    }

    /**
     * 立即以 START_SUPERSEDED_OR_STALE / SWITCH_SUPERSEDED_OR_STALE 失败所有 pending start/switch 请求。
     *
     * 注意：stop pending 不在这里处理。
     */
    public synchronized void failStaleRequests(String reason) {
        // Both maps are emptied before any failure is posted, so a late event or timeout for these
        // ids finds nothing to answer.
        HashMap<String, VpnPendingRequest> startCopy = new HashMap<>(startRequests);
        HashMap<String, VpnPendingRequest> switchCopy = new HashMap<>(switchRequests);
        startRequests.clear();
        switchRequests.clear();
        for (VpnPendingRequest request : startCopy.values()) {
            Log.w(
                    "VpnRequestRegistry",
                    "stale_pending_request_removed_because_dataplane_clean operation=start reason="
                            + reason
                            + " id="
                            + request.id);
            failRequest(request, "START_SUPERSEDED_OR_STALE", reason);
        }
        for (VpnPendingRequest request : switchCopy.values()) {
            Log.w(
                    "VpnRequestRegistry",
                    "stale_pending_request_removed_because_dataplane_clean operation=switch reason="
                            + reason
                            + " id="
                            + request.id);
            failRequest(request, "SWITCH_SUPERSEDED_OR_STALE", reason);
        }
        if (!startCopy.isEmpty() || !switchCopy.isEmpty()) {
            logRegistryCount("fail_all_starts_switches");
        }
    }

    /**
     * Counts are read under one hold of the monitor, so the total matches the three per-map
     * counts; the id lists are new ArrayLists that later map changes do not alter.
     */
    public synchronized HashMap<String, Object> getPendingSnapshot() {
        long now = SystemClock.elapsedRealtime();
        HashMap<String, Object> out = new HashMap<>();
        out.put("pendingStartCount", startRequests.size());
        out.put("pendingStopCount", stopRequests.size());
        out.put("pendingSwitchCount", switchRequests.size());
        out.put("pendingTotalCount", startRequests.size() + stopRequests.size() + switchRequests.size());
        // 与 pendingTotalCount 取值相同。
        out.put("pendingRequestCount", startRequests.size() + stopRequests.size() + switchRequests.size());
        out.put("oldestPendingAgeMs", oldestPendingAgeMs(now));
        out.put("pendingStartIds", new ArrayList<>(startRequests.keySet()));
        out.put("pendingStopIds", new ArrayList<>(stopRequests.keySet()));
        out.put("pendingSwitchIds", new ArrayList<>(switchRequests.keySet()));
        return out;
    }

    public void handleTunnelEvent(Bundle event) {
        // A missing type matches no branch; a missing operation makes removeRequest return null,
        // so such request events answer nothing.
        String type = event.getString("type", "");
        String operation = event.getString("operation", "");

        if ("request_success".equals(type)) {
            // A missing requestId reaches removeRequest as null; for stop, the single-pending
            // fallback can still complete the lone stop.
            completeRequest(operation, event.getString("requestId"));
            return;
        }

        if ("request_error".equals(type)) {
            String id = event.getString("requestId");
            String code = event.getString("code", "TUNNEL_ERROR");
            String message = event.getString("message", "隧道状态异常");
            VpnPendingRequest request = null;
            synchronized (this) {
                // Only start and stop match here; switch outcomes arrive as their own event types
                // keyed by switchSessionId.
                request = removeRequest(operation, id);
            }
            if (request != null) {
                Log.i("VpnRequestRegistry", "request_completed operation=" + request.operation + " id=" + request.id + " code=" + code);
                failRequest(request, code, message);
            }
            return;
        }

        if ("switch_success".equals(type)) {
            String id = event.getString("switchSessionId");
            VpnPendingRequest request = null;
            synchronized (this) {
                request = switchRequests.remove(id);
                if (request != null) {
                    Log.i("VpnRequestRegistry", "request_removed operation=switch id=" + id + " dataPlaneId=" + request.dataPlaneId);
                    logRegistryCount("remove_switch_success");
                }
            }
            if (request != null) {
                mainHandler.post(new DispatchTask(0, request));
            }
            return;
        }

        if ("switch_rollback_ok".equals(type)) {
            String id = event.getString("switchSessionId");
            String message = event.getString("message", "目标节点不可达，已保持原节点");
            VpnPendingRequest request = null;
            synchronized (this) {
                request = switchRequests.remove(id);
                if (request != null) {
                    Log.i("VpnRequestRegistry", "request_removed operation=switch id=" + id + " dataPlaneId=" + request.dataPlaneId);
                    logRegistryCount("remove_switch_rollback");
                }
            }
            if (request != null) {
                // A rollback still fails the Flutter call, with code SWITCH_ROLLBACK_OK, so Dart
                // can tell it from other switch failures by code.
                failRequest(request, "SWITCH_ROLLBACK_OK", message);
            }
            return;
        }

        if ("switch_needs_cold_restart".equals(type)) {
            removeSwitchRequest(
                    event.getString("switchSessionId"),
                    event.getString("code", "SWITCH_NEEDS_COLD_RESTART"),
                    event.getString("message", "暖切换数据面异常，需要完整重连"));
            return;
        }

        if ("switch_failed".equals(type)) {
            removeSwitchRequest(
                    event.getString("switchSessionId"),
                    event.getString("code", "SWITCH_FAILED"),
                    event.getString("message", "切换失败"));
            return;
        }

        if ("process_exiting".equals(type)) {
            // A process exit counts as stop success for its requestId, or for the single pending
            // stop when that id does not match.
            completeRequest("stop", event.getString("requestId"));
        }
    }

    public synchronized boolean hasPendingRequests() {
        return !startRequests.isEmpty() || !stopRequests.isEmpty() || !switchRequests.isEmpty();
    }

    public synchronized void logRegistryCount(String reason) {
        long now = SystemClock.elapsedRealtime();
        Log.i(
                "VpnRequestRegistry",
                "registry_pending_count"
                        + " phase="
                        + reason
                        + " start="
                        + startRequests.size()
                        + " stop="
                        + stopRequests.size()
                        + " switch="
                        + switchRequests.size()
                        + " oldestAgeMs="
                        + oldestPendingAgeMs(now));
    }

    /**
     * Not synchronized; its callers here, logRegistryCount and getPendingSnapshot, hold the
     * monitor. Example: requests created at 4000 and 6500 with now 9000 give 5000; with nothing
     * pending Long.MAX_VALUE stays and 0 is returned, and a negative difference is clamped to 0.
     */
    public long oldestPendingAgeMs(long now) {
        long oldest = Long.MAX_VALUE;
        for (VpnPendingRequest request : startRequests.values()) {
            oldest = Math.min(oldest, request.createdAtMs);
        }
        for (VpnPendingRequest request : stopRequests.values()) {
            oldest = Math.min(oldest, request.createdAtMs);
        }
        for (VpnPendingRequest request : switchRequests.values()) {
            oldest = Math.min(oldest, request.createdAtMs);
        }
        return oldest == Long.MAX_VALUE ? 0L : Math.max(0L, now - oldest);
    }

    /**
     * Only posts; the once-only check happens later in CallbackTask mode 1, so callers can use
     * this while holding the monitor without running Flutter code under it.
     */
    public void failRequest(VpnPendingRequest request, String code, String message) {
        mainHandler.post(new CallbackTask(request, code, message));
    }

    /**
     * Completed entries are kept even past their deadline, and the deadline must be strictly
     * passed: with deadlineMs 25000, now 25000 keeps the request and 25001 expires it. Expired ids
     * are collected first and removed after the scan, since removing during entrySet iteration
     * would throw ConcurrentModificationException.
     */
    public void pruneExpired(HashMap<String, VpnPendingRequest> bucket, long now, String code) {
        HashMap<String, VpnPendingRequest> expired = new HashMap<>();
        for (Map.Entry<String, VpnPendingRequest> entry : bucket.entrySet()) {
            VpnPendingRequest request = entry.getValue();
            if (!request.completed && now > request.deadlineMs) expired.put(entry.getKey(), request);
        }
        for (String id : expired.keySet()) bucket.remove(id);
        for (VpnPendingRequest request : expired.values()) {
            String operation = request.operation;
            String id = request.id;
            Log.w("VpnRequestRegistry", "request_timeout_removed operation=" + operation + " id=" + id + " dataPlaneId=" + request.dataPlaneId + " code=" + code);
            failRequest(request, code, request.operation + " timeout id=" + id);
        }
        if (!expired.isEmpty()) {
            logRegistryCount("prune_expired_" + code);
        }
    }

    public synchronized void pruneAllExpired(long now) {
        pruneExpired(startRequests, now, "START_TIMEOUT");
        pruneExpired(stopRequests, now, "STOP_TIMEOUT");
        pruneExpired(switchRequests, now, "SWITCH_TIMEOUT");
    }

    /**
     * Any other operation, or a null operation or id, returns null without touching the maps.
     */
    public synchronized VpnPendingRequest removeRequest(String operation, String id) {
        if (operation == null || id == null) return null;
        VpnPendingRequest request = null;
        if ("start".equals(operation)) request = startRequests.remove(id);
        if ("stop".equals(operation)) request = stopRequests.remove(id);
        if (request != null) {
            Log.i("VpnRequestRegistry", "request_removed operation=" + operation + " id=" + id + " dataPlaneId=" + request.dataPlaneId);
            logRegistryCount("remove_" + operation);
        }
        return request;
    }
}
