/**
 * Holds one limit constant, computed once from 2500 when the class initializes.
 */
final class LimitSetting implements Setting {
    public static final int limit = Scaling.scale(2500);
}
