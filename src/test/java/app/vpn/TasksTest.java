/*
 * Robolectric tests that run DispatchTask, CallbackTask, TimeoutTask, ProcessTask and
 * ResetStartTask directly on the test thread and check their effects. DispatchTask and
 * CallbackTask take an integer mode that selects what they do with their target, so each test
 * pairs a mode with a matching target, and a mismatched target fails with ClassCastException. Most
 * tests record effects in the seen list in order, so the assertions check both what happened and
 * in what order. Helper methods build a recording callback and a loader whose fetch result and
 * cleanup are recorded.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.D0_2;
import androidx.fragment.app.G;
import androidx.fragment.app.e_2;
import androidx.fragment.app.n_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.v_2;

import com.example.client.MainActivity;

import host.AppHost;

import io.flutter.plugin.platform.PlatformViewsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The Runnable task classes, each mode as its comments say. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> seen = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A loader callback that records what it is told. */
    private a.a_2 callback() {
        // T records its argument and Q records the throwable, so success and failure both land in
        // seen in the order they occur.
        return new a.a_2() {
            @Override
            public void T(D0.d_2 metadataRepo) {
                seen.add(metadataRepo);
            }

            @Override
            public void Q(Throwable throwable) {
                seen.add(throwable);
            }
        };
    }

    private W.q_2 loader(int resultCode, Uri font) {
        // b records "fetch" and returns a result built from font and resultCode. a runs the
        // inherited a first and then records "cleanup".
        return new W.q_2(context) {
            @Override
            public I.k_2 b() {
                seen.add("fetch");
                return new I.k_2(font, resultCode);
            }

            @Override
            public void a() {
                super.a();
                seen.add("cleanup");
            }
        };
    }

    private static VpnPendingRequest request(AppHost.Reply reply) {
        // Each test gets a fresh request, so completed starts false.
        return new VpnPendingRequest("r1", "start", "dp-1", reply, 0, 1);
    }

    @Test
    public void successAndFailureAnswerARequestOnce() {
        AppHost.Reply first = new AppHost.Reply();
        VpnPendingRequest succeeded = request(first);
        // Mode 0 answers TRUE and marks the request completed, so the failure task that follows
        // finds it already answered and sends nothing.
        new DispatchTask(0, succeeded).run();
        new CallbackTask(succeeded, "LATE", "late").run();
        assertEquals(Boolean.TRUE, first.value);
        assertNull(first.code);

        AppHost.Reply second = new AppHost.Reply();
        VpnPendingRequest failed = request(second);
        // In the reverse order, the error goes out first and the later success is dropped.
        new CallbackTask(failed, "XRAY_TEST_FAILED", "bad").run();
        new DispatchTask(0, failed).run();
        assertEquals("XRAY_TEST_FAILED", second.code);
        assertNull(second.value);
    }

    @Test
    public void fontLoadSkipsWithoutCallbackAndReportsBadResult() {
        W.q_2 idle = loader(0, null);
        // With j unset, mode 1 neither fetches nor cleans up.
        new DispatchTask(1, idle).run();
        assertTrue(seen.isEmpty());

        W.q_2 failing = loader(2, null);
        failing.j = callback();
        // Result code 2 makes the task report an error that includes the code in its message. It
        // then cleans up and sets j back to null.
        new DispatchTask(1, failing).run();
        assertEquals("fetch", seen.get(0));
        assertEquals("fetchFonts result is not OK. (2)", ((Throwable) seen.get(1)).getMessage());
        assertEquals("cleanup", seen.get(2));
        assertNull(failing.j);
    }

    @Test
    public void fontLoadHandsTheMetadataToTheCallback() throws Exception {
        File font = File.createTempFile("emoji", ".ttf");
        // The three bytes written here reappear below as the buffer's remaining count.
        Files.write(font.toPath(), new byte[]{1, 2, 3});
        W.q_2 loading = loader(0, Uri.fromFile(font));
        loading.j = callback();
        new DispatchTask(1, loading).run();
        // Index 1, because index 0 holds "fetch".
        D0.d_2 repo = (D0.d_2) seen.get(1);
        assertNotNull(repo.a);
        assertEquals(3, repo.b.remaining());
        assertEquals("cleanup", seen.get(2));

        // The path with ".gone" appended does not exist. Index 4 follows fetch, the repo, cleanup
        // and the second fetch, and cleanup comes at index 5.
        W.q_2 missing = loader(0, Uri.fromFile(new File(font.getPath() + ".gone")));
        missing.j = callback();
        new DispatchTask(1, missing).run();
        assertEquals("Unable to open file.", ((Throwable) seen.get(4)).getMessage());
    }

    @Test
    public void processLifecycleDispatchesPauseThenStop() {
        D_2 owner = new D_2();
        owner.h = new v_2() {
            @Override
            public void e(m_2 event) {
                seen.add(event);
            }
        };
        // With d at 1, mode 2 dispatches nothing. At 0, it sends ON_PAUSE and then ON_STOP to h
        // and sets both e and f.
        owner.d = 1;
        new DispatchTask(2, owner).run();
        assertTrue(seen.isEmpty());
        owner.d = 0;
        new DispatchTask(2, owner).run();
        assertEquals(List.of(m_2.ON_PAUSE, m_2.ON_STOP), seen);
        assertTrue(owner.e && owner.f);
    }

    @Test
    public void postedRunnablesRunOnceAndOtherModesCallTheirTarget() {
        b.k_2 holder = new b.k_2();
        holder.d = () -> seen.add("ran");
        // Although the task runs twice, "ran" is recorded once, so mode 3 runs the held runnable
        // only the first time.
        new DispatchTask(3, holder).run();
        new DispatchTask(3, holder).run();
        assertEquals(List.of("ran"), seen);
        // A null target is dereferenced in mode 3 and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> new DispatchTask(3, null).run());

        new DispatchTask(4, new b.o() {
            @Override
            public void a() {
                seen.add("owner");
            }
        }).run();
        new DispatchTask(5, new PlatformViewsController() {
            @Override
            public void destroyOverlaySurfaces() {
                seen.add("overlays");
            }
        }).run();
        new DispatchTask(6, new Toolbar() {
            @Override
            public void l() {
                seen.add("menu");
            }
        }).run();
        AppHost.Reply reply = new AppHost.Reply();
        // Mode 42 matches none of the handled modes. With a reply as its target it answers
        // notImplemented, and nothing is added to seen.
        new DispatchTask(42, reply).run();
        assertEquals(List.of("ran", "owner", "overlays", "menu"), seen);
        assertEquals("notImplemented", reply.code);
        // Mode 6 casts its target, so a reply fails with ClassCastException.
        assertThrows(ClassCastException.class, () -> new DispatchTask(6, reply).run());
    }

    @Test
    public void emojiConfigLoadsThroughTheProviderOrFailsAndShutsDown() {
        // A one-thread pool whose termination shows that the wrapped callback has finished.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        E.g_2 holder = new E.g_2();
        holder.d = context;
        new CallbackTask(holder, callback(), executor, 2).run();
        // The provider's loader fetches on the executor; without a font provider the fetch fails,
        // and the wrapping callback reports it and shuts the executor down.
        assertTrue(awaitTermination(executor));
        // Result code 1 is reported in the same form as code 2 in the loader tests.
        assertEquals("fetchFonts result is not OK. (1)", ((Throwable) seen.get(0)).getMessage());

        ThreadPoolExecutor unused = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // With d unset, the task reports the missing provider and shuts the executor down.
        new CallbackTask(new E.g_2(), callback(), unused, 2).run();
        assertEquals("EmojiCompat font provider not available on this device.", ((Throwable) seen.get(1)).getMessage());
        assertTrue(unused.isShutdown());
    }

    /**
     * Waits up to 5 seconds. An interruption counts as not terminated, so the assertion fails
     * instead of throwing.
     */
    private static boolean awaitTermination(ThreadPoolExecutor executor) {
        try {
            return executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    public void fragmentEffectsEndTheTransitionAndReadTheRightFragment() {
        FrameLayout container = new FrameLayout(context);
        View view = new View(context);
        container.addView(view);
        // startViewTransition keeps the view attached to the container after removeView until the
        // transition ends.
        container.startViewTransition(view);
        container.removeView(view);
        D0_2 operation = new D0_2() {
            @Override
            public void c(e_2 effect) {
                seen.add(view.getParent() == null ? "completed after release" : "completed early");
            }
        };
        // Mode 3 ends the view's transition before it completes the effect, which is why the
        // callback sees a null parent.
        new CallbackTask(container, view, new e_2(operation), 3).run();
        assertEquals(List.of("completed after release"), seen);

        D0_2 in = new D0_2();
        D0_2 out = new D0_2();
        in.c = fragment("in");
        out.c = fragment("out");
        n_2 record = new n_2();
        record.o = true;
        // Mode 9 reads out's transition callback when o is true and in's when o is false, which
        // gives the order "out", then "in", below.
        new CallbackTask(in, out, record, 9).run();
        record.o = false;
        new CallbackTask(in, out, record, 9).run();
        assertEquals(List.of("completed after release", "out", "in"), seen);
    }

    private G fragment(String name) {
        return new G() {
            @Override
            public Object getEnterTransitionCallback() {
                seen.add(name);
                return null;
            }
        };
    }

    @Test
    public void wrappedResultGetsTheErrorArguments() {
        AppHost.Reply reply = new AppHost.Reply();
        // The wrapped reply receives the code and message exactly as given.
        new TimeoutTask(new m1.b_2(reply), "CODE", "message", null, 1).run();
        assertEquals("CODE", reply.code);
        assertEquals("message", reply.message);
    }

    @Test
    public void coreOutputIsForwardedToTheLog() throws Exception {
        ShadowLog.clear();
        // Each output line is logged under the LinkXvpn tag with a prefix chosen by the mode:
        // "xray: " for 0 and "xray(warm): " for 1.
        new ProcessTask(new ProcessBuilder("echo", "listening").start(), 0).run();
        new ProcessTask(new ProcessBuilder("echo", "switched").start(), 1).run();
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("LinkXvpn").forEach(item -> lines.add(item.msg));
        // Exactly these two entries appear, so neither task logs anything else under the tag.
        assertEquals(List.of("xray: listening", "xray(warm): switched"), lines);
    }

    @Test
    public void resetStartClearsLocalStateAndRetriesTheSameRequest() {
        VpnBridge bridge = new VpnBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Nonzero timestamps and resetRequired are set so the reset can be seen clearing them.
        bridge.lastFastStopAtMs = android.os.SystemClock.elapsedRealtime();
        bridge.lastProcessExitAtMs = System.currentTimeMillis();
        bridge.resetRequired = true;
        AppHost.Reply reply = new AppHost.Reply();
        // The task resets the bridge and then starts the same request again. The request is
        // registered under start-9 with this reply, and the service is started with the node tag
        // and killSwitch.
        new ResetStartTask(bridge, "{}", "Tokyo", true, "node-1", 4, "start-9", "dp-9", reply).run();
        assertEquals(0, bridge.lastFastStopAtMs);
        assertEquals(0, bridge.lastProcessExitAtMs);
        assertFalse(bridge.resetRequired);
        assertSame(reply, bridge.pendingRequests.startRequests.get("start-9").result);
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("node-1", intent.getStringExtra("nodeTag"));
        assertTrue(intent.getBooleanExtra("killSwitch", false));
        // Drains work posted to the main thread so nothing queued by the start runs in the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
