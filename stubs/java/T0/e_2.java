// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package T0;

/** The font request. */
public class e_2 {
}
