/*
 * Exercises ByteBuffer as a byte queue that is appended at its tail and consumed from its head.
 * The tests cover big-endian numbers, C, UTF-8, variable-length and LV-framed values, and
 * EOFException on short reads. They also cover a size limit, growth with unread bytes, and
 * transfers to and from streams, socket channels and java.nio buffers. The remove methods consume
 * bytes, while readShort and readInt only look at them.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;

public class ByteBufferTest {

  @Test
  public void encodesNumbersBigEndian() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    // append takes an int but stores only its low byte, 0xFE, and remove later returns it unsigned
    // while removeByte returns -2.
    buffer.append(0xFE);
    buffer.appendByte((byte) -2);
    buffer.appendShort((short) 0x1234);
    buffer.appendInt(0);
    buffer.appendLong(-2L);
    // Overwrites in place the four zero bytes that appendInt(0) put at index 4, so the dump shows
    // CA FE BA BE there.
    buffer.replaceInt(0xCAFEBABE, 4);
    assertEquals("FE FE 12 34 CA FE BA BE FF FF FF FF FF FF FF FE", buffer.getHexDump());
    assertEquals(0xFE, buffer.remove());
    assertEquals(-2, buffer.removeByte());
    // readShort peeks without consuming, so removeShort right after it returns the same value.
    assertEquals(0x1234, buffer.readShort());
    assertEquals(0x1234, buffer.removeShort());
    assertEquals(0xCAFEBABE, buffer.readInt());
    assertEquals(0xCAFEBABE, buffer.removeInt());
    assertEquals(-2L, buffer.removeLong());
  }

  @Test
  public void encodesStrings() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendCString("abc");
    // An empty C string reads back as null further down, not as "".
    buffer.appendCString("");
    buffer.appendBytes(new byte[] {'x', 'y', 0, 'p', 'q'});
    buffer.appendUTF8String("gr\u00fc\u00df \u20ac");
    // A null UTF-8 string also reads back as null.
    buffer.appendUTF8String(null);
    assertEquals("abc", buffer.removeCString());
    assertNull(buffer.removeCString());
    // The sized form takes exactly n bytes and ends the string at the first zero: x y 0 gives
    // "xy", then p q, with no zero, gives "pq".
    assertEquals("xy", buffer.removeCString(3, "with its zero"));
    assertEquals("pq", buffer.removeCString(2, "without its zero"));
    assertEquals("gr\u00fc\u00df \u20ac", buffer.removeUTF8String());
    assertNull(buffer.removeUTF8String());
  }

  @Test
  public void encodesVarStringLengthsInSevenBitGroups() throws Exception {
    char[] chars = new char[300];
    Arrays.fill(chars, 'v');
    String value = new String(chars);
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendVarString(value);
    // 300 is 2 * 128 + 44. The low seven bits, 0x2C, get the continue bit and become 0xAC, then 2
    // follows as 0x02, so the length takes two bytes.
    assertEquals((short) 0xAC02, buffer.readShort());
    assertEquals(value, buffer.removeVarString());

    // Four bytes with the continue bit set, then a fifth: a length that runs to five bytes makes
    // removeVarString throw EOFException.
    buffer.appendBytes(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1});
    try {
      buffer.removeVarString();
      fail("a length of five bytes");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void lvFieldsReadBackAndCheckTheirLength() throws Exception {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendIntLV(7);
    buffer.appendBoolLV(true);
    buffer.appendByteLV((byte) -1);
    buffer.appendShortLV((short) 300);
    buffer.appendLongLV(1L << 40);
    buffer.appendStringLV("\u00e9t\u00e9");
    buffer.appendStringLV(null);
    assertEquals(7, buffer.removeIntLV());
    assertTrue(buffer.removeBoolLV());
    assertEquals(-1, buffer.removeByteLV());
    assertEquals(300, buffer.removeShortLV());
    assertEquals(1L << 40, buffer.removeLongLV());
    assertEquals("\u00e9t\u00e9", buffer.removeStringLV());
    // A null written as an LV string reads back as an empty string, not as null.
    assertEquals("", buffer.removeStringLV());

    buffer.appendShortLV((short) 1);
    try {
      // Each LV read checks the stored length against its type, so a 2-byte field read as an int
      // fails with the message below.
      buffer.removeIntLV();
      fail("a short is no int");
    } catch (IOException expected) {
      assertEquals("Invalid length 2 for Integer parameter", expected.getMessage());
    }
  }

  @Test
  public void shortReadsThrowEOFAndTheCapacityLimitHolds() throws Exception {
    // The second argument caps the buffer at 2048 bytes.
    ByteBuffer buffer = new ByteBuffer(4, 2048);
    buffer.appendShort((short) 1);
    try {
      buffer.removeInt();
      fail("two bytes are no int");
    } catch (EOFException expected) {
    }
    try {
      buffer.removeBytes(3);
      fail("three bytes asked of two");
    } catch (EOFException expected) {
    }
    buffer.appendBytes(new byte[2000]);
    try {
      buffer.appendBytes(new byte[100]);
      fail("past the limit of 2048");
    } catch (IllegalArgumentException expected) {
    }
    // The rejected append added nothing, so 2 + 2000 bytes remain.
    assertEquals(2002, buffer.length());
  }

  @Test
  public void fillsFullyFromAStreamAndWritesToOne() throws Exception {
    byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
    // Hands out at most 3 bytes per read, so fillFully has to loop: 3 + 3 + 2 for the 8 bytes.
    InputStream trickle = new ByteArrayInputStream(data) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 3));
      }
    };
    ByteBuffer buffer = new ByteBuffer(2);
    buffer.fillFully(trickle, 8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    buffer.writeBuffer(out);
    assertArrayEquals(data, out.toByteArray());
    try {
      // Asking 9 bytes of an 8-byte stream throws EOFException rather than returning a short fill.
      buffer.fillFully(new ByteArrayInputStream(data), 9);
      fail("the stream ends after 8 bytes");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void movesBytesAcrossAConnectedSocketChannelPair() throws Exception {
    ServerSocketChannel server = ServerSocketChannel.open();
    // Port 0 lets the system pick a free loopback port.
    server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
    SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
    SocketChannel accepted = server.accept();
    try {
      ByteBuffer out = new ByteBuffer();
      out.appendInt(42);
      out.appendCString("over the wire");
      int sent = out.length();
      // A channel write may send only part of the bytes, and writeBuffer consumes what it sends,
      // so the loop runs until the length is zero.
      while (out.length() > 0)
        out.writeBuffer(client);
      ByteBuffer in = new ByteBuffer(4);
      // fill returns how many bytes arrived, which may be fewer than asked, so each pass asks only
      // for the bytes still missing.
      for (int got = 0; got < sent; )
        got += in.fill(accepted, sent - got);
      assertEquals(42, in.removeInt());
      assertEquals("over the wire", in.removeCString());

      client.close();
      try {
        // Once the peer has closed, fill throws EOFException instead of returning a count.
        in.fill(accepted, 1);
        fail("the peer has closed");
      } catch (EOFException expected) {
      }
    } finally {
      client.close();
      accepted.close();
      server.close();
    }
  }

  @Test
  public void movesBytesToAndFromNioBuffersAndSharesThem() throws Exception {
    java.nio.ByteBuffer nio = java.nio.ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
    ByteBuffer buffer = new ByteBuffer(2);
    // Takes 4 of the 5 bytes, which advances the nio buffer's position and leaves 1 byte.
    buffer.fill(nio, 4);
    assertEquals(1, nio.remaining());
    java.nio.ByteBuffer target = java.nio.ByteBuffer.allocate(4);
    buffer.writeBuffer(target);
    assertEquals(0x01020304, target.getInt(0));
    // Writing into a java.nio buffer leaves the bytes in place here, so the length is still 4.
    assertEquals(4, buffer.length());
    try {
      // A target with room for only 3 bytes throws BufferOverflowException.
      buffer.writeBuffer(java.nio.ByteBuffer.allocate(3));
      fail("four bytes into three");
    } catch (BufferOverflowException expected) {
    }
    // wrap() returns a java.nio buffer positioned at the unread bytes.
    assertEquals(0x01020304, buffer.wrap().getInt());

    // removeBuffer shares the backing bytes, and replaceByte takes an index into that shared array
    // as offset() reports it. A 9 written through the original therefore shows up in shared.
    ByteBuffer shared = buffer.removeBuffer(2);
    buffer.replaceByte((byte) 9, shared.offset());
    assertEquals(9, shared.remove());
    // Asking for zero bytes yields null, not an empty buffer.
    assertNull(buffer.removeBuffer(0));
  }

  @Test
  public void fixedWidthAppendRightAfterGrowFits() throws Exception {
    // After 1017 appends only 3 of 1020 bytes are free, so the 8-byte long forces a grow just
    // before a fixed-width write, and it must still read back intact.
    ByteBuffer buffer = new ByteBuffer(1020);
    for (int i = 0; i < 1017; i++)
      buffer.append(i);
    buffer.appendLong(1L);
    buffer.removeBytes(1017);
    assertEquals(1L, buffer.removeLong());
  }

  @Test
  public void utf8LengthSurvivesGrowThatMovesUnreadBytes() throws Exception {
    // The int appended and then removed leaves consumed space at the head. The later appends
    // outgrow 8 bytes, so the grow moves the unread bytes, and the string written across it must
    // read back whole.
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
    // An int read from index 2 needs four bytes, but only two lie past it.
    buffer.readInt(2);
  }
}
