package notification;

import android.app.Notification;

// API 29 settings of the ongoing tunnel notification.
public final class Api29Compat {
    /** The node's remark stays hidden on a secure lock screen. */
    public static void applyLockScreen(Notification.Builder builder) {
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /** A re-post, such as after a warm switch, does not alert again. */
    public static void applyAlertFlags(Notification.Builder builder) {
        builder.setOnlyAlertOnce(true);
    }
}
