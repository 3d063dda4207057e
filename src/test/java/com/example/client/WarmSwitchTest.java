/*
 * Tests the debug-only warm switch from the Flutter side through AppHost, which plays the Android
 * system. Each test that needs a live tunnel first starts a local HTTPS probe server, connects a
 * debug build to node A, and records its configHash. It then calls switchTunnel and checks the
 * reply code, the last status, the snapshot counters and the open inbound ports. The host and
 * probeServer fields are shared between a test and the teardown that stops both.
 */
package com.example.client;

import static com.example.client.TunnelJobsTest.INBOUNDS;
import static com.example.client.TunnelJobsTest.args;
import static com.example.client.TunnelJobsTest.portOpen;
import static com.example.client.TunnelJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.example.client.vpn.LinkXvpnVpnService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.AppHost;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The debug-only warm switch. The switch's deep probe reaches the probe host through the local
 * inbounds: the configs' freedom outbound redirects to a local HTTPS server whose certificate,
 * made for that host name, this JVM trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class WarmSwitchTest {
    private AppHost host;
    private HttpsServer probeServer;

    /**
     * Runs after every test, so the next test finds no running service.
     */
    @After
    public void stopAll() {
        // Waits until the service is gone, not only until the stop is answered.
        host.stopIfActive();
        // probeServer is null when a test never started it or already stopped it.
        if (probeServer != null) probeServer.stop(0);
    }

    /** A local HTTPS server answering 204 for www.gstatic.com; returns its port. */
    private int startProbeServer() throws Exception {
        // The keystore is generated only when the file is missing, so later runs reuse it.
        File keyStore = new File("target/probe.p12");
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "probe", "-keyalg", "RSA", "-dname", "CN=www.gstatic.com", "-ext", "SAN=dns:www.gstatic.com",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so the self-signed certificate is its own trusted
        // root.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Replaces the JVM-wide default, so from here on every HttpsURLConnection built with the
        // default factory trusts this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        probeServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probeServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        probeServer.createContext("/", exchange -> {
            // A length of -1 sends 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        probeServer.start();
        return probeServer.getAddress().getPort();
    }

    static String node(String tag, int redirectPort) {
        return "{\"inbounds\": " + INBOUNDS + ", \"outbounds\": [{\"tag\": \"" + tag
                + "\", \"protocol\": \"freedom\", \"settings\": {\"redirect\": \"127.0.0.1:" + redirectPort + "\"}}]}";
    }

    private static Map<String, Object> switchTo(String config, String sessionId) {
        return args("config", config, "remark", "Osaka", "switchSessionId", sessionId);
    }

    private Map<String, Object> snapshot() {
        return (Map<String, Object>) host.call("getStatusSnapshot", args()).value;
    }

    /** A debug build connected to node A, with its configHash. */
    private String connectDebugBuild(int port) {
        // true installs a debug build, and the line sink drops the host's printed output.
        host = new AppHost(true, line -> { });
        assertEquals(Boolean.TRUE, host.call("startTunnel", start(node("node-a", port), "start-1", "dp-1")).value);
        return (String) snapshot().get("configHash");
    }

    @Test
    public void switchMovesTheTunnelToTheNewNode() throws Exception {
        int port = startProbeServer();
        String before = connectDebugBuild(port);
        assertEquals(Boolean.TRUE, host.call("switchTunnel", switchTo(node("node-b", port), "sw-1")).value);
        // call pumps for 100 ms after the answer, so the status sent with it is already recorded.
        Map<String, Object> last = host.statuses.get(host.statuses.size() - 1);
        assertEquals("connected", last.get("state"));
        assertEquals("切换完成", last.get("message"));
        assertEquals("sw-1", last.get("switchSessionId"));
        Map<String, Object> after = snapshot();
        // The configs differ only in the outbound tag, and that alone changes the hash.
        assertNotEquals(before, after.get("configHash"));
        assertEquals(1, after.get("warmSwitchCount"));
        assertEquals("LinkXVPN | 已连接: Osaka", host.notification());
        // The local inbounds keep listening through the switch.
        assertTrue(portOpen(10808) && portOpen(2080) && portOpen(10809));
    }

    @Test
    public void unreachableNodeRollsBackToTheOldOne() throws Exception {
        int port = startProbeServer();
        String before = connectDebugBuild(port);
        // Nothing in this test listens on port 9, so node B's probe cannot succeed, and the old
        // node must come back.
        AppHost.Reply reply = host.call("switchTunnel", switchTo(node("node-b", 9), "sw-1"));
        assertEquals("SWITCH_ROLLBACK_OK", reply.code);
        Map<String, Object> after = snapshot();
        assertEquals(before, after.get("configHash"));
        assertEquals(0, after.get("warmSwitchCount"));
        assertEquals(Boolean.TRUE, host.call("isTrulyActiveRunning", args()).value);
    }

    @Test
    public void failedRollbackAsksForAColdRestart() throws Exception {
        int port = startProbeServer();
        connectDebugBuild(port);
        // With the probe server gone, node B's check fails and so does the check of the restored
        // node A, so the switch cannot finish either way.
        probeServer.stop(0);
        probeServer = null;
        AppHost.Reply reply = host.call("switchTunnel", switchTo(node("node-b", port), "sw-1"));
        assertEquals("SWITCH_NEEDS_COLD_RESTART", reply.code);
    }

    @Test
    public void rejectedConfigOrMissingSessionKeepsTheOldNode() throws Exception {
        int port = startProbeServer();
        String before = connectDebugBuild(port);
        // A config with no inbounds fails the core's test before the running node is touched.
        assertEquals("XRAY_TEST_FAILED", host.call("switchTunnel", switchTo("{\"inbounds\": []}", "sw-1")).code);
        // A null switchSessionId is rejected as bad arguments.
        assertEquals("INVALID_ARGS", host.call("switchTunnel", switchTo(node("node-b", port), null)).code);
        assertEquals(before, snapshot().get("configHash"));
        assertEquals(Boolean.TRUE, host.call("isTrulyActiveRunning", args()).value);
    }

    @Test
    public void switchDuringAStartIsRejectedAsBusy() {
        host = new AppHost(true, line -> { });
        // Dispatches without waiting for the answer, so the start is still in progress when the
        // switch arrives.
        host.dart.dispatch(MainActivity.CHANNEL, new MethodCall("startTunnel",
                start(TunnelJobsTest.GOOD, "start-1", "dp-1")), new AppHost.Reply());
        // Waits for the window in which the core already runs but the lifecycle is still busy.
        host.pumpUntil(() -> Boolean.TRUE.equals(LinkXvpnVpnService.getStatusSnapshot().get("coreRunning"))
                && LinkXvpnVpnService.isLifecycleBusy(), 5000);
        assertEquals("LIFECYCLE_BUSY", host.call("switchTunnel", switchTo(TunnelJobsTest.GOOD, "sw-1")).code);
    }

    @Test
    public void releaseBuildRefusesTheSwitchWithoutAskingTheService() {
        // false installs a release build.
        host = new AppHost(false, line -> { });
        assertEquals("WARM_SWITCH_DISABLED", host.call("switchTunnel", switchTo(TunnelJobsTest.GOOD, "sw-1")).code);
        // No start intent was recorded, so the service was never asked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(host.service());
    }
}
