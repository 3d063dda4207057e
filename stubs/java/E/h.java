// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package E;

public final class h {
    public static a.a_2 a = new a.a_2();
}
