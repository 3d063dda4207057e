// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.fragment.app;

/** Back stack record. */
public class n_2 {
    /** Whether it is being popped. */
    public boolean o;
}
