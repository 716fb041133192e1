/*
 * Checks that the Hex string helpers write lower-case hex. It also checks that decodeDump accepts
 * mixed case and spaces, commas and tabs, and leaves the buffer empty after four bytes.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexTest {

  @Test
  public void writesLowerCaseHex() {
    assertEquals("0a ff 7f", Hex.string(new byte[] {10, -1, 127}));
    StringBuilder sb = new StringBuilder();
    Hex.dump(sb, "a\u0416");
    assertEquals("61 0416", sb.toString());
    assertEquals("xab", Hex.stringx((byte) 0xAB));
    assertEquals("xbeef", Hex.stringx((short) 0xBEEF));
    assertEquals("0000cafe", Hex.string(0xCAFE));
    // stringx on an int keeps all eight digits, while stringCompact drops leading zeros and leaves
    // a bare x for zero.
    assertEquals("x0000cafe", Hex.stringx(0xCAFE));
    assertEquals("x1a0", Hex.stringCompact(0x1A0));
    assertEquals("x", Hex.stringCompact(0));
  }

  @Test
  public void readsDumpBack() throws Exception {
    ByteBuffer buffer = Hex.decodeDump("DE ad,be\tE F");
    assertEquals(0xDEADBEEF, buffer.removeInt());
    assertEquals(0, buffer.length());
  }

  @Test(expected = IllegalArgumentException.class)
  public void nonHexCharThrows() {
    // g is not a hex digit, so decodeDump throws IllegalArgumentException.
    Hex.decodeDump("0g");
  }
}
