final class NumberUtils {
  /** Milliseconds to game ticks, 20 a second: 3500 gives 70. */
  static int toTicks(int ms) {
    // Multiplying first keeps precision: 40 ms gives 0 and 50 gives 1. The product overflows past
    // 107374182 ms.
    return ms * 20 / 1000;
  }

  /** 8-bit fixed point, 1.0 being 256, truncated like a cast: -3.0 gives -768. */
  static int toFixed(double v) {
    return (int)(v * (1 << 8));
  }

  /** Unsigned 16 bits, little-endian: bytes 05 01 give 261. */
  static int readShort(byte[] b, int off) {
    return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
  }
}
