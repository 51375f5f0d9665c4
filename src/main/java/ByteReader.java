import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The application canvas. It loads the sprite of /sprite.bin and draws frame 0 of it at the centre
 * of the screen, and reads the little-endian values of the sprite data.
 */
public class ByteReader extends Canvas {

  /* sprite loaded by the canvas */
  public static Sprite sprite;

  public ByteReader() {
    try {
      InputStream in = getClass().getResourceAsStream("/sprite.bin");
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0;) {
        data.write(buffer, 0, n);
      }
      in.close();

      sprite = new Sprite();
      sprite.load(data.toByteArray(), 0);
      sprite.cacheFrames(0, 0, -1, -1);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Reads 2 bytes, low byte first. */
  public static short bytearray2short(byte[] data, int offset) {
    return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
  }

  /** Reads 4 bytes, low byte first. */
  public static int bytearray2int(byte[] data, int offset) {
    return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16)
        | (data[offset + 3] << 24);
  }

  /** Frees the sprite data and its cached frames. */
  public static void release() {
    sprite.unload();
    sprite.clearCache(-1, 0, -1);
  }

  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < sprite.getFrameModuleCount(0); i++) {
      sprite.drawEntry(g, 0, i, getWidth() / 2, getHeight() / 2, 0, 0, 0);
    }
  }

  /* a resumed canvas keeps its state and shows it again */
  protected void showNotify() {
    repaint();
  }

  /* nothing runs while hidden, so there is nothing to stop */
  protected void hideNotify() {
  }
}
