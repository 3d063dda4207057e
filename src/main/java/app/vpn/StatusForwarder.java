/*
 * Turns bundles of type status into onStatusChanged calls on a Flutter method channel, or sends a
 * bare state directly. Both paths read the volatile channel once into a local, so a channel
 * replaced mid-call does not affect the call in progress; with no channel the event is dropped.
 */
package app.vpn;

import android.os.Bundle;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Forward service status events to Dart via MethodChannel.
 */
public final class StatusForwarder {
    public volatile MethodChannel channel;

    public void forwardStatus(Bundle event) {
        if (!"status".equals(event.getString("type"))) return;
        MethodChannel current = channel;
        if (current == null) return;

        HashMap<String, Object> args = new HashMap<>();
        String state = event.getString("state");
        // Null and empty strings are left out, so Dart sees a missing key rather than an empty
        // value.
        if (state != null && !state.isEmpty()) args.put("state", state);

        String code = event.getString("code");
        if (code != null && !code.isEmpty()) args.put("code", code);

        String message = event.getString("message");
        if (message != null && !message.isEmpty()) args.put("message", message);

        String switchSessionId = event.getString("switchSessionId");
        if (switchSessionId != null && !switchSessionId.isEmpty()) {
            args.put("switchSessionId", switchSessionId);
        }
        // containsKey is needed because getLong returns 0 for a missing key, which would look like
        // generation 0.
        if (event.containsKey("tunnelGeneration")) {
            args.put("tunnelGeneration", event.getLong("tunnelGeneration"));
        }

        Serializable snapshot = event.getSerializable("snapshot");
        // Only a Map snapshot is sent, and as its toString text, not as a structured value.
        if (snapshot instanceof Map<?, ?>) args.put("snapshot", snapshot.toString());

        current.invokeMethod("onStatusChanged", args);
    }

    public void sendState(String state, String message) {
        MethodChannel current = channel;
        if (current == null) return;
        HashMap<String, Object> args = new HashMap<>();
        args.put("state", state);
        if (!message.isEmpty()) args.put("message", message);
        current.invokeMethod("onStatusChanged", args);
    }
}
