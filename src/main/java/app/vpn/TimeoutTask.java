/*
 * Packs timeout handling or error forwarding into a Runnable chosen by mode. Mode 0 is the delayed
 * job VpnRequestRegistry.addRequest posts for each request: when it fires it removes the request
 * if still mapped and fails it with the stored timeout code, so a request already completed or
 * removed is left alone. Any other mode passes operation, id and detail as code, message and
 * details to the error method of the result held in the wrapper's a field.
 */
package app.vpn;

import android.util.Log;

// Runs a request timeout check, or forwards an error to a wrapped result, selected by mode.
public final class TimeoutTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final String operation;
    public final String id;
    public final Object detail;

    public TimeoutTask(
            Object owner,
            String operation,
            String id,
            Object detail,
            int mode) {
        this.mode = mode;
        this.owner = owner;
        this.operation = operation;
        this.id = id;
        this.detail = detail;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                VpnRequestRegistry registry = (VpnRequestRegistry) owner;
                String code = (String) detail;
                VpnPendingRequest request;
                synchronized (registry) {
                    request = registry.removeRequest(operation, id);
                    // removeRequest looks only in the start and stop maps, so a switch request is
                    // taken from switchRequests here, still under the registry lock.
                    if (request == null && "switch".equals(operation)) {
                        request = registry.switchRequests.remove(id);
                        if (request != null) {
                            Log.w(
                                    "VpnRequestRegistry",
                                    "request_timeout_removed operation=switch id="
                                            + id
                                            + " dataPlaneId="
                                            + request.dataPlaneId
                                            + " code="
                                            + code);
                            registry.logRegistryCount("timeout_switch");
                        }
                    }
                }
                // Failing happens outside the registry lock; failRequest only posts a CallbackTask
                // to the main looper.
                if (request != null) {
                    Log.w(
                            "VpnRequestRegistry",
                            "request_timeout_removed operation="
                                    + operation
                                    + " id="
                                    + id
                                    + " dataPlaneId="
                                    + request.dataPlaneId
                                    + " code="
                                    + code);
                    registry.failRequest(request, code, operation + " timeout id=" + id);
                }
                return;
            default:
                m1.b_2 wrapper = (m1.b_2) owner;
                wrapper.a.error(operation, id, detail);
        }
    }
}
