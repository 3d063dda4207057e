// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.fragment.app;

/** Special-effects operation on a fragment. */
public class D0_2 {
    public G c;

    /** Marks effect as complete. */
    public void c(e_2 effect) {
    }
}
