/*
 * Tests failures that happen after a tunnel has connected. connect() brings up a tunnel before
 * each test, and the test breaks one part of it: the core process, the tun2socks loop, the TUN
 * descriptor or the service itself. It then reads the statuses that follow once the service has
 * gone. laterStatuses renders each status as state plus code, so a failure reads as "error CODE"
 * and then "disconnected CODE". stopAll stops any tunnel still active, so a failing test leaves no
 * core running.
 */
package com.example.client;

import static com.example.client.TunnelJobsTest.GOOD;
import static com.example.client.TunnelJobsTest.args;
import static com.example.client.TunnelJobsTest.portOpen;
import static com.example.client.TunnelJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.vpn.CallbackTask;
import app.vpn.ServiceLongTask;

import com.LondonX.tun2socks.Tun2Socks;
import com.example.client.vpn.LinkXvpnVpnService;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Failures after "connected", and the system destroying the service. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeFailuresTest {
    private AppHost host;

    @Before
    public void connect() {
        host = new AppHost(false, line -> { });
        assertEquals(Boolean.TRUE, host.call("startTunnel", start(GOOD, "start-1", "dp-1")).value);
    }

    @After
    public void stopAll() {
        host.stopIfActive();
    }

    /** The statuses after "starting" and "connected", once the service is gone. */
    private List<String> laterStatuses() {
        host.pumpUntil(() -> host.service() == null, 10000);
        // A status without a code is rendered as "state null".
        return host.statuses.subList(2, host.statuses.size()).stream()
                .map(s -> s.get("state") + " " + s.get("code")).collect(Collectors.toList());
    }

    private Map<String, Object> snapshot() {
        return (Map<String, Object>) host.call("getStatusSnapshot", args()).value;
    }

    @Test
    public void coreExitIsReportedThenCleanedUpWithACooldown() {
        // Force-kills the running core child process, found by its command line, while the tunnel
        // is connected.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("libxray.so run"))
                .forEach(ProcessHandle::destroyForcibly);
        assertEquals(List.of("error RUNTIME_PROCESS_EXITED", "disconnected RUNTIME_PROCESS_EXITED"), laterStatuses());
        Map<String, Object> cooling = snapshot();
        assertEquals("PROCESS_EXIT_COOLDOWN", cooling.get("reason"));
        assertEquals(Boolean.TRUE, cooling.get("cleanupCooldown"));
        // 2100 ms passes the 2000 ms exit cooldown, after which the reason becomes CLEAN_STOPPED
        // and port 10808 is closed.
        host.pumpFor(2100);
        assertEquals("CLEAN_STOPPED", snapshot().get("reason"));
        assertFalse(portOpen(10808));
    }

    @Test
    public void tun2socksLoopEndingAfterConnectIsReported() {
        // Ends the tun2socks loop directly while the core keeps running.
        Tun2Socks.stopTun2Socks();
        assertEquals(List.of("error TUN2SOCKS_EXITED_AFTER_CONNECTED", "disconnected TUN2SOCKS_EXITED_AFTER_CONNECTED"),
                laterStatuses());
    }

    @Test
    public void failedDelayedRecheckIsReported() throws Exception {
        LinkXvpnVpnService service = host.service();
        // The TUN is gone while everything else still runs.
        ReflectionHelpers.setField(service, "tunFd", null);
        long generation = (Long) LinkXvpnVpnService.getStatusSnapshot().get("activeStartGeneration");
        // Runs the recheck task on its own thread for the active start generation; with tunFd
        // cleared it reports NATIVE_RECHECK_FAILED.
        Thread recheck = new Thread(new ServiceLongTask(service, generation, 2));
        recheck.start();
        host.pumpUntil(() -> !recheck.isAlive(), 5000);
        assertEquals("error NATIVE_RECHECK_FAILED", laterStatuses().get(0));
    }

    @Test
    public void watchedWarmCoreExitingAfterConnectIsReported() throws Exception {
        // The watcher task follows this sleep process, which exits after about 200 ms, and reports
        // that exit while the tunnel is connected.
        Process core = new ProcessBuilder("sleep", "0.2").start();
        Thread watcher = new Thread(new CallbackTask(host.service(), core, "sw-1", 0));
        watcher.start();
        host.pumpUntil(() -> !watcher.isAlive(), 5000);
        assertEquals("error RUNTIME_PROCESS_EXITED", laterStatuses().get(0));
    }

    @Test
    public void destroyedServiceSendsOneFinalStatus() {
        // The destroy path sends exactly one disconnected status with no code and releases all
        // three inbound ports.
        host.destroyService();
        assertEquals(List.of("disconnected null"), laterStatuses());
        assertEquals("VPN 已断开", host.statuses.get(2).get("message"));
        assertFalse(LinkXvpnVpnService.isServiceActive());
        assertFalse(portOpen(10808) || portOpen(2080) || portOpen(10809));
    }
}
