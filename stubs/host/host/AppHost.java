// Stand-in for the Android system around the app, on Robolectric (the host program is not
// rebuilt): it launches MainActivity, plays the Flutter side through the engine stand-in, keeps
// the main looper and its clock running with real time, delivers the intents that
// startService/startForegroundService record to LinkXvpnVpnService (creating it when none runs,
// destroying it once it has stopped itself), and plays the system's revoke and destroy.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.example.client.MainActivity;
import com.example.client.vpn.LinkXvpnVpnService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AppHost {
    /** What a method call answered. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            done = true;
        }
    }

    public final MainActivity activity;
    public final DartExecutor dart;
    /** The arguments of every onStatusChanged call, in order. */
    public final List<Map<String, Object>> statuses = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;
    private ServiceController<LinkXvpnVpnService> service;
    private int lastStartId;
    private long lastPumpNanos = System.nanoTime();
    private String lastNotification = "";

    /** debuggable installs the app as a debug build (warm switch allowed). */
    @SuppressWarnings("unchecked")
    public AppHost(boolean debuggable, Consumer<String> out) {
        this.out = out;
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        info.nativeLibraryDir = new File("stubs/xray").getAbsolutePath();
        if (debuggable) info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        else info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The user has granted the VPN consent.
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.dartSide = (channel, call) -> {
            Map<String, Object> args = (Map<String, Object>) call.arguments;
            statuses.add(args);
            out.accept(call.method + ": " + AppMain.withoutSnapshot(args));
        };
    }

    /**
     * Sends a call on MainActivity's channel and waits for its answer, and briefly after it: the
     * service sends the status that goes with an answer right after it.
     */
    public Reply call(String method, Map<String, Object> args) {
        Reply reply = new Reply();
        dart.dispatch(MainActivity.CHANNEL, new MethodCall(method, args), reply);
        pumpUntil(() -> reply.done, 90_000);
        pumpFor(100);
        return reply;
    }

    /** Stops a running tunnel, waiting for the answer, then waits until the service is gone. */
    public Reply stopIfActive() {
        Reply reply = null;
        if (LinkXvpnVpnService.isServiceActive()) {
            Map<String, Object> args = new HashMap<>();
            args.put("requestId", "host-stop");
            args.put("waitForStopped", true);
            reply = call("stopTunnel", args);
        }
        pumpUntil(() -> service == null, 10_000);
        return reply;
    }

    public LinkXvpnVpnService service() {
        return service == null ? null : service.get();
    }

    /** The system revokes the VPN permission. */
    public void revoke() {
        if (service != null) service.get().onRevoke();
        pump();
    }

    /** The system destroys the service. */
    public void destroyService() {
        if (service != null) service.destroy();
        service = null;
        pump();
    }

    public void pumpFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        pumpUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** One turn of the system: the clock moves on with real time and due work runs. */
    public void pump() {
        long ms = (System.nanoTime() - lastPumpNanos) / 1_000_000;
        lastPumpNanos += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (service != null) {
            ShadowService shadow = shadowOf(service.get());
            if (shadow.isStoppedBySelf()) {
                int stopId = shadow.getStopSelfResultId();
                if (stopId == 0 || stopId >= lastStartId) {
                    service.destroy();
                    service = null;
                } else {
                    // stopSelfResult with an older start id leaves the service running.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LinkXvpnVpnService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++lastStartId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        reportNotification();
    }

    private void reportNotification() {
        String now = "";
        if (service != null && !shadowOf(service.get()).isForegroundStopped()) {
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            if (n != null) {
                now = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
        }
        if (!now.equals(lastNotification)) {
            lastNotification = now;
            out.accept("notification: " + (now.isEmpty() ? "(none)" : now));
        }
    }

    public String notification() {
        return lastNotification;
    }
}
