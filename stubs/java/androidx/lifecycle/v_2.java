// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.lifecycle;

/** Lifecycle registry. */
public class v_2 {
    /** Handles a lifecycle event. */
    public void e(m_2 event) {
    }
}
