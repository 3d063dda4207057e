// Stand-in for the tun2socks native library (not served by a reachable registry). It moves no
// packets: startTun2Socks holds its loop until stopTun2Socks, as the native loop does.
package com.LondonX.tun2socks;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import tunlog.LogLevel;

public final class Tun2Socks {
    private static volatile CountDownLatch running = new CountDownLatch(0);

    /** Arms a new loop; a stop that comes before the loop starts still ends it. */
    public static void initialize(Context context) {
        running = new CountDownLatch(1);
    }

    public static boolean startTun2Socks(LogLevel logLevel, ParcelFileDescriptor vpnInterfaceFileDescriptor,
            int vpnInterfaceMtu, String socksServerAddress, int socksServerPort, String netIPv4Address,
            String netIPv6Address, String netmask, boolean forwardUdp, ArrayList<?> extraArgs) {
        if (vpnInterfaceFileDescriptor == null) return false;
        try {
            running.await();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void stopTun2Socks() {
        running.countDown();
    }
}
