import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * An animation over an image strip of square frames: the frame size is the image height and the
 * frame count its width divided by its height. It steps one frame each 100 ms.
 */
public final class Gauge {
    private static final int FRAME_TIME = 100;
    private final BufferedImage image;
    private final boolean loop;
    private int frame;
    private int time;

    Gauge(BufferedImage image, boolean loop) {
        this.image = image;
        this.loop = loop;
    }

    private int frameCount() {
        return image.getWidth() / image.getHeight();
    }

    void update(int delta) {
        time += delta;
        while (time >= FRAME_TIME) {
            time -= FRAME_TIME;
            if (frame + 1 < frameCount()) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }

    /** A gauge that does not loop is finished once it stands on its last frame. */
    boolean isFinished() {
        return !loop && frame == frameCount() - 1;
    }

    void setFrame(int n) {
        frame = n;
        time = 0;
    }

    int getWidth() {
        return image.getHeight();
    }

    int getHeight() {
        return image.getHeight();
    }

    /** Its top, measured from the map's middle as the cells' y are. */
    int getY() {
        return -(getHeight() >> 1);
    }

    void paint(Graphics g, int x, int y) {
        g.drawImage(image.getSubimage(frame * getWidth(), 0, getWidth(), getHeight()), x, y, null);
    }
}
