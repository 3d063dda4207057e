/*
 * Hosts the Flutter UI and connects one method channel to a VpnBridge that is created along with
 * the engine. configureFlutterEngine must run before any call arrives, because it creates the
 * bridge and hands the same channel to the bridge's status notifier, so pushed statuses and call
 * replies share that channel. onMethodCall maps each method name to a bridge call or a service
 * request. It passes the MethodChannel.Result along so that start, stop and switch can answer
 * later, and any unknown name gets notImplemented.
 */
package com.example.client;

import android.content.Intent;
import android.net.VpnService;

import app.vpn.VpnBridge;

import com.example.client.vpn.LinkXvpnVpnService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

// Flutter entry activity: routes the VPN method channel to VpnBridge.
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "com.example.client/vpn";
    private static final int VPN_CONSENT_REQUEST = 24;
    /**
     * Covers the service's switch steps: test, soft restart, hard restart and rollback, each
     * waiting for the local proxy.
     */
    private static final long SWITCH_TIMEOUT_MS = 60000L;

    private VpnBridge bridge;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        bridge = new VpnBridge(this);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // The notifier pushes status updates to Dart through this same channel.
        bridge.statusNotifier.channel = channel;
        channel.setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startTunnel": {
                // Without consent the service's establish() fails with TUN_ESTABLISH_FAILED,
                // whose message asks the user to grant and retry.
                Intent consent = VpnService.prepare(this);
                // prepare returns null once consent has been granted. Otherwise the consent screen
                // is launched, and the start below still goes ahead without waiting for the user.
                if (consent != null) {
                    startActivityForResult(consent, VPN_CONSENT_REQUEST);
                }
                // Dart may deliver an int or a long, so the value is read as a Number, and it
                // becomes -1L when absent.
                Number tunnelGeneration = call.argument("tunnelGeneration");
                // Boolean.TRUE.equals turns a missing killSwitch into false instead of failing on
                // unboxing.
                bridge.startTunnelWithReset(call.argument("config"), call.argument("remark"),
                        Boolean.TRUE.equals(call.argument("killSwitch")), call.argument("nodeTag"),
                        tunnelGeneration == null ? -1L : tunnelGeneration.longValue(),
                        call.argument("requestId"), call.argument("dataPlaneId"), result);
                return;
            }
            case "stopTunnel":
                bridge.stopTunnel(call.argument("requestId"),
                        Boolean.TRUE.equals(call.argument("waitForStopped")), result);
                return;
            case "switchTunnel": {
                String sessionId = call.argument("switchSessionId");
                // The request is registered while holding the pendingRequests lock and before
                // requestSwitch is called, so an answer from the service cannot arrive before its
                // request exists.
                synchronized (bridge.pendingRequests) {
                    // The key is the switchSessionId supplied by Dart, and the request is tagged
                    // with the data plane that is active right now.
                    bridge.pendingRequests.addRequest(bridge.pendingRequests.switchRequests, sessionId,
                            "switch", bridge.activeDataPlaneId, result, SWITCH_TIMEOUT_MS, "SWITCH_TIMEOUT");
                }
                LinkXvpnVpnService.requestSwitch(this, call.argument("config"), call.argument("remark"),
                        sessionId, call.argument("nodeTag"), bridge.messenger);
                return;
            }
            case "getStatusSnapshot":
                // Answered at once from bridge state, with no round trip to the service.
                result.success(bridge.getStatusSnapshot());
                return;
            case "isLifecycleBusyOrCoolingDown":
                result.success(bridge.isBusyOrCoolingDown());
                return;
            case "isTrulyActiveRunning":
                result.success(bridge.isRunningWithLiveDataPlane());
                return;
            default:
                // This is Flutter's standard reply for a method name that has no case above.
                result.notImplemented();
        }
    }
}
