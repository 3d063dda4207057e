/*
 * Holds every argument of a start request so it can be replayed on the main looper after a delay.
 * When run, it wipes the bridge's local lifecycle state and then calls startTunnelWithReset again
 * with the same values and the same Result.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;

// Deferred restart posted by startTunnelWithReset: clears local tunnel state,
// then starts the tunnel again.
public final class ResetStartTask implements Runnable {
    public final VpnBridge bridge;
    public final String config;
    public final String remark;
    public final boolean killSwitch;
    public final String nodeTag;
    public final long tunnelGeneration;
    public final String requestId;
    public final String dataPlaneId;
    public final MethodChannel.Result result;

    public ResetStartTask(VpnBridge vpnBridge, String config, String remark, boolean killSwitch, String nodeTag, long tunnelGeneration, String requestId, String dataPlaneId, MethodChannel.Result result) {
        this.bridge = vpnBridge;
        this.config = config;
        this.remark = remark;
        this.killSwitch = killSwitch;
        this.nodeTag = nodeTag;
        this.tunnelGeneration = tunnelGeneration;
        this.requestId = requestId;
        this.dataPlaneId = dataPlaneId;
        this.result = result;
    }

    @Override
    public final void run() {
        // Clears the data-plane ids, exit cooldown, dirty flag and reset flag, so the retry's
        // reset checks see a default snapshot.
        this.bridge.resetLocalState("RESET_BEFORE_START");
        // resetLocalState stamps lastFastStopAtMs only for DISCONNECT_FAST_LOCAL. Zeroing it here
        // keeps the retry out of the 300 ms recent-fast-stop branch, which would otherwise
        // schedule yet another reset.
        this.bridge.lastFastStopAtMs = 0;
        this.bridge.startTunnelWithReset(this.config, this.remark, this.killSwitch, this.nodeTag, this.tunnelGeneration, this.requestId, this.dataPlaneId, this.result);
    }
}
