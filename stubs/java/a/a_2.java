// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package a;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/** Typeface helper, font-provider lookup and the metadata loader callback in one shrunk class. */
public class a_2 {
    /** The font provider for the emoji font; none without a context. */
    public static W.f_2 o(Context context) {
        return context == null ? null : new W.f_2(new W.q_2(context));
    }

    /** Maps the font file read-only; null when it cannot be opened. */
    public static MappedByteBuffer O(Context context, Uri uri) {
        try (RandomAccessFile file = new RandomAccessFile(uri.getPath(), "r")) {
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        } catch (Exception e) {
            return null;
        }
    }

    public Typeface r(Context context, I.k_2[] fonts, int style) {
        return Typeface.create(Typeface.DEFAULT, style);
    }

    /** Loaded. */
    public void T(D0.d_2 metadataRepo) {
    }

    /** Failed. */
    public void Q(Throwable throwable) {
    }
}
