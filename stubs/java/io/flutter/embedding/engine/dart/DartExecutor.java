// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor. There is no Dart VM: the
// Dart side is whoever sets dartSide (the start command's host, or a test). It calls in with
// dispatch and hears the platform's calls through dartSide.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public volatile BiConsumer<String, MethodCall> dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        BiConsumer<String, MethodCall> dart = dartSide;
        if (dart != null) dart.accept(channel, call);
    }

    /** A call from the Dart side; a channel without a handler answers notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
