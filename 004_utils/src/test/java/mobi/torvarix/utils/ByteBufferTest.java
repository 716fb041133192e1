package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;

import org.junit.Test;

public class ByteBufferTest {

  @Test
  public void fixedWidthAppendRightAfterGrowFits() throws Exception {
    ByteBuffer buffer = new ByteBuffer(1020);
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
