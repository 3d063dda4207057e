// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.lifecycle;

public enum m_2 {
    ON_PAUSE,
    ON_STOP
}
