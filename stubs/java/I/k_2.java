// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package I;

import android.net.Uri;

/** A fetched font: its file and the fetch result code (0 is OK). */
public class k_2 {
    public final Uri a;
    public final int f;

    public k_2(Uri a, int f) {
        this.a = a;
        this.f = f;
    }
}
