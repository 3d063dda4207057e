// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package b;

public class o {
    public static void a(o owner) {
        owner.a();
    }

    public void a() {
    }
}
