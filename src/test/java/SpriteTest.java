/*
 * Tests Sprite by encoding sprites in the byte layout SpriteBase.readFrames reads, loading them,
 * drawing onto mutable MIDP images and reading pixels back. The shapes fixture covers frames,
 * animations and rectangles, and font() encodes each glyph's character in its colour so that
 * text() can read drawn strings back. Tests share static state (GameUtils.menuLabels,
 * MenuHelper.selectedItem, Sprite.setClip), so tests that set a menu label clear it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
  static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
  static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

  @BeforeClass
  public static void device() {
    // Runs once before any test so that Image and Graphics have a headless MicroEmulator device
    // behind them.
    org.microemu.app.Headless.main(new String[0]);
  }

  /** Sprite bytes: frames are {w, h, then x, y, w, h a rect}, animations five ints an aframe. */
  static byte[] spriteBytes(int flags, int[][] palettes, int[][] frames, int[][] anims, int[][] pixels)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // DataOutputStream writes big-endian, matching ByteReader: a 4-byte flags word, then 1-byte
    // counts and 4-byte colours for each palette.
    out.writeInt(flags);
    out.writeByte(palettes.length);
    for (int[] palette : palettes) {
      out.writeByte(palette.length);
      for (int colour : palette) out.writeInt(colour);
    }
    out.writeShort(frames.length);
    for (int[] frame : frames) {
      out.writeByte(frame[0]);
      out.writeByte(frame[1]);
      // The rectangle count comes from the array length: {3, 2, 0, 0, 1, 1, 1, 0, 2, 2} has 10
      // ints, so 2 rectangles.
      out.writeByte((frame.length - 2) / 4);
      for (int i = 2; i < frame.length; i++) out.writeByte(frame[i]);
    }
    out.writeShort(anims.length);
    for (int[] anim : anims) {
      // Five bytes an aframe, so anim 0's ten ints give a count of 2; an empty array writes a
      // count of 0.
      out.writeByte(anim.length / 5);
      // writeByte keeps the low 8 bits, so -2 becomes 0xFE, which readFrames casts back to the
      // signed offset -2.
      for (int v : anim) out.writeByte(v);
    }
    // Palette indices of all frames, in frame order; readFrames finds each frame's start from the
    // sum of width times height.
    for (int[] frame : pixels) for (int v : frame) out.writeByte(v);
    return bytes.toByteArray();
  }

  /**
   * Frame 0: red, green (2x1), rect -1, -2, 3, 4. Frame 1: 3x2 with red at 1,0 and blue at 2,1,
   * rects 0, 0, 1, 1 and 1, 0, 2, 2. Frame 2: one blue pixel. Animation 0: frame 0 for 3 ticks
   * at 5, 6, then frame 1 mirrored for 4 ticks at -2, 1. Animation 8: frame 2.
   */
  static byte[] shapes(int flags) throws IOException {
    // Animations 1 to 7 stay empty so that animation 8 exists at that index.
    int[][] anims = new int[9][0];
    // Each aframe is frame, flags, ticks, x, y: frame 1 has flag 1 (mirror X), and its 4 ticks
    // plus frame 0's 3 give the 7 checked later.
    anims[0] = new int[] {0, 0, 3, 5, 6, 1, 1, 4, -2, 1};
    anims[8] = new int[] {2, 0, 1, 0, 0};
    // Palette index 0 is colour 0, fully transparent, so pixels of index 0 leave the target
    // untouched.
    return spriteBytes(flags, new int[][] {{0, RED, GREEN, BLUE}},
        new int[][] {{2, 1, -1, -2, 3, 4}, {3, 2, 0, 0, 1, 1, 1, 0, 2, 2}, {1, 1}},
        anims, new int[][] {{1, 2}, {0, 1, 0, 0, 0, 3}, {3}});
  }

  /** The sprite followed by a module-mapping trailer holding the maps. */
  static byte[] withMappings(byte[] sprite, byte[]... maps) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(sprite, 0, sprite.length);
    out.write(maps.length);
    out.write(0);
    for (byte[] map : maps) {
      out.write(map.length);
      out.write(0);
      out.write(map, 0, map.length);
    }
    // The sprite length as four little-endian bytes, the top two written as zero, so this holds
    // for sprites under 65536 bytes.
    out.write(new byte[] {(byte) sprite.length, (byte) (sprite.length >> 8), 0, 0}, 0, 4);
    byte[] marker = "WithModuleMapping".getBytes();
    out.write(marker, 0, marker.length);
    return out.toByteArray();
  }

  static Sprite load(byte[] bytes) {
    Sprite sprite = new Sprite();
    sprite.loadFromBytes(bytes, 0, 0, 0, null);
    return sprite;
  }

  /** A font whose glyph for character c is a 2x3 block of colour 0xFF000000 | c; space is empty. */
  static Sprite font() throws IOException {
    int[] colours = new int[95];
    int[][] frames = new int[95][];
    int[][] pixels = new int[95][];
    for (int k = 0; k < 95; k++) {
      // Frame k is character 32 + k, so its colour carries that character code in its low byte;
      // space gets transparent index 0.
      colours[k] = k == 0 ? 0 : 0xFF000000 | (32 + k);
      // Every glyph is 2 wide and 3 tall, so characters advance by 2 and lines step by 3.
      frames[k] = new int[] {2, 3};
      pixels[k] = new int[] {k, k, k, k, k, k};
    }
    return load(spriteBytes(0, new int[][] {colours}, frames, new int[0][], pixels));
  }

  static int pixel(Image img, int x, int y) {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /** The n glyphs drawn from x, y by font(). */
  static String text(Image img, int x, int y, int n) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < n; i++) {
      int p = pixel(img, x + 2 * i, y);
      // A new mutable image is white, so untouched pixels read as spaces.
      s.append(p == WHITE ? ' ' : (char) (p & 0xff));
    }
    return s.toString();
  }

  @Test
  public void loadsFramesAndModuleMappings() throws IOException {
    Sprite plain = load(shapes(0));
    assertTrue(plain.isLoaded());
    assertEquals(3, plain.getFrameCount());
    // 9 is the pixel count of the three frames: 2 + 6 + 1.
    assertEquals(9, plain.getSize());
    Image img = Image.createImage(40, 40);
    plain.setFrame(0);
    plain.drawFrame(img.getGraphics(), 0, 1, 1, 0);
    assertEquals(RED, pixel(img, 1, 1));

    // Map 0 is the identity and map 1 puts frame 2 in place of frame 0, so after setFrame(1)
    // drawing frame 0 gives frame 2's blue.
    Sprite mapped = load(withMappings(shapes(0), new byte[] {0, 1, 2}, new byte[] {2, 1, 2}));
    mapped.drawFrame(img.getGraphics(), 0, 1, 3, 0);
    assertEquals(RED, pixel(img, 1, 3));
    mapped.setFrame(1);
    mapped.drawFrame(img.getGraphics(), 0, 1, 5, 0);
    assertEquals(BLUE, pixel(img, 1, 5));

    byte[] bytes = shapes(0);
    // Three leading bytes make loadData start at its offset argument.
    byte[] offset = new byte[bytes.length + 3];
    System.arraycopy(bytes, 0, offset, 3, bytes.length);
    Sprite data = new Sprite();
    data.loadData(offset, 3);
    assertEquals(3, data.getFrameCount());
  }

  @Test
  public void drawsFramesPlainMirroredAndFromTheImageCache() throws IOException {
    Sprite sprite = load(shapes(0));
    Image img = Image.createImage(40, 40);
    Graphics g = img.getGraphics();
    sprite.drawFrame(g, 0, 10, 10, 0);
    assertEquals(RED, pixel(img, 10, 10));
    assertEquals(GREEN, pixel(img, 11, 10));
    // Flag 1 mirrors about x, so the 2-wide frame covers 8 and 9 with its pixels reversed.
    sprite.drawFrame(g, 0, 10, 12, 1);
    assertEquals(GREEN, pixel(img, 8, 12));
    assertEquals(RED, pixel(img, 9, 12));
    // Flag 2 mirrors about y: frame 1's second row lands on y 8 and its first on y 9, and index 0
    // leaves white.
    sprite.drawFrame(g, 1, 20, 10, 2);
    assertEquals(WHITE, pixel(img, 20, 8));
    assertEquals(BLUE, pixel(img, 22, 8));
    assertEquals(RED, pixel(img, 21, 9));

    sprite.prepareDraw(0, 0, 0, 0);
    // Changing the pixel data after prepareDraw still draws red, so the draw uses the image built
    // before the change.
    sprite.data[0] = 3;
    sprite.drawFrame(g, 0, 10, 20, 0);
    assertEquals(RED, pixel(img, 10, 20));

    // A 100x80 frame checks sizes above 127 are read unsigned, up to the last pixel 99, 79.
    int[] big = new int[100 * 80];
    java.util.Arrays.fill(big, 1);
    Sprite large = load(spriteBytes(0, new int[][] {{0, GREEN}}, new int[][] {{100, 80}}, new int[0][],
        new int[][] {big}));
    Image wide = Image.createImage(100, 80);
    large.drawFrame(wide.getGraphics(), 0, 0, 0, 0);
    assertEquals(GREEN, pixel(wide, 99, 79));
  }

  @Test
  public void drawsAnimationFramesAtTheirOffsetsWithTheirFlags() throws IOException {
    Sprite sprite = load(shapes(0));
    Image img = Image.createImage(40, 40);
    // The aframe's own flag mirrors frame 1 and its offset gives origin 18, 21, so the frame spans
    // x 15 to 17: red at 16, blue at 15 one row lower.
    sprite.drawTransformed(img.getGraphics(), 0, 1, 20, 20, 0, 0, 0);
    assertEquals(RED, pixel(img, 16, 21));
    assertEquals(BLUE, pixel(img, 15, 22));
    // Mirroring the call negates the offset to +2 and cancels the aframe's flag, so frame 1 draws
    // plain from 22, 31.
    sprite.drawTransformed(img.getGraphics(), 0, 1, 20, 30, 1, 0, 0);
    assertEquals(RED, pixel(img, 23, 31));
    assertEquals(BLUE, pixel(img, 24, 32));
    assertEquals(7, sprite.sumCounts(0));
    assertEquals(7, sprite.totalCount(0));
  }

  @Test
  public void rotatesAndScalesAboutThePivotOnceAndResets() throws IOException {
    Sprite sprite = load(shapes(0));
    sprite.prepareDraw(0, 0, 0, 0);
    Image img = Image.createImage(40, 60);
    Graphics g = img.getGraphics();
    sprite.setRotation(90);
    sprite.drawTransformed(g, 0, 0, 10, 10, 0, 0, 0);
    assertEquals(RED, pixel(img, 4, 15));
    assertEquals(GREEN, pixel(img, 4, 16));
    assertEquals(WHITE, pixel(img, 15, 16));

    sprite.setScale(200);
    // Scale 200 turns each pixel into a 2x2 block, and the rotation set before the previous draw
    // no longer applies.
    sprite.drawTransformed(g, 0, 0, 10, 30, 0, 0, 0);
    assertEquals(RED, pixel(img, 20, 42));
    assertEquals(RED, pixel(img, 21, 43));
    assertEquals(GREEN, pixel(img, 23, 43));
    assertEquals(WHITE, pixel(img, 24, 42));
    assertEquals(WHITE, pixel(img, 20, 44));

    // A third draw lands plainly at 10 + 5, 40 + 6, so rotation and scale each held for one draw
    // only.
    sprite.drawTransformed(g, 0, 0, 10, 40, 0, 0, 0);
    assertEquals(RED, pixel(img, 15, 46));
    assertEquals(GREEN, pixel(img, 16, 46));
    assertEquals(WHITE, pixel(img, 17, 46));
  }

  @Test
  public void collectsRectanglesHitsAndBounds() throws IOException {
    Sprite sprite = load(shapes(0));
    int[] out = new int[8];
    // Mirrored X turns rect -1, -2, 3, 4 into x = 1 - 3 = -2, so from 10, 10 it spans 8, 8 to 11,
    // 12.
    assertEquals(1, sprite.fillRects(out, 0, 10, 10, 1));
    assertArrayEquals(new int[] {8, 8, 11, 12}, slice(out, 4));
    // Aframe 1 mirrors frame 1 at 8, 11: rect 0, 0, 1, 1 becomes 7, 11, 8, 12 and rect 1, 0, 2, 2
    // becomes 5, 11, 7, 13.
    assertEquals(2, sprite.collectRects(out, 0, 1, 10, 10, 0));
    assertArrayEquals(new int[] {7, 11, 8, 12, 5, 11, 7, 13}, out);
    assertEquals(1, sprite.collectHits(out, 1, 10, 10, 0));
    assertArrayEquals(new int[] {11, 10, 13, 12}, slice(out, 4));

    Sprite.setClip(0, 10, 0, 10);
    // Frame 0 at 10 + 5, 10 + 6 covers 15, 16 to 17, 17.
    assertEquals(1, sprite.collectBoundsTo(out, 0, 0, 10, 10, 0));
    assertArrayEquals(new int[] {15, 16, 17, 17}, slice(out, 4));
    Sprite.setClip(3, 10, 0, 10);
    assertEquals(0, sprite.collectBoundsTo(out, 0, 0, 10, 10, 0));
    assertEquals(1, sprite.collectBoundsTo(out, 0, 0, 10, 10, 0));

    sprite.collectInto(out, 0, 1, 50, 50, 0);
    // Aframe 1's mirrored bounds are -5, 1 to -2, 3, the 50, 50 position not added.
    assertArrayEquals(new int[] {-5, 1, -2, 3}, slice(out, 4));
  }

  static int[] slice(int[] a, int n) {
    int[] out = new int[n];
    System.arraycopy(a, 0, out, 0, n);
    return out;
  }

  @Test
  public void cachesTheLayerFramesUnlessFlaggedAndStartsAfreshWhenDirty() throws IOException {
    Sprite sprite = load(shapes(0));
    sprite.prepareDraw(0, 0, 0, 0);
    assertNotNull(sprite.cachedImage(0, 0));
    sprite.markDirty();
    // After markDirty, drawLayer leaves the image cache and frame 0's pixels empty while caching
    // frame 2's blue pixel; header flag 0x20000000 stops that caching.
    sprite.drawLayer(0, 0);
    assertNull(sprite.cachedImage(0, 0));
    assertNull(sprite.cachedPixels(0, 0));
    assertArrayEquals(new int[] {BLUE}, sprite.cachedPixels(2, 0));

    Sprite flagged = load(shapes(0x20000000));
    flagged.drawLayer(0, 0);
    assertNull(flagged.cachedPixels(2, 0));
  }

  @Test
  public void drawsTextWithPushedValuesAndRecordsMenuLabels() throws IOException {
    Sprite font = font();
    Image img = Image.createImage(60, 40);
    GameUtils.menuLabels[2] = font;
    Sprite.pushInt(42);
    // -1234567 is grouped as -1,234,567, and the text's 13 glyphs fill the read-back.
    Sprite.pushString(-1234567);
    font.drawText(img.getGraphics(), "\\d/\\s", 0, 20, TOP_LEFT);
    GameUtils.menuLabels[2] = null;
    assertEquals("42/-1,234,567", text(img, 0, 10, 13));
    assertEquals(2, MenuHelper.selectedItem);

    // Line "ab" is 4 wide and "c" 2 wide, so centring on x 20 starts them at 18 and 19, 3 rows
    // apart.
    font.drawText(img.getGraphics(), "ab\nc", 20, 40, Graphics.HCENTER | Graphics.BOTTOM);
    assertEquals("ab", text(img, 18, 24, 2));
    assertEquals("c ", text(img, 19, 27, 2));
  }

  @Test
  public void wrapsSlicesAndMeasuresLines() throws IOException {
    Sprite font = font();
    Image img = Image.createImage(40, 40);
    GameUtils.menuLabels[2] = font;
    MenuHelper.selectedItem = -1;
    assertEquals(2, font.drawTextLines(img.getGraphics(), "aa bb cc dd", 0, 20, TOP_LEFT, 5, 1, 2));
    GameUtils.menuLabels[2] = null;
    assertEquals(2, MenuHelper.selectedItem);
    assertEquals("bb", text(img, 0, 10, 2));
    assertEquals("cc", text(img, 0, 13, 2));
    assertEquals("  ", text(img, 0, 16, 2));

    // Each space whose next word would pass 6 becomes a line break, and a word wider than the
    // limit, abcdef, keeps its own line unsplit.
    assertEquals("a\nbb\ncc\nabcdef\ng", font.wrapText("a\nbb cc abcdef g", 6));
    assertEquals(6, font.measureText("ab\nabc"));
    // é has no glyph, so it advances by frame 0's width: 2 + 2.
    assertEquals(4, font.measureText("a\u00e9"));
    assertEquals(2, font.measureLines("aa bb cc", 0, 4, 5));
    assertEquals(1, Sprite.countLines(""));
  }
}
