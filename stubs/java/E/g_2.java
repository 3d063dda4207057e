// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package E;

public class g_2 {
    /** The context the emoji font is loaded for. */
    public Object d;
}
