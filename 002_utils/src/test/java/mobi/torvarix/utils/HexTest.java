/*
 * Checks the upper-case dump and string helpers of Hex. It also checks that dumping a java.nio
 * buffer leaves its position unchanged, and that decodeDump reads text separated by spaces, commas
 * and newlines back into a ByteBuffer.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexTest {

  @Test
  public void writesUpperCaseHex() {
    StringBuilder sb = new StringBuilder();
    Hex.dump(sb, (byte) 0x0F);
    // dumpx adds an x prefix and pads to the full width of its type: four digits for a short
    // (x00A1) and eight for an int (xFFFFFFFF).
    Hex.dumpx(sb, (short) 0xA1);
    Hex.dumpx(sb, -1);
    Hex.dump(sb, 0x12AB);
    assertEquals("0Fx00A1xFFFFFFFF000012AB", sb.toString());
    sb.setLength(0);
    Hex.dump(sb, new byte[] {1, 2, 3}, 1, 3);
    assertEquals("02 03", sb.toString());
    sb.setLength(0);
    Hex.dump(sb, "A\u20ac");
    assertEquals("41 20AC", sb.toString());
    assertEquals("01 FE", Hex.string(new byte[] {1, -2}));
    // stringCompact on bytes leaves out the separating spaces.
    assertEquals("01FE", Hex.stringCompact(new byte[] {1, -2}));
    assertEquals("x1A0", Hex.stringCompact(0x1A0));
    assertEquals("x", Hex.stringCompact(0));
  }

  @Test
  public void dumpsANioBufferWithoutMovingIt() {
    java.nio.ByteBuffer nio = java.nio.ByteBuffer.wrap(new byte[] {9, 10, 11});
    nio.position(1);
    StringBuilder sb = new StringBuilder();
    Hex.dump(sb, nio);
    // Only the bytes from the position to the limit are written, each followed by a space.
    assertEquals("0A 0B ", sb.toString());
    assertEquals(1, nio.position());
  }

  @Test
  public void readsDumpBack() throws Exception {
    // The last digit, 0, stands alone and adds no fifth byte, so exactly four bytes come out.
    ByteBuffer buffer = Hex.decodeDump("ca fe,BA\nB E 0");
    assertEquals(4, buffer.length());
    assertEquals(0xCAFEBABE, buffer.removeInt());
    try {
      Hex.decodeDump("zz");
      fail("z is no hex digit");
    } catch (IllegalArgumentException expected) {
    }
  }
}
