import org.microemu.app.Headless;

/** Starts the game once per test run in MicroEmulator's headless host, as the phone would. */
final class Host {

  static synchronized void start() {
    if (GloftMI3.instance == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftMI3"});
    }
  }
}
