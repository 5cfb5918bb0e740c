/*
 * Extends SpriteBase with three features that share static state. Text drawing first replaces
 * escapes with values queued by pushInt or pushString, then renders; the wrapped variant can also
 * keep only a range of lines. Hit collection sets collecting and runs a draw with a null Graphics;
 * whenever that pass reaches drawClipped, it appends a bounding box to the caller's buffer if the
 * box's size passes the setClip limits. Rotation and scale last for one draw: drawRotatedScaled
 * builds a transformed pixel buffer in 14-bit fixed point, blits it, and resets them to 0 and 100.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Sprite extends SpriteBase implements ConstantHolder {
  /**
   * Queue filled by pushInt and pushString and read in push order by substitute; at most sixteen
   * values can be pushed between draws, because substIndex indexes this array directly.
   */
  private static String[] substitutions = new String[16];
  /**
   * Used as the write position by pushes and reset to 0 by substitute, which then uses it as the
   * read position.
   */
  private static int substIndex;
  /**
   * Set by every push; drawText and drawWrappedText run substitute only while it is set, then
   * clear it together with substIndex.
   */
  private static boolean substPending;

  // State for the hit-test/bounds-collect path
  private static boolean collecting;
  /**
   * Caller's array, filled with groups of four ints (minX, minY, maxX, maxY) by drawClipped; it is
   * non-null only during collectBoundsTo or collectHits.
   */
  private static int[] collectBuffer;
  private static int collectCount;
  /**
   * These limits filter each collected box by its width (X pair) and height (Y pair), not by its
   * position; resetClip restores the full int range after every collect call.
   */
  private static int clipMinX = Integer.MIN_VALUE;
  private static int clipMaxX = Integer.MAX_VALUE;
  private static int clipMinY = Integer.MIN_VALUE;
  private static int clipMaxY = Integer.MAX_VALUE;
  /**
   * Scratch x, y, width and height written by fillHit and fillHitRect; it is static, so each call
   * overwrites the previous result.
   */
  private static int[] hitRect = new int[4];

  /**
   * 255 means opaque. Any other value with a null mask sends drawRotatedScaled down the pixel
   * path, which scales each pixel's alpha by alpha/256.
   */
  private int alpha = 255;
  /**
   * Angle index reduced by setRotation; 0 together with scale 100 means no transform.
   */
  private int rotation;
  /**
   * Percentage: 100 is natural size and 200 is double. drawRotatedScaled divides by it, so it must
   * not be 0.
   */
  private int scale = 100;
  /**
   * Anchor saved by drawTransformed so drawRotatedScaled can rotate each part's offset from this
   * point instead of around the part's own origin.
   */
  private int pivotX;
  private int pivotY;
  /**
   * True only while drawTransformed's base call runs with a rotation or scale set.
   */
  private boolean transformed;
  /**
   * 128 by 128 off-screen target used when a frame has neither cached pixels nor a cached image;
   * larger frames are drawn without the transform.
   */
  private static Image scratchImage = Image.createImage(128, 128);
  /**
   * Receives frameBounds corners, then is converted in place to x, y, width and height.
   */
  private static int[] boundsRect = new int[4];
  /**
   * Prevents recursion: the nested base draw into scratchImage sees this flag set and draws
   * plainly.
   */
  private boolean rendering;
  /**
   * Pool created lazily by drawClipped: slots 0 to 6 hold 100·(i+1)² ints (100, 400, ... 4900),
   * and slot 7 holds 8000.
   */
  private static int[][] pixelBuffers;

  public final void markDirty() {dirty = true;}

  /**
   * When frames exist, draws one image from the current palette's sheet; otherwise the whole draw
   * goes to drawRotatedScaled with no width span.
   */
  public final void drawFrame(Graphics graphics, int index, int x, int y, int flip) {
      if (frames != null) {
          Image[] sheet;
          // Returns without drawing when index is past the end of the current palette's image list.
          if ((sheet = frames[currentPalette()]).length <= index) return;
          // Flip bit 1 moves x left by 24 and bit 2 moves y up by 24 before the transform chosen
          // by flip & 7 is applied; a null image slot draws nothing.
          Image img = sheet[index]; if ((flip & 1) == 1)
              x -= 24; if ((flip & 2) == 2) y -= 24; if (img == null) return; graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), this.transforms[flip & 7], x, y, 0); return; } else drawRotatedScaled(graphics, index, x, y, flip, 0, 0);
  }

  /**
   * Does nothing when flag 0x20000000 is set. For each of the countOf(8) entries from
   * layerBase[8], it ORs the low byte with the high byte's top two bits shifted up two places
   * (0xC0 becomes 0x300) and passes the result as both values to setSlot(0, ...).
   */
  final void drawLayer(int a, int b) {if ((flags & 0x20000000) != 0) return; int count = countOf(8); for (int i = 0; i < count; i++) {int idx = layerBase[8] + i; int frame; setSlot(0, frame = (lowBytes[idx] | (highBytes[idx] & 0xc0) << 2), frame);}}

  public final int getFrameCount()
    {return frameDefs.length;}

  public final boolean isLoaded()
    {return (data != null);}

  /**
   * Overrides the base layout hook with a no-op; prepareDraw reaches the base version explicitly
   * through super.
   */
  final void onLayout(int pal, int first, int last, int unused) {};

  /**
   * Once drawClipped has built the pool, points drawBuffer at its 8000-int slot, then runs the
   * base layout for palette pal with 0, -1, -1; y, w and h are not passed on.
   */
  final void prepareDraw(int pal, int y, int w, int h)
    {if (pixelBuffers != null) drawBuffer = pixelBuffers[7]; super.onLayout(pal, 0, -1, -1);}

  final void loadData(byte[] b, int off)
    {this.readFrames(b, off);}

  /**
   * Checks for a trailer: the last 17 bytes are read as characters and, if they spell
   * WithModuleMapping, the four bytes just before them hold a little-endian offset to the mapping
   * table. b must be at least 17 bytes long. Example: with a length of 100, the marker occupies
   * indices 83 to 99 and the offset occupies indices 79 to 82.
   */
  final void loadFromBytes(byte[] b, int off, int id, int type, Image img) {
    // check for an embedded module-mapping trailer: a 4-byte little-endian offset followed by the marker
    int len = b.length;
    boolean embedded = false;
    String marker = "";
    // Each loop step prepends the next byte further from the end, so the marker ends up in file
    // order.
    for (int i = 1; i <= 17; i++)
      {marker = ((char)b[len - i]) + marker;}
    int offset = 0;
    if ("WithModuleMapping".equals(marker)) {
      int pos = len - 17 - 4;
      offset = (b[pos] & 0xff)
             | ((b[pos +1] & 0xff) << 8)
             | ((b[pos +2] & 0xff) << 16)
             | ((b[pos +3] & 0xff) << 24);
      embedded = true;
    }

    // The trailer is parsed before this call but applied only after it.
    super.loadFromBytes(b, off, id, type, img);

    // Without a trailer, slot 0 is given a null map and the frame index is set to -1.
    if (!embedded) {
      setFrameData(0, null);
      setFrame(-1);
    }
    else {
      // The table holds a count, then that many entries, each a short length followed by that many
      // bytes, and entry i becomes frame data i. Example: a count of 2 with lengths 3 and 1 uses
      // 2+2+3+2+1 = 10 bytes.
      int cur = offset;
      int count = NumberUtils.readShort(b, cur); cur += 2;
      for (int i = 0; i < count; i++) {
        int mapLength = NumberUtils.readShort(b, cur); cur += 2;
        byte[] map = new byte[mapLength];
        System.arraycopy(b, cur, map, 0, mapLength); cur += mapLength;
        setFrameData(i, map);
      }
    }
  }

  /**
   * Passes 0, 0 in place of x and y, so the gathered bounds are relative to the frame origin.
   */
  final void collectInto(int[] dest, int layer, int aframe, int x, int y, int flags)
      {gatherBounds(dest, layer, aframe, 0, 0, flags);}

  /**
   * Sums partSize over the countOf(layer) parts; the result is 0 when the layer has no parts.
   */
  final int sumCounts(int layer) {
    int totalSum = 0;
    int count = countOf(layer);

    for(int i = 0; i < count; i++)
      {totalSum += partSize(layer, i);}
    
    return totalSum;
  }

  /**
   * Performs the same summation as sumCounts.
   */
  final int totalCount(int layer) {
    int totalSum = 0;
    int count = countOf(layer);
    
    for(int i = 0; i < count; i++)
      {totalSum += partSize(layer, i);}
    
    return totalSum;
  }

  final int getSize(){return computeSize();}

  /**
   * measureInto(str, null) runs first, and the width is then read from the inherited measuredWidth
   * field.
   */
  final int measureText(String str) {measureInto(str, null); return measuredWidth;}

  /**
   * \d, \D, \s and \S each take the next queued value; \v and \V insert the MIDlet-Version
   * property; any other escaped character is dropped together with its backslash. Example:
   * pushInt(3), pushInt(7) turns "\d of \d" into "3 of 7".
   */
  private static String substitute(String msg) {
    substIndex = 0;
    StringBuffer result = new StringBuffer();
    int length = msg.length();
    for (int i = 0; i < length; ++i) {
      if ('\\' == msg.charAt(i)) {
        // if there are no further characters, we're done
        if (i >= length - 1) break;
        // advance one character and process escape char
        char c = msg.charAt(++i);
        if (c == 'd' || c == 'D' || c == 's' || c == 'S') {
          // Slots are never cleared, so more escapes than pushes will read a value left from an
          // earlier message, or append "null" if the slot was never filled.
          result.append(substitutions[substIndex]);
          substIndex++;
        } else if (c == 'v' || c == 'V') {
          // getAppProperty returns null when the property is absent, and append then adds the text
          // "null".
          String version = ((MIDlet) GameUtils.midlet).getAppProperty("MIDlet-Version");
          result.append(version);
        }
      } else {
        result.append(msg.charAt(i));
      }
    }
    return result.toString();
  }

  /**
   * Renders 10 pixels above y after the menu check and substitution; it always returns 0.
   */
  final int drawText(Graphics g, String txt, int x, int y, int anchor) {
    y = y - 10;
    // If this sprite is label 0, 1 or 2 of GameUtils.menuLabels, that index and the current
    // palette go to MenuHelper.selectMenuItem before drawing.
    if (this.equals(GameUtils.menuLabels[0]))
      {MenuHelper.selectMenuItem(0, currentPalette());}
    else if (this.equals(GameUtils.menuLabels[1]))
      {MenuHelper.selectMenuItem(1, currentPalette());}
    else if (this.equals(GameUtils.menuLabels[2]))
      {MenuHelper.selectMenuItem(2, currentPalette());}

    // Substitution consumes the queue once; clearing the flag and index lets the next pushes start
    // again at slot 0.
    if (substPending) {
      txt = substitute(txt);
      substPending = false;
      substIndex = 0;}

    renderText(g, txt, x, y, anchor, true);
    return 0;
  }

  /**
   * Counts the newlines and adds one, so "" gives 1 and "a\nb\n" gives 3.
   */
  static int countLines(String txt) {
    int lines = 1;
    for(int i = 0; i < txt.length(); i++) {
      if (txt.charAt(i) == '\n') {
          lines++;
        }
    }
    return lines;
  }

  /**
   * Follows the same steps as drawText, then wraps to width, can keep only some lines, and returns
   * how many lines it drew.
   */
  final int drawWrappedText(Graphics g, String txt, int x, int y, int anchor, int width, int startLine, int lineCount) {
    y = y - 10;
    if (this.equals(GameUtils.menuLabels[0]))
      {MenuHelper.selectMenuItem(0, currentPalette());}
    else if (this.equals(GameUtils.menuLabels[1]))
      {MenuHelper.selectMenuItem(1, currentPalette());}
    else if (this.equals(GameUtils.menuLabels[2]))
      {MenuHelper.selectMenuItem(2, currentPalette());}

    if (substPending) {
      txt = substitute(txt);
      substIndex = 0;
      substPending = false;
    }

    txt = wrapText(txt, width);
    int lines = countLines(txt);

    // startLine 0 with lineCount -1 means draw every line; otherwise the slice stops at the
    // newline ending line startLine + lineCount - 1.
    if (startLine != 0 || lineCount != -1) {
      int pos = 0;
      int start = -1;
      int end = -1;
      // Recounts only the lines inside the slice. Example: "a\nb\nc\nd" with startLine 1 and
      // lineCount 2 sets start at index 2; the newline at index 3 raises lines to 2, and the one
      // at index 5 makes pos 3 and ends the slice. The result is "b\nc", and the method returns 2.
      lines = 1;
      for (int i = 0; i < txt.length(); i++) {
        if (pos == startLine && start < 0)
          {start = i;}

        if (txt.charAt(i) == '\n') {
          pos++;
          if (pos == startLine + lineCount) {
            end = i;
            break;
          }
          else if (start >= 0)
            {lines++;}
        }
      }
      // A startLine beyond the text leaves start unset, so the slice begins at index 0 instead.
      if (start == -1)
        {start = 0;}
      // With lineCount -1, or with too few newlines, the slice runs to the end of the text.
      if (end == -1)
        {end = txt.length();}
      txt = txt.substring(start, end);
    }

      renderLines(g, txt, x, y, anchor, 0, txt.length());
      return lines;
    }

  /**
   * Alias for drawWrappedText with the same arguments and result.
   */
  final int drawTextLines(Graphics g, String txt, int x, int y, int anchor, int width, int startLine, int lineCount) {
    return drawWrappedText(g, txt, x, y, anchor, width, startLine, lineCount);
  }

  final int measureLines(String txt, int x, int lastIndex, int width) {
    // Only characters 0 through lastIndex are measured, so lastIndex must be below the string length.
    txt = txt.substring(0, lastIndex+1);
    // Example: lastIndex 4 wraps and counts only the first five characters.
    txt = wrapText(txt, width);
    return countLines(txt);
  }

  // Helper to push an int onto the string substitution stack
  static void pushInt(int value)
    {substitutions[substIndex] = "" + value; substIndex++; substPending = true;}

  // Helper to push a formatted int onto the string substitution stack
  static void pushString(int value) {
    // GameUtils.formatInt converts the value before it is queued; like pushInt, each call takes
    // the next slot and marks substitution as pending.
    substitutions[substIndex] = GameUtils.formatInt(value);
    substIndex++;substPending = true;
  }

  public static void resetState(){}
  public static void setPriority(int priority){}

  /**
   * Restores limits under which drawClipped accepts a box of any size; both collect methods call
   * this on exit.
   */
  public static void resetClip() {
    clipMinX = Integer.MIN_VALUE; clipMaxX = Integer.MAX_VALUE;
    clipMinY = Integer.MIN_VALUE; clipMaxY = Integer.MAX_VALUE;
  }

  /**
   * Sets inclusive ranges: box width must fall within minX..maxX and height within minY..maxY to
   * be recorded. The limits hold until the next collect call finishes.
   */
  public static void setClip(int minX, int maxX, int minY, int maxY)
    {clipMinX = minX; clipMaxX = maxX; clipMinY = minY; clipMaxY = maxY;}

  /**
   * Fetches hit rectangles 0, 1, 2 and so on until one has zero width or height. Each is written
   * as absolute corners at out[4n], so out needs four ints per rectangle. Example: hit (2, 3, 10,
   * 5) at x 100, y 50 gives 102, 53, 112, 58.
   */
  final int collectRects(int[] out, int layer, int aframe, int x, int y, int flags) {
      int rectCount = 0; while (true) {
          fillHit(layer, aframe, rectCount, hitRect, flags, true); if (hitRect[2] == 0 || hitRect[3] == 0)
                                                                                  break; int slot;out[slot = rectCount << 2] = hitRect[0] + x; out[slot + 1] = hitRect[1] + y; out[slot + 2] = hitRect[0] + x + hitRect[2]; out[slot + 3] = hitRect[1] + y + hitRect[3];
          rectCount++;}

      return rectCount;
  }
  /**
   * Draws with a null Graphics while collecting is set, so boxes are recorded in buffer instead of
   * painted. It then clears the mode and clip and returns the number of boxes recorded.
   */
  final int collectBoundsTo(int[] buffer, int layer, int aframe, int x, int y, int flags) {
      collectMode = 1; collectBuffer = buffer; collectCount = 0; collecting = true; drawTransformed(null, layer, aframe, x, y, flags, 0, 0); collectBuffer = null;
      collecting = false; collectMode = 0; resetClip(); return collectCount;
  }

  /**
   * Writes the same corner layout as collectRects, but the count comes up front from
   * countRects(frame); a frame with no rectangles writes nothing.
   */
  final int fillRects(int[] buffer, int frame, int x, int y, int flags) {
    int frameRectCount = this.countRects(frame);
    if (frameRectCount == 0) {return 0;} else {
    for (int i = 0; i < frameRectCount; i++) {
      this.fillHitRect(frame, i, hitRect, flags);
      buffer[i << 2] = hitRect[0] + x;
      buffer[(i << 2) + 1] = hitRect[1] + y;
      buffer[(i << 2) + 2] = hitRect[0] + x + hitRect[2];
      buffer[(i << 2) + 3] = hitRect[1] + y + hitRect[3];
      }
    }
  return frameRectCount;}

  /**
   * Uses the same collect wrapper as collectBoundsTo for a single frame; the null Graphics makes
   * drawRotatedScaled go straight to the base draw.
   */
  final int collectHits(int[] buffer, int frame, int x, int y, int flags) {
    collectMode = 1;
    collectBuffer = buffer;
    collectCount = 0;
    collecting = true;

    drawRotatedScaled(null, frame, x, y, flags, 0, 0);

    collectBuffer = null;
    collecting = false;
    collectMode = 0;
    resetClip();
    return collectCount;
  }

  /**
   * Chooses a pooled drawBuffer for the frame's size and then draws; in collect mode it also
   * records the bounds that the base draw produces.
   */
  final void drawClipped(Graphics g, int frame, int x, int y, int flags) {
      // Starts from an inverted empty range before the base draw runs.
      if (collecting) {boundMinX = Integer.MAX_VALUE; boundMinY = Integer.MAX_VALUE; boundMaxX = Integer.MIN_VALUE;
                                                                boundMaxY = Integer.MIN_VALUE;}

    // Widths and heights are read as unsigned bytes, so a frame is at most 255 by 255. Example: 20
    // by 30 gives a size of 600.
    int size = (frameWidths[frame] & 255) * (frameHeights[frame] & 255);
    if (pixelBuffers == null) {
      pixelBuffers = new int[8][];
      for (int i = 0; i < 7; i++)
        pixelBuffers[i] = new int[100*(i+1)*(i+1)];
      pixelBuffers[7] = new int[8000];
    }
    // Takes the first buffer strictly longer than size: 600 skips 100 and 400 and takes the
    // 900-int buffer. A size of 8000 or more matches none and leaves drawBuffer unchanged.
    for (int i = 0; i < 8; i++)
      {if (size < pixelBuffers[i].length)
        {drawBuffer = pixelBuffers[i]; break;}
      }
    super.drawClipped(g, frame, x, y, flags);
    if (collecting) {
        int boundsWidth = boundMaxX - boundMinX;
        int boundsHeight = boundMaxY - boundMinY;
      // Boxes whose size falls outside the clip limits, or that arrive when fewer than four slots
      // remain, are dropped silently, so the count can be lower than the number of parts drawn.
      if (!(boundsWidth < clipMinX ||
            boundsWidth > clipMaxX ||
            boundsHeight < clipMinY ||
            boundsHeight > clipMaxY) &&
          (collectCount << 2) <= collectBuffer.length - 4) {
        collectBuffer[collectCount << 2] = boundMinX;
        collectBuffer[(collectCount << 2) + 1] = boundMinY;
        collectBuffer[(collectCount << 2) + 2] = boundMaxX;
        collectBuffer[(collectCount << 2) + 3] = boundMaxY;
        collectCount++;
      }
    }
  }

  /**
   * Java's % keeps the sign of the dividend, so a negative value stays negative.
   */
  public final void setRotation(int value)
    {this.rotation = value % GameUtils.angleCount;}

  /**
   * Applies only to the next draw, because drawRotatedScaled resets it to 100.
   */
  public final void setScale(int value)
    {this.scale = value;}

  /**
   * Untransformed draws go straight to the base. Otherwise the pivot is saved and transformed
   * stays set during the base call, so each part can be rotated around the pivot.
   */
  final void drawTransformed(Graphics g, int layer, int aframe, int pivotX, int pivotY, int flags, int flipFlags, int mode) {
      if (this.rotation == 0 && this.scale == 100) {
          super.drawTransformed(g, layer, aframe, pivotX, pivotY, flags, flipFlags, mode); return;
      } else {
          this.pivotX = pivotX; this.pivotY = pivotY; this.transformed = true; super.drawTransformed(
                  g, layer, aframe, pivotX, pivotY, flags, flipFlags, mode); this.transformed = false;
      }
  }

  /**
   * Null Graphics and nested calls use the base draw. Otherwise it finds the rotated box, gets
   * source pixels (from cached pixels, a copied image, or a render into scratchImage), fills an
   * output buffer by mapping each destination pixel back into the source, and blits it. Every exit
   * after rendering is set leaves rotation at 0 and scale at 100.
   */
  @Override final void drawRotatedScaled(Graphics g, int frame, int x, int y, int flags, int widthSpan, int startIndex) {
      if (g == null || rendering) {
          super.drawRotatedScaled(g, frame, x, y, flags, widthSpan, startIndex); return;
      }
    // Alpha blending applies only when there is no mask.
    boolean hasAlpha = (alpha != 255) && (this.mask == null);
    if (this.rotation == 0 && this.scale == 100 && !hasAlpha) {
        super.drawRotatedScaled(g, frame, x, y, flags, widthSpan, startIndex); return;
    }
    rendering = true;

    // Inside drawTransformed, the part's offset from the pivot is kept and the origin moves to the
    // pivot, so the offset is rotated along with the pixels below.
    int offX = 0, offY = 0; if (this.transformed) {offX = x - this.pivotX; offY = y - this.pivotY; x = this.pivotX; y = this.pivotY;}

    // Example: corners (-5, -8, 15, 12) become x -5, y -8, width 20, height 20.
    frameBounds(boundsRect, frame, 0, 0, flags); boundsRect[2] -= boundsRect[0]; boundsRect[3] -= boundsRect[1];
    int rectX = boundsRect[0];
    int rectY = boundsRect[1];
    int rectWidth = boundsRect[2];
    int rectHeight = boundsRect[3];
    // An empty frame draws nothing but still clears the one-shot transform.
    if (rectWidth <= 0 || rectHeight <= 0) {
      this.rotation = 0; this.scale = 100; this.rendering = false; return;}
    // rotate and scale in 14-bit fixed point
    // The sine and cosine are scaled by scale/100 for forward mapping and by 100/scale
    // for the inverse mapping.
    int sin = GameUtils.cosine(GameUtils.angleBase - this.rotation);
    int cos = GameUtils.cosine(this.rotation);
    // The forward values multiply by scale/100 and the inverse values by 100/scale, so at scale
    // 200 each output column maps back to about half its index in the source.
    int fwdSin = sin * scale / 100;
    int fwdCos = cos * scale / 100;
    int invSin = sin * 100 / scale;
    int invCos = cos * 100 / scale;
    // The two frame edges are transformed as vectors from its origin; the min and max over the
    // origin and the three other corners give the bounding box of the rotated frame.
    int widthX = rectWidth * fwdCos;
    int widthY = rectWidth * fwdSin;
    int heightX = -rectHeight * fwdSin;
    int heightY = rectHeight * fwdCos;
    int cornerX = widthX + heightX;
    int cornerY = widthY + heightY;
    int minX = GameUtils.minOf4(0, widthX, heightX, cornerX);
    int minY = GameUtils.minOf4(0, widthY, heightY, cornerY);
    int maxX = GameUtils.maxOf4(0, widthX, heightX, cornerX);
    int maxY = GameUtils.maxOf4(0, widthY, heightY, cornerY);
    int spanX = maxX - minX;
    int spanY = maxY - minY;
    // The arithmetic shift floors negative values. Sizes round up and add one pixel; for example,
    // a span of 3.5 pixels (57344) gives an outputWidth of 1 + 4 = 5.
    int outputX = minX >> 14;
    int outputY = minY >> 14;
    int outputWidth = 1 + (spanX + (1 << 14) - 1 >> 14);
    int outputHeight = 1 + (spanY + (1 << 14) - 1 >> 14);
    // The frame's top-left offset is rotated too, so the output lands where the rotated origin
    // moves.
    int transformedX = rectX * fwdCos - rectY * fwdSin >> 14;
    int transformedY = rectX * fwdSin + rectY * fwdCos >> 14;
    if (this.transformed) {transformedX += (offX * fwdCos - offY * fwdSin >> 14); transformedY += (offX * fwdSin + offY * fwdCos >> 14);}

    int finalX = x + transformedX + outputX; int finalY = y + transformedY + outputY;
    // A box lying wholly outside the 240 by 320 area from 0,0 is skipped.
    if (finalX > 240 || finalY > 320 || finalX + outputWidth < 0 || finalY + outputHeight < 0) {
      this.rotation = 0; this.scale = 100; this.rendering = false; return;}
    int[] src;
    if ((src = this.cachedPixels(frame, this.currentPalette())) == null) {
      Image frameImage = this.cachedImage(frame, this.currentPalette());
      if (frameImage != null) {
        // scratchPixels is a static buffer that grows only when it is too small.
        int requiredLength = rectWidth * rectHeight; if (SpriteBase.scratchPixels == null || SpriteBase.scratchPixels.length < requiredLength)
             {scratchPixels = new int[requiredLength];}

        GameUtils.copyPixels(frameImage, SpriteBase.scratchPixels, 0, rectWidth, 0, 0, rectWidth, rectHeight);
        // The flip bits are applied by hand here: bit 1 mirrors each row, swapping columns 0 and 4
        // and columns 1 and 3 when w is 5, and bit 2 swaps rows top to bottom.
        if (flags != 0) {
          int[] pixels = SpriteBase.scratchPixels;
          int h = rectHeight;
          int w = rectWidth;

          {
            int tmp;
            if ((flags & 1) == 1) {
              int half = w >> 1;
              for (int y0 = 0; y0 < h; y0++) {
                int i = y0 * w; int i2 = (y0 + 1) * w - 1;
                for (int x0 = 0; x0 < half; x0++)
                  {int t = pixels[i + x0]; pixels[i + x0] = pixels[i2 - x0]; pixels[i2 - x0] = t;}
              }
            }
            if ((flags & 2) == 2) {
              int half = h >> 1;
              for (int x0 = 0; x0 < w; x0++)
              {
                for (int y0 = 0; y0 < half; y0++)
                {
                  int i = y0 * w + x0; int i2 = (h - y0 - 1) * w + x0;
                  tmp = pixels[i]; pixels[i] = pixels[i2]; pixels[i2] = tmp;
                }
              }
            }
          }
        }
        src = SpriteBase.scratchPixels;
      }
    }
    if (src == null) {
        // Frames larger than scratchImage are drawn by the base path without rotation, scale or
        // alpha, and the one-shot state is cleared first.
        Image scratch; Graphics sg; int keyColour; if (rectWidth > (scratch = scratchImage).getWidth() || rectHeight > scratch.getHeight()) {
            this.rotation = 0; this.scale = 100; this.rendering = false; super.drawRotatedScaled(
                    g, frame, x, y, flags, widthSpan, startIndex); return;
        }

        (sg = scratch.getGraphics()).setColor(16711935);
        // Pixels left in the fill colour 16711935 are treated as transparent after readback.
        sg.fillRect(0, 0, rectWidth, rectHeight);
        // Draws the frame so its top-left lands at 0,0 of the scratch image.
        super.drawRotatedScaled(sg, frame, -rectX, -rectY, flags, 0, 0); if (SpriteBase.scratchPixels == null ||
            SpriteBase.scratchPixels.length < rectWidth * rectHeight) {
            scratchPixels = new int[rectWidth * rectHeight];
        }
        {scratch.getRGB(SpriteBase.scratchPixels, 0, rectWidth, 0, 0, rectWidth, rectHeight);}

        // getDisplayColor gives the colour the device actually stores, which may differ from the
        // requested one, so matching uses this value.
        keyColour = sg.getDisplayColor(16711935);
        // Key-coloured pixels become fully transparent; the others keep their RGB and have their
        // alpha scaled. Example: alpha 255 with this.alpha 128 gives (255·128)>>8 = 127.
        if (hasAlpha) {
            for (int i = 0; i < SpriteBase.scratchPixels.length; i++) {
                if ((SpriteBase.scratchPixels[i] & 16777215) == keyColour)
                    SpriteBase.scratchPixels[i] = 0;
                else {

                    int rgb = (SpriteBase.scratchPixels[i] & 16777215);
                    int a = (SpriteBase.scratchPixels[i] >>> 24);
                    int newAlpha = (a * alpha) >> 8;
                    SpriteBase.scratchPixels[i] = rgb | (newAlpha << 24);
                }
            }
        }
        else {
            for (int i = 0; i < SpriteBase.scratchPixels.length; i++) {
                if ((SpriteBase.scratchPixels[i] & 16777215) == keyColour)
                    {SpriteBase.scratchPixels[i] = 0;}
            }
        }
        src = SpriteBase.scratchPixels;
    }
    if (src == null) {
      this.rotation = 0; this.scale = 100; this.rendering = false; return;}
    // This shared output buffer only grows.
    if (GameUtils.tempBuffer == null || GameUtils.tempBuffer.length < outputWidth * outputHeight)
      {GameUtils.tempBuffer = new int[outputWidth * outputHeight];}
    int[] out = GameUtils.tempBuffer;
    // Rotation 0 keeps the axes aligned: each output row maps to one source row. Columns are
    // cleared from the right until the first in-range source column, then the rest are mapped
    // without bounds checks.
    if (this.rotation == 0) {
      for (int y0 = 0; y0 < outputHeight; y0++) {
        int fixedSrcY;
        int row = outputWidth * y0;
        // Rows that map below the last source row are cleared entirely.
        if (((fixedSrcY = (y0 + outputY) * invCos) >> 14) >= rectHeight) {
          for (int x0 = 0; x0 < outputWidth; x0++)
          {out[x0 + row] = 0;}
          continue;
        }
        int iter;
        for (iter = outputWidth - 1; iter >= 0; iter--) {
          int srcX;
          if ((srcX = (iter + outputX) * invCos >> 14) < rectWidth)
            {out[iter + row] = src[srcX + rectWidth * (fixedSrcY >> 14)]; break;}
            out[iter + row] = 0;
        }
        for (; iter >= 0; iter--)
          {out[iter + row] = src[((iter + outputX) * invCos >> 14) + rectWidth * (fixedSrcY >> 14)];}
      }
    } else {
      // A rotated rectangle covers one contiguous run of each row. The scans from the left and
      // from the right find that run's ends and clear the pixels outside it, and only the pixels
      // between the ends are mapped without checks.
      for (int y0 = 0; y0 < outputHeight; y0++) {
        int row = outputWidth * y0;
        int yScaled = y0 + outputY;
        int yCos = yScaled * invCos;
        int ySin = yScaled * invSin;
        int firstX = outputWidth - 1;
        for (int x0 = 0; x0 < outputWidth; x0++) {
          int xScaled = x0 + outputX;
          // Maps back with srcX = x·cos + y·sin and srcY = y·cos − x·sin, both scaled by 100/scale
          // and shifted down 14 bits.
          int srcX = xScaled * invCos + ySin >> 14;
          int srcY = yCos - xScaled * invSin >> 14;
          if (srcX >= 0 && srcX < rectWidth && srcY >= 0 && srcY < rectHeight)
            {out[x0 + row] = src[srcX + rectWidth * srcY]; firstX = x0; break;}
          out[x0 + row] = 0;
        }
        // When a row has no hit, firstX stays at outputWidth-1 and lastX at 0, so the middle loop
        // does nothing.
        int lastX = 0;
        for (int x0 = outputWidth - 1; x0 >= 0; x0--) {
          int xScaled = x0 + outputX;
          int srcX = xScaled * invCos + ySin >> 14;
          int srcY = yCos - xScaled * invSin >> 14;
          if (srcX >= 0 && srcX < rectWidth && srcY >= 0 && srcY < rectHeight)
            {out[x0 + row] = src[srcX + rectWidth * srcY]; lastX = x0; break;}
          out[x0 + row] = 0;
        }
        for (int x0 = firstX + 1; x0 < lastX; x0++)
          {int xScaled = x0 + outputX; out[x0 + row] = src[(xScaled * invCos + ySin >> 14) + rectWidth * (yCos - xScaled * invSin >> 14)];}
      }
    }
    GameUtils.drawPixels(g, out, 0, outputWidth, finalX, finalY, outputWidth, outputHeight, true, true, 0, -1);
    // Resets the one-shot transform; the next draw is plain unless setRotation or setScale is
    // called again.
    this.rotation = 0;
    this.scale = 100;
    this.rendering = false;
  }
}
