import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite and bitmap font: palettes of ARGB colours, frames of palette-indexed pixels with
 * collision rectangles, and animations of frames. Drawing flags: bit 0 mirrors X, bit 1 mirrors
 * Y (both about the drawing origin), bit 2 turns 90 degrees (cached images only).
 */
class SpriteBase {
  /** Set by markDirty: the next cache build first drops every cached frame. */
  boolean dirty;
  int flags;
  /** Image cache [palette][frame]; null until onLayout builds it. */
  Image[][] frames;
  /** Pixel cache [palette][frame]; null until setSlot builds it. */
  int[][][] pixelCache;
  /** drawRegion transform per flags value 0..7 (none, mirror, mirror rot180, rot180, ...). */
  int[] transforms = {0, 2, 1, 3, 5, 7, 4, 6};
  int[][] palettes;
  int palette;

  /** Per frame: where its pixels start in data, its size and its rectangles (x, y, w, h each). */
  int[] frameDefs;
  byte[] frameWidths;
  byte[] frameHeights;
  byte[][] frameRects;
  byte[] data;

  /** Per animation, the index of its first aframe; a last entry holds the count of all aframes. */
  int[] layerBase;
  /** Per aframe: frame index low 8 bits, flags byte, and all five bytes as read. */
  short[] lowBytes;
  byte[] highBytes;
  byte[] aframes;

  /** Frame mappings: one frame index a frame, the frame drawn in its place; mapping is the one used. */
  byte[][] mappings = new byte[0][];
  int mapping = -1;

  int[] drawBuffer;
  Image mask;
  int measuredWidth;

  static int collectMode;
  static int boundMinX, boundMinY, boundMaxX, boundMaxY;
  static int[] scratchPixels;

  void loadFromBytes(byte[] b, int off, int id, int type, Image img) {
    mask = img;
    palette = id;
    readFrames(b, off);
  }

  void readFrames(byte[] b, int off) {
    // Copies from off so that the reader starts at index 0.
    byte[] bytes = new byte[b.length - off];
    System.arraycopy(b, off, bytes, 0, bytes.length);
    ByteReader in = new ByteReader(bytes);
    flags = in.readInt(4);
    // One-byte counts read unsigned, so there are at most 255 palettes, 255 colours a palette and
    // 255 rectangles a frame.
    palettes = new int[in.readInt(1)][];
    for (int p = 0; p < palettes.length; p++) {
      palettes[p] = new int[in.readInt(1)];
      for (int i = 0; i < palettes[p].length; i++)
        {palettes[p][i] = in.readInt(4);}
    }
    int frameCount = in.readInt(2);
    frameWidths = new byte[frameCount];
    frameHeights = new byte[frameCount];
    frameRects = new byte[frameCount][];
    for (int f = 0; f < frameCount; f++) {
      frameWidths[f] = (byte) in.readInt(1);
      frameHeights[f] = (byte) in.readInt(1);
      frameRects[f] = readBytes(in, in.readInt(1) * 4);
    }
    int animCount = in.readInt(2);
    byte[][] anims = new byte[animCount][];
    // Prefix sums of aframe counts: animations of 2, 0 and 1 aframes give 0, 2, 2, 3.
    layerBase = new int[animCount + 1];
    for (int a = 0; a < animCount; a++) {
      anims[a] = readBytes(in, in.readInt(1) * 5);
      layerBase[a + 1] = layerBase[a] + anims[a].length / 5;
    }
    // All aframes sit back to back, so layerBase[anim] + i finds aframe i of anim.
    aframes = new byte[layerBase[animCount] * 5];
    for (int a = 0; a < animCount; a++)
      {System.arraycopy(anims[a], 0, aframes, layerBase[a] * 5, anims[a].length);}
    lowBytes = new short[aframes.length / 5];
    highBytes = new byte[lowBytes.length];
    for (int i = 0; i < lowBytes.length; i++) {
      lowBytes[i] = (short) (aframes[i * 5] & 0xff);
      // Byte 1 carries flags in bits 0-2 and frame bits 8-9 in bits 6-7; see frameOf.
      highBytes[i] = aframes[i * 5 + 1];
    }
    frameDefs = new int[frameCount];
    int size = 0;
    // Frames of 2x1, 3x2 and 1x1 start at 0, 2 and 8 and need 9 bytes in all.
    for (int f = 0; f < frameCount; f++) {
      frameDefs[f] = size;
      size += (frameWidths[f] & 255) * (frameHeights[f] & 255);
    }
    // Pixel bytes come last; anything after them is left unread here.
    data = readBytes(in, size);
  }

  private static byte[] readBytes(ByteReader in, int n) {
    byte[] out = new byte[n];
    for (int i = 0; i < n; i++)
      {out[i] = (byte) in.readInt(1);}
    return out;
  }

  int currentPalette() {
    return palette;
  }

  void setFrameData(int i, byte[] map) {
    if (i >= mappings.length) {
      // Grows to exactly i + 1; skipped indices stay null and draw unmapped.
      byte[][] grown = new byte[i + 1][];
      System.arraycopy(mappings, 0, grown, 0, mappings.length);
      mappings = grown;
    }
    mappings[i] = map;
  }

