/*
 * Serves as the MIDlet: it stores itself in instance, creates one ByteReader as canvas, and makes
 * that canvas current on each start, reusing it with showNotify when it exists. Pause calls
 * hideNotify after notifyPaused, and destroy calls ByteReader.release before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMI3 extends MIDlet {

  public static GloftMI3 instance;
  public static ByteReader canvas; /* application canvas */

  public GloftMI3() {
    instance = this;

    /* new canvas */
    canvas = new ByteReader();
  }

  public final void destroyApp(boolean unconditional) {
    ByteReader.release();

    /* notify VM application is destroyed */
    notifyDestroyed();
  }

  public final void startApp() {
    if (canvas == null)
      canvas = new ByteReader();
    else
      canvas.showNotify();

    Display.getDisplay(this).setCurrent(canvas);
  }

  public final void pauseApp() {
    /* notify VM application is paused */
    notifyPaused();
    canvas.hideNotify();
  }
}
