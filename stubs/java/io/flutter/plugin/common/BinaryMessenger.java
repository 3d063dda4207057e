// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (no registry here
// serves Flutter). Messages cross as MethodCall objects instead of codec-encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Calls from the Dart side on this channel go to handler; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side to the Dart side. */
    void send(String channel, MethodCall call);
}
