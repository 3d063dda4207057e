// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package H;

public final class d_2 {
    /** Trace flag. */
    public static int a = 0;
}
