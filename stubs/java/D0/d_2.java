// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package D0;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

/** Emoji metadata: the typeface and the font's metadata bytes. */
public class d_2 {
    public final Typeface a;
    public final ByteBuffer b;

    public d_2(Typeface a, ByteBuffer b) {
        this.a = a;
        this.b = b;
    }
}
