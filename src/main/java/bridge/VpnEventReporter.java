/*
 * Builds status and error events as Bundles and sends them to the bridge's Messenger, tagging each
 * event with the data plane id, process pid and tunnel generation held in static fields.
 * updateDataPlane writes those fields, and createBundle reads them when a bundle is built, so an
 * event built before an update keeps the old tags. Every report method and sendStatus ends in
 * sendBundle, which reads replyMessenger once and drops the event when it is null. All state is
 * static and volatile, so each write becomes visible to other threads.
 */
package bridge;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The service's side of the Messenger link to the bridge. Every event goes out as Message 2001
 * whose data Bundle VpnEventHandler reads, tagged with the data plane that updateDataPlane last
 * set.
 */
public final class VpnEventReporter {
    /**
     * While this is null, sendBundle logs each event and sends nothing.
     */
    public static volatile Messenger replyMessenger;
    /**
     * The empty id and the -1 values mean unset, and createBundle omits any key in that state.
     */
    private static volatile String dataPlaneId = "";
    private static volatile long processPid = -1L;
    /**
     * Only the log line in sendBundle uses generation; it never goes into a Bundle.
     */
    private static volatile long generation = -1L;
    private static volatile long tunnelGeneration = -1L;

    public static void updateDataPlane(String dataPlaneId, long processPid, long generation, long tunnelGeneration) {
        // A null id is stored as empty, so the isEmpty check in createBundle cannot throw.
        VpnEventReporter.dataPlaneId = dataPlaneId == null ? "" : dataPlaneId;
        VpnEventReporter.processPid = processPid;
        VpnEventReporter.generation = generation;
        VpnEventReporter.tunnelGeneration = tunnelGeneration;
    }

    /**
     * A null operation and an empty data plane id are left out, and so are a negative pid and
     * tunnel generation.
     */
    public static Bundle createBundle(String type, String operation) {
        // The tags are read from the statics at this moment, so a later updateDataPlane does not
        // change a bundle that is already built.
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        if (operation != null) bundle.putString("operation", operation);
        if (!dataPlaneId.isEmpty()) bundle.putString("dataPlaneId", dataPlaneId);
        if (processPid >= 0) bundle.putLong("processPid", processPid);
        if (tunnelGeneration >= 0) bundle.putLong("tunnelGeneration", tunnelGeneration);
        return bundle;
    }

    /**
     * Switch events all use operation "switch", and the session id goes under switchSessionId, the
     * same key sendStatus uses.
     */
    public static Bundle createSwitchBundle(String type, String sessionId, String code, String message) {
        Bundle bundle = createBundle(type, "switch");
        if (sessionId != null) bundle.putString("switchSessionId", sessionId);
        if (code != null) bundle.putString("code", code);
        if (message != null) bundle.putString("message", message);
        return bundle;
    }

    /**
     * Dropped with a log line when no messenger is known or the bridge is gone.
     */
    public static void sendBundle(Bundle bundle) {
        Messenger messenger = replyMessenger;
        // The log line comes before the null check, so a dropped event still shows up with
        // sent=false.
        Log.i("LinkXvpn", "event type=" + bundle.getString("type") + " dataPlaneId=" + dataPlaneId
                + " generation=" + generation + " sent=" + (messenger != null));
        if (messenger == null) return;
        Message message = Message.obtain(null, 2001);
        // The Bundle travels as the message's data, and obj stays unset.
        message.setData(bundle);
        try {
            messenger.send(message);
        } catch (Exception e) {
            Log.w("LinkXvpn", "event send failed type=" + bundle.getString("type"), e);
        }
    }

    /**
     * A negative tunnelGeneration keeps the one updateDataPlane gave.
     */
    public static void sendStatus(String state, String code, String message, String switchSessionId, long tunnelGeneration, Map<String, Object> snapshot) {
        // Status events have no operation key.
        Bundle bundle = createBundle("status", null);
        bundle.putString("state", state);
        if (code != null) bundle.putString("code", code);
        if (message != null) bundle.putString("message", message);
        if (switchSessionId != null) bundle.putString("switchSessionId", switchSessionId);
        // This overwrites the value createBundle put in. For example, a stored 3 and an argument
        // of 5 send 5, while an argument of -1 keeps 3.
        if (tunnelGeneration >= 0) bundle.putLong("tunnelGeneration", tunnelGeneration);
        // The map is copied into a HashMap because putSerializable needs a Serializable value and
        // the Map interface is not one. The copy is shallow.
        if (snapshot != null) bundle.putSerializable("snapshot", new HashMap<>(snapshot));
        sendBundle(bundle);
    }

    public static void reportStartFailed(String requestId, String code, String message) {
        // Unlike the optional keys elsewhere, requestId, code and message are put even when they
        // are null.
        Bundle bundle = createBundle("request_error", "start");
        bundle.putString("requestId", requestId);
        bundle.putString("code", code);
        bundle.putString("message", message);
        sendBundle(bundle);
    }

    public static void reportSwitchFailed(String sessionId, String code, String message) {
        sendBundle(createSwitchBundle("switch_failed", sessionId, code, message));
    }

    public static void reportSwitchRollbackFailed(String sessionId, String message) {
        // No code is sent, so the event type alone marks this case.
        sendBundle(createSwitchBundle("switch_needs_cold_restart", sessionId, null, message));
    }

    public static void reportStopComplete(String requestId, Map<String, Object> snapshot) {
        // Stop completion goes out as type process_exiting with operation stop.
        Bundle bundle = createBundle("process_exiting", "stop");
        bundle.putString("requestId", requestId);
        if (snapshot != null) bundle.putSerializable("snapshot", new HashMap<>(snapshot));
        sendBundle(bundle);
    }
}
