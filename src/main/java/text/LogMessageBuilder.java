package text;

// Joins log and file-name pieces.
public final class LogMessageBuilder {
    /**
     * Returns a builder holding the three pieces in order, for the caller to append to.
     */
    public static StringBuilder builder(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static String fileName(String a, String b, String c) {
        return a + b + c;
    }
}
