/*
 * Checks that ByteBuffer encodes numbers, C, UTF-8 and variable-length strings, and that
 * removeBuffer shares bytes with its source. It also checks that short reads throw EOFException,
 * and that a grow corrupts neither a fixed-width write nor a UTF-8 string appended across it.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

public class ByteBufferTest {

  @Test
  public void encodesAndDecodesValues() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendInt(-5);
    buffer.appendLong(1L << 40);
    buffer.appendCString("abc");
    buffer.appendUTF8String("caf\u00e9");
    buffer.appendVarString("var");
    // -5 is FF FF FF FB, and 1 << 40 puts 01 in the third byte of the long, followed by abc and
    // its zero. Sixteen bytes make 47 chars.
    assertEquals("FF FF FF FB 00 00 01 00 00 00 00 00 61 62 63 00",
        buffer.getHexDump().substring(0, 47));
    assertEquals(-5, buffer.removeInt());
    assertEquals(1L << 40, buffer.removeLong());
    assertEquals("abc", buffer.removeCString());
    assertEquals("caf\u00e9", buffer.removeUTF8String());
    assertEquals("var", buffer.removeVarString());
    assertEquals(0, buffer.length());
  }

  @Test
  public void removeBufferSharesTheBytes() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendInt(0x01020304);
    // The first two bytes come out as a new buffer over the same storage, which leaves 03 04 in
    // the source.
    ByteBuffer shared = buffer.removeBuffer(2);
    assertNull(buffer.removeBuffer(0));
    // A 9 written at shared.offset() through the source changes the first byte shared reads.
    buffer.replaceByte((byte) 9, shared.offset());
    assertEquals(9, shared.remove());
    assertEquals(2, shared.remove());
    assertEquals(0x0304, buffer.removeShort());
  }

  @Test
  public void shortReadsThrowEOF() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendShort((short) 1);
    try {
      buffer.removeInt();
      fail("two bytes are no int");
    } catch (EOFException expected) {
    }
    try {
      // removeBuffer also throws EOFException when asked for more bytes than remain.
      buffer.removeBuffer(3);
      fail("three bytes asked of two");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void fixedWidthAppendRightAfterGrowFits() throws Exception {
    // 1017 appends leave only 3 bytes free, so the 8-byte long triggers a grow.
    ByteBuffer buffer = new ByteBuffer(1020);
    for (int i = 0; i < 1017; i++)
      buffer.append(i);
    buffer.appendLong(1L);
    buffer.removeBytes(1017);
    assertEquals(1L, buffer.removeLong());
  }

  @Test
  public void utf8LengthSurvivesGrowThatMovesUnreadBytes() throws Exception {
    // Removing the first int frees space at the head. The later appends outgrow 8 bytes, and the
    // string's bytes must keep their order through the grow.
    ByteBuffer buffer = new ByteBuffer(8);
    buffer.appendInt(7);
    buffer.removeInt();
    buffer.appendInt(1);
    buffer.appendUTF8String("hello");
    assertEquals(1, buffer.removeInt());
    assertEquals("hello", buffer.removeUTF8String());
  }

  @Test(expected = EOFException.class)
  public void readIntPastUnreadBytesThrows() throws Exception {
    ByteBuffer buffer = new ByteBuffer(8);
    buffer.appendInt(0x01020304);
    buffer.readInt(2);
  }
}
