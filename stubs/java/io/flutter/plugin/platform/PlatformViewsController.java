// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController, with the shrunk
// accessor b that DispatchTask mode 5 posts.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    public static void b(PlatformViewsController controller) {
        controller.destroyOverlaySurfaces();
    }

    public void destroyOverlaySurfaces() {
    }
}
