/*
 * Loads the image for an id from the classpath resource /<id>.png with ImageIO, turning a read
 * failure into an unchecked exception.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** The game's images, one PNG an id. */
public final class Resources {
    static BufferedImage getImage(int id) {
        try {
            return ImageIO.read(Resources.class.getResource("/" + id + ".png"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
