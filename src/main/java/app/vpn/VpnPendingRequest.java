package app.vpn;

import io.flutter.plugin.common.MethodChannel;

/**
 * One Flutter call waiting for the service: its result is answered once, through DispatchTask or
 * CallbackTask, which set completed first.
 */
public final class VpnPendingRequest {
    public final String id;
    public final String operation;
    public final String dataPlaneId;
    public final MethodChannel.Result result;
    /** elapsedRealtime ms. */
    public final long createdAtMs;
    public final long deadlineMs;
    public volatile boolean completed = false;

    public VpnPendingRequest(String id, String operation, String dataPlaneId, MethodChannel.Result result, long createdAtMs, long deadlineMs) {
        this.id = id;
        this.operation = operation;
        this.dataPlaneId = dataPlaneId;
        this.result = result;
        this.createdAtMs = createdAtMs;
        this.deadlineMs = deadlineMs;
    }
}
