import java.util.ArrayList;
import java.util.List;

/** Messages shown one at a time, each marking the cell it points at. */
public final class TextPanel {
    record Message(String text, int target) {
    }

    final List<Message> messages = new ArrayList<>();
    private boolean read;

    /** Queues a message; the panel takes the soft keys for its own OK command (1). */
    void addMessage(String text, int target) {
        messages.add(new Message(text, target));
        Display.clearCommands();
        Display.addCommand(1, 0);
    }

    boolean hasFocus() {
        return !messages.isEmpty();
    }

    boolean isIdle() {
        return messages.isEmpty();
    }

    /** Fire (0x10) or OK (1) reads the message showing. */
    void handleKey(int key, int flags) {
        if (hasFocus() && (key == 1 || (flags & 0x10) != 0)) {
            read = true;
        }
    }

    /** Drops what was read; 2 once nothing is left, else 0. */
    int update(int delta) {
        if (read) {
            messages.remove(0);
            read = false;
        }
        return isIdle() ? 2 : 0;
    }
}
