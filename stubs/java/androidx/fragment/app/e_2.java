// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.fragment.app;

/** Animation effect of an operation. */
public class e_2 {
    public final Info c;

    public e_2(D0_2 operation) {
        this.c = new Info(operation);
    }

    public static final class Info {
        public final D0_2 a;

        public Info(D0_2 a) {
            this.a = a;
        }
    }
}