  void setFrame(int i) {
    mapping = i;
  }

  /** Decodes a frame's pixels through palette pal into dst, mirrored per flags bits 0-1. */
  private void decode(int frame, int pal, int flags, int[] dst) {
    int w = frameWidths[frame] & 255;
    int h = frameHeights[frame] & 255;
    int[] colours = palettes[pal];
    for (int y = 0; y < h; y++) {
      // The source is read in order; mirroring only changes the destination index.
      int row = ((flags & 2) != 0 ? h - 1 - y : y) * w;
      for (int x = 0; x < w; x++)
        {dst[row + ((flags & 1) != 0 ? w - 1 - x : x)] = colours[data[frameDefs[frame] + y * w + x] & 255];}
    }
  }

  private int[] bufferFor(int size) {
    if (drawBuffer == null || drawBuffer.length < size) drawBuffer = new int[size];
    return drawBuffer;
  }

  void drawClipped(Graphics g, int frame, int x, int y, int flags) {
    int w = frameWidths[frame] & 255;
    int h = frameHeights[frame] & 255;
    // A mirrored frame extends left or up from x, y, so x, y stays its right or bottom edge.
    if ((flags & 1) != 0) x -= w;
    if ((flags & 2) != 0) y -= h;
    // This buffer is shared and may be longer than w * h; only its first w * h entries are written
    // and used.
    int[] pixels = bufferFor(w * h);
    decode(frame, palette, flags, pixels);
    // Any other mode draws nothing and only widens the static bounds by opaque pixels, with
    // exclusive max edges; the caller must reset the bounds first.
    if (collectMode == 0) {
      g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    for (int i = 0; i < w * h; i++) {
      if ((pixels[i] >>> 24) != 0) {
        boundMinX = Math.min(boundMinX, x + i % w);
        boundMinY = Math.min(boundMinY, y + i / w);
        boundMaxX = Math.max(boundMaxX, x + i % w + 1);
        boundMaxY = Math.max(boundMaxY, y + i / w + 1);
      }
    }
  }

  void drawRotatedScaled(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
    // Map bytes are unsigned, so a map can name frames up to 255.
    if (mapping >= 0 && mappings[mapping] != null)
      {frame = mappings[mapping][frame] & 255;}
    drawClipped(g, frame, x, y, flags);
  }

  void frameBounds(int[] rect, int frame, int x, int y, int flags) {
    rect[0] = (flags & 1) != 0 ? x - (frameWidths[frame] & 255) : x;
    rect[1] = (flags & 2) != 0 ? y - (frameHeights[frame] & 255) : y;
    rect[2] = rect[0] + (frameWidths[frame] & 255);
    rect[3] = rect[1] + (frameHeights[frame] & 255);
  }

  private int frameOf(int aframe) {
    // Bits 6-7 of byte 1 become bits 8-9: low 5 with 0x40 gives frame 261, and the largest is
    // 1023.
    return lowBytes[aframe] | (highBytes[aframe] & 0xc0) << 2;
  }

  /** An aframe's x (axis 0) or y (axis 1) offset, negated when flags mirror that axis. */
  private int offset(int aframe, int axis, int flags) {
    int o = aframes[aframe * 5 + 3 + axis];
    // Offsets are signed bytes from -128 to 127, mirrored by the caller's flags only and never by
    // the aframe's own flags.
    return (flags >> axis & 1) != 0 ? -o : o;
  }

  void drawTransformed(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
    int i = layerBase[anim] + aframe;
    // XOR means an aframe stored mirrored comes out plain inside a mirrored draw.
    drawRotatedScaled(g, frameOf(i), x + offset(i, 0, flags), y + offset(i, 1, flags),
        flags ^ (highBytes[i] & 7), hx, hy);
  }

  void gatherBounds(int[] dest, int anim, int aframe, int x, int y, int flags) {
    int i = layerBase[anim] + aframe;
    frameBounds(dest, frameOf(i), x + offset(i, 0, flags), y + offset(i, 1, flags),
        flags ^ (highBytes[i] & 7));
  }

  int countOf(int anim) {
    return layerBase[anim + 1] - layerBase[anim];
  }

  /** The duration in ticks of aframe i of the animation. */
  int partSize(int anim, int i) {
    return aframes[(layerBase[anim] + i) * 5 + 2] & 255;
  }

  int computeSize() {
    return data.length;
  }

  int countRects(int frame) {
    return frameRects[frame].length / 4;
  }

  void fillHitRect(int frame, int i, int[] rect, int flags) {
    byte[] r = frameRects[frame];
    rect[2] = r[i * 4 + 2] & 255;
    rect[3] = r[i * 4 + 3] & 255;
    // Mirroring maps a rect's x and w to -x - w: -1 and 3 give -2, so -2..1 mirrors -1..2.
    rect[0] = (flags & 1) != 0 ? -r[i * 4] - rect[2] : r[i * 4];
    rect[1] = (flags & 2) != 0 ? -r[i * 4 + 1] - rect[3] : r[i * 4 + 1];
  }

  void fillHit(int anim, int aframe, int i, int[] rect, int flags, boolean unused) {
    int a = layerBase[anim] + aframe;
    // Asking past the frame's rectangles yields an all-zero rect.
    if (i >= countRects(frameOf(a))) {
      rect[0] = rect[1] = rect[2] = rect[3] = 0;
      return;
    }
    fillHitRect(frameOf(a), i, rect, flags ^ (highBytes[a] & 7));
    rect[0] += offset(a, 0, flags);
    rect[1] += offset(a, 1, flags);
  }

  /** The image cache: frames first..last (last < 0: to the last frame) in palette pal. */
  void onLayout(int pal, int first, int last, int unused) {
    cache(pal, first, last, true);
  }

  /** The pixel cache: frames first..last in palette pal. */
  void setSlot(int pal, int first, int last) {
    cache(pal, first, last, false);
  }

  private void cache(int pal, int first, int last, boolean images) {
    // A dirty fill first drops both caches, so only the range just filled survives.
    if (dirty) {
      frames = null;
      pixelCache = null;
      dirty = false;
    }
    // Sized for all palettes and frames; entries outside first..last stay null.
    if (images && frames == null) frames = new Image[palettes.length][frameDefs.length];
    if (!images && pixelCache == null) pixelCache = new int[palettes.length][frameDefs.length][];
    if (last < 0) last = frameDefs.length - 1;
    for (int f = first; f <= last; f++) {
      int w = frameWidths[f] & 255;
      int h = frameHeights[f] & 255;
      if (images) {
        decode(f, pal, 0, bufferFor(w * h));
        frames[pal][f] = Image.createRGBImage(drawBuffer, w, h, true);
      } else {
        // Each pixel-cache entry gets its own array, unlike the shared drawBuffer.
        decode(f, pal, 0, pixelCache[pal][f] = new int[w * h]);
      }
    }
  }

  Image cachedImage(int frame, int pal) {
    return frames == null ? null : frames[pal][frame];
  }

  int[] cachedPixels(int frame, int pal) {
    return pixelCache == null ? null : pixelCache[pal][frame];
  }

  /** Text: character c is frame c - 32; one with no frame advances by frame 0's width. */
  private int advance(char c) {
    int f = c - 32;
    // Characters below ' ' or past the last frame take frame 0's width.
    return frameWidths[f >= 0 && f < frameDefs.length ? f : 0] & 255;
  }

  /** The width of the line of s that starts at from and ends before the next '\n'. */
  private int lineWidth(String s, int from) {
    int w = 0;
    for (int i = from; i < s.length() && s.charAt(i) != '\n'; i++)
      {w += advance(s.charAt(i));}
    return w;
  }

  void renderLines(Graphics g, String s, int x, int y, int anchor, int start, int end) {
    s = s.substring(start, end);
    int lineHeight = frameHeights[0] & 255;
    int height = Sprite.countLines(s) * lineHeight;
    if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
    else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
    // i marks the start of each line; the inner loop stops at '\n' and i++ steps over it.
    for (int i = 0; ; i++, y += lineHeight) {
      int w = lineWidth(s, i);
      // Each line is anchored by its own width, and the whole block vertically by the total
      // height.
      int lineX = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
      for (; i < s.length() && s.charAt(i) != '\n'; i++) {
        int f = s.charAt(i) - 32;
        // A character without a glyph draws nothing but still advances.
        if (f >= 0 && f < frameDefs.length) drawClipped(g, f, lineX, y, 0);
        lineX += advance(s.charAt(i));
      }
      // Stops after the last line; a trailing '\n' yields one more empty line.
      if (i == s.length()) return;
    }
  }

  void renderText(Graphics g, String s, int x, int y, int anchor, boolean unused) {
    renderLines(g, s, x, y, anchor, 0, s.length());
  }

  /** s with a space turned into '\n' wherever the next word would take the line past width. */
  String wrapText(String s, int width) {
    char[] c = s.toCharArray();
    int line = 0;
    for (int i = 0; i < c.length; i++) {
      if (c[i] == '\n') {
        line = 0;
        continue;
      }
      // Breaks only at a space after a nonempty line, testing the width of the space plus the next
      // word. The space becomes '\n', so the length never changes. With advance 2 and width 6, "bb
      // cc" gives 4 + 6 = 10 > 6.
      if (c[i] == ' ' && line > 0) {
        int word = advance(' ');
        for (int j = i + 1; j < c.length && c[j] != ' ' && c[j] != '\n'; j++)
          {word += advance(c[j]);}
        if (line + word > width) {
          c[i] = '\n';
          line = 0;
          continue;
        }
      }
      // A space kept on a line, or one that starts a line, still adds its width.
      line += advance(c[i]);
    }
    return new String(c);
  }

  void measureInto(String s, int[] unused) {
    // Ends as the width of the widest line, with '\n' excluded.
    measuredWidth = lineWidth(s, 0);
    for (int i = 0; i < s.length(); i++)
      {if (s.charAt(i) == '\n') measuredWidth = Math.max(measuredWidth, lineWidth(s, i + 1));}
  }
}
