/*
 * Runs the Android VPN service that starts an Xray core process from a config string, opens a TUN
 * interface and runs tun2socks on it, so tunnel traffic is forwarded to the core's local SOCKS
 * inbound. The static start, stop and requestSwitch helpers build Intents, and onStartCommand
 * checks them and queues the slow work on one shared single-thread executor. State is shared
 * through static atomics (start, stop and cleanup flags, lifecycleGeneration, the cold-supersede
 * epoch) and volatile instance fields. Each accepted start captures a generation, and runVpn also
 * captures the epoch; later steps recheck both and drop a start that was stopped or replaced.
 * Outcomes go out through VpnEventReporter, and a user stop or runtime error ends with the process
 * killing itself shortly after stopSelf.
 */
package com.example.client.vpn;

import notification.Api29Compat;
import notification.Api36Compat;
import notification.NotificationBuilderCompat;

import app.vpn.AndroidCompat;
import app.vpn.CallbackTask;
import app.vpn.ProcessTask;
import app.vpn.ServiceLongTask;
import app.vpn.VpnServiceTask;
import vpnsupport.DataPlaneProbe;

import bridge.VpnEventReporter;

import tunlog.LogLevel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import com.LondonX.tun2socks.Tun2Socks;
import com.example.client.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import util.SizedList;

public class LinkXvpnVpnService extends VpnService {
    /**
     * Intent keys and actions shared by the static Intent builders and onStartCommand. Both sides
     * must use the same strings, because a mismatched key is read back as null or as the default
     * value, and the request then looks empty or invalid.
     */
    private static final String EXTRA_CONFIG = "config";
    private static final String EXTRA_REMARK = "remark";
    private static final String EXTRA_KILL_SWITCH = "killSwitch";
    private static final String ACTION_STOP = "com.example.client.vpn.STOP";
    private static final String ACTION_SWITCH = "com.example.client.vpn.SWITCH";
    private static final String EXTRA_NODE_TAG = "nodeTag";
    private static final String EXTRA_TUNNEL_GENERATION = "tunnelGeneration";
    /** 用户显式 stop / onRevoke / 异常退出递增；框架创建 start Intent 不碰此纪元。 */
    private static final AtomicLong vpnColdSupersedeEpoch = new AtomicLong(0L);
    /**
     * Set in onCreate and read by every static helper that has no instance of its own. onDestroy
     * clears it only when that destroy ran cleanup itself. Static readers copy it into a local
     * first, because another thread may replace it between two reads.
     */
    private static volatile LinkXvpnVpnService activeInstance;
    private static final String EXTRA_REQUEST_ID = "requestId";
    private static final String EXTRA_REPLY_MESSENGER = "replyMessenger";
    private static final String EXTRA_WAIT_FOR_STOPPED = "waitForStopped";
    private static final String EXTRA_DATA_PLANE_ID = "dataPlaneId";
    private static final String EXTRA_SWITCH_SESSION_ID = "switchSessionId";


    /**
     * Asset folder from which geoip.dat and geosite.dat are copied into the private exec directory
     * on each cold start.
     */
    private static final String ASSET_PREFIX = "flutter_assets/assets/xray_android/";

    private static final String TUN2SOCKS_NETIF_IPV4 = "26.26.26.2";

    /**
     * The three native resources of a session: the descriptor from establish, the Xray core
     * process and the thread running the blocking tun2socks loop. Cleanup paths null each one once
     * it is released, and isServiceActive counts any non-null one as activity.
     */
    private ParcelFileDescriptor tunFd;
    private Process xrayProcess;
    private Thread tun2socksThread;
    /**
     * Set true just before a tun2socks thread starts, and false when its loop returns or a stop
     * begins. Every readiness check requires this flag together with a live thread.
     */
    private final AtomicBoolean tun2socksRunning = new AtomicBoolean(false);

    /**
     * Process-wide lifecycle flags read by isLifecycleBusy. They are static so the static helpers
     * can refuse new work without an instance. startInProgress spans the time from acceptance
     * until connected or failed; the other two span teardown.
     */
    private static final AtomicBoolean cleanupInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean stopInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean startInProgress = new AtomicBoolean(false);
    /**
     * Incremented once per accepted cold start. A thread's captured value stays current only while
     * it equals both this counter and the instance's activeStartGeneration, so any newer start
     * invalidates every older thread at once.
     */
    private static final AtomicLong lifecycleGeneration = new AtomicLong(0);
    /**
     * tun2socksStopInProgress keeps two stops of the loop from overlapping. tun2socksStopped
     * starts true because nothing runs at load, and it turns false only after Tun2Socks.initialize
     * succeeds.
     */
    private static final AtomicBoolean tun2socksStopInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean tun2socksStopped = new AtomicBoolean(true);
    /**
     * Outcome of the last tun2socks stop. The thread counts as confirmed dead when it was null or
     * its join ended. The stop counts as dirty when the join timed out, was interrupted or ran on
     * the tun2socks thread itself. verifyCleanupComplete fails while the dirty flag is set.
     */
    private final AtomicBoolean tun2socksThreadConfirmedDead = new AtomicBoolean(true);
    private final AtomicBoolean tun2socksCleanupDirty = new AtomicBoolean(false);
    private volatile boolean tun2socksInitialized = false;
    /**
     * Only read into getStatusSnapshot for diagnostics.
     */
    private volatile long lastTun2SocksStopAttemptAtMs = 0L;
    private volatile boolean lastTun2SocksJoinAlive = false;
    /**
     * elapsedRealtime of the last finished stop. It is static so the next start's runVpn can wait
     * out the rest of ANDROID_VPN_STOP_START_SETTLE_MS. A value of 0 means no stop has finished in
     * this process.
     */
    private static volatile long lastStopCompletedAtMs = 0L;

    /**
     * Set by a user stop or a revoke, and cleared only by an accepted start and by runVpn after
     * its reset. runVpn's checkpoints and the readiness waits test it to abandon a start.
     */
    private volatile boolean manualStopRequested = false;
    private volatile boolean serviceRunning = false;
    /**
     * Set only by reportConnectedOnce. It decides whether a later failure is reported as a runtime
     * error with teardown, or as a startup error.
     */
    private volatile boolean startupCompleted = false;
    /**
     * Config and node tag of the start or switch in progress. reportConnectedOnce promotes the
     * config to lastAppliedConfig, and cleanup clears both.
     */
    private volatile String pendingConnectConfig;
    private volatile String pendingConnectNodeTag;
    /**
     * Once true, no further start failure, superseded or connected outcome is sent for this start.
     * Each reporting path checks and sets it, so the caller receives a single final outcome per
     * request.
     */
    private volatile boolean terminalStatusReported = false;
    /**
     * cleanupAlreadyCompleted turns later cleanup calls into no-ops until the next accepted start
     * resets it. cleanupCompletedForStop tells onDestroy that a stop or runtime-error path has
     * already torn down.
     */
    private volatile boolean cleanupCompletedForStop = false;
    private volatile boolean cleanupAlreadyCompleted = false;
    /**
     * Tunnel generation taken from the start Intent and echoed in status events. A value of -1
     * means the caller gave none, and the events then carry -1.
     */
    private volatile long runVpnDartTunnelGen = -1;
    /** 冷启动 runVpn 捕获的纪元；quick disconnect 纪元+1 后丢弃迟到的 runVpn。 */
    private volatile long runVpnCapturedColdEpoch = -1;
    /**
     * Identity of the current start. The request id is used by reportStartFailed. The data-plane
     * id and pid go to VpnEventReporter. The generation is the one captured at acceptance.
     * lastStopRequestedGeneration records which generation a stop targeted, so onDestroy can see
     * that a newer start followed.
     */
    private volatile String activeStartRequestId = "";
    private volatile String activeDataPlaneId = "";
    private volatile long activeProcessPid = -1L;
    private volatile long activeStartGeneration = 0L;
    private volatile long lastStopRequestedGeneration = 0L;
    /**
     * Warm switches that succeeded since the cold start. It is raised only after a switch is
     * confirmed and reset to 0 by cleanup and by each cold start.
     */
    private volatile int nativeWarmSwitchCount = 0;
    /**
     * Result of the last cleanup verification. When false, the snapshot reports
     * NATIVE_RESOURCE_NOT_RELEASED and reportRuntimeError sends disconnecting with
     * STOP_CLEANUP_DIRTY instead of disconnected.
     */
    private volatile boolean lastCleanupVerified = true;

    /**
     * Config confirmed to be running. A warm switch rolls back to it and refuses to begin while it
     * is null.
     */
    private volatile String lastAppliedConfig;
    /**
     * Non-empty only during performWarmSwitch. reportRuntimeError uses it to report a failure
     * against the switch session instead of the start request. switchInProgress stops the
     * tun2socks thread and the Xray exit watchers from treating a deliberate restart as a failure.
     */
    private volatile String activeSwitchSessionId = "";
    private volatile boolean switchInProgress = false;
    private volatile boolean expectedXrayRestart = false;
    /**
     * Set by runVpn after the assets and the binary check pass, then reused by warm-switch
     * restarts. Each teardown clears them, so a switch after teardown is refused as not ready.
     */
    private volatile File vpnExecDirectory;
    private volatile File vpnXrayBinary;
    /**
     * The /30 prefix passed to addAddress matches this netmask. The MTU goes to both the Builder
     * and tun2socks.
     */
    private static final String TUN_INTERFACE_IPV4 = "26.26.26.1";
    private static final String TUN_NETMASK = "255.255.255.252";
    private static final int TUN_MTU = 1500;

    private static final int NOTIFICATION_ID = 439041101;
    /**
     * Local inbounds that the supplied Xray config has to open. The code only probes these ports
     * and never writes them into the config, so they must match what the config declares.
     */
    private static final int SOCKS_PORT = 10808;
    private static final int MIXED_PORT = 2080;
    private static final int HTTP_PROXY_PORT = 10809;
    /**
     * Target of the deep data-plane probes, reached through the local proxies. Each probe allows 5
     * s to connect, and the HTTPS probe another 5 s to read.
     */
    private static final String DATA_PLANE_PROBE_URL =
            "https://www.gstatic.com/generate_204";
    private static final String DATA_PLANE_PROBE_HOST = "www.gstatic.com";
    private static final int DATA_PLANE_PROBE_TIMEOUT_MS = 5_000;

    /**
     * 本地代理就绪检测：总等待约 45×120ms≈5.4s。
     */
    private static final int LOCAL_INBOUND_PROBE_MAX_ATTEMPTS = 45;
    private static final int LOCAL_INBOUND_PROBE_INTERVAL_MS = 120;
    /**
     * Connect timeout for each local port probe. A refused port usually fails at once, but a probe
     * that runs into the timeout adds up to 250 ms per port to an attempt.
     */
    private static final int LOCAL_INBOUND_PROBE_TCP_MS = 250;
    /**
     * waitForLocalPortsClosed makes up to 20 rounds 120 ms apart, roughly 2.4 s plus probe time,
     * before it reports the ports as still open.
     */
    private static final int LOCAL_PORT_CLOSE_PROBE_MAX_ATTEMPTS = 20;
    /** 用户停止后再次连接前的等待窗口。 */
    private static final long ANDROID_VPN_STOP_START_SETTLE_MS = 600L;
    /** 停止后延迟终止进程的时间。 */
    private static final long PROCESS_EXIT_AFTER_STOP_MS = 100L;
    /**
     * Pause runVpn takes after the pre-start reset before it re-arms flags and builds the new
     * session.
     */
    private static final long COLD_START_RESET_SETTLE_MS = 450L;
    /**
     * Delay before the single native recheck that follows a connected report.
     */
    private static final long CONNECTED_NATIVE_RECHECK_DELAY_MS = 1000L;
    /**
     * verifyCleanupComplete polls up to 20 times, sleeping 120 ms between rounds.
     */
    private static final int CLEANUP_VERIFY_MAX_ATTEMPTS = 20;
    /**
     * waitTun2SocksStable checks every 100 ms until the 700 ms deadline, about seven checks, and
     * every one must pass.
     */
    private static final long TUN2SOCKS_STABILITY_WINDOW_MS = 700L;
    private static final long TUN2SOCKS_STABILITY_STEP_MS = 100L;
    private static final boolean STOPSELF_BEFORE_TUN_CLOSE_EXPERIMENT = false;
    /**
     * One thread shared by every instance. runVpn, fast stops and the tasks queued by runVpn,
     * onStartCommand and reportRuntimeErrorAndStop run here one after another. A stop therefore
     * waits behind a running runVpn, which sees the stop through manualStopRequested at its next
     * checkpoint.
     */
    private static final ExecutorService vpnExecutor = Executors.newSingleThreadExecutor();

    /**
     * Checkpoint between runVpn steps. When a user stop has arrived, it tears down what this start
     * built, stops the service and returns true so the caller returns at once. It sends no status,
     * because the stop and revoke paths send their own disconnected status.
     */
    private boolean abortRunVpnIfStopped(String checkpoint) {
        if (!manualStopRequested) {
            return false;
        }
        Log.i("LinkXvpn", "runVpn aborted at: " + checkpoint);
        cleanup();
        stopSelf();
        return true;
    }

    /**
     * Stale when runVpn has captured an epoch (>= 0) and a stop, revoke or runtime error has
     * bumped the shared epoch since then. Example: runVpn captures 3, the user taps stop and the
     * epoch becomes 4, so 3 != 4 and the start is dropped. Before capture, the field is -1 and
     * nothing reads as stale.
     */
    private boolean isColdVpnStale() {
        return runVpnCapturedColdEpoch >= 0
                && runVpnCapturedColdEpoch != vpnColdSupersedeEpoch.get();
    }

    /**
     * Sends one SUPERSEDED failure for the current request unless an outcome was already sent. It
     * also clears startInProgress so the next start is not refused as busy. It does not tear
     * anything down; callers that built resources call cleanup first.
     */
    private void completeTunnelStartSupersededIfNeeded() {
        if (!terminalStatusReported) {
            startInProgress.set(false);
            terminalStatusReported = true;
            VpnEventReporter.reportStartFailed(
                    activeStartRequestId, "SUPERSEDED", "会话已由断开作废");
        }
    }

