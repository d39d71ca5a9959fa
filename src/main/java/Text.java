import java.util.Locale;

public final class Text {
    /** The number with its thousands grouped: 12345 gives 12,345. */
    static String formatNumber(int n) {
        return String.format(Locale.ROOT, "%,d", n);
    }
}
