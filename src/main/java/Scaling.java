final class Scaling {
  /** A whole number in 8-bit fixed point: 2500 gives 640000. */
  static int scale(int v) {
    // Fits an int only up to 8388607; negatives keep their sign.
    return v << 8;
  }
}
