/*
 * Packs a mode number and up to three captured objects into one Runnable, so unrelated jobs can
 * share a class and be posted anywhere a Runnable is accepted. run() casts the fields back to what
 * its mode expects: mode 0 passes a process and a string to the service class's static
 * watchWarmXrayExit, mode 1 fails a pending VPN request at most once, mode 2 hands an executor to
 * a loader and registers a callback, mode 3 ends a view transition, and other modes read a
 * fragment's enter-transition callback.
 */
package app.vpn;

import E.g_2;

import W.l_2;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.D0_2;
import androidx.fragment.app.G;
import androidx.fragment.app.r0_2;
import androidx.fragment.app.w0_2;

import com.example.client.vpn.LinkXvpnVpnService;

import java.util.concurrent.ThreadPoolExecutor;

// Runs one of several captured callbacks, selected by mode.
public final class CallbackTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object source;
    public final Object extra;

    // Fails a pending request with the given code and message.
    public CallbackTask(VpnPendingRequest request, String code, String message) {
        this.mode = 1;
        this.target = request;
        this.source = code;
        this.extra = message;
    }

    /**
     * Argument order (target, extra, source, mode) differs from field order, so extra is the
     * second argument and source the third.
     */
    public CallbackTask(Object target, Object extra, Object source, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.source = source;
    }

    @Override
    public void run() {
        // Each case casts its fields without checks, so a mode paired with the wrong objects fails
        // with ClassCastException when run.
        switch (mode) {
            case 0:
                LinkXvpnVpnService.watchWarmXrayExit(
                        (LinkXvpnVpnService) target,
                        (Process) extra,
                        (String) source);
                return;
            case 1:
                VpnPendingRequest request = (VpnPendingRequest) target;
                String code = (String) source;
                String message = (String) extra;
                // Success (DispatchTask mode 0) and failure both reach this flag on the main
                // looper, so the check-and-set runs on one thread and whichever outcome is posted
                // first answers Flutter; later ones are dropped.
                if (!request.completed) {
                    request.completed = true;
                    // A throwing result is logged with the request id instead of escaping from the
                    // handler message.
                    try {
                        request.result.error(code, message, null);
                    } catch (Throwable error) {
                        Log.e("VpnRequestRegistry", "result error failed id=" + request.id, error);
                    }
                }
                return;
            case 2:
                g_2 holder = (g_2) target;
                a.a_2 callback = (a.a_2) extra;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) source;
                try {
                    W.f_2 fontProviderInfo = a.a_2.o((Context) holder.d);

                    if (fontProviderInfo == null) {
                        throw new RuntimeException(
                                "EmojiCompat font provider not available on this device.");
                    }

                    W.q_2 loader =
                            (W.q_2) ((W.i_2)
                                    fontProviderInfo.b);
                    // The executor is stored under a lock on loader.f, the same object
                    // DispatchTask mode 1 locks when it reads loader.j.
                    synchronized (loader.f) {
                        loader.h = executor;
                    }

                    ((W.i_2) fontProviderInfo.b)
                            .g(new l_2(callback, executor));
                } catch (Throwable t) {
                    callback.Q(t);
                    executor.shutdown();
                }
                return;
            case 3:
                ViewGroup container = (ViewGroup) target;
                View viewToAnimate = (View) extra;
                androidx.fragment.app.e_2 effect = (androidx.fragment.app.e_2) source;
                E1.i_2.e("$container", container);
                E1.i_2.e("this$0", effect);
                container.endViewTransition(viewToAnimate);
                effect.c.a.c(effect);
                return;
            default:
                D0_2 inTransition = (D0_2) target;
                D0_2 outTransition = (D0_2) extra;
                androidx.fragment.app.n_2 record = (androidx.fragment.app.n_2) source;
                G inFragment = inTransition.c;
                G outFragment = outTransition.c;
                boolean isPop = record.o;
                w0_2 transitionsHelper = r0_2.a;
                E1.i_2.e("inFragment", inFragment);
                E1.i_2.e("outFragment", outFragment);
                if (isPop) {
                    outFragment.getEnterTransitionCallback();
                } else {
                    inFragment.getEnterTransitionCallback();
                }
        }
    }
}
