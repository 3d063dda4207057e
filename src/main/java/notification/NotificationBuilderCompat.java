package notification;

import android.app.Notification;
import android.content.Context;

// API 26 settings of the ongoing tunnel notification.
public final class NotificationBuilderCompat {
    public static Notification.Builder create(Context context) {
        return new Notification.Builder(context, "linkxvpn_tunnel");
    }

    /** No custom heads-up view: the low-importance channel never pops up. */
    public static void applyHeadsUp(Notification.Builder builder) {
        builder.setCustomHeadsUpContentView(null);
    }

    public static void applyGroupAlert(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    /** 0: the notification stays while the tunnel runs. */
    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0);
    }

    /** No launcher shortcut; a tap opens MainActivity through the content intent. */
    public static void applyLaunchFlags(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void applyBadge(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }
}
