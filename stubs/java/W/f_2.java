// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package W;

public class f_2 {
    /** The provider's metadata loader. */
    public Object b;

    public f_2(Object b) {
        this.b = b;
    }
}
