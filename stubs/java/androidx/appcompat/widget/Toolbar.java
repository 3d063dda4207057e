// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.appcompat.widget;

public class Toolbar {
    /** Runs the posted menu update. */
    public void l() {
    }
}
