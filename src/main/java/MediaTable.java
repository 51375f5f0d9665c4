/**
 * Holds a shared integer mediaFlags, starting at zero, and a fixed 46-entry table of small integer
 * codes named imageTable.
 */
public final class MediaTable {

  public static int mediaFlags = 0;

  public static final int[] imageTable = {
    0, 0, 0, 0, 0, 0, 0, 2, 2, 2,
    2, 2, 4, 4, 4, 4, 2, 2, 5, 2,
    2, 4, 6, 2, 2, 2, 7, 4, 4, 4,
    5, 2, 4, 4, 4, 3, 3, 3, 1, 4,
    2, 4, 4, 2, 2, 0
  };

  static {
    String[] typeTable = {
      "",
      "audio/x-wav",
      "audio/midi"
    };
  }

}
