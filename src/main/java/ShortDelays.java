/**
 * Holds a single package-private tick constant obtained from NumberUtils.toTicks.
 */
final class ShortDelays implements ConstantHolder {
  static final int delayMs = NumberUtils.toTicks(500);
}
