import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameUtils {
  /** The running MIDlet, set by the MIDlet that starts the game. */
  static Object midlet;
  /** The fonts of the three menu labels. */
  static Sprite[] menuLabels = new Sprite[3];
  /** Degrees in a full turn and in a quarter turn. */
  static final int angleCount = 360;
  static final int angleBase = 90;
  /** Output buffer for rotated drawing. */
  static int[] tempBuffer;

  /** Digits grouped by thousands with commas: 1234567 gives "1,234,567". */
  static String formatInt(int value) {
    String digits = String.valueOf(value);
    // Keeps a comma from following the minus sign: -123456 gives "-123,456", not "-,123,456".
    int first = value < 0 ? 1 : 0;
    StringBuffer out = new StringBuffer(digits);
    // Inserting from the right leaves the positions still to visit unshifted.
    for (int i = digits.length() - 3; i > first; i -= 3)
      {out.insert(i, ',');}
    return out.toString();
  }

  /** The cosine of a degrees, any sign, in 14-bit fixed point: 0 gives 16384, 180 gives -16384. */
  static int cosine(int a) {
    // The remainder stays within ±359 for either sign, and adding 0.5 before floor rounds halves
    // up: 60 gives 8192.
    return (int) Math.floor(Math.cos(Math.toRadians(a % angleCount)) * (1 << 14) + 0.5);
  }

  static int minOf4(int a, int b, int c, int d) {
    return Math.min(Math.min(a, b), Math.min(c, d));
  }

  static int maxOf4(int a, int b, int c, int d) {
    return Math.max(Math.max(a, b), Math.max(c, d));
  }

  static void copyPixels(Image img, int[] dst, int offset, int scan, int x, int y, int w, int h) {
    img.getRGB(dst, offset, scan, x, y, w, h);
  }

  /**
   * Draws w x h ARGB pixels at x, y. Through an RGB image rather than drawRGB, which ignores alpha
   * in MicroEmulator; the caller passes offset 0 and scan w, and the last three are unused.
   */
  static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
      boolean alpha, boolean unusedA, int unusedB, int unusedC) {
    // A new image is built on every call.
    g.drawImage(Image.createRGBImage(rgb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
  }
}
