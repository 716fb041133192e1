/*
 * Checks the Hex formatting helpers against fixed upper-case strings. It also checks that
 * decodeDump turns hex text separated by spaces, commas and tabs back into a ByteBuffer, and that
 * it rejects a character that is not a hex digit.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexTest {

  @Test
  public void writesUpperCaseHex() {
    assertEquals("0A FF 7F", Hex.string(new byte[] {10, -1, 127}));
    StringBuilder sb = new StringBuilder();
    // The range runs from index 1 up to but not including index 3, so of 1 2 3 4 only 02 and 03
    // appear.
    Hex.dump(sb, new byte[] {1, 2, 3, 4}, 1, 3);
    assertEquals("02 03", sb.toString());
    sb.setLength(0);
    // Each char is written as its own code: 'a' gives two digits, 61, and U+0416 gives four, 0416.
    Hex.dump(sb, "a\u0416");
    assertEquals("61 0416", sb.toString());
    assertEquals("xAB", Hex.stringx((byte) 0xAB));
    assertEquals("xBEEF", Hex.stringx((short) 0xBEEF));
    assertEquals("0000CAFE", Hex.string(0xCAFE));
    assertEquals("x1A0", Hex.stringCompact(0x1A0));
    // With no digits to write, zero comes out as a bare x.
    assertEquals("x", Hex.stringCompact(0));
    // Only the low four bits choose the digit, so 0x1F yields F.
    assertEquals('F', Hex.hexCharUpper(0x1F));
    assertEquals('f', Hex.hexCharLower(0x1F));
  }

  @Test
  public void readsDumpBackThrough002ByteBuffer() throws Exception {
    // Separators are skipped and digits split by a gap still pair up, so "E F" gives the single
    // byte EF, for four bytes in all.
    ByteBuffer buffer = Hex.decodeDump("de ad,BE\tE F");
    assertEquals(4, buffer.length());
    assertEquals(0xDEADBEEF, buffer.removeInt());
  }

  @Test(expected = IllegalArgumentException.class)
  public void nonHexCharThrows() {
    Hex.decodeDump("0G");
  }
}
