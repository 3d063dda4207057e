/*
 * Wraps single Android platform calls as static helpers: forcing a process down, building a
 * low-importance notification channel and turning off its badge, getting the sRGB color space,
 * starting a foreground service, and setting autofill flags. The methods share no state and can be
 * called in any order.
 */
package app.vpn;

import io.flutter.embedding.android.FlutterView;

public abstract class AndroidCompat {

    public static void killProcess(Process process) {
        // destroyForcibly does not wait for the process to end; a caller that needs the exit must
        // wait on the Process itself.
        process.destroyForcibly();
    }

    public static android.app.NotificationChannel createVpnNotificationChannel() {
        return new android.app.NotificationChannel(
                "linkxvpn_tunnel",
                "VPN 连接",
                android.app.NotificationManager.IMPORTANCE_LOW
        );
    }

    public static android.graphics.ColorSpace createSrgbColorSpace() {
        return android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB);
    }

    public static void disableBadge(android.app.NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startVpnForegroundService(android.content.Context context,
                                                 android.content.Intent intent) {
        context.startForegroundService(intent);
    }

    public static void markAutofillType(android.view.ViewStructure structure) {
        structure.setAutofillType(android.view.View.AUTOFILL_TYPE_TEXT);
    }

    public static void markViewImportantForAutofill(FlutterView view) {
        view.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
