package notification;

import android.app.Notification;

// API 36 settings of the ongoing tunnel notification.
public final class Api36Compat {
    /** Shown at once rather than after the platform's foreground-service delay. */
    public static void applyApi36Extras(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
