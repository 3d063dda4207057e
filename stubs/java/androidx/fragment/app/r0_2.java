// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.fragment.app;

public final class r0_2 {
    public static w0_2 a = new w0_2();
}
