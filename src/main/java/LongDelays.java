/**
 * Exposes a single public tick constant computed by NumberUtils.toTicks when the class
 * initialises.
 */
final class LongDelays implements ConstantHolder {
  public static final int delay = NumberUtils.toTicks(5000);
}
