import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The phone's screen: its size, its soft-key commands and its texts, read from strings.txt
 * (one id=text a line).
 */
public final class Display {
    /** The command ids in the order added; the first and second soft keys press them. */
    static final List<Integer> commands = new ArrayList<>();
    private static final Properties strings = new Properties();

    static {
        try (Reader in = new InputStreamReader(Display.class.getResourceAsStream("/strings.txt"), StandardCharsets.UTF_8)) {
            strings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int getWidth() {
        return 240;
    }

    static int getHeight() {
        return 320;
    }

    static void clearCommands() {
        commands.clear();
    }

    static void addCommand(int id, int type) {
        commands.add(id);
    }

    static String getString(int id) {
        return strings.getProperty(String.valueOf(id));
    }

    /** Fills {0}, {1}... in the text from args. */
    static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }
}
