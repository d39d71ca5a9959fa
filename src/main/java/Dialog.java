/** A status text at (x, y) that closes by itself after its time. */
public final class Dialog {
    private static final int SHOW_TIME = 1500;
    final int x;
    final int y;
    final String text;
    private int time = SHOW_TIME;

    /** The kind and the icon are not used by this plain dialog. */
    Dialog(int x, int y, int kind, int size, int icon, int textId) {
        this.x = x;
        this.y = y;
        this.text = Display.getString(textId);
    }

    void update(int delta) {
        time -= delta;
    }

    /** 1 while open, 0 once closed. */
    int getState() {
        return time > 0 ? 1 : 0;
    }
}
