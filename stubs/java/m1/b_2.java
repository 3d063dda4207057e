// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package m1;

import io.flutter.plugin.common.MethodChannel;

/** Wraps a Flutter result. */
public class b_2 {
    public final MethodChannel.Result a;

    public b_2(MethodChannel.Result a) {
        this.a = a;
    }
}
