/*
 * Starts a tunnel through AppHost and captures the foreground notification the service posted
 * while connected. It then stops the tunnel and waits for the service to go, and only then checks
 * the notification, its channel and its tap intent.
 */
package com.example.client;

import static com.example.client.TunnelJobsTest.GOOD;
import static com.example.client.TunnelJobsTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ongoing notification of a connected tunnel. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void connectedTunnelShowsAnOngoingNotificationThatOpensTheApp() {
        AppHost host = new AppHost(false, line -> { });
        host.call("startTunnel", args("config", GOOD, "remark", "", "requestId", "start-1", "dataPlaneId", "dp-1"));
        // Captured before the stop, because the service no longer exists once cleanup finishes.
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        host.call("stopTunnel", args("requestId", "stop-1", "waitForStopped", true));
        // Waits up to 10000 ms for the service to go, so no tunnel outlives the test.
        host.pumpUntil(() -> host.service() == null, 10000);

        assertEquals("linkxvpn_tunnel", notification.getChannelId());
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("linkxvpn_tunnel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertEquals("LinkXVPN", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("VPN 已连接", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the tunnel runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping must start an activity, and the saved intent targets MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
