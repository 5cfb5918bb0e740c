/**
 * Holds package-private constants: one tick count from NumberUtils.toTicks and four values
 * multiplied by 256, truncated toward zero.
 */
public final class FixedPointTable {
  static final int baseDelay = NumberUtils.toTicks(3500);
  static final int cosFixed = (int)(12.0 * (1 << 8));
  static final int sinFixed = -(int)(1.0 * (1 << 8));
  static final int damping = (int)(0.3 * (1 << 8));
  static final int friction = (int)(0.5 * (1 << 8));
}
