import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The example MIDlet: builds one small sprite in code, with placeholder art (a solid block a
 * glyph, an empty space, a two-colour tile), and draws with Sprite a frame, an animation frame,
 * a rotated and a scaled frame, a text with a pushed number and the MIDlet's version, and a
 * wrapped text.
 */
public class SpriteExample extends MIDlet {
  /** Frames 0 to 94 are the glyphs of ' ' to '~'; frame 95 is the tile. */
  static final int TILE = 95;

  protected void startApp() {
    // Set before the canvas can paint.
    GameUtils.midlet = this;
    final Sprite sprite = new Sprite();
    sprite.loadFromBytes(spriteBytes(), 0, 0, 0, null);
    // Fills the image cache before the first paint.
    sprite.prepareDraw(0, 0, 0, 0);
    Display.getDisplay(this).setCurrent(new Canvas() {
      protected void paint(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprite.drawFrame(g, TILE, 10, 10, 0);
        sprite.drawTransformed(g, 0, 0, 50, 10, 0, 0, 0);
        sprite.setRotation(45);
        sprite.drawTransformed(g, 0, 0, 100, 10, 0, 0, 0);
        // The rotation was used by the previous draw, so this draw is only scaled, and 200 doubles
        // the size.
        sprite.setScale(200);
        sprite.drawTransformed(g, 0, 0, 10, 40, 0, 0, 0);
        // Consumed by the \s below and drawn as "1,234,567".
        Sprite.pushString(1234567);
        sprite.drawText(g, "PTS \\s V\\v", 10, 100, Graphics.TOP | Graphics.LEFT);
        sprite.drawWrappedText(g, "A WRAPPED TEXT OF A FEW WORDS", 10, 120, Graphics.TOP | Graphics.LEFT,
            100, 0, -1);
      }
    });
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  /** The sprite in the format SpriteBase reads: one palette, 96 frames, one animation. */
  static byte[] spriteBytes() {
    // Colour 0 has alpha 0, so index 0 is transparent.
    int[] colours = {0, 0xFFFFFF00, 0xFFFFFFFF, 0xFF00FFFF, 0xFFFF0000, 0xFF0000FF};
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(0);
      out.writeByte(1);
      out.writeByte(colours.length);
      for (int i = 0; i < colours.length; i++) out.writeInt(colours[i]);
      // Frames: width, height, no rectangles.
      out.writeShort(TILE + 1);
      // Each glyph cell is 6x8, which is also its advance.
      for (int f = 0; f < TILE; f++) out.write(new byte[] {6, 8, 0});
      out.write(new byte[] {16, 16, 0});
      // One animation of one aframe: the tile, mirrored, for 10 ticks, at 16, 0.
      out.writeShort(1);
      // The count comes first, then frame, flags, ticks, x and y. Mirrored about its origin at x +
      // 16, the 16-wide tile lands back on x.
      out.write(new byte[] {1, TILE, 1, 10, 16, 0});
      // Glyphs: a 5x7 block, yellow for digits, white for letters, cyan for the rest.
      for (int f = 0; f < TILE; f++) {
        char c = (char) (f + 32);
        int colour = c == ' ' ? 0 : Character.isDigit(c) ? 1
            : Character.isUpperCase(c) || Character.isLowerCase(c) ? 2 : 3;
        // The 5x7 block leaves a transparent column and row as spacing; the space glyph is all
        // transparent.
        for (int i = 0; i < 6 * 8; i++) out.writeByte(i % 6 < 5 && i / 6 < 7 ? colour : 0);
      }
      // The tile: red on the left, blue on the right.
      for (int i = 0; i < 16 * 16; i++) out.writeByte(i % 16 < 8 ? 4 : 5);
      return bytes.toByteArray();
    } catch (IOException e) {
      // The writes go to memory; the rethrow only satisfies the checked exception.
      throw new RuntimeException(e.getMessage());
    }
  }
}
