// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package W;

public interface i_2 {
    /** Starts loading; the outcome goes to callback. */
    void g(l_2 callback);
}
