// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package b;

public class k_2 {
    /** Runs once, then is cleared. */
    public Runnable d;
}
