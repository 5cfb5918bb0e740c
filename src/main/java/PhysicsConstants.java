/**
 * Groups package-private constants of three kinds: seven values converted by NumberUtils.toFixed,
 * four factors multiplied by 256 and truncated toward zero (1.8 gives 460, 0.6 gives 153), and
 * three tick counts from NumberUtils.toTicks.
 */
public final class PhysicsConstants {
  static final int offsetA = NumberUtils.toFixed(-3.0);
  static final int offsetB = NumberUtils.toFixed(4.0);
  static final int offsetC = NumberUtils.toFixed(8.0);
  static final int offsetD = NumberUtils.toFixed(12.0);
  static final int offsetE = NumberUtils.toFixed(20.0);
  static final int offsetF = NumberUtils.toFixed(16.0);
  static final int scaleG = (int)(1.8 * (1 << 8));
  static final int delayH = NumberUtils.toTicks(8000);
  static final int scaleI = (int)(0.6 * (1 << 8));
  static final int delayJ = NumberUtils.toTicks(8000);
  static final int delayK = NumberUtils.toTicks(2000);
  static final int offsetL = NumberUtils.toFixed(10.5);
  static final int scaleM = (int)(1.5 * (1 << 8));
  static final int scaleN = (int)(3.0 * (1 << 8));
}
