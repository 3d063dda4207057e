// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder. Robolectric's own
// Builder fails on addresses, routes, DNS servers and disallowed apps and establishes nothing;
// here establish() returns a real descriptor (one end of a pipe) once the app holds VPN consent.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class TunBuilderShadow {
    @RealObject
    private VpnService.Builder realBuilder;
    /** The device side of the last TUN, kept open while the app's side is. */
    private ParcelFileDescriptor deviceSide;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return realBuilder;
    }

    /** null, as on a device, while VpnService.prepare still asks for the user's consent. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        deviceSide = pipe[1];
        return pipe[0];
    }
}
