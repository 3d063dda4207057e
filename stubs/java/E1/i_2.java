// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package E1;

public final class i_2 {
    /** Throws when a non-null parameter is null. */
    public static void e(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}
