/*
 * Checks ByteBuffer's big-endian numbers and C strings, and a lower-case hex dump. It also checks
 * that reads short of data throw EOFException and leave the bytes in place, that a fixed-width
 * append right after a grow fits, and that an int read from an index past the unread bytes throws.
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
    buffer.append(0xFF);
    buffer.appendByte((byte) -2);
    buffer.appendShort((short) 0x1234);
    buffer.appendInt(-5);
    buffer.appendLong(0x0102030405060708L);
    buffer.appendCString("abc");
    // A null C string is written so that it reads back as null.
    buffer.appendCString(null);
    buffer.appendBytes(new byte[] {'x', 'y', 0, 'p', 'q'});
    // Ten bytes give 20 digits and 9 separating spaces, which makes 29 chars.
    assertEquals("ff fe 12 34 ff ff ff fb 01 02", buffer.getHexDump().substring(0, 29));
    // The low byte of 0xFF comes back unsigned as 255, while removeByte returns -2 signed.
    assertEquals(255, buffer.remove());
    assertEquals(-2, buffer.removeByte());
    assertEquals(0x1234, buffer.readShort());
    assertEquals(0x1234, buffer.removeShort());
    assertEquals(-5, buffer.readInt());
    assertEquals(-5, buffer.removeInt());
    assertEquals(0x0102030405060708L, buffer.removeLong());
    assertEquals("abc", buffer.removeCString());
    assertNull(buffer.removeCString());
    assertEquals("xy", buffer.removeCString(3, "zero kept off"));
    assertEquals("pq", buffer.removeCString(2, "no final zero"));
    assertEquals(0, buffer.length());
  }

  @Test
  public void shortReadsThrowEOFAndConsumeNothing() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendShort((short) 0x4142);
    try {
      buffer.removeInt();
      fail("two bytes are no int");
    } catch (EOFException expected) {
    }
    try {
      // Neither 41 nor 42 is a zero byte, so there is no terminator to stop at.
      buffer.removeCString();
      fail("no terminator");
    } catch (EOFException expected) {
    }
    try {
      buffer.removeCString(3, "short");
      fail("three bytes asked of two");
    } catch (EOFException expected) {
    }
    // The three failed reads consumed nothing, so both bytes are still there.
    assertEquals(0x4142, buffer.removeShort());
  }

  @Test
  public void fixedWidthAppendRightAfterGrowFits() throws Exception {
    // 1017 appends leave 3 of 1020 bytes free, so the long needs a grow first.
    ByteBuffer buffer = new ByteBuffer(1020);
    for (int i = 0; i < 1017; i++)
      buffer.append(i);
    buffer.appendLong(1L);
    buffer.removeBytes(1017);
    assertEquals(1L, buffer.removeLong());
  }

  @Test(expected = EOFException.class)
  public void readIntPastUnreadBytesThrows() throws Exception {
    ByteBuffer buffer = new ByteBuffer(8);
    buffer.appendInt(0x01020304);
    // From index 2 only 2 of the 4 needed bytes remain.
    buffer.readInt(2);
  }
}
