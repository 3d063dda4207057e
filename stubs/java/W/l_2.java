// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package W;

import java.util.concurrent.ThreadPoolExecutor;

/** Hands the outcome to the wrapped callback and shuts the loading executor down. */
public class l_2 extends a.a_2 {
    public final a.a_2 a;
    public final ThreadPoolExecutor b;

    public l_2(a.a_2 callback, ThreadPoolExecutor executor) {
        this.a = callback;
        this.b = executor;
    }

    @Override
    public void T(D0.d_2 metadataRepo) {
        try {
            a.T(metadataRepo);
        } finally {
            b.shutdown();
        }
    }

    @Override
    public void Q(Throwable throwable) {
        try {
            a.Q(throwable);
        } finally {
            b.shutdown();
        }
    }
}
