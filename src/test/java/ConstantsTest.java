/*
 * Checks the game's constants against fixed expected values, and that ByteReader reads multi-byte
 * values most significant byte first, with single bytes unsigned.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantsTest {
  @Test
  public void constantsHoldTheValuesTheirCommentsGive() {
    assertEquals(70, FixedPointTable.baseDelay);
    assertEquals(640000, LimitSetting.limit);
    assertEquals(100, LongDelays.delay);
    assertEquals(10, ShortDelays.delayMs);
    assertEquals(512, OffsetConstants.gainA);
    assertEquals(2304, OffsetConstants.gainB);
    assertEquals(10, OffsetConstants.delayC);
    assertEquals(-768, PhysicsConstants.offsetA);
    assertEquals(2688, PhysicsConstants.offsetL);
    assertEquals(460, PhysicsConstants.scaleG);
    assertEquals(160, PhysicsConstants.delayH);
    assertEquals(40, PhysicsConstants.delayK);
  }

  @Test
  public void byteReaderReadsBigEndian() {
    // Byte 0xfe is negative as a Java byte, so expecting 0xfe shows a one-byte read is unsigned;
    // bytes 1, 2, 3, 4 give 0x01020304.
    ByteReader in = new ByteReader(new byte[] {0x12, 0x34, (byte) 0xfe, 1, 2, 3, 4});
    assertEquals(0x1234, in.readInt(2));
    assertEquals(0xfe, in.readInt(1));
    assertEquals(0x01020304, in.readInt(4));
  }
}
