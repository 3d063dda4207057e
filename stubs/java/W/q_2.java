// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package W;

import android.content.Context;

import java.util.concurrent.Executor;

/** Font-request metadata loader: g runs the fetch (DispatchTask mode 1) on its executor. */
public class q_2 implements i_2 {
    public final Context c;
    public final T0.e_2 e = new T0.e_2();
    public final Object f = new Object();
    public Executor h;
    public a.a_2 j;

    public q_2(Context context) {
        this.c = context;
    }

    @Override
    public void g(l_2 callback) {
        synchronized (f) {
            j = callback;
            h.execute(new app.vpn.DispatchTask(1, this));
        }
    }

    /** Fetches the font; without a font provider on this device the fetch fails with code 1. */
    public I.k_2 b() {
        return new I.k_2(null, 1);
    }

    /** Drops the callback and executor once the load has ended. */
    public void a() {
        synchronized (f) {
            j = null;
            h = null;
        }
    }
}
