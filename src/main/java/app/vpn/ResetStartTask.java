package app.vpn;

import io.flutter.plugin.common.MethodChannel;

// Deferred restart posted by startTunnelWithReset: clears local tunnel state,
// then starts the tunnel again.
public final class ResetStartTask implements Runnable {
    public final VpnBridge bridge;
    public final String profile;
    public final String state;
    public final boolean enableCloseAndCheckman;
    public final String userVpnDnsServer;
    public final long effectiveVersion;
    public final String requestId;
    public final String sessionId;
    public final MethodChannel.Result result;

    /**
     * Every argument of startTunnelWithReset is kept unchanged, so the retry repeats the same
     * request, result included.
     */
    public ResetStartTask(VpnBridge vpnBridge, String profile, String state, boolean enableCloseAndCheckman, String userVpnDnsServer, long effectiveVersion, String requestId, String sessionId, MethodChannel.Result result) {
        this.bridge = vpnBridge;
        this.profile = profile;
        this.state = state;
        this.enableCloseAndCheckman = enableCloseAndCheckman;
        this.userVpnDnsServer = userVpnDnsServer;
        this.effectiveVersion = effectiveVersion;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.result = result;
    }

    @Override
    public final void run() {
        // Local state is reset first, which drops the exit cooldown, dirty flags and active
        // dataPlaneId, so the re-entered call can take the direct start path.
        this.bridge.resetLocalState("RESET_BEFORE_START");
        // Clearing this keeps the 300 ms fast-stop window from sending the retry back into another
        // reset.
        this.bridge.lastFastStopAtMs = 0;
        this.bridge.startTunnelWithReset(this.profile, this.state, this.enableCloseAndCheckman, this.userVpnDnsServer, this.effectiveVersion, this.requestId, this.sessionId, this.result);
    }
}