    /**
     * Warm switching is allowed only when the installed app is debuggable. A null context counts
     * as a release build.
     */
    private static boolean isDebugBuild(Context context) {
        return context != null
                && (context.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Busy while a start or cleanup runs, or while an instance exists and is stopping or
     * switching. stopInProgress counts only when an instance exists, so a flag that the static
     * stop helper left set before any service existed cannot block a new start.
     */
    public static boolean isLifecycleBusy() {
        LinkXvpnVpnService instance = activeInstance;
        return startInProgress.get() || cleanupInProgress.get()
                || (instance != null && (stopInProgress.get() || instance.switchInProgress));
    }

    /**
     * True when an instance exists and any session flag or native resource is still set. A service
     * whose teardown left a thread or descriptor behind therefore still counts as active.
     */
    public static boolean isServiceActive() {
        LinkXvpnVpnService instance = activeInstance;
        return instance != null
                && (instance.serviceRunning
                || instance.startupCompleted
                || instance.tunFd != null
                || instance.xrayProcess != null
                || instance.tun2socksThread != null);
    }

    /**
     * Builds a new map from the current flags for log lines and event payloads. Fields are read
     * without locking, so values can come from slightly different moments. Some keys repeat one
     * value under two names. With no instance, values fall back to false, 0, -1 or empty, except
     * cleanupVerified and tun2socksThreadConfirmedDead, which report true.
     */
    public static Map<String, Object> getStatusSnapshot() {
        HashMap<String, Object> map = new HashMap<>();
        LinkXvpnVpnService instance = activeInstance;
        map.put("serviceActive", isServiceActive());
        map.put("serviceRunning", instance != null && instance.serviceRunning);
        map.put("startupCompleted", instance != null && instance.startupCompleted);
        map.put("startInProgress", startInProgress.get());
        map.put("stopInProgress", stopInProgress.get());
        map.put("cleanupInProgress", cleanupInProgress.get());
        map.put("lifecycleBusy", isLifecycleBusy());
        // Read into a local, so a cleanup that nulls the field concurrently cannot make the later
        // isAlive call dereference null.
        Process proc = instance != null ? instance.xrayProcess : null;
        boolean coreRunning = proc != null && proc.isAlive();
        boolean tunPresent = instance != null && instance.tunFd != null;
        map.put("coreRunning", coreRunning);
        map.put("xrayAlive", coreRunning);
        map.put("tunFdActive", tunPresent);
        map.put("tunFdPresent", tunPresent);
        map.put("switchInProgress", instance != null && instance.switchInProgress);
        // The instance's accepted generation, or the process-wide counter when there is no
        // instance.
        map.put("generation",
                instance != null ? instance.activeStartGeneration : lifecycleGeneration.get());
        map.put("activeStartGeneration", instance != null ? instance.activeStartGeneration : 0L);
        map.put("dataPlaneId",
                instance != null && instance.activeDataPlaneId != null ? instance.activeDataPlaneId : "");
        map.put("processPid", instance != null ? instance.activeProcessPid : -1L);
        map.put("lifecycleGeneration", lifecycleGeneration.get());
        Thread thread = instance != null ? instance.tun2socksThread : null;
        map.put("tun2socksThreadAlive", thread != null && thread.isAlive());
        map.put("tun2socksRunning", instance != null && instance.tun2socksRunning.get());
        map.put("tun2socksStopInProgress", tun2socksStopInProgress.get());
        map.put("tun2socksStopped", tun2socksStopped.get());
        map.put("tun2socksThreadConfirmedDead",
                instance == null || instance.tun2socksThreadConfirmedDead.get());
        map.put("tun2socksCleanupDirty", instance != null && instance.tun2socksCleanupDirty.get());
        map.put("lastTun2SocksStopAttemptAtMs",
                instance != null ? instance.lastTun2SocksStopAttemptAtMs : 0L);
        map.put("lastTun2SocksJoinAlive", instance != null && instance.lastTun2SocksJoinAlive);
        map.put("cleanupCompletedForStop", instance != null && instance.cleanupCompletedForStop);
        map.put("cleanupVerified", instance == null || instance.lastCleanupVerified);
        map.put("cleanupDirty", instance != null && !instance.lastCleanupVerified);
        map.put("dirtyReason",
                instance != null && !instance.lastCleanupVerified ? "NATIVE_RESOURCE_NOT_RELEASED" : "");
        map.put("warmSwitchCount", instance != null ? instance.nativeWarmSwitchCount : 0);
        map.put("lastStopCompletedAtMs", lastStopCompletedAtMs);
        // Only the first 8 digest bytes are reported, as 16 hex characters, instead of the config
        // text.
        map.put("configHash",
                instance != null && instance.lastAppliedConfig != null
                        ? sha256PrefixUtf8(instance.lastAppliedConfig) : "");
        map.put("nodeTag",
                instance != null && instance.pendingConnectNodeTag != null
                        ? instance.pendingConnectNodeTag : "");
        return map;
    }

    /**
     * Polls the SOCKS and mixed ports until both accept, then runs the final gates in order: user
     * stop, cold epoch, generation, native precheck and 700 ms of tun2socks stability, before
     * reporting connected. Each failing gate tears down and reports its own code, except the
     * stale-generation gate, which only reports superseded because a newer start owns the
     * resources. After 45 failed rounds it reports LOCAL_PROXY_TIMEOUT.
     */
    private void awaitLocalInboundsAndReport(long generation) {
        try {
            for (int i = 0; i < LOCAL_INBOUND_PROBE_MAX_ATTEMPTS; i++) {
                // Returns without reporting when a stop arrived, an outcome was already sent or
                // the start was replaced; the stop or the newer start reports instead.
                if (manualStopRequested || terminalStatusReported) {
                    return;
                }
                if (!isActiveGeneration(generation)) {
                    return;
                }
                // Only these two inbounds must accept; the HTTP port is not required for
                // connected.
                boolean socksOk = isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
                boolean mixedOk = isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
                if (socksOk && mixedOk) {
                    Log.i("LinkXvpn", "local_proxy_ready generation=" + generation
                            + " socksOk=" + socksOk + " mixedOk=" + mixedOk
                            + " status=" + getStatusSnapshot());
                    if (abortRunVpnIfStopped("after_local_inbound_probe")) {
                        return;
                    }
                    // Checked again after the wait, because a stop, revoke or runtime error may
                    // have bumped the epoch while the ports were being polled.
                    if (isColdVpnStale()) {
                        Log.w("LinkXvpn", "abort awaitLocalInbounds: superseded cold epoch");
                        cleanup();
                        completeTunnelStartSupersededIfNeeded();
                        stopSelf();
                        return;
                    }
                    if (!isActiveGeneration(generation)) {
                        Log.w("LinkXvpn", "abort awaitLocalInbounds: stale generation current="
                                + lifecycleGeneration.get() + " captured=" + generation);
                        completeTunnelStartSupersededIfNeeded();
                        return;
                    }
                    // Both inbounds were just seen open, so the precheck's core condition passes
                    // on those alone, and this gate mainly confirms the descriptor and a running,
                    // live tun2socks thread.
                    if (!isConnectedNativePrecheckReady("local_inbound_ready", socksOk, mixedOk)) {
                        Log.e("LinkXvpn", "native_precheck_failed generation="
                                + generation + getStatusSnapshot());
                        cleanup();
                        reportStartupError("NATIVE_PRECHECK_FAILED", "VPN 流量转发未就绪，请重试");
                        stopSelf();
                        return;
                    }
                    // Blocks for about 700 ms, so a tun2socks loop that dies right after start is
                    // caught here instead of after connected has been reported.
                    if (!waitTun2SocksStable("before_report_connected", generation)) {
                        Log.e("LinkXvpn", "report_connected_blocked_tun2socks_not_stable generation="
                                + generation + " status=" + getStatusSnapshot());
                        cleanup("tun2socks_not_stable", "startup");
                        reportStartupError("TUN2SOCKS_NOT_STABLE", "VPN 流量转发未稳定，请重试");
                        stopSelf();
                        return;
                    }
                    Log.i("LinkXvpn", "report_connected_precheck_pass generation="
                            + generation + " status=" + getStatusSnapshot());
                    reportConnectedOnce("Android VPN 已连接", generation);
                    return;
                }
                Thread.sleep(LOCAL_INBOUND_PROBE_INTERVAL_MS);
            }
            if (manualStopRequested || terminalStatusReported) {
                return;
            }
            if (!isActiveGeneration(generation)) {
                return;
            }
            Log.e("LinkXvpn", "local SOCKS/mixed inbounds not ready in time");
            cleanup();
            reportStartupError("LOCAL_PROXY_TIMEOUT", "本地代理未就绪，请重试或切换节点");
            stopSelf();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (!manualStopRequested && !terminalStatusReported) {
                cleanup();
                reportStartupError("INTERRUPTED", "VPN 启动过程被中断");
                stopSelf();
            }
        }
    }

    /**
     * Opens and then closes a real TCP connection, so the listener sees a short-lived client on
     * every probe. Any failure, whether refused, timed out or unresolved, counts as closed.
     */
    private static boolean isLocalTcpPortOpen(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Both comparisons are needed, because activeStartGeneration belongs to this instance and
     * lifecycleGeneration is process-wide. Example: a thread captured 5, then a new start raises
     * the counter to 6, so 5 fails even while this instance still holds 5.
     */
    private boolean isActiveGeneration(long generation) {
        return generation == activeStartGeneration && generation == lifecycleGeneration.get();
    }

    /**
     * Ready needs the descriptor, the running flag with a live tun2socks thread, and either a live
     * Xray process or both inbounds open. socksOk and mixedOk come from the caller's own probe, so
     * they are only as fresh as that probe.
     */
    private boolean isConnectedNativePrecheckReady(String phase, boolean socksOk, boolean mixedOk) {
        Process proc = xrayProcess;
        Thread thread = tun2socksThread;
        boolean tunOk = tunFd != null;
        boolean tun2Ok = tun2socksRunning.get() && thread != null && thread.isAlive();
        boolean coreOk = (proc != null && proc.isAlive()) || (socksOk && mixedOk);
        Log.i("LinkXvpn", "report_connected_precheck phase=" + phase
                + " tunFd=" + tunOk
                + " tun2socksRunning=" + tun2socksRunning.get()
                + " tun2socksThreadAlive=" + (thread != null && thread.isAlive())
                + " coreAlive=" + (proc != null && proc.isAlive())
                + " socksOk=" + socksOk
                + " mixedOk=" + mixedOk
                + " status=" + getStatusSnapshot());
        if (tunOk && tun2Ok && coreOk) {
            Log.i("LinkXvpn", "native_precheck_ready phase=" + phase
                    + " status=" + getStatusSnapshot());
        }
        return tunOk && tun2Ok && coreOk;
    }

    /**
     * Probes the ports again and adds the generation, stop and connected conditions. Used by the
     * delayed recheck that follows a connected report.
     */
    private boolean isNativeConnectedStateReady(String phase, long generation) {
        boolean socksOk = isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
        boolean mixedOk = isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
        return isActiveGeneration(generation)
                && !manualStopRequested
                && startupCompleted
                && isConnectedNativePrecheckReady(phase, socksOk, mixedOk);
    }

    /**
     * Succeeds when a connection to the probe host on port 443 through the local SOCKS inbound
     * completes within 5 s. Nothing is sent after the connect, and any failure is logged and
     * returns false.
     */
    private boolean probeDnsThroughSocks() {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress("127.0.0.1", SOCKS_PORT));
        try (Socket socket = new Socket(proxy)) {
            socket.connect(new InetSocketAddress(DATA_PLANE_PROBE_HOST, 443),
                    DATA_PLANE_PROBE_TIMEOUT_MS);
            return true;
        } catch (Throwable e) {
            Log.w("LinkXvpn", "[VpnDataPlane] dns_probe_failed host="
                    + DATA_PLANE_PROBE_HOST, e);
            return false;
        }
    }

    /**
     * Fetches the probe URL with the mixed port acting as an HTTP proxy. Any status from 1 to 499
     * counts as reachable, so 204, a redirect or 404 all pass. Only 5xx, -1 (no valid HTTP reply)
     * or an exception fail.
     */
    private boolean probeHttpsThroughMixed() {
        HttpURLConnection connection = null;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress("127.0.0.1", MIXED_PORT));
            connection = (HttpURLConnection) new URL(DATA_PLANE_PROBE_URL)
                    .openConnection(proxy);
            connection.setConnectTimeout(DATA_PLANE_PROBE_TIMEOUT_MS);
            connection.setReadTimeout(DATA_PLANE_PROBE_TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            return code > 0 && code < 500;
        } catch (Throwable e) {
            Log.w("LinkXvpn", "[VpnDataPlane] https_probe_failed url="
                    + DATA_PLANE_PROBE_URL, e);
            return false;
        } finally {
            // Disconnects in every case, so the proxied connection does not stay open after the
            // probe.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies process, port, descriptor and tun2socks state into a DataPlaneProbe. The slow DNS and
     * HTTPS probes run only when includeProbes is true; otherwise their fields keep whatever
     * DataPlaneProbe sets them to. error starts empty, and callers may overwrite it.
     */
    private DataPlaneProbe captureDataPlaneProbe(boolean includeProbes) {
        DataPlaneProbe probe = new DataPlaneProbe();
        Process proc = xrayProcess;
        Thread thread = tun2socksThread;
        probe.xrayAlive = proc != null && proc.isAlive();
        probe.socksOpen = isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT,
                LOCAL_INBOUND_PROBE_TCP_MS);
        probe.mixedOpen = isLocalTcpPortOpen("127.0.0.1", MIXED_PORT,
                LOCAL_INBOUND_PROBE_TCP_MS);
        probe.httpOpen = isLocalTcpPortOpen("127.0.0.1", HTTP_PROXY_PORT,
                LOCAL_INBOUND_PROBE_TCP_MS);
        probe.tunFdPresent = tunFd != null;
        probe.tun2socksRunning = tun2socksRunning.get();
        probe.tun2socksThreadAlive = thread != null && thread.isAlive();
        probe.tun2socksStopped = tun2socksStopped.get();
        probe.error = "";
        if (includeProbes) {
            probe.dnsProbeOk = probeDnsThroughSocks();
            probe.httpsProbeOk = probeHttpsThroughMixed();
        }
        return probe;
    }

    /**
     * Writes one [VpnDataPlane] line that joins the probe fields, the current generation and
     * switch count, and a fresh status snapshot.
     */
    private void logDataPlaneProbe(String phase, String sessionId, DataPlaneProbe probe) {
        Log.i("LinkXvpn",
                "[VpnDataPlane] phase=" + phase
                        + " sessionId=" + (sessionId == null ? "" : sessionId)
                        + " generation=" + activeStartGeneration
                        + " warmSwitchCount=" + nativeWarmSwitchCount + " "
                        + "xrayAlive=" + probe.xrayAlive
                        + " socks10808Open=" + probe.socksOpen
                        + " mixed2080Open=" + probe.mixedOpen
                        + " http10809Open=" + probe.httpOpen
                        + " tunFdPresent=" + probe.tunFdPresent
                        + " tun2socksRunning=" + probe.tun2socksRunning
                        + " tun2socksThreadAlive=" + probe.tun2socksThreadAlive
                        + " tun2socksStopped=" + probe.tun2socksStopped
                        + " dnsProbeOk=" + probe.dnsProbeOk
                        + " httpsProbeOk=" + probe.httpsProbeOk
                        + " cleanupVerified=false"
                        + " error=" + probe.error
                        + " status=" + getStatusSnapshot());
    }

    /**
     * Uses an 80 ms timeout per port, and the results only go into the log line.
     */
    private void logPortChecks(String phase) {
        Log.i("LinkXvpn",
                "[PortCheck] phase=" + phase
                        + " 10808=" + isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, 80)
                        + " 10809=" + isLocalTcpPortOpen("127.0.0.1", HTTP_PROXY_PORT, 80)
                        + " 2080=" + isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, 80));
    }

    /**
     * Registers this instance for the static helpers; the most recently created instance replaces
     * any earlier one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        activeInstance = this;
    }

    /**
     * Called when the system withdraws VPN permission. It bumps the epoch and sets the stop flags
     * before cleanup runs, so a start in flight drops out at its next checkpoint. Cleanup runs on
     * the calling thread, and the disconnected status is sent here, before the base class is told.
     */
    @Override
    public void onRevoke() {
        Log.w("LinkXvpn", "onRevoke cleanup status=" + getStatusSnapshot());
        vpnColdSupersedeEpoch.incrementAndGet();
        manualStopRequested = true;
        stopInProgress.set(true);
        cleanup("onRevoke", "system");
        VpnEventReporter.sendStatus(
                "disconnected",
                null,
                "VPN 权限已撤销",
                null,
                -1L,
                getStatusSnapshot());
        super.onRevoke();
    }

