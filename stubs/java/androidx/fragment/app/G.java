// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.fragment.app;

/** Fragment. */
public class G {
    public Object getEnterTransitionCallback() {
        return null;
    }
}
