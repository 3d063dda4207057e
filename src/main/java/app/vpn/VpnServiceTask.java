/*
 * Binds a service, three strings and a mode into a Runnable: mode 0 calls the service class's
 * static runRuntimeErrorReport and any other mode runWarmSwitch, each given the service and the
 * strings in first, second, third order. The strings pass through unchanged, so their meaning is
 * set by the called method.
 */
package app.vpn;

import com.example.client.vpn.LinkXvpnVpnService;

// Runs one of two LinkXvpnVpnService callbacks that take three strings, selected by mode.
public final class VpnServiceTask implements Runnable {
    public final int mode;
    public final LinkXvpnVpnService service;
    public final String first;
    public final String second;
    public final String third;

    public VpnServiceTask(
            LinkXvpnVpnService service,
            String first,
            String second,
            String third,
            int mode) {
        this.mode = mode;
        this.service = service;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                LinkXvpnVpnService.runRuntimeErrorReport(service, first, second, third);
                return;
            default:
                LinkXvpnVpnService.runWarmSwitch(service, first, second, third);
                return;
        }
    }
}
