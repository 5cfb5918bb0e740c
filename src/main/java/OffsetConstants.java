/**
 * Holds two values multiplied by 256 and truncated, one NumberUtils.toTicks delay, and four
 * integers shifted left eight bits (-8 gives -2048).
 */
public final class OffsetConstants {
  static final int gainA = (int)(2.0 * (1 << 8));
  static final int gainB = (int)(9.0 * (1 << 8));
  static final int delayC = NumberUtils.toTicks(500);
  static final int shiftD = (4 << 8);
  static final int shiftE = (-8 << 8);
  static final int shiftF = (12 << 8);
  static final int shiftG = (24 << 8);
}
