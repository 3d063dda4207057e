/*
 * Binds a service instance, a long value and a mode into a Runnable so the service class's static
 * helpers can be handed to anything taking a Runnable: mode 0 calls runTun2SocksThread, mode 1
 * runAwaitLocalInbounds, any other mode runConnectedNativeRecheck, each with the same service and
 * value.
 */
package app.vpn;

import com.example.client.vpn.LinkXvpnVpnService;

// Runs one of three LinkXvpnVpnService callbacks that take a long value, selected by mode.
public final class ServiceLongTask implements Runnable {
    public final int mode;
    public final LinkXvpnVpnService service;
    public final long value;

    public ServiceLongTask(LinkXvpnVpnService service, long value, int mode) {
        this.mode = mode;
        this.service = service;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                LinkXvpnVpnService.runTun2SocksThread(service, value);
                return;
            case 1:
                LinkXvpnVpnService.runAwaitLocalInbounds(service, value);
                return;
            default:
                LinkXvpnVpnService.runConnectedNativeRecheck(service, value);
                return;
        }
    }
}
