/*
 * Packs a mode number and one captured object into a Runnable so small unrelated jobs share a
 * class. Mode 0 answers a pending VPN request with success at most once; VpnRequestRegistry posts
 * it to the main looper for each successful completion. Mode 1 builds a typeface and metadata from
 * a fetched font result and reports either outcome to loader.j. Mode 2 sends lifecycle pause and
 * stop events, modes 3 to 6 run a held runnable or one platform call, and other modes answer a
 * Flutter call as not implemented.
 */
package app.vpn;

import E.h;

import W.s_2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.D_2;
import androidx.lifecycle.v_2;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.nio.MappedByteBuffer;

// Runs one of several captured callbacks, selected by mode.
public final class DispatchTask implements Runnable {
    public final int mode;
    public final Object payload;

    public DispatchTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                VpnPendingRequest request = (VpnPendingRequest) payload;
                // Same once-only guard as CallbackTask mode 1; both run on the main looper, so the
                // first posted outcome answers the Flutter result and the other is skipped.
                if (!request.completed) {
                    request.completed = true;
                    try {
                        request.result.success(true);
                    } catch (Throwable error) {
                        Log.e("VpnRequestRegistry", "result success failed id=" + request.id, error);
                    }
                }
                return;
            }
            case 1: {
                W.q_2 loader = (W.q_2) payload;
                // With no callback in loader.j there is nobody to report to, so nothing is fetched
                // or built.
                synchronized (loader.f) {
                    if (loader.j == null) {
                        return;
                    }
                }
                try {
                    I.k_2 result = loader.b();
                    int resultCode = result.f;
                    if (resultCode == 2) {
                        synchronized (loader.f) {
                        }
                    }
                    // Only code 0 proceeds; any other code, 2 included, is thrown and lands in the
                    // outer catch, which reports it through callback.Q.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode
                                + ")");
                    }
                    D0.d_2 metadataRepo;
                    try {
                        int traceFlag = H.d_2.a;
                        // The buildTypeface section begun here is closed by the outer finally, and
                        // the inner createFromFontInfo and MetadataRepo sections close in their
                        // own finally blocks, so each begin gets its end even when a later step
                        // throws.
                        Trace.beginSection(
                                "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        T0.e_2 request = loader.e;
                        Context context = loader.c;
                        request.getClass();
                        I.k_2[] fonts = new I.k_2[]{result};
                        a.a_2 compat = h.a;
                        Trace.beginSection(s_2.g0("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = h.a.r(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer byteBuffer =
                                a.a_2.O(
                                        loader.c, result.a);

                        // Both the mapped file and the typeface are needed; if either is missing
                        // the failure path runs instead of building a partial result.
                        if (byteBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new D0.d_2(typeface, s_2.U(byteBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // loader.j is read again under the lock at report time, so a callback cleared
                    // since the first check is not called; loader.a() follows on both success and
                    // failure.
                    synchronized (loader.f) {
                        a.a_2 callback = loader.j;
                        if (callback != null) {
                            callback.T(metadataRepo);
                        }
                    }
                    loader.a();
                } catch (Throwable throwable) {
                    synchronized (loader.f) {
                        a.a_2 callback = loader.j;
                        if (callback != null) {
                            callback.Q(throwable);
                        }
                    }
                    loader.a();
                }
                return;
            }
            case 2: {
                D_2 provider =
                        (D_2) payload;
                v_2 registry = provider.h;
                // ON_PAUSE is sent only when provider.d is zero and sets provider.e; ON_STOP then
                // needs provider.c zero and e set, so this path never sends stop before pause.
                if (provider.d == 0) {
                    provider.e = true;
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (provider.c == 0 && provider.e) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP);
                    provider.f = true;
                }
                return;
            }
            case 3: {
                b.k_2 holder = (b.k_2) payload;
                E1.i_2.e("this$0", holder);
                Runnable runnable = holder.d;
                // holder.d is cleared after running, so posting this task again does nothing.
                if (runnable != null) {
                    runnable.run();
                    holder.d = null;
                }
                return;
            }
            case 4: {
                b.o owner = (b.o) payload;
                b.o.a(owner);
                return;
            }
            case 5: {
                PlatformViewsController controller = (PlatformViewsController) payload;
                PlatformViewsController.b(controller);
                return;
            }
            case 6: {
                Toolbar toolbar = (Toolbar) payload;
                toolbar.l();
                return;
            }
            // Every mode value not listed above, negative ones included, answers the Flutter call
            // with notImplemented.
            default: {
                MethodChannel.Result result = (MethodChannel.Result) payload;
                result.notImplemented();
            }
        }
    }
}
