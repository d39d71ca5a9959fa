/** The intro over the map: it shows its text until fire (2), or Menu leaves the map (6). */
public final class Overlay {
    private final GameScreen screen;
    final String text = Display.getString(400);

    Overlay(GameScreen screen) {
        this.screen = screen;
    }

    int update(int delta) {
        if (screen.pendingKey == 13) {
            return 6;
        }
        return (screen.inputFlags & 0x10) != 0 ? 2 : 0;
    }

    void addCommands() {
        Display.addCommand(13, 0);
    }

    /** Takes its Menu off the soft keys; GameScreen then drops the overlay. */
    void close() {
        Display.clearCommands();
    }
}
