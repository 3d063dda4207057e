/*
 * Robolectric tests that check whether the wrapper methods of app.platform.AndroidCompat and
 * app.vpn.AndroidCompat hand back exactly what the underlying Android call returns. The first test
 * compares each wrapper with a direct call on the same object. The second shows that the wrappers
 * pass bad arguments straight through without checks. The third covers the VPN helpers: the
 * notification channel, the colour space, starting the foreground service, killing a process and
 * the autofill marks.
 */
package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.contentcapture.ViewNode;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The platform wrappers: app.platform.AndroidCompat and app.vpn.AndroidCompat. */
@RunWith(RobolectricTestRunner.class)
public class AndroidCompatTest {
    /**
     * The Robolectric application, used to build the icon, views, the TextView and the service
     * intent.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void platformWrappersReturnWhatThePlatformReturns() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // The arrays are compared element by element, because they need not be the same object.
        assertArrayEquals(symbols.getDigitStrings(), AndroidCompat.getDigitStrings(symbols));
        assertSame(context.getMainExecutor(), AndroidCompat.getMainExecutor(context));
        assertEquals(android.R.drawable.ic_lock_lock,
                AndroidCompat.getIconResId(Icon.createWithResource(context, android.R.drawable.ic_lock_lock)));
        // Each side gets a distinct value (left 1, top 2, right 3, bottom 4), so every getter can
        // be matched to its own side.
        DisplayCutout cutout = new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null);
        assertEquals(1, AndroidCompat.getSafeInsetLeft(cutout));
        assertEquals(2, AndroidCompat.getSafeInsetTop(cutout));
        assertEquals(3, AndroidCompat.getSafeInsetRight(cutout));
        assertEquals(4, AndroidCompat.getSafeInsetBottom(cutout));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        assertEquals(configuration.getScaledHoverSlop(), AndroidCompat.getScaledHoverSlop(configuration));
        assertEquals(configuration.shouldShowMenuShortcutsWhenKeyboardPresent(),
                AndroidCompat.shouldShowMenuShortcuts(configuration));
        TextView text = new TextView(context);
        PrecomputedText.Params params = text.getTextMetricsParams();
        // The lambda implements TextParamsSource, and assertSame shows the wrapper returns its
        // object unchanged.
        assertSame(params, AndroidCompat.getTextMetricsParams(() -> params));
        // The value 40 is written through the wrapper and read back from the TextView itself.
        AndroidCompat.setFirstBaselineToTopHeight(text, 40);
        assertEquals(40, text.getFirstBaselineToTopHeight());
    }

    @Test
    public void wrappersCheckNothing() {
        // getIconResId accepts any Object and casts it, so a String fails at run time with
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> AndroidCompat.getIconResId("icon"));
        // A null cutout reaches the platform call unchecked and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> AndroidCompat.getSafeInsetTop(null));
    }

    @Test
    public void vpnHelpers() throws Exception {
        // The channel has a fixed id and name and low importance, which makes no sound.
        NotificationChannel channel = app.vpn.AndroidCompat.createVpnNotificationChannel();
        assertEquals("linkxvpn_tunnel", channel.getId());
        assertEquals("VPN 连接", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        app.vpn.AndroidCompat.disableBadge(channel);
        assertFalse(channel.canShowBadge());
        // ColorSpace.get returns a shared instance, so assertSame holds only if the helper returns
        // that same object.
        assertSame(ColorSpace.get(ColorSpace.Named.SRGB), app.vpn.AndroidCompat.createSrgbColorSpace());

        Intent intent = new Intent(context, com.example.client.vpn.LinkXvpnVpnService.class);
        // Robolectric records a started service instead of running it, so the very same Intent
        // object comes back.
        app.vpn.AndroidCompat.startVpnForegroundService(context, intent);
        assertSame(intent, shadowOf(context).getNextStartedService());

        // A real 30-second sleep. waitFor returns once the kill takes effect, so the test does not
        // wait the full 30 seconds.
        Process process = new ProcessBuilder("sleep", "30").start();
        app.vpn.AndroidCompat.killProcess(process);
        process.waitFor();
        assertFalse(process.isAlive());

        ViewNode.ViewStructureImpl structure = new ViewNode.ViewStructureImpl(new View(context));
        app.vpn.AndroidCompat.markAutofillType(structure);
        // The autofill type set through the structure is read back from its ViewNode.
        assertEquals(View.AUTOFILL_TYPE_TEXT, structure.getNode().getAutofillType());
        FlutterView view = new FlutterView(context);
        app.vpn.AndroidCompat.markViewImportantForAutofill(view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
    }
}
