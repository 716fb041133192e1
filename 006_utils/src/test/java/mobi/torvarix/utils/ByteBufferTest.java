/*
 * Exercises ByteBuffer as a first-in, first-out queue: values appended at the tail come back in
 * the same order, encoded big-endian. Other tests move bytes through a loopback socket pair, NIO
 * buffers and streams, starting from small capacities that force growth. The last tests pin down
 * edge cases of growth and of reading past the unread bytes.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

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
    // Sixteen bytes, each as two hex digits plus a space, minus the trailing space, give 47
    // characters: -5 big-endian, 2^40 in eight bytes, then abc with its zero terminator.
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
  public void movesBytesAcrossAConnectedSocketChannelPair() throws Exception {
    ServerSocketChannel server = ServerSocketChannel.open();
    server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
    SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
    SocketChannel accepted = server.accept();
    try {
      ByteBuffer out = new ByteBuffer();
      out.appendLong(42L);
      out.appendCString("over the wire");
      int sent = out.length();
      // A channel write may send only part of the data, so loop until every byte has left.
      while (out.length() > 0)
        out.writeBuffer(client);
      ByteBuffer in = new ByteBuffer(4);
      // The loop adds up each fill's returned count until the sent total has arrived, and the
      // starting capacity of 4 forces the buffer to grow.
      for (int got = 0; got < sent; )
        got += in.fill(accepted, sent - got);
      assertEquals(42L, in.removeLong());
      assertEquals("over the wire", in.removeCString());
    } finally {
      client.close();
      accepted.close();
      server.close();
    }
  }

  @Test
  public void movesBytesToAndFromNioBuffers() throws Exception {
    java.nio.ByteBuffer nio = java.nio.ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
    ByteBuffer buffer = new ByteBuffer(2);
    buffer.fill(nio, 4);
    assertEquals(1, nio.remaining());
    java.nio.ByteBuffer target = java.nio.ByteBuffer.allocate(4);
    buffer.writeBuffer(target);
    assertEquals(0x01020304, target.getInt(0));
    // Neither the copy into target nor this failed write removes the four bytes, so removeInt
    // still returns them.
    try {
      buffer.writeBuffer(java.nio.ByteBuffer.allocate(3));
      fail("four bytes into three");
    } catch (BufferOverflowException expected) {
    }
    assertEquals(0x01020304, buffer.removeInt());
  }

  @Test
  public void fillsFullyFromAStreamAndWritesToOne() throws Exception {
    byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
    InputStream trickle = new ByteArrayInputStream(data) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        // Returning at most three bytes per read makes fillFully loop instead of relying on one
        // read.
        return super.read(b, off, Math.min(len, 3));
      }
    };
    ByteBuffer buffer = new ByteBuffer(2);
    buffer.fillFully(trickle, 8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    buffer.writeBuffer(out);
    assertArrayEquals(data, out.toByteArray());
    try {
      buffer.fillFully(new ByteArrayInputStream(data), 9);
      fail("the stream ends after 8 bytes");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void fixedWidthAppendRightAfterGrowFits() throws Exception {
    ByteBuffer buffer = new ByteBuffer(1020);
    // 1017 bytes leave three of the 1020 free, so the eight-byte long must grow the buffer first.
    for (int i = 0; i < 1017; i++)
      buffer.append(i);
    buffer.appendLong(1L);
    buffer.removeBytes(1017);
    assertEquals(1L, buffer.removeLong());
  }

  @Test
  public void utf8LengthSurvivesGrowThatMovesUnreadBytes() throws Exception {
    ByteBuffer buffer = new ByteBuffer(8);
    buffer.appendInt(7);
    // After the int is removed, the unread data starts four bytes in, so the growth needed for the
    // string has to move unread bytes.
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
    // Only four bytes are unread, so readInt(2) must fail instead of reading past them.
    buffer.readInt(2);
  }
}