    /**
     * Runs cleanup only when no stop path has done it and no newer start is pending. It removes
     * the notification, then sends one final outcome if none was sent: cancelled after a user stop
     * or revoke, a plain disconnect after a connection, or TUNNEL_STOPPED when a start never
     * finished.
     */
    @Override
    public void onDestroy() {
        final long destroyLifecycleGeneration = activeStartGeneration;
        Log.i("LinkXvpn", "onDestroy_enter generation="
                + destroyLifecycleGeneration + " status=" + getStatusSnapshot());

        // 旧 generation 的 onDestroy 不能清理新连接。
        boolean cleaned = cleanupCompletedForStop
                || manualStopRequested
                || startInProgress.get()
                || (lastStopRequestedGeneration > 0
                && lifecycleGeneration.get() > lastStopRequestedGeneration);
        // cleaned covers four cases: a stop already cleaned up, a user stop or revoke is pending
        // or done, a start is in progress, or a start was accepted after the last stop. Example:
        // the stop recorded generation 4 and a new start raised the counter to 5, so 5 > 4 and
        // this destroy leaves the new session's resources alone.
        if (cleaned) {
            Log.i("LinkXvpn", "onDestroy_skip_cleanup_already_cleaned "
                    + "destroyGeneration=" + destroyLifecycleGeneration
                    + " currentGeneration=" + lifecycleGeneration.get()
                    + " lastStopGeneration=" + lastStopRequestedGeneration
                    + " cleanupCompletedForStop=" + cleanupCompletedForStop
                    + " manualStopRequested=" + manualStopRequested
                    + " status=" + getStatusSnapshot());
            if (startInProgress.get()
                    || (lastStopRequestedGeneration > 0
                    && lifecycleGeneration.get() > lastStopRequestedGeneration)) {
                Log.w("LinkXvpn",
                        "onDestroy_skip_cleanup_due_to_new_generation destroyGeneration="
                                + destroyLifecycleGeneration
                                + " currentGeneration=" + lifecycleGeneration.get()
                                + " lastStopGeneration=" + lastStopRequestedGeneration
                                + " status=" + getStatusSnapshot());
            }
        } else {
            cleanup("onDestroy", "system");
        }

        // Removes the foreground notification whether or not cleanup ran here.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (!terminalStatusReported) {
            terminalStatusReported = true;
            if (manualStopRequested) {
                VpnEventReporter.reportStartFailed(
                        activeStartRequestId, "CANCELLED", "连接已取消");
                VpnEventReporter.sendStatus(
                        "disconnected",
                        null,
                        "用户已断开连接",
                        null,
                        -1L,
                        getStatusSnapshot());
            } else if (startupCompleted) {
                VpnEventReporter.sendStatus(
                        "disconnected",
                        null,
                        "VPN 已断开",
                        null,
                        -1L,
                        getStatusSnapshot());
            } else {
                VpnEventReporter.reportStartFailed(
                        activeStartRequestId, "TUNNEL_STOPPED", "VPN 启动已停止");
                VpnEventReporter.sendStatus(
                        "disconnected",
                        null,
                        "VPN 已断开",
                        null,
                        -1L,
                        getStatusSnapshot());
            }
        }
        // Clears the static reference only when this destroy ran cleanup itself. When cleanup was
        // skipped, it keeps pointing here until the next onCreate replaces it.
        if (activeInstance == this) {
            if (!cleaned) {
                activeInstance = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Branches on the action: ACTION_STOP, then ACTION_SWITCH, then a start when the Intent
     * carries a config. A null Intent, or one with no known action and no config, does nothing and
     * returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop reports disconnected and stop success at once, before any teardown; the teardown
        // runs later on the executor. Bumping the epoch and setting manualStopRequested first
        // makes a start or inbound wait that is in flight drop out at its next checkpoint.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Messenger replyMessenger = intent.getParcelableExtra(EXTRA_REPLY_MESSENGER);
            if (replyMessenger != null) {
                // Points the shared reporter at this caller's Messenger when the Intent carries
                // one. Without one, the Messenger from an earlier request stays in use.
                VpnEventReporter.replyMessenger = replyMessenger;
            }
            VpnEventReporter.updateDataPlane(
                    activeDataPlaneId, activeProcessPid, activeStartGeneration, runVpnDartTunnelGen);
            String requestId;
            if (intent.getStringExtra(EXTRA_REQUEST_ID) != null) {
                requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            } else {
                requestId = "native-stop";
            }
            vpnColdSupersedeEpoch.incrementAndGet();
            Log.i("LinkXvpn", "stopTunnel_request ACTION_STOP requestId=" + requestId
                    + " epoch=" + vpnColdSupersedeEpoch.get()
                    + " status=" + getStatusSnapshot());
            manualStopRequested = true;
            // Remembers which generation this stop targeted, so onDestroy can see a start that was
            // accepted afterwards.
            lastStopRequestedGeneration = activeStartGeneration;
            stopInProgress.set(true);
            // Marks the outcome as sent, so the start's own error paths and onDestroy add nothing
            // for this request.
            terminalStatusReported = true;
            Log.i("LinkXvpn", "manual_disconnect_immediate requestId=" + requestId
                    + " status=" + getStatusSnapshot());
            VpnEventReporter.sendStatus(
                    "disconnected", null, "用户已断开连接", null, -1L, getStatusSnapshot());
            Bundle bundle = VpnEventReporter.createBundle("request_success", "stop");
            bundle.putString("requestId", requestId);
            VpnEventReporter.sendBundle(bundle);
            stopForeground(STOP_FOREGROUND_REMOVE);
            // Queued behind whatever the executor is running. stopSelfResult with this startId
            // stops the service only if no newer start command has arrived since.
            vpnExecutor.execute(() -> completeFastStop(requestId, startId));
            return START_NOT_STICKY;
        }
        // Release builds refuse every switch, and a busy lifecycle is refused too. A valid switch
        // needs a config and a non-empty session id, and it is queued on the executor. Every
        // refusal is reported to the session through reportSwitchFailed.
        if (intent != null && ACTION_SWITCH.equals(intent.getAction())) {
            Messenger replyMessenger = intent.getParcelableExtra(EXTRA_REPLY_MESSENGER);
            if (replyMessenger != null) {
                VpnEventReporter.replyMessenger = replyMessenger;
            }
            VpnEventReporter.updateDataPlane(
                    activeDataPlaneId, activeProcessPid, activeStartGeneration, runVpnDartTunnelGen);
            if (!isDebugBuild(this)) {
                String sessionId = intent.getStringExtra(EXTRA_SWITCH_SESSION_ID);
                Log.w("LinkXvpn", "warm_switch_disabled sessionId=" + sessionId
                        + " dataPlaneId=" + activeDataPlaneId + " processPid=" + activeProcessPid);
                VpnEventReporter.reportSwitchFailed(sessionId, "WARM_SWITCH_DISABLED",
                        "正式版默认禁用 Android warm switch");
                return START_NOT_STICKY;
            }
            if (isLifecycleBusy()) {
                Log.w("LinkXvpn", "lifecycle_busy_switch_rejected status=" + getStatusSnapshot());
                VpnEventReporter.reportSwitchFailed(
                        intent.getStringExtra(EXTRA_SWITCH_SESSION_ID), "LIFECYCLE_BUSY",
                        "VPN 正在停止或清理中");
                return START_NOT_STICKY;
            }
            String config = intent.getStringExtra(EXTRA_CONFIG);
            String remarkExtra = intent.getStringExtra(EXTRA_REMARK);
            String remark = remarkExtra != null ? remarkExtra : "";
            String sessionId = intent.getStringExtra(EXTRA_SWITCH_SESSION_ID);
            if (config != null && sessionId != null && !sessionId.isEmpty()) {
                // Hands this service, the config, remark and session id to a VpnServiceTask, which
                // runs only after the executor's earlier work.
                vpnExecutor.execute(new VpnServiceTask(this, config, remark, sessionId, 1));
                return START_STICKY;
            }
            VpnEventReporter.reportSwitchFailed(sessionId, "INVALID_ARGS", "无效切换请求");
            return START_NOT_STICKY;
        }
        if (intent != null) {
            Messenger replyMessenger = intent.getParcelableExtra(EXTRA_REPLY_MESSENGER);
            if (replyMessenger != null) {
                VpnEventReporter.replyMessenger = replyMessenger;
            }
            String config = intent.getStringExtra(EXTRA_CONFIG);
            if (config != null) {
                String remarkExtra = intent.getStringExtra(EXTRA_REMARK);
                String remark = remarkExtra != null ? remarkExtra : "";
                boolean killSwitch = intent.getBooleanExtra(EXTRA_KILL_SWITCH, false);
                String nodeTag = intent.getStringExtra(EXTRA_NODE_TAG);
                long dartTunnelGen = intent.getLongExtra(EXTRA_TUNNEL_GENERATION, -1L);
                String dataPlaneId;
                if (intent.getStringExtra(EXTRA_DATA_PLANE_ID) != null) {
                    dataPlaneId = intent.getStringExtra(EXTRA_DATA_PLANE_ID);
                } else {
                    // Fallback id built from wall-clock milliseconds and the last four digits of
                    // nanoTime. abs covers a negative remainder; for example, a remainder of -1234
                    // gives dp-<millis>-1234.
                    dataPlaneId = "dp-" + System.currentTimeMillis() + "-"
                            + Math.abs((int) (System.nanoTime() % 10000L));
                }
                String requestId;
                if (intent.getStringExtra(EXTRA_REQUEST_ID) != null) {
                    requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
                } else {
                    requestId = "start-" + SystemClock.elapsedRealtime();
                }
                // Set before the accept check, so a start that is then refused as a duplicate also
                // replaces the data-plane id and pid shown to the reporter.
                activeDataPlaneId = dataPlaneId;
                activeProcessPid = android.os.Process.myPid();
                VpnEventReporter.updateDataPlane(activeDataPlaneId, activeProcessPid, -1L, dartTunnelGen);
                // Accepted only when there is no connected session, no start in progress and no
                // descriptor. Otherwise the duplicate is answered ALREADY_ACTIVE_IN_SERVICE, and
                // the running session is left untouched.
                if (!startupCompleted && !startInProgress.get() && tunFd == null) {
                    // startInProgress is known false here, so busy can only mean a cleanup, a stop
                    // or a switch.
                    if (isLifecycleBusy()) {
                        Log.w("LinkXvpn", "lifecycle_busy_start_rejected status=" + getStatusSnapshot());
                        VpnEventReporter.reportStartFailed(requestId, "LIFECYCLE_BUSY",
                                "VPN 正在停止或清理中，请稍后重试");
                        return START_NOT_STICKY;
                    }
                    // Taken before any other state is set. Threads of this start carry this
                    // number, and every older thread fails isActiveGeneration from this point on.
                    long generation = lifecycleGeneration.incrementAndGet();
                    startInProgress.set(true);
                    // Resets the per-start flags, so outcomes and cleanup from a previous session
                    // no longer apply to this one.
                    manualStopRequested = false;
                    serviceRunning = true;
                    startupCompleted = false;
                    terminalStatusReported = false;
                    cleanupCompletedForStop = false;
                    cleanupAlreadyCompleted = false;
                    activeStartRequestId = requestId;
                    activeStartGeneration = generation;
                    VpnEventReporter.updateDataPlane(
                            activeDataPlaneId, activeProcessPid, activeStartGeneration, dartTunnelGen);
                    Log.i("LinkXvpn", "start_generation generation=" + generation
                            + " dataPlaneId=" + activeDataPlaneId
                            + " processPid=" + activeProcessPid
                            + " nodeTag=" + (nodeTag != null ? nodeTag : "")
                            + " dartTunnelGen=" + dartTunnelGen);
                    Log.i("LinkXvpn", "onStartCommand: starting VPN dartTunnelGen=" + dartTunnelGen);
                    // Enters the foreground before queuing the work, because a service launched
                    // through a foreground-service start has to call startForeground shortly after
                    // it starts.
                    startForeground(NOTIFICATION_ID, createNotification(remark));
                    vpnExecutor.execute(() -> runVpn(config, killSwitch, nodeTag, dartTunnelGen, generation));
                    return START_STICKY;
                }
                Log.w("LinkXvpn", "start_rejected_already_active_in_service dataPlaneId="
                        + activeDataPlaneId + " processPid=" + activeProcessPid
                        + " status=" + getStatusSnapshot());
                VpnEventReporter.reportStartFailed(requestId, "ALREADY_ACTIVE_IN_SERVICE",
                        "VPN 数据面已在服务内运行，拒绝重复启动");
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the executor after a stop. It does the fast teardown, records the finish time for
     * the next start's settle wait, reports stop complete, stops the service if no newer command
     * has arrived, and schedules the process to kill itself 100 ms later. It passes
     * cleanupDirty=false, since this path runs no verification.
     */
    private void completeFastStop(String requestId, int startId) {
        fastCleanupForProcessExit(requestId);
        cleanupCompletedForStop = true;
        lastStopCompletedAtMs = SystemClock.elapsedRealtime();
        Log.i("LinkXvpn", "stopTunnel_fast_cleanup_complete requestId=" + requestId
                + " status=" + getStatusSnapshot());
        Log.i("LinkXvpn", "process_exit_fast_path cleanupDirty=false requestId=" + requestId
                + " status=" + getStatusSnapshot());
        VpnEventReporter.reportStopComplete(requestId, getStatusSnapshot());
        stopSelfResult(startId);
        scheduleProcessExitAfterStop(false);
    }

    /**
     * Releases resources in the order descriptor, tun2socks, Xray. Each failure is only logged, so
     * the later steps still run. It then forces every flag to idle without joining the tun2socks
     * thread, and a thread still alive is left for the process exit to end. killXray still waits
     * for the core to exit and for its ports.
     */
    private void fastCleanupForProcessExit(String requestId) {
        Log.i("LinkXvpn", "cleanup_background_begin mode=fast requestId=" + requestId
                + " status=" + getStatusSnapshot());
        // Holds the same monitor that runVpn takes around establish, and that the cleanup paths
        // take, so the descriptor is not created or closed twice concurrently.
        synchronized (this) {
            try {
                // Closes the descriptor before stopping tun2socks, unlike
                // stopNativeResourcesLocked, which stops tun2socks first and closes the descriptor
                // last.
                closeTunFdLocked("fast_disconnect", requestId);
            } catch (Throwable e) {
                Log.w("LinkXvpn", "fast_disconnect_close_tun_failed requestId="
                        + requestId, e);
            }
            try {
                Tun2Socks.stopTun2Socks();
                Log.i("LinkXvpn", "tun2socks_stop_called reason=fast_disconnect requestId="
                        + requestId);
            } catch (Throwable e) {
                Log.w("LinkXvpn", "tun2socks_stop_failed reason=fast_disconnect requestId="
                        + requestId, e);
            }
            try {
                killXray();
                Log.i("LinkXvpn", "xray_killed reason=fast_disconnect requestId=" + requestId);
            } catch (Throwable e) {
                Log.w("LinkXvpn", "xray_kill_failed reason=fast_disconnect requestId="
                        + requestId, e);
            }
            tun2socksInitialized = false;
            tun2socksRunning.set(false);
            tun2socksStopped.set(true);
            tun2socksStopInProgress.set(false);
            tun2socksCleanupDirty.set(false);
            // A finished thread is dropped. A live one stays referenced, so isServiceActive keeps
            // reporting activity until the process is killed.
            Thread thread = tun2socksThread;
            boolean dead = thread == null || !thread.isAlive();
            tun2socksThreadConfirmedDead.set(dead);
            lastTun2SocksJoinAlive = false;
            if (dead) {
                tun2socksThread = null;
            } else {
                Log.w("LinkXvpn", "fast_disconnect_thread_left_for_process_exit requestId="
                        + requestId + " thread=" + thread.getName());
            }
            vpnExecDirectory = null;
            vpnXrayBinary = null;
            serviceRunning = false;
            startupCompleted = false;
            switchInProgress = false;
            expectedXrayRestart = false;
            nativeWarmSwitchCount = 0;
            startInProgress.set(false);
            stopInProgress.set(false);
            cleanupInProgress.set(false);
            // cleanupAlreadyCompleted makes any later cleanup call, such as from onDestroy or a
            // late runVpn checkpoint, return at once.
            lastCleanupVerified = true;
            cleanupAlreadyCompleted = true;
        }
        Log.i("LinkXvpn", "cleanup_background_abort_and_kill mode=fast requestId=" + requestId
                + " status=" + getStatusSnapshot());
    }

    /**
     * Default tags for the log lines.
     */
    private void cleanup() {
        cleanup("legacy", "unknown");
    }

    /**
     * Callers hold the monitor. The field is nulled in finally, so a close that throws still
     * counts as closed for every tunFd == null check.
     */
    private void closeTunFdLocked(String reason, String requestId) {
        if (tunFd == null) {
            Log.i("LinkXvpn", "tun_fd_already_null reason=" + reason
                    + " requestId=" + requestId);
            return;
        }
        Log.i("LinkXvpn", "tun_fd_close_begin reason=" + reason
                + " requestId=" + requestId);
        try {
            tunFd.close();
            Log.i("LinkXvpn", "tun_fd_close_success reason=" + reason
                    + " requestId=" + requestId);
        } catch (Exception e) {
            Log.w("LinkXvpn", "tun_fd_close_failed reason=" + reason
                    + " requestId=" + requestId, e);
        } finally {
            tunFd = null;
        }
    }

    /**
     * Order A: stop tun2socks and join its thread, kill Xray and wait for its ports, close the
     * descriptor, forget the binary paths, then wait for the ports once more. It leaves
     * stopInProgress and cleanupInProgress set, and the caller clears them.
     */
    private void stopNativeResourcesLocked(String reason, String requestId) {
        // With stopInProgress and cleanupInProgress set, the tun2socks loop's exit is not reported
        // as a failure, and reportRuntimeErrorAndStop returns early while cleanupInProgress stays
        // set.
        startInProgress.set(false);
        switchInProgress = false;
        stopInProgress.set(true);
        cleanupInProgress.set(true);

        Log.i("LinkXvpn", "stop_order=A reason=" + reason
                + " requestId=" + requestId
                + " dataPlaneId=" + activeDataPlaneId
                + " processPid=" + activeProcessPid);
        safeStopTun2SocksLocked(reason, requestId);

        try {
            killXray();
            Log.i("LinkXvpn", "xray_killed reason=" + reason + " requestId=" + requestId);
        } catch (Throwable e) {
            Log.w("LinkXvpn", "xray_kill_failed reason=" + reason
                    + " requestId=" + requestId, e);
        }

        closeTunFdLocked(reason, requestId);
        vpnExecDirectory = null;
        vpnXrayBinary = null;
        waitForLocalPortsClosed(reason, requestId);
    }

    /**
     * Full, verified teardown that runs at most once per session. It returns at once, clearing
     * only stopInProgress, when a cleanup already completed or another is running. Otherwise it
     * stops native resources under the monitor, clears config state and the config file, resets
     * session flags, and polls verification for up to 20 rounds.
     */
    private void cleanup(String reason, String requestId) {
        Log.i("LinkXvpn", "cleanup_enter reason=" + reason
                + " requestId=" + requestId
                + " status=" + getStatusSnapshot());

        if (cleanupAlreadyCompleted) {
            stopInProgress.set(false);
            Log.i("LinkXvpn", "cleanup_skip_already_completed reason=" + reason
                    + " requestId=" + requestId
                    + " status=" + getStatusSnapshot());
            return;
        }
        // compareAndSet makes exactly one caller the owner. A concurrent caller returns without
        // waiting, so it can return before the resources are released.
        if (!cleanupInProgress.compareAndSet(false, true)) {
            stopInProgress.set(false);
            Log.i("LinkXvpn", "cleanup_skip_in_progress reason=" + reason
                    + " requestId=" + requestId);
            return;
        }
        Log.i("LinkXvpn", "cleanup_start reason=" + reason
                + " requestId=" + requestId
                + " cleanup_generation=" + activeStartGeneration
                + " status=" + getStatusSnapshot());

        boolean shouldCompleteCleanup = false;
        try {
            synchronized (this) {
                Log.i("LinkXvpn", "cleanup_stop_native_begin reason=" + reason
                        + " requestId=" + requestId);
                stopNativeResourcesLocked(reason, requestId);
            }

            lastAppliedConfig = null;
            pendingConnectConfig = null;
            pendingConnectNodeTag = null;
            try {
                // Deletes the config file, or truncates it to zero bytes when delete fails, so the
                // node config is not left on disk after the session.
                File cfg = new File(getFilesDir(), "xray_config.json");
                if (cfg.exists()) {
                    if (!cfg.delete()) {
                        try (FileOutputStream os = new FileOutputStream(cfg, false)) {
                            os.write(new byte[0]);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("LinkXvpn", "cleanup_config_file_clear_failed", e);
            }

            serviceRunning = false;
            startupCompleted = false;
            switchInProgress = false;
            expectedXrayRestart = false;
            nativeWarmSwitchCount = 0;
            startInProgress.set(false);
            Log.i("LinkXvpn", "cleanup_config_cleared requestId=" + requestId);
            logPortChecks("cleanup_complete");
            lastCleanupVerified = verifyCleanupComplete(reason, requestId);
            Log.i("LinkXvpn", (lastCleanupVerified
                            ? "stop_cleanup_verify"
                            : "stop_cleanup_dirty") + " reason=" + reason
                            + " requestId=" + requestId
                            + " dataPlaneId=" + activeDataPlaneId
                            + " processPid=" + activeProcessPid
                            + " status=" + getStatusSnapshot());
            shouldCompleteCleanup = true;
        } finally {
            // Marked complete only when the body finished without throwing. After an exception,
            // the next cleanup call runs again.
            if (shouldCompleteCleanup) {
                cleanupAlreadyCompleted = true;
            }
            cleanupInProgress.set(false);
            stopInProgress.set(false);
            Log.i("LinkXvpn", "cleanup_complete reason=" + reason
                    + " requestId=" + requestId
                    + " status=" + getStatusSnapshot());
        }
    }

    /**
     * Stops the native loop and joins its thread in two stages: 800 ms first, then, if the thread
     * is still alive, it closes the descriptor, interrupts and waits 1500 ms more. Results land in
     * the confirmed-dead, dirty and join-alive fields that verifyCleanupComplete reads. With no
     * sign that tun2socks ever started, it only marks everything stopped.
     */
    private void safeStopTun2SocksLocked(String reason, String requestId) {
        Thread thread = tun2socksThread;
        boolean hasSignal = tun2socksInitialized || tun2socksRunning.get() || thread != null;
        lastTun2SocksStopAttemptAtMs = SystemClock.elapsedRealtime();
        // Reset before the attempt, so these fields describe this stop only.
        tun2socksThreadConfirmedDead.set(false);
        tun2socksCleanupDirty.set(false);
        lastTun2SocksJoinAlive = false;

        if (!hasSignal) {
            tun2socksStopped.set(true);
            tun2socksInitialized = false;
            tun2socksRunning.set(false);
            tun2socksThreadConfirmedDead.set(true);
            Log.i("LinkXvpn", "tun2socks_stop_skip_not_running reason="
                    + reason + " requestId=" + requestId);
            return;
        }

        // A second overlapping stop returns without waiting, so its caller can still find the
        // thread alive.
        if (!tun2socksStopInProgress.compareAndSet(false, true)) {
            Log.i("LinkXvpn", "tun2socks_stop_skip_in_progress reason="
                    + reason + " requestId=" + requestId);
            return;
        }

        try {
            // stopTun2Socks is called only when not yet marked stopped and the loop was
            // initialised or running. A loop whose thread already marked it stopped is not stopped
            // again.
            boolean wasRunning = !tun2socksStopped.get() && (tun2socksInitialized || tun2socksRunning.get());
            tun2socksRunning.set(false);
            if (wasRunning) {
                Log.i("LinkXvpn", "tun2socks_stop_begin reason=" + reason
                        + " requestId=" + requestId);
                try {
                    Tun2Socks.stopTun2Socks();
                    Log.i("LinkXvpn", "tun2socks_stop_called reason=" + reason
                            + " requestId=" + requestId);
                } catch (Throwable e) {
                    Log.w("LinkXvpn", "tun2socks_stop_failed reason=" + reason
                            + " requestId=" + requestId, e);
                }
                tun2socksStopped.set(true);
            } else {
                Log.i("LinkXvpn", "tun2socks_stop_skip_not_running reason="
                        + reason + " requestId=" + requestId
                        + " stopped=" + tun2socksStopped.get());
            }
            tun2socksInitialized = false;

            if (thread == null) {
                tun2socksThreadConfirmedDead.set(true);
                return;
            }
            // A thread cannot join itself. This happens when the tun2socks thread runs cleanup
            // after its own loop returned before connect, so the stop is recorded as dirty with
            // the thread still counted alive.
            if (thread == Thread.currentThread()) {
                Log.i("LinkXvpn", "tun2socks_thread_joined reason=" + reason
                        + " requestId=" + requestId + " self=true");
                lastTun2SocksJoinAlive = true;
                tun2socksCleanupDirty.set(true);
                tun2socksThreadConfirmedDead.set(false);
                return;
            }

            Log.i("LinkXvpn", "tun2socks_thread_join_begin reason=" + reason
                    + " requestId=" + requestId + " waitMs=800");
            thread.join(800L);
            if (thread.isAlive()) {
                Log.e("LinkXvpn", "tun2socks_thread_still_alive_after_join reason="
                        + reason + " requestId=" + requestId
                        + " thread=" + thread.getName()
                        + " action=close_tun_fd");
                // Closing the descriptor under the loop is the fallback to make it return. Any
                // later closeTunFdLocked then finds the field null.
                closeTunFdLocked("tun2socks_force_break", requestId);
                thread.interrupt();
                Log.i("LinkXvpn", "tun2socks_thread_join_begin reason=" + reason
                        + " requestId=" + requestId + " waitMs=1500");
                thread.join(1500L);
            }

            boolean alive = thread.isAlive();
            Log.i("LinkXvpn", "tun2socks_thread_joined reason=" + reason
                    + " requestId=" + requestId + " alive=" + alive);
            if (alive) {
                lastTun2SocksJoinAlive = true;
                tun2socksCleanupDirty.set(true);
                tun2socksThreadConfirmedDead.set(false);
                Log.e("LinkXvpn", "tun2socks_thread_still_alive_after_join reason="
                        + reason + " requestId=" + requestId
                        + " thread=" + thread.getName());
            } else {
                lastTun2SocksJoinAlive = false;
                tun2socksCleanupDirty.set(false);
                tun2socksThreadConfirmedDead.set(true);
                tun2socksRunning.set(false);
                tun2socksStopped.set(true);
                // Drops the reference only if no newer thread has replaced it during the join.
                if (tun2socksThread == thread) {
                    tun2socksThread = null;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and records the stop as dirty, because the thread's
            // state is unknown.
            Thread.currentThread().interrupt();
            tun2socksCleanupDirty.set(true);
            tun2socksThreadConfirmedDead.set(false);
        } catch (Throwable e) {
            tun2socksCleanupDirty.set(true);
            tun2socksThreadConfirmedDead.set(false);
            Log.w("LinkXvpn", "tun2socks_join_failed reason=" + reason
                    + " requestId=" + requestId, e);
        } finally {
            tun2socksStopInProgress.set(false);
        }
    }

    /**
     * Uses legacy tags and ignores whether the ports closed.
     */
    private void killXray() {
        killXrayAndWait("legacy_kill", "unknown");
    }

    /**
     * Kills the current Xray process, waits for it to exit and nulls the field unless another
     * process has replaced it, then polls the three local ports until they close. It returns false
     * when interrupted during the wait or when the ports stay open. With no process, it still
     * checks the ports.
     */
    private boolean killXrayAndWait(String reason, String requestId) {
        Process proc = xrayProcess;
        if (proc != null) {
            try {
                AndroidCompat.killProcess(proc);
                try {
                    // Waits with no timeout, so this blocks until the killed process has exited.
                    proc.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.w("LinkXvpn", "xray_wait_interrupted reason="
                            + reason + " requestId=" + requestId);
                    return false;
                }
            } catch (Exception e) {
                Log.w("LinkXvpn", "xray_destroy_failed reason=" + reason
                        + " requestId=" + requestId, e);
            } finally {
                if (xrayProcess == proc) {
                    xrayProcess = null;
                }
            }
        }
        boolean portsClosed = waitForLocalPortsClosed(reason, requestId);
        Log.i("LinkXvpn", "[VpnDataPlane] xray_kill_complete reason=" + reason
                + " requestId=" + requestId
                + " portsClosed=" + portsClosed + " status=" + getStatusSnapshot());
        return portsClosed;
    }

    /**
     * Teardown for a failure after connect or during a switch. It marks the outcome sent, sends
     * runtime_error with a snapshot and an error status, runs full cleanup, then reports the
     * switch or start failure and the final status, reports stop complete, and schedules the
     * process exit, flagged dirty when verification failed.
     */
    private void reportRuntimeError(String requestId, String code, String message) {
        terminalStatusReported = true;
        Map<String, Object> snapshot = getStatusSnapshot();
        Bundle payload = VpnEventReporter.createBundle("runtime_error", null);
        payload.putString("requestId", requestId);
        payload.putString("code", code);
        payload.putString("message", message);
        if (snapshot != null) {
            // Copied into a HashMap because putSerializable needs a Serializable value and the
            // snapshot is declared as a Map.
            payload.putSerializable("snapshot", new HashMap<>(snapshot));
        }
        VpnEventReporter.sendBundle(payload);

        VpnEventReporter.sendStatus(
                "error", code, message,
                activeSwitchSessionId != null && !activeSwitchSessionId.isEmpty() ? activeSwitchSessionId : null,
                runVpnDartTunnelGen, getStatusSnapshot());
        cleanup("RUNTIME_ERROR", requestId);
        cleanupCompletedForStop = true;
        lastStopCompletedAtMs = SystemClock.elapsedRealtime();
        // A non-empty switch session means the failure hit a switch, so it is reported to that
        // session instead of to the start request.
        if (activeSwitchSessionId != null && !activeSwitchSessionId.isEmpty()) {
            VpnEventReporter.reportSwitchFailed(activeSwitchSessionId, code, message);
        } else if (activeStartRequestId != null && !activeStartRequestId.isEmpty()) {
            VpnEventReporter.reportStartFailed(activeStartRequestId, code, message);
        }
        // A verified cleanup ends in disconnected. A dirty one reports disconnecting with
        // STOP_CLEANUP_DIRTY, and the process exit scheduled below ends whatever is still running.
        if (lastCleanupVerified) {
            VpnEventReporter.sendStatus(
                    "disconnected", code, message, null, runVpnDartTunnelGen, getStatusSnapshot());
        } else {
            VpnEventReporter.sendStatus(
                    "disconnecting",
                    "STOP_CLEANUP_DIRTY",
                    "cleanup dirty, killing vpn process",
                    null,
                    runVpnDartTunnelGen,
                    getStatusSnapshot());
        }
        Log.i("LinkXvpn", "process_exiting cleanupDirty=" + !lastCleanupVerified
                + " requestId=" + requestId
                + " status=" + getStatusSnapshot());
        VpnEventReporter.reportStopComplete(requestId, getStatusSnapshot());
        stopSelf();
        scheduleProcessExitAfterStop(!lastCleanupVerified);
    }

    /**
     * Returns true as soon as SOCKS, mixed and HTTP all refuse. After 20 rounds it logs a new 80
     * ms check of each port and returns false. Interruption returns false with the flag restored.
     */
    private boolean waitForLocalPortsClosed(String phase, String requestId) {
        for (int i = 0; i < LOCAL_PORT_CLOSE_PROBE_MAX_ATTEMPTS; i++) {
            boolean socksOpen = isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
            boolean mixedOpen = isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
            boolean httpOpen = isLocalTcpPortOpen("127.0.0.1", HTTP_PROXY_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
            if (!socksOpen && !mixedOpen && !httpOpen) {
                Log.i("LinkXvpn", "[CleanupVerify] ports_closed phase=" + phase
                        + " requestId=" + requestId);
                return true;
            }
            try {
                Thread.sleep(LOCAL_INBOUND_PROBE_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Log.w("LinkXvpn", "[CleanupVerify] ports_still_open phase=" + phase
                + " requestId=" + requestId
                + " 10808=" + isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, 80)
                + " 10809=" + isLocalTcpPortOpen("127.0.0.1", HTTP_PROXY_PORT, 80)
                + " 2080=" + isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, 80));
        return false;
    }

    /**
     * Tears down anything left from an earlier session before a cold start. Unlike cleanup it does
     * not verify or touch the config file. It clears the stop and cleanup flags that
     * stopNativeResourcesLocked leaves set, and sets startInProgress again, which it clears.
     */
    private void resetNativeBeforeColdStart(String reason, String requestId) {
        Log.i("LinkXvpn", "runVpn_pre_start_reset_begin reason=" + reason
                + " requestId=" + requestId
                + " generation=" + activeStartGeneration
                + " status=" + getStatusSnapshot());
        synchronized (this) {
            stopNativeResourcesLocked(reason, requestId);
            // The cold start that called this is still in progress, so a second start stays
            // rejected while it settles. Set before the other flags are cleared.
            startInProgress.set(true);
            cleanupInProgress.set(false);
            stopInProgress.set(false);
        }
        Log.i("LinkXvpn", "runVpn_pre_start_reset_complete reason=" + reason
                + " requestId=" + requestId
                + " generation=" + activeStartGeneration
                + " status=" + getStatusSnapshot());
    }

    /**
     * Clean requires Xray gone, the descriptor null, tun2socks stopped and not running, its thread
     * dead, no stop in progress, no dirty mark, and all three ports refusing. It polls up to 20
     * times 120 ms apart, and each result is also stored in lastCleanupVerified.
     */
    private boolean verifyCleanupComplete(String reason, String requestId) {
        for (int i = 0; i < CLEANUP_VERIFY_MAX_ATTEMPTS; i++) {
            Process proc = xrayProcess;
            Thread tun2SocksThread = tun2socksThread;
            boolean xrayStopped = proc == null || !proc.isAlive();
            boolean tunClosed = tunFd == null;
            // A null reference counts as dead only when the last stop confirmed it. A live thread
            // that fast stop left behind keeps its reference and therefore fails this check.
            boolean threadDead = tun2SocksThread == null
                    ? tun2socksThreadConfirmedDead.get()
                    : !tun2SocksThread.isAlive();
            boolean threadNull = tun2SocksThread == null;
            boolean threadAlive = tun2SocksThread != null && tun2SocksThread.isAlive();
            boolean tun2Stopped = tun2socksStopped.get()
                    && !tun2socksRunning.get()
                    && threadDead
                    && !tun2socksStopInProgress.get()
                    && !tun2socksCleanupDirty.get();
            boolean portsClosed = !isLocalTcpPortOpen("127.0.0.1", SOCKS_PORT, LOCAL_INBOUND_PROBE_TCP_MS)
                    && !isLocalTcpPortOpen("127.0.0.1", MIXED_PORT, LOCAL_INBOUND_PROBE_TCP_MS)
                    && !isLocalTcpPortOpen("127.0.0.1", HTTP_PROXY_PORT, LOCAL_INBOUND_PROBE_TCP_MS);
            boolean ok = xrayStopped && tunClosed && tun2Stopped && portsClosed;
            Log.i("LinkXvpn", "verify_cleanup_detail reason=" + reason
                    + " requestId=" + requestId
                    + " attempt=" + i
                    + " ok=" + ok
                    + " xrayStopped=" + xrayStopped
                    + " tunClosed=" + tunClosed
                    + " tun2Stopped=" + tun2Stopped
                    + " tun2socksStopped=" + tun2socksStopped.get()
                    + " tun2socksRunning=" + tun2socksRunning.get()
                    + " tun2socksStopInProgress=" + tun2socksStopInProgress.get()
                    + " tun2socksThreadNull=" + threadNull
                    + " tun2socksThreadAlive=" + threadAlive
                    + " tun2socksThreadConfirmedDead=" + tun2socksThreadConfirmedDead.get()
                    + " tun2socksCleanupDirty=" + tun2socksCleanupDirty.get()
                    + " lastTun2SocksJoinAlive=" + lastTun2SocksJoinAlive
                    + " portsClosed=" + portsClosed
                    + " status=" + getStatusSnapshot());
            if (ok) {
                lastCleanupVerified = true;
                Log.i("LinkXvpn", "cleanup_verified_clean reason=" + reason
                        + " requestId=" + requestId);
                return true;
            }
            try {
                Thread.sleep(LOCAL_INBOUND_PROBE_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                lastCleanupVerified = false;
                return false;
            }
        }
        lastCleanupVerified = false;
        Log.e("LinkXvpn", "cleanup_dirty reason=" + reason
                + " requestId=" + requestId
                + " status=" + getStatusSnapshot());
        return false;
    }

    /**
     * Shallow mode passes once Xray is alive and SOCKS and mixed accept. Deep mode also needs the
     * descriptor, a running tun2socks with a live thread, and both remote probes. If both probes
     * time out, a deep round costs up to about 15 s (5 s SOCKS connect, plus 5 s connect and 5 s
     * read for HTTPS), so 45 rounds can take over 11 minutes.
     */
    private boolean waitForLocalProxyReady(String phase, String sessionId, boolean deep) {
        for (int i = 0; i < LOCAL_INBOUND_PROBE_MAX_ATTEMPTS; i++) {
            // Gives up at once on a stop or cleanup, because the data plane is being torn down.
            if (manualStopRequested || cleanupInProgress.get() || stopInProgress.get()) {
                return false;
            }
            DataPlaneProbe basic = captureDataPlaneProbe(false);
            if (basic.xrayAlive && basic.socksOpen && basic.mixedOpen) {
                if (!deep) {
                    logDataPlaneProbe(phase + "_local_ready", sessionId, basic);
                    return true;
                }
                DataPlaneProbe full = captureDataPlaneProbe(true);
                logDataPlaneProbe(phase + "_full_probe", sessionId, full);
                if (full.xrayAlive && full.socksOpen && full.mixedOpen
                        && full.tunFdPresent && full.tun2socksRunning
                        && full.tun2socksThreadAlive
                        && full.dnsProbeOk && full.httpsProbeOk) {
                    return true;
                }
            }
            try {
                Thread.sleep(LOCAL_INBOUND_PROBE_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A final probe is logged with wait_timeout as its error, so the log shows the state at
        // the moment the wait gave up.
        DataPlaneProbe probe = captureDataPlaneProbe(deep);
        probe.error = "wait_timeout";
        logDataPlaneProbe(phase + "_timeout", sessionId, probe);
        return false;
    }

    /**
     * Returns true only if at least one check ran and the descriptor, the running flag and a live
     * thread held at every 100 ms check until the 700 ms deadline. A stop, a stale generation or
     * an outcome already sent fails at once.
     */
    private boolean waitTun2SocksStable(String phase, long generation) {
        long deadline = SystemClock.elapsedRealtime() + TUN2SOCKS_STABILITY_WINDOW_MS;
        Log.i("LinkXvpn", "tun2socks_stability_begin phase=" + phase
                + " generation=" + generation
                + " status=" + getStatusSnapshot());
        boolean stable = false;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (manualStopRequested || terminalStatusReported || !isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "tun2socks_stability_failed phase=" + phase
                        + " generation=" + generation
                        + " reason=cancelled_or_stale status=" + getStatusSnapshot());
                return false;
            }
            Thread thread = tun2socksThread;
            boolean tunOk = tunFd != null;
            boolean runningOk = tun2socksRunning.get();
            boolean threadOk = thread != null && thread.isAlive();
            if (!tunOk || !runningOk || !threadOk) {
                Log.w("LinkXvpn", "tun2socks_stability_failed phase=" + phase
                        + " generation=" + generation
                        + " tunReady=" + tunOk
                        + " running=" + runningOk
                        + " threadAlive=" + threadOk + " status=" + getStatusSnapshot());
                return false;
            }
            stable = true;
            try {
                Thread.sleep(TUN2SOCKS_STABILITY_STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w("LinkXvpn", "tun2socks_stability_failed phase=" + phase
                        + " generation=" + generation + " reason=interrupted");
                return false;
            }
        }
        Log.i("LinkXvpn", "tun2socks_stable phase=" + phase
                + " generation=" + generation
                + " ready=" + stable
                + " status=" + getStatusSnapshot());
        return stable;
    }

    private void reportConnectedOnce(String message) {
        reportConnectedOnce(message, activeStartGeneration);
    }

    /**
     * Sends connected at most once per start. It is skipped when already connected, when the
     * generation is stale or when the cold epoch moved. It sets startupCompleted and clears
     * startInProgress before reporting, promotes the pending config for warm-switch rollback,
     * answers the start request, then schedules the one-second recheck.
     */
    private void reportConnectedOnce(String message, long generation) {
        if (startupCompleted) {
            return;
        }
        if (!isActiveGeneration(generation)) {
            Log.w("LinkXvpn", "skip reportConnectedOnce: stale generation current="
                    + lifecycleGeneration.get() + " captured=" + generation);
            return;
        }
        if (isColdVpnStale()) {
            Log.w("LinkXvpn", "skip reportConnectedOnce: stale cold epoch");
            return;
        }
        startupCompleted = true;
        startInProgress.set(false);
        if (pendingConnectConfig != null) {
            lastAppliedConfig = pendingConnectConfig;
            Log.i("LinkXvpn", "[ColdConnect] lastAppliedConfigSha=" + sha256PrefixUtf8(lastAppliedConfig));
        }
        Log.i("LinkXvpn", "startTunnel_success status=" + getStatusSnapshot());
        String requestId = activeStartRequestId;
        Bundle bundle = VpnEventReporter.createBundle("request_success", "start");
        bundle.putString("requestId", requestId);
        VpnEventReporter.sendBundle(bundle);
        // Echoes the caller's tunnel generation when one was given; otherwise -1 is sent.
        if (runVpnDartTunnelGen >= 0) {
            VpnEventReporter.sendStatus(
                    "connected", null, message, null, runVpnDartTunnelGen, getStatusSnapshot());
        } else {
            VpnEventReporter.sendStatus(
                    "connected", null, message, null, -1L, getStatusSnapshot());
        }
        Log.i("LinkXvpn", "native_status_after_connected generation=" + generation
                + " status=" + getStatusSnapshot());
        scheduleConnectedNativeRecheck(generation);
    }

    /**
     * Runs a ServiceLongTask for this service and generation on a new daemon thread named
     * native-recheck.
     */
    private void scheduleConnectedNativeRecheck(long generation) {
        Thread t = new Thread(
                new ServiceLongTask(this, generation, 2),
                "native-recheck");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One second after connected, it probes the ports and native state again. A failure while
     * still connected, current and not stopped becomes a NATIVE_RECHECK_FAILED runtime teardown.
     * Other exceptions are only logged.
     */
    private void runConnectedNativeRecheck(long generation) {
        try {
            Thread.sleep(CONNECTED_NATIVE_RECHECK_DELAY_MS);
            if (isActiveGeneration(generation) && !manualStopRequested) {
                boolean ready = isNativeConnectedStateReady("native_status_delayed_recheck", generation);
                Log.i("LinkXvpn", "native_status_delayed_recheck generation=" + generation
                        + " ok=" + ready
                        + " status=" + getStatusSnapshot());
                if (!ready && !manualStopRequested && startupCompleted) {
                    reportRuntimeErrorAndStop("NATIVE_RECHECK_FAILED",
                            "VPN 流量转发状态异常，请重新连接");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            Log.w("LinkXvpn", "native_status_delayed_recheck_failed", e);
        }
    }

    /**
     * The pid method is looked up by reflection; if it is missing or the call fails, the log shows
     * n/a.
     */
    private void logXrayPid(String tag, Process process) {
        long pid = -1;
        if (process != null) {
            try {
                java.lang.reflect.Method pidMethod = Process.class.getMethod("pid");
                pid = (Long) pidMethod.invoke(process);
            } catch (Throwable ignored) {
                pid = -1L;
            }
        }
        Log.i("LinkXvpn", tag + " pid=" + (pid >= 0 ? Long.toString(pid) : "n/a"));
    }

    private void scheduleProcessExitAfterStop() {
        scheduleProcessExitAfterStop(!lastCleanupVerified);
    }

    /**
     * Posts a kill of this very process to the main looper 100 ms later, which ends every thread
     * still running, including a tun2socks thread left alive. The flag only appears in the log
     * lines.
     */
    private void scheduleProcessExitAfterStop(boolean cleanupDirty) {
        Log.i("LinkXvpn", "vpn_process_kill_scheduled cleanupDirty="
                + cleanupDirty + " delayMs=" + PROCESS_EXIT_AFTER_STOP_MS
                + " pid=" + android.os.Process.myPid());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Log.i("LinkXvpn", "vpn_process_kill_now cleanupDirty="
                    + cleanupDirty + " pid=" + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }, PROCESS_EXIT_AFTER_STOP_MS);
    }

    /**
     * The boolean form of stopForeground; true removes the notification.
     */
    private void stopForegroundRemovePreApi24() {
        stopForeground(true);
    }

    /**
     * Thread body for the hard switch, with the same blocking tun2socks call as runTun2Socks on
     * the existing descriptor. When the loop returns while no stop, cleanup or switch runs and the
     * generation is current, a connected session is torn down as a runtime error. Before connect,
     * nothing is reported.
     */
    private void startTun2SocksOnExistingTunBody(String sessionId, long generation) {
        boolean ok = false;
        boolean crashed = false;
        try {
            ok = Tun2Socks.startTun2Socks(
                    LogLevel.INFO,
                    tunFd,
                    TUN_MTU,
                    "127.0.0.1",
                    SOCKS_PORT,
                    TUN2SOCKS_NETIF_IPV4,
                    null,
                    TUN_NETMASK,
                    true,
                    new ArrayList<>()
            );
            Log.i("LinkXvpn", "[WarmSwitch] hard tun2socks_return ok=" + ok
                    + " sessionId=" + sessionId
                    + " status=" + getStatusSnapshot());
        } catch (Throwable e) {
            crashed = true;
            Log.e("LinkXvpn", "[WarmSwitch] hard tun2socks_crashed sessionId="
                    + sessionId, e);
        } finally {
            tun2socksRunning.set(false);
            // Only the thread still registered marks tun2socks as stopped, so an old thread that
            // ends after a replacement started cannot mark the new loop stopped.
            if (tun2socksThread == Thread.currentThread()) {
                tun2socksStopped.set(true);
            }
            if (!manualStopRequested && !stopInProgress.get() && !cleanupInProgress.get()
                    && !switchInProgress && isActiveGeneration(generation)) {
                Log.e("LinkXvpn", "[WarmSwitch] hard tun2socks_exited sessionId="
                        + sessionId + " ok=" + ok
                        + " crashed=" + crashed
                        + " startupCompleted=" + startupCompleted
                        + " status=" + getStatusSnapshot());
                if (startupCompleted) {
                    reportRuntimeErrorAndStop("TUN2SOCKS_EXITED_AFTER_HARD_SWITCH",
                            "VPN 流量转发已停止，请重新连接");
                }
            }
        }
    }

    /**
     * Initialises tun2socks again and starts a new loop thread on the descriptor that is already
     * established, leaving the VPN interface in place. It returns false without a descriptor or
     * when initialize throws, and otherwise returns whether the thread is alive right after start.
     */
    private boolean startTun2SocksOnExistingTun(String sessionId) {
        if (tunFd == null) {
            return false;
        }
        try {
            Tun2Socks.initialize(this);
            tun2socksInitialized = true;
            tun2socksStopped.set(false);
        } catch (Throwable e) {
            Log.e("LinkXvpn", "[WarmSwitch] hard tun2socks init failed sessionId="
                    + sessionId, e);
            return false;
        }
        tun2socksRunning.set(true);
        // Captured now, so the thread later compares its exit against the generation that was
        // current when it started.
        final long generation = activeStartGeneration;
        tun2socksThread = new Thread(
                () -> startTun2SocksOnExistingTunBody(sessionId, generation),
                "tun2socks-hard-warm");
        tun2socksThread.start();
        Log.i("LinkXvpn", "[WarmSwitch] hard tun2socks_started sessionId="
                + sessionId + " alive=" + tun2socksThread.isAlive()
                + " status=" + getStatusSnapshot());
        return tun2socksThread.isAlive();
    }

    /**
     * Starts Xray from the saved binary and exec directory, sets the asset location under both
     * environment spellings and merges stdout with stderr. It adds log and exit-watch threads and
     * returns whether the process is still alive 1.5 s later. If runVpn's paths were cleared, the
     * NullPointerException is caught and false is returned.
     */
    private boolean restartXrayProcess(File configFile, String sessionId) {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    vpnXrayBinary.getAbsolutePath(),
                    "run",
                    "-config",
                    configFile.getAbsolutePath()
            );
            pb.directory(vpnExecDirectory);
            pb.environment().put("XRAY_LOCATION_ASSET", vpnExecDirectory.getAbsolutePath());
            pb.environment().put("xray.location.asset", vpnExecDirectory.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process process = pb.start();
            xrayProcess = process;
            logXrayPid("[WarmSwitch] core_start sessionId=" + sessionId, process);
            Thread logThread = new Thread(new ProcessTask(process, 1), "xray-warm-log");
            logThread.setDaemon(true);
            logThread.start();
            Thread watchThread = new Thread(new CallbackTask(this, process, sessionId, 0), "xray-warm-watch");
            watchThread.setDaemon(true);
            watchThread.start();
            Thread.sleep(1500L);
            return process != null && process.isAlive();
        } catch (Exception e) {
            Log.e("LinkXvpn", "restartXrayProcess failed", e);
            return false;
        }
    }

    /**
     * The stronger restart path: stop tun2socks, kill Xray and wait for its ports, start Xray with
     * configFile, start a new tun2socks on the existing descriptor, then require deep readiness
     * and 700 ms of stability. Each failed step returns false at once and leaves whatever it had
     * stopped stopped.
     */
    private boolean performHardWarmSwitch(File configFile, String sessionId) {
        if (tunFd == null) {
            Log.w("LinkXvpn", "[WarmSwitch] hard skipped without tunFd sessionId="
                    + sessionId);
            return false;
        }
        Log.w("LinkXvpn", "[WarmSwitch] hard_begin sessionId=" + sessionId
                + " status=" + getStatusSnapshot());
        synchronized (this) {
            safeStopTun2SocksLocked("hard_warm_switch", sessionId);
        }
        if (!killXrayAndWait("hard_warm_switch", sessionId)) {
            return false;
        }
        if (!restartXrayProcess(configFile, sessionId)) {
            return false;
        }
        if (!startTun2SocksOnExistingTun(sessionId)) {
            return false;
        }
        boolean ready = waitForLocalProxyReady("hard_warm_switch", sessionId, true)
                && waitTun2SocksStable("hard_warm_switch", activeStartGeneration);
        Log.i("LinkXvpn", "[WarmSwitch] hard_complete sessionId=" + sessionId
                + " ready=" + ready + " status=" + getStatusSnapshot());
        return ready;
    }

    /**
     * Overwrites targetFile with the asset on every call. Any failure, including a missing asset,
     * returns false.
     */
    private boolean copyAsset(String assetPath, File targetFile) {
        try {
            InputStream is = getAssets().open(assetPath);
            try (OutputStream os = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Used only to read the written config back so its hash can be logged.
     */
    private static String readAllUtf8(File file) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Hashes with SHA-256 and returns the first 8 digest bytes as 16 lowercase hex characters;
     * null gives an empty string. Example: a digest beginning 0x0a, 0xff yields "0aff…", since
     * %02x zero-pads each byte and prints a negative byte as its unsigned value.
     */
    private static String sha256PrefixUtf8(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8 && i < hash.length; i++) {
                out.append(String.format("%02x", hash[i]));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sleeps out the rest of the 600 ms window after the last finished stop. Example: a stop
     * finished 250 ms ago, so it sleeps 350 ms. It returns at once when no stop has finished yet,
     * when 600 ms or more have passed, or when the elapsed value is negative.
     */
    private void waitAfterRecentStopIfNeeded(long generation) throws InterruptedException {
        long lastStop = lastStopCompletedAtMs;
        if (lastStop <= 0L) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - lastStop;
        if (elapsed < 0L || elapsed >= ANDROID_VPN_STOP_START_SETTLE_MS) {
            return;
        }
        long waitMs = ANDROID_VPN_STOP_START_SETTLE_MS - elapsed;
        Log.i("LinkXvpn", "android_vpn_settle_wait generation="
                + generation + " elapsed=" + elapsed
                + " wait=" + waitMs + " status=" + getStatusSnapshot());
        Thread.sleep(waitMs);
    }

    /**
     * Cold start on the executor. It settles after a recent stop, resets leftovers, re-arms
     * session flags, copies assets and checks the binary, writes and tests the config, starts Xray
     * and allows it 1.5 s, establishes the TUN interface, starts tun2socks and queues the inbound
     * wait. A stale generation reports SUPERSEDED without cleanup, since a newer start owns the
     * state.
     */
    private void runVpn(String config, boolean killSwitch, String nodeTag, long dartTunnelGen, long generation) {
        try {
            Log.i("LinkXvpn", "runVpn_start_enter generation=" + generation
                    + " nodeTag=" + (nodeTag != null ? nodeTag : "")
                    + " configHash=" + sha256PrefixUtf8(config));

            // Captured before the settle wait and the reset, so a disconnect during either makes
            // this start stale.
            runVpnCapturedColdEpoch = vpnColdSupersedeEpoch.get();
            // Both this wait and the reset below can block for a while; a stop arriving meanwhile
            // bumps the epoch that was just captured.
            waitAfterRecentStopIfNeeded(generation);
            // Releases anything this instance still holds from a previous session. Each of its
            // port waits can take about 2.4 s when the ports stay open.
            resetNativeBeforeColdStart("runVpn_pre_start", "cold-start");
            // Interruptible like the settle wait. An interrupt lands in the handler below, which
            // reports CANCELLED when a stop caused it.
            Thread.sleep(COLD_START_RESET_SETTLE_MS);
            // Set again for this start, in case a revoke's cleanup cleared it during the settle.
            startInProgress.set(true);
            // Re-arms the flags that the reset cleared. manualStopRequested is cleared here as
            // well, so a stop that arrived earlier is caught by the epoch check further on
            // instead.
            serviceRunning = true;
            manualStopRequested = false;
            switchInProgress = false;
            expectedXrayRestart = false;
            nativeWarmSwitchCount = 0;
            lastCleanupVerified = true;
            startupCompleted = false;
            terminalStatusReported = false;
            runVpnDartTunnelGen = dartTunnelGen;
            pendingConnectConfig = config;
            pendingConnectNodeTag = nodeTag;
            Log.i("LinkXvpn", "runVpn_state_after_pre_reset generation=" + generation
                    + " nodeTag=" + (nodeTag != null ? nodeTag : "")
                    + " configHash=" + sha256PrefixUtf8(config)
                    + " status=" + getStatusSnapshot());

            // First generation check after the reset. Nothing has been built yet, so no teardown
            // is needed.
            if (!isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "abort runVpn before resources: stale generation current="
                        + lifecycleGeneration.get() + " captured=" + generation);
                completeTunnelStartSupersededIfNeeded();
                return;
            }

            Log.i("LinkXvpn", "[Reconnect] pendingNodeTag="
                    + (nodeTag != null ? nodeTag : "")
                    + " dartTunnelGen=" + dartTunnelGen
                    + " coldEpochSnap=" + runVpnCapturedColdEpoch);

            logPortChecks("runVpn_start");

            Log.i("LinkXvpn", "runVpn: ABI=" + android.os.Build.SUPPORTED_ABIS[0]);
            File execDir = getDir("xray_exec", Context.MODE_PRIVATE);
            File geoipFile = new File(execDir, "geoip.dat");
            if (!copyAsset(ASSET_PREFIX + "geoip.dat", geoipFile)) {
                Log.e("LinkXvpn", "geoip.dat not found");
                reportStartupError("ASSET_NOT_FOUND", "geoip.dat 缺失，请重新安装客户端");
                stopSelf();
                return;
            }
            File geositeFile = new File(execDir, "geosite.dat");
            if (!copyAsset(ASSET_PREFIX + "geosite.dat", geositeFile)) {
                Log.e("LinkXvpn", "geosite.dat not found");
                reportStartupError("ASSET_NOT_FOUND", "geosite.dat 缺失，请重新安装客户端");
                stopSelf();
                return;
            }

            String nativeLibDir = getApplicationInfo().nativeLibraryDir;
            File xrayBin = new File(nativeLibDir, "libxray.so");
            // The core runs from the app's native library directory. A missing or non-executable
            // file aborts with XRAY_NOT_FOUND before the config is written.
            if (!xrayBin.exists() || !xrayBin.canExecute()) {
                Log.e("LinkXvpn", "libxray.so not found or not executable: " + xrayBin.getAbsolutePath());
                reportStartupError("XRAY_NOT_FOUND", "Xray 核心缺失，请重新安装客户端");
                stopSelf();
                return;
            }

            vpnExecDirectory = execDir;
            vpnXrayBinary = xrayBin;

            // Checked again before the config file is overwritten, so a replaced start does not
            // overwrite the config written by the newer one.
            if (!isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "abort runVpn before write: stale generation current="
                        + lifecycleGeneration.get() + " captured=" + generation);
                completeTunnelStartSupersededIfNeeded();
                return;
            }

            File configFile = new File(getFilesDir(), "xray_config.json");
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(config.getBytes());
            }
            try {
                String writtenConfig = readAllUtf8(configFile);
                Log.i("LinkXvpn", "[runVpn] writtenConfigHash="
                        + sha256PrefixUtf8(writtenConfig)
                        + " dartTunnelGen=" + dartTunnelGen);
            } catch (Exception e) {
                Log.w("LinkXvpn", "[runVpn] readback config for hash failed", e);
            }

            // xray -test
            if (isColdVpnStale()) {
                Log.w("LinkXvpn", "abort runVpn after write: stale cold epoch");
                cleanup();
                completeTunnelStartSupersededIfNeeded();
                stopSelf();
                return;
            }
            // The test run's merged output is read to the end before waitFor, so the child cannot
            // stall on a full output pipe. A non-zero exit aborts with XRAY_TEST_FAILED, and no
            // core is running at that point.
            ProcessBuilder testPb = new ProcessBuilder(xrayBin.getAbsolutePath(), "run", "-config", configFile.getAbsolutePath(), "-test");
            testPb.directory(execDir);
            testPb.environment().put("XRAY_LOCATION_ASSET", execDir.getAbsolutePath());
            testPb.environment().put("xray.location.asset", execDir.getAbsolutePath());
            testPb.redirectErrorStream(true);
            Process testProcess = testPb.start();
            StringBuilder testOutput = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(testProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    testOutput.append(line).append("\n");
                    Log.i("LinkXvpn", "xray-test: " + line);
                }
            }
            int testExitCode = testProcess.waitFor();
            if (testExitCode != 0) {
                Log.e("LinkXvpn", "xray -test failed, exitCode=" + testExitCode + " output=" + testOutput);
                reportStartupError("XRAY_TEST_FAILED", "节点配置校验失败，请切换节点后重试");
                stopSelf();
                return;
            }

            // The test can take a while, so stop and generation are checked again before the real
            // core starts.
            if (abortRunVpnIfStopped("after_xray_test")) {
                return;
            }

            if (!isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "abort runVpn before xray start: stale generation current="
                        + lifecycleGeneration.get() + " captured=" + generation);
                completeTunnelStartSupersededIfNeeded();
                return;
            }

            // 启动 xray
            ProcessBuilder pb = new ProcessBuilder(xrayBin.getAbsolutePath(), "run", "-config", configFile.getAbsolutePath());
            pb.directory(execDir);
            pb.environment().put("XRAY_LOCATION_ASSET", execDir.getAbsolutePath());
            pb.environment().put("xray.location.asset", execDir.getAbsolutePath());
            pb.redirectErrorStream(true);
            // The real core starts here. From this point the abort paths release it through
            // cleanup or killXray, and the alive check below handles a core that has already
            // exited.
            Process process = pb.start();
            xrayProcess = process;
            logXrayPid("[CoreStart]", process);

            Thread logThread = new Thread(new ProcessTask(process, 0), "xray-log");
            logThread.setDaemon(true);
            logThread.start();

            // The exit watcher reports only once startupCompleted is set, so an exit during
            // startup is caught by the alive check after the 1.5 s sleep instead.
            Thread watchThread = new Thread(() -> waitXrayExit(process), "xray-watch");
            watchThread.setDaemon(true);
            watchThread.start();

            Thread.sleep(1500L);

            if (abortRunVpnIfStopped("after_xray_warmup_sleep")) {
                return;
            }

            Process runningProcess = xrayProcess;
            // A core that is gone or already exited after the warm-up is reported as PROCESS_ERROR
            // with its exit code, or -1 when there is none.
            if (runningProcess == null || !runningProcess.isAlive()) {
                int exitCode = -1;
                try {
                    if (runningProcess != null) {
                        exitCode = runningProcess.exitValue();
                    }
                } catch (Exception ignored) {
                }
                Log.e("LinkXvpn", "Xray process exited before TUN establish, exitCode=" + exitCode
                        + " xrayPath=" + xrayBin.getAbsolutePath()
                        + " execDir=" + execDir.getAbsolutePath());
                reportStartupError("PROCESS_ERROR", "Xray 启动失败，请检查节点或核心版本");
                stopSelf();
                return;
            }

            if (abortRunVpnIfStopped("before_tun_builder")) {
                return;
            }

            if (!isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "abort runVpn before tun builder: stale generation current="
                        + lifecycleGeneration.get() + " captured=" + generation);
                completeTunnelStartSupersededIfNeeded();
                return;
            }

            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("LinkXVPN")
                    .setMtu(TUN_MTU)
                    .addAddress(TUN_INTERFACE_IPV4, 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("8.8.8.8")
                    .addDnsServer("1.1.1.1");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                builder.allowFamily(OsConstants.AF_INET);
            }
            try {
                // Declares the currently active network as the underlying one. Any failure only
                // skips this step.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network activeNet = cm.getActiveNetwork();
                    if (activeNet != null) {
                        builder.setUnderlyingNetworks(new Network[]{activeNet});
                    }
                }
            } catch (Exception e) {
                Log.w("LinkXvpn", "setUnderlyingNetworks skipped", e);
            }
            try {
                // Excludes the app's own package from the VPN, so its own traffic, including the
                // Xray process it started, bypasses the tunnel instead of looping back into it.
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception e) {
                Log.w("LinkXvpn", "addDisallowedApplication failed", e);
            }

            ParcelFileDescriptor descriptor;
            // The check and establish share the monitor that the cleanup paths take, so a teardown
            // either runs before this and is seen here, or runs after it and finds the descriptor
            // to close.
            synchronized (this) {
                if (manualStopRequested || !isActiveGeneration(generation)) {
                    Log.i("LinkXvpn", "skip establish: manualStopRequested before TUN");
                    killXray();
                    stopSelf();
                    return;
                }
                // establish returns null when the app is not prepared for VPN, for example after
                // permission was withdrawn. That case is reported as TUN_ESTABLISH_FAILED below.
                descriptor = tunFd = builder.establish();
            }
            if (descriptor == null) {
                Log.e("LinkXvpn", "TUN establish failed");
                killXray();
                reportStartupError("TUN_ESTABLISH_FAILED", "VPN 隧道建立失败，请重新授权或重试");
                stopSelf();
                return;
            }

            // A stop may have arrived while establish ran, so the descriptor just obtained is torn
            // down at once.
            if (manualStopRequested) {
                Log.i("LinkXvpn", "abort after establish: user disconnected during TUN");
                cleanup();
                stopSelf();
                return;
            }
            if (!isActiveGeneration(generation)) {
                Log.w("LinkXvpn", "abort after establish: stale generation current="
                        + lifecycleGeneration.get() + " captured=" + generation);
                cleanup();
                completeTunnelStartSupersededIfNeeded();
                stopSelf();
                return;
            }

            // Only UnsatisfiedLinkError is handled here, reported as TUN2SOCKS_LOAD_FAILED after
            // cleanup.
            try {
                Tun2Socks.initialize(this);
                tun2socksInitialized = true;
                tun2socksStopped.set(false);
            } catch (UnsatisfiedLinkError e) {
                Log.e("LinkXvpn", "tun2socks native lib load failed", e);
                cleanup();
                reportStartupError("TUN2SOCKS_LOAD_FAILED", "tun2socks 组件加载失败");
                stopSelf();
                return;
            }

            // Set before the thread starts, so the readiness checks that need both conditions can
            // pass as soon as the thread is alive.
            tun2socksRunning.set(true);
            tun2socksThread = new Thread(new ServiceLongTask(this, generation, 0), "tun2socks");
            tun2socksThread.start();
            Log.i("LinkXvpn", "tun2socks_started generation=" + generation
                    + " status=" + getStatusSnapshot());
            Log.i("LinkXvpn", "tun2socks_thread_alive alive=" + tun2socksThread.isAlive()
                    + " generation=" + generation);
            // Queued on the executor, so it runs only after runVpn returns; runVpn never waits for
            // the connection itself.
            vpnExecutor.execute(new ServiceLongTask(this, generation, 1));

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w("LinkXvpn", "runVpn interrupted", e);
            cleanup();
            if (!manualStopRequested) {
                reportStartupError("INTERRUPTED", "VPN 启动过程被中断");
            } else if (!terminalStatusReported) {
                terminalStatusReported = true;
                VpnEventReporter.reportStartFailed(activeStartRequestId, "CANCELLED", "连接已取消");
            }
            stopSelf();
        } catch (Exception e) {
            Log.e("LinkXvpn", "runVpn failed", e);
            cleanup();
            reportStartupError("TUNNEL_ERROR", "VPN 启动失败，请稍后重试");
            stopSelf();
        }
    }

    /**
     * Thread body for the tun2socks loop, which runs until the native call returns. The exit
     * counts as a failure only when no stop, cleanup or warm switch (whose hard step stops the
     * loop itself) is in progress and the generation is still current.
     */
    private void runTun2Socks(long generation) {
        boolean ok = false;
        boolean crashed = false;
        try {
            ok = Tun2Socks.startTun2Socks(
                    LogLevel.INFO,
                    tunFd,
                    TUN_MTU,
                    "127.0.0.1",
                    SOCKS_PORT,
                    TUN2SOCKS_NETIF_IPV4,
                    null,
                    TUN_NETMASK,
                    true,
                    new ArrayList<>()
            );
            Log.i("LinkXvpn", "tun2socks_start_return ok=" + ok
                    + " generation=" + generation
                    + " status=" + getStatusSnapshot());
        } catch (Throwable e) {
            crashed = true;
            Log.e("LinkXvpn", "tun2socks_thread_crashed generation="
                    + generation, e);
        } finally {
            tun2socksRunning.set(false);
            if (tun2socksThread == Thread.currentThread()) {
                tun2socksStopped.set(true);
            }
            if (!manualStopRequested && !stopInProgress.get() && !cleanupInProgress.get()
                    && !switchInProgress && isActiveGeneration(generation)) {
                // After connect, the exit becomes a runtime teardown on the executor. Before
                // connect, it reports and cleans up on this thread, where the self-join is skipped
                // and the stop is recorded as dirty.
                if (startupCompleted) {
                    Log.e("LinkXvpn", "tun2socks_exited_after_connected generation="
                            + generation + " ok=" + ok
                            + " crashed=" + crashed
                            + " status=" + getStatusSnapshot());
                    reportRuntimeErrorAndStop("TUN2SOCKS_EXITED_AFTER_CONNECTED",
                            "VPN 流量转发已停止，请重新连接");
                } else {
                    Log.e("LinkXvpn", "tun2socks_exited_before_connected generation="
                            + generation + " ok=" + ok + " crashed=" + crashed
                            + " status=" + getStatusSnapshot());
                    reportStartupError("TUN2SOCKS_EXITED_BEFORE_CONNECTED",
                            "VPN 流量转发启动失败，请重试");
                    cleanup("tun2socks_exited_before_connected", "startup");
                    stopSelf();
                }
            }
        }
    }

    /**
     * Replaces the running config while the TUN interface stays up. It tests the new config in a
     * temp file, kills the old core and waits for its ports, writes the live config, restarts Xray
     * and deep-checks the proxy. On failure it tries the hard path, then rolls back. Only success
     * updates lastAppliedConfig, the switch count and the notification.
     */
    private void performWarmSwitch(String newConfig, String remark, String sessionId) {
        activeSwitchSessionId = sessionId != null ? sessionId : "";
        // Rechecked on the executor, because state may have changed since onStartCommand accepted
        // the request.
        if (startInProgress.get() || stopInProgress.get() || cleanupInProgress.get()) {
            Log.w("LinkXvpn", "lifecycle_busy_switch_rejected perform status=" + getStatusSnapshot());
            VpnEventReporter.reportSwitchFailed(
                    sessionId, "LIFECYCLE_BUSY", "VPN 正在停止或清理中");
            activeSwitchSessionId = "";
            return;
        }
        if (!startupCompleted || vpnExecDirectory == null || vpnXrayBinary == null
                || tunFd == null || manualStopRequested) {
            VpnEventReporter.reportSwitchFailed(
                    sessionId, "SWITCH_FAILED", "VPN 未就绪");
            activeSwitchSessionId = "";
            return;
        }
        String oldConfig = lastAppliedConfig;
        if (oldConfig == null || newConfig == null) {
            VpnEventReporter.reportSwitchFailed(
                    sessionId, "SWITCH_FAILED", "配置状态异常");
            activeSwitchSessionId = "";
            return;
        }

        // From here on, deliberate core and tun2socks restarts are not reported as runtime
        // failures; every exit path below clears the flag.
        switchInProgress = true;
        File configFile = new File(getFilesDir(), "xray_config.json");
        // Testing the new config from its own file leaves the live config untouched if the test
        // fails. The finally block deletes this file.
        File tempConfigFile = new File(getFilesDir(),
                "xray_config.switch." + sessionId + ".json");
        try {
            // Computed now, but stored only after the switch succeeds.
            int targetWarmSwitchCount = nativeWarmSwitchCount + 1;
            Log.i("LinkXvpn", "[WarmSwitch] begin sessionId=" + sessionId
                    + " warmSwitchCount=" + targetWarmSwitchCount
                    + " oldConfigHash=" + sha256PrefixUtf8(oldConfig)
                    + " newConfigHash=" + sha256PrefixUtf8(newConfig)
                    + " status=" + getStatusSnapshot());
            try (FileOutputStream fos = new FileOutputStream(tempConfigFile)) {
                fos.write(newConfig.getBytes(StandardCharsets.UTF_8));
            }

            ProcessBuilder testPb = new ProcessBuilder(
                    vpnXrayBinary.getAbsolutePath(),
                    "run",
                    "-config",
                    tempConfigFile.getAbsolutePath(),
                    "-test"
            );
            testPb.directory(vpnExecDirectory);
            testPb.environment().put("XRAY_LOCATION_ASSET", vpnExecDirectory.getAbsolutePath());
            testPb.environment().put("xray.location.asset", vpnExecDirectory.getAbsolutePath());
            testPb.redirectErrorStream(true);
            Process testProcess = testPb.start();
            StringBuilder testOutput = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(testProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    testOutput.append(line).append("\n");
                    Log.i("LinkXvpn", "warm-switch xray-test: " + line);
                }
            }
            int testExitCode = testProcess.waitFor();
            // The old core is still running untouched, so a failed test ends the switch without
            // any rollback.
            if (testExitCode != 0) {
                Log.e("LinkXvpn", "warm switch xray -test failed, keep old xray sessionId="
                        + sessionId + " output=" + testOutput);
                switchInProgress = false;
                VpnEventReporter.reportSwitchFailed(
                        sessionId, "XRAY_TEST_FAILED", "节点配置校验失败");
                return;
            }

            // From here the old core is gone. If its ports do not close, the switch is reported as
            // needing a full reconnect, without trying a rollback.
            if (!killXrayAndWait("warm_switch", sessionId)) {
                switchInProgress = false;
                VpnEventReporter.reportSwitchRollbackFailed(
                        sessionId, "旧 Xray 端口未完全释放，需要完整重连");
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(newConfig.getBytes(StandardCharsets.UTF_8));
            }

            // Soft path first: only the core is restarted, and the existing tun2socks loop stays
            // in place.
            boolean switchOk = restartXrayProcess(configFile, sessionId);
            if (switchOk) {
                switchOk = waitForLocalProxyReady("warm_switch_new", sessionId, true);
            }
            if (!switchOk) {
                Log.e("LinkXvpn", "[WarmSwitch] soft data plane not ready, try hard switch sessionId="
                        + sessionId);
                switchOk = performHardWarmSwitch(configFile, sessionId);
                if (!switchOk) {
                    Log.e("LinkXvpn", "[WarmSwitch] hard data plane not ready, rollback sessionId="
                            + sessionId);
                }
            }
            if (!switchOk) {
                boolean rollbackOk = rollbackWarmSwitch(configFile, oldConfig, sessionId);
                switchInProgress = false;
                if (rollbackOk) {
                    VpnEventReporter.sendBundle(
                            VpnEventReporter.createSwitchBundle(
                                    "switch_rollback_ok",
                                    sessionId,
                                    "SWITCH_ROLLBACK_OK",
                                    "目标节点不可达，已保持原节点"));
                } else {
                    VpnEventReporter.reportSwitchRollbackFailed(
                            sessionId,
                            "切换和回滚均未恢复数据面，需要完整重连");
                }
                return;
            }

            lastAppliedConfig = newConfig;
            pendingConnectConfig = newConfig;
            nativeWarmSwitchCount = targetWarmSwitchCount;
            switchInProgress = false;
            // Posting again under the same notification id updates its text to the new remark.
            startForeground(NOTIFICATION_ID, createNotification(remark != null ? remark : ""));
            VpnEventReporter.sendBundle(
                    VpnEventReporter.createSwitchBundle(
                            "switch_success", sessionId, null, "切换完成"));
            VpnEventReporter.sendStatus(
                    "connected",
                    null,
                    "切换完成",
                    sessionId,
                    runVpnDartTunnelGen,
                    getStatusSnapshot());
        } catch (Exception e) {
            switchInProgress = false;
            Log.e("LinkXvpn", "performWarmSwitch failed", e);
            try {
                boolean rollbackOk = rollbackWarmSwitch(configFile, oldConfig, sessionId);
                if (rollbackOk) {
                    VpnEventReporter.sendBundle(
                            VpnEventReporter.createSwitchBundle(
                                    "switch_rollback_ok",
                                    sessionId,
                                    "SWITCH_ROLLBACK_OK",
                                    "目标节点不可达，已保持原节点"));
                } else {
                    VpnEventReporter.reportSwitchRollbackFailed(
                            sessionId, "暖切换异常且回滚失败，需要完整重连");
                }
            } catch (Exception rollbackEx) {
                VpnEventReporter.reportSwitchRollbackFailed(
                        sessionId, "暖切换异常且回滚失败，需要完整重连");
            }
        } finally {
            // Runs on every path, so the session's temp file does not remain, and the switch
            // session is cleared.
            if (tempConfigFile.exists() && !tempConfigFile.delete()) {
                Log.w("LinkXvpn", "warm switch temp config delete failed: " + tempConfigFile.getAbsolutePath());
            }
            activeSwitchSessionId = "";
        }
    }

    /**
     * Writes the old config back, stops the failed core and restarts Xray. If the proxy is not
     * ready, it tries a hard restart with the old config. The confirmed config is reset only when
     * this succeeds.
     */
    private boolean rollbackWarmSwitch(File configFile, String oldConfig, String sessionId) {
        try {
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(oldConfig.getBytes(StandardCharsets.UTF_8));
            }
            // The failed new core still holds the ports, as the old one did before the switch.
            if (!killXrayAndWait("warm_switch_rollback", sessionId)) {
                return false;
            }
            if (!restartXrayProcess(configFile, sessionId)) {
                return false;
            }
            boolean ready = waitForLocalProxyReady("warm_switch_rollback", sessionId, true);
            if (!ready) {
                ready = performHardWarmSwitch(configFile, sessionId);
            }
            if (ready) {
                lastAppliedConfig = oldConfig;
                pendingConnectConfig = oldConfig;
            }
            return ready;
        } catch (Exception e) {
            Log.e("LinkXvpn", "rollbackWarmSwitch failed sessionId=" + sessionId, e);
            return false;
        }
    }

    /**
     * Forwards each line that a core started by a switch writes to the log, until its output
     * stream ends.
     */
    private static void readWarmXrayLog(Process process) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.i("LinkXvpn", "xray(warm): " + line);
            }
        } catch (Exception e) {
            Log.w("LinkXvpn", "xray warm log reader stopped", e);
        }
    }

    /**
     * Same rule as waitXrayExit, applied to cores started by restartXrayProcess. Exits during a
     * switch or before connect are not reported.
     */
    private void waitWarmXrayExit(Process process, String sessionId) {
        try {
            int exitCode = process.waitFor();
            if (!manualStopRequested && startupCompleted && !switchInProgress) {
                Log.e("LinkXvpn", "xray(warm) exited during runtime, exitCode=" + exitCode
                        + " sessionId=" + sessionId);
                reportRuntimeErrorAndStop("RUNTIME_PROCESS_EXITED", "Xray 运行中退出，正在尝试恢复");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first startup outcome wins, and later calls for the same start are dropped. It clears
     * startInProgress so the static helpers stop reporting busy. It neither cleans up nor stops
     * the service; callers do both.
     */
    private void reportStartupError(String code, String message) {
        if (!terminalStatusReported) {
            startInProgress.set(false);
            terminalStatusReported = true;
            VpnEventReporter.reportStartFailed(activeStartRequestId, code, message);
            if (runVpnDartTunnelGen >= 0) {
                VpnEventReporter.sendStatus(
                        "error", code, message, null, runVpnDartTunnelGen, getStatusSnapshot());
            } else {
                VpnEventReporter.sendStatus("error", code, message, null, -1L,
                        getStatusSnapshot());
            }
        }
    }

    /**
     * Handles failures after connect or during a switch. It is ignored while a cleanup runs or
     * after one has completed. Otherwise it makes the lifecycle read busy, bumps the epoch so any
     * start in flight turns stale, and queues a VpnServiceTask carrying a fresh runtime-stop
     * request id on the executor.
     */
    private void reportRuntimeErrorAndStop(String code, String message) {
        String requestId = "runtime-stop-" + SystemClock.elapsedRealtime();
        Log.e("LinkXvpn", "runtime_error_cleanup code=" + code
                + " requestId=" + requestId
                + " dataPlaneId=" + activeDataPlaneId
                + " processPid=" + activeProcessPid
                + " switchSessionId=" + activeSwitchSessionId
                + " status=" + getStatusSnapshot());
        if (cleanupAlreadyCompleted || cleanupInProgress.get()) {
            return;
        }
        manualStopRequested = false;
        startInProgress.set(false);
        switchInProgress = false;
        stopInProgress.set(true);
        vpnColdSupersedeEpoch.incrementAndGet();
        vpnExecutor.execute(new VpnServiceTask(this, requestId, code, message, 0));
    }

    /**
     * Forwards each output line of the cold-start core to the log until its stream ends with the
     * process.
     */
    private static void readXrayLog(Process proc) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.i("LinkXvpn", "xray: " + line);
            }
        } catch (Exception e) {
            Log.w("LinkXvpn", "xray log reader stopped", e);
        }
    }

    private void waitXrayExit(Process proc) {
        try {
            int exitCode = proc.waitFor();
            // Reports only for a connected session that is not being stopped or switched. An exit
            // caused by a cleanup still gets this far, but reportRuntimeErrorAndStop returns early
            // while a cleanup is running or completed.
            if (!manualStopRequested && startupCompleted && !switchInProgress) {
                Log.e("LinkXvpn", "xray exited during runtime, exitCode=" + exitCode);
                reportRuntimeErrorAndStop("RUNTIME_PROCESS_EXITED", "Xray 运行中退出，正在尝试恢复");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Public entry points of the Task classes, each running the private method of the same job.

    public static void forwardXrayLog(Process process) {
        readXrayLog(process);
    }

    public static void forwardWarmXrayLog(Process process) {
        readWarmXrayLog(process);
    }

    public static void watchWarmXrayExit(LinkXvpnVpnService service, Process process, String sessionId) {
        service.waitWarmXrayExit(process, sessionId);
    }

    public static void runTun2SocksThread(LinkXvpnVpnService service, long generation) {
        service.runTun2Socks(generation);
    }

    public static void runAwaitLocalInbounds(LinkXvpnVpnService service, long generation) {
        service.awaitLocalInboundsAndReport(generation);
    }

    public static void runConnectedNativeRecheck(LinkXvpnVpnService service, long generation) {
        service.runConnectedNativeRecheck(generation);
    }

    public static void runRuntimeErrorReport(LinkXvpnVpnService service, String requestId, String code, String message) {
        service.reportRuntimeError(requestId, code, message);
    }

    public static void runWarmSwitch(LinkXvpnVpnService service, String config, String remark, String sessionId) {
        service.performWarmSwitch(config, remark, sessionId);
    }

    /**
     * Builds the ongoing foreground notification. On O and later it creates the VPN channel.
     * Tapping it opens MainActivity with SINGLE_TOP. The text shows the remark when it is not
     * empty, and title and text are capped at 5120 characters. Most builder values come from a
     * fresh Notification and are empty or defaults.
     */
    private Notification createNotification(String remark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = AndroidCompat.createVpnNotificationChannel();
            AndroidCompat.disableBadge(channel);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases. UPDATE_CURRENT
        // reuses the single PendingIntent for request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        ArrayList<Notification.Action> actionList = new ArrayList<>();
        ArrayList<String> personUris = new ArrayList<>();
        ArrayList<Bundle> invisibleActions = new ArrayList<>();

        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;

        ArrayList<String> people = new ArrayList<>();

        CharSequence title = "LinkXVPN";
        if (title.length() > 5120) {
            title = title.subSequence(0, 5120);
        }

        CharSequence text = "VPN 已连接";
        // remark must not be null here. Each caller in this class passes an empty string when no
        // remark was given.
        if (!remark.isEmpty()) {
            text = "已连接: " + remark;
        }
        if (text != null && text.length() > 5120) {
            text = text.subSequence(0, 5120);
        }

        int visibility = Notification.VISIBILITY_PRIVATE;
        int priority = Notification.PRIORITY_DEFAULT;

        notification.icon = android.R.drawable.ic_lock_lock;
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        Bundle builderExtras = new Bundle();

        Notification.Builder compat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilderCompat.create(this)
                : new Notification.Builder(this);
        compat.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);

        compat.setLargeIcon((Icon) null);

        compat.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(priority);

        for (Notification.Action action : actionList) {
            compat.addAction(action);
        }
        compat.setShowWhen(true);
        compat.setLocalOnly(false);
        compat.setGroup(null);
        compat.setSortKey(null);
        compat.setGroupSummary(false);
        compat.setCategory(null);
        compat.setColor(0);
        compat.setVisibility(visibility);
        compat.setPublicVersion(null);
        compat.setSound(notification.sound, notification.audioAttributes);

        // personUris and people are both empty in this method, so the merge and the addPerson
        // loops add nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            java.util.Collection<String> mergedPeople = new SizedList<>(personUris.size() + people.size());
            mergedPeople.addAll(personUris);
            mergedPeople.addAll(people);
            people = new ArrayList<>(mergedPeople);
        }

        for (String person : people) {
            compat.addPerson(person);
        }

        Bundle extras = null;
        // invisibleActions is empty, so extras stays null and no car extension bundle is attached.
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();
            for (int i = 0; i < invisibleActions.size(); i++) {
                invisibleActionsBundle.putBundle(Integer.toString(i), invisibleActions.get(i));
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        compat.setExtras(extras);

        compat.setRemoteInputHistory((CharSequence[]) null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilderCompat.applyHeadsUp(compat);
            NotificationBuilderCompat.applyGroupAlert(compat);
            NotificationBuilderCompat.applyTimeout(compat);
            NotificationBuilderCompat.applyLaunchFlags(compat);
            NotificationBuilderCompat.applyBadge(compat);
            // On O and later this clears sound, defaults, lights and vibration set above, since
            // alerting there is governed by the channel.
            compat.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (String personUri : personUris) {
                compat.addPerson(personUri);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29Compat.applyLockScreen(compat);
            Api29Compat.applyAlertFlags(compat);
        }
        if (Build.VERSION.SDK_INT >= 36) {
            Api36Compat.applyApi36Extras(compat);
        }
        return compat.build();
    }

    public static void requestSwitch(Context context, String config, String remark, String sessionId) {
        requestSwitch(context, config, remark, sessionId, null, null);
    }

    /**
     * Applies the same release-build and busy checks as onStartCommand before sending, and
     * onStartCommand checks again when the Intent arrives. A refusal is reported straight through
     * the reporter, pointed at the given Messenger.
     */
    public static void requestSwitch(Context context, String config, String remark, String sessionId,
            String nodeTag, Messenger messenger) {
        if (!isDebugBuild(context)) {
            Log.w("LinkXvpn", "warm_switch_disabled static sessionId=" + sessionId);
            if (messenger != null) {
                VpnEventReporter.replyMessenger = messenger;
            }
            VpnEventReporter.reportSwitchFailed(sessionId, "WARM_SWITCH_DISABLED",
                    "正式版默认禁用 Android warm switch");
            return;
        }
        if (isLifecycleBusy()) {
            Log.w("LinkXvpn", "lifecycle_busy_switch_rejected static status=" + getStatusSnapshot());
            if (messenger != null) {
                VpnEventReporter.replyMessenger = messenger;
            }
            VpnEventReporter.reportSwitchFailed(sessionId, "LIFECYCLE_BUSY", "VPN 正在停止或清理中");
            return;
        }
        Intent intent = new Intent(context, LinkXvpnVpnService.class);
        intent.setAction(ACTION_SWITCH);
        intent.putExtra(EXTRA_CONFIG, config);
        intent.putExtra(EXTRA_REMARK, remark == null ? "" : remark);
        intent.putExtra(EXTRA_SWITCH_SESSION_ID, sessionId);
        if (nodeTag != null && !nodeTag.isEmpty()) {
            intent.putExtra(EXTRA_NODE_TAG, nodeTag);
        }
        if (messenger != null) {
            intent.putExtra(EXTRA_REPLY_MESSENGER, messenger);
        }
        context.startService(intent);
    }

    public static void start(Context context, String config, String remark, boolean killSwitch) {
        // Each shorter overload fills defaults down to the full one: no node tag, tunnel
        // generation -1, a request id from elapsedRealtime, no data-plane id and no Messenger.
        start(context, config, remark, killSwitch, null, -1L);
    }

    public static void start(Context context, String config, String remark, boolean killSwitch, String nodeTag) {
        start(context, config, remark, killSwitch, nodeTag, -1L);
    }

    public static void start(Context context, String config, String remark, boolean killSwitch, String nodeTag,
            long tunnelGeneration) {
        start(context, config, remark, killSwitch, nodeTag, tunnelGeneration,
                "start-" + SystemClock.elapsedRealtime(), null, null);
    }

    public static void start(Context context, String config, String remark, boolean killSwitch, String nodeTag,
            long tunnelGeneration, String requestId, Messenger messenger) {
        start(context, config, remark, killSwitch, nodeTag, tunnelGeneration, requestId, null, messenger);
    }

    public static void start(Context context, String config, String remark, boolean killSwitch, String nodeTag,
            long tunnelGeneration, String requestId, String dataPlaneId, Messenger messenger) {
        // Same id format as onStartCommand's fallback, so the Intent carries an id whenever this
        // helper builds it.
        if (dataPlaneId == null || dataPlaneId.isEmpty()) {
            dataPlaneId = "dp-" + System.currentTimeMillis() + "-" + Math.abs((int) (System.nanoTime() % 10000L));
        }
        // A busy lifecycle is refused here, before the service is contacted, and the refusal is
        // sent with LIFECYCLE_BUSY to the given Messenger.
        if (isLifecycleBusy()) {
            Log.w("LinkXvpn", "lifecycle_busy_start_rejected static dataPlaneId=" + dataPlaneId
                    + " status=" + getStatusSnapshot());
            if (messenger != null) {
                VpnEventReporter.replyMessenger = messenger;
            }
            VpnEventReporter.updateDataPlane(dataPlaneId, android.os.Process.myPid(), -1L, tunnelGeneration);
            VpnEventReporter.reportStartFailed(requestId, "LIFECYCLE_BUSY",
                    "VPN 正在停止或清理中，请稍后重试");
            return;
        }
        Intent intent = new Intent(context, LinkXvpnVpnService.class);
        intent.putExtra(EXTRA_CONFIG, config);
        intent.putExtra(EXTRA_REMARK, remark);
        intent.putExtra(EXTRA_KILL_SWITCH, killSwitch);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_DATA_PLANE_ID, dataPlaneId);
        if (messenger != null) {
            intent.putExtra(EXTRA_REPLY_MESSENGER, messenger);
        }
        if (nodeTag != null && !nodeTag.isEmpty()) {
            intent.putExtra(EXTRA_NODE_TAG, nodeTag);
        }
        intent.putExtra(EXTRA_TUNNEL_GENERATION, tunnelGeneration);
        // On O and later the Intent goes through a foreground-service start, which is why
        // onStartCommand calls startForeground before it queues runVpn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidCompat.startVpnForegroundService(context, intent);
            return;
        }
        context.startService(intent);
    }

    public static void stop(Context context) {
        // Legacy stop: request id "legacy" and waitForStopped set to true.
        stop(context, "legacy", true);
    }

    public static void stop(Context context, String requestId, boolean waitForStopped) {
        stop(context, requestId, waitForStopped, null);
    }

    /**
     * Sets stopInProgress to waitForStopped before sending. With true, the lifecycle reads busy
     * once an instance exists, until the fast stop clears it. With false, both flags are cleared
     * right after sending. A running cleanup is only logged, and the stop Intent is still sent.
     */
    public static void stop(Context context, String requestId, boolean waitForStopped, Messenger messenger) {
        if (cleanupInProgress.get()) {
            Log.w("LinkXvpn", "lifecycle_busy_stop_rejected join_cleanup requestId=" + requestId
                    + " status=" + getStatusSnapshot());
        }
        stopInProgress.set(waitForStopped);
        Intent intent = new Intent(context, LinkXvpnVpnService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_REQUEST_ID, requestId == null ? "native-stop" : requestId);
        intent.putExtra(EXTRA_WAIT_FOR_STOPPED, waitForStopped);
        if (messenger != null) {
            intent.putExtra(EXTRA_REPLY_MESSENGER, messenger);
        }
        context.startService(intent);
        if (!waitForStopped) {
            stopInProgress.set(false);
            cleanupInProgress.set(false);
        }
    }
}
