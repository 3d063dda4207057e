/*
 * Wraps a process and a mode in a Runnable: mode 0 passes the process to the service class's
 * static forwardXrayLog, any other mode to forwardWarmXrayLog.
 */
package app.vpn;

import com.example.client.vpn.LinkXvpnVpnService;

// Runs one of two LinkXvpnVpnService process callbacks, selected by mode.
public final class ProcessTask implements Runnable {
    public final int mode;
    public final Process process;

    public ProcessTask(Process process, int mode) {
        this.mode = mode;
        this.process = process;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                LinkXvpnVpnService.forwardXrayLog(process);
                return;
            default:
                LinkXvpnVpnService.forwardWarmXrayLog(process);
                return;
        }
    }
}
