import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public class GloftMI3Test {

  @Test
  public void startShowsThePlaceholderSpriteKeepsTheCanvasAndReleasesIt() throws Exception {
    Host.start();
    GloftMI3 midlet = GloftMI3.instance;
    ByteReader canvas = GloftMI3.canvas;
    // The host shows and paints the canvas on its own event thread.
    int x = canvas.getWidth() / 2;
    int y = canvas.getHeight() / 2;
    for (int wait = 0; shown(x, y) != 0xffffffff && wait < 100; wait++) {
      Thread.sleep(50);
    }
    assertSame(canvas, Display.getDisplay(midlet).getCurrent());

    // The placeholder is white on the cleared black screen, centred.
    assertEquals(0xffffffff, shown(x, y));
    assertEquals(0xffffffff, shown(x - 8, y + 7));
    assertEquals(0xff000000, shown(x + 8, y));
    assertEquals(0xff000000, shown(1, 1));

    midlet.pauseApp();
    midlet.startApp();
    assertSame(canvas, GloftMI3.canvas);
    assertSame(canvas, Display.getDisplay(midlet).getCurrent());

    midlet.destroyApp(true);
    assertNull(ByteReader.sprite.pixelMap);
    assertNull(ByteReader.sprite.cache[0][0]);
  }

  /** The pixel at x, y of the canvas on the headless host's screen, 0 before the first paint. */
  private static int shown(int x, int y) {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle area = display.getDisplayPaintable();
    if (display.getDisplayImage() == null) {
      return 0;
    }
    BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    return screen.getRGB(area.x + x, area.y + y);
  }
}
