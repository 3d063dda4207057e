// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package W;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public final class s_2 {
    /** A trace section name, cut to the 127 characters Trace accepts. */
    public static String g0(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /** The metadata bytes of a mapped font file. */
    public static ByteBuffer U(MappedByteBuffer buffer) {
        return buffer.asReadOnlyBuffer();
    }
}
