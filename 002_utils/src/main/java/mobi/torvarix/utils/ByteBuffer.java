/*
 * Holds bytes in a growable array that is read from index first and written at index last, so one
 * object serves as both encoder and decoder for big-endian binary fields. The append methods write
 * at last and call grow when space runs out. The remove methods read at first and throw
 * EOFException when too few unread bytes remain, while the read methods only peek without moving
 * first. grow copies just the unread bytes to index 0, so absolute positions taken earlier for the
 * replace methods shift by the old value of first. The fill and writeBuffer methods move bytes
 * between this array and streams, socket channels and NIO buffers.
 */
package mobi.torvarix.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class ByteBuffer {

  private static Logger logger = Logger.getLogger(ByteBuffer.class);
  private static Charset Latin1 = Charset.forName("Latin1");

  private static final int DEFAULT_INITIAL_CAPACITY = 1024;
  private static final int GROW = 1024;
  /**
   * Hard ceiling on the array size grow may create, 2048 blocks of GROW bytes; going past it makes
   * grow throw IllegalArgumentException.
   */
  private static final int DEFAULT_CAPACITY_LIMIT = 2097152;

  private int capacityLimit = DEFAULT_CAPACITY_LIMIT;

  private byte[] buffer;

  /**
   * Index of the next unread byte; the bytes from first up to but excluding last are the unread
   * content counted by length().
   */
  private int first;
  private int last;
  /**
   * Only stored and returned here; no read or write path in this class uses it.
   */
  private int marker;

  public ByteBuffer() {
    buffer = new byte[DEFAULT_INITIAL_CAPACITY];
  }

  public ByteBuffer(int initialCapacity) {
    buffer = new byte[initialCapacity];
  }

  public ByteBuffer(int initialCapacity, int capacityLimit) {
    this.capacityLimit = capacityLimit;
    buffer = new byte[initialCapacity];
  }

  /**
   * Uses the given array itself as storage, so offset to offset+len is the readable range, and
   * writes through either reference are seen by the other until a grow replaces the array.
   */
  public ByteBuffer(byte[] data, int offset, int len) {
    buffer = data;
    first = offset;
    last = offset + len;
  }

  /**
   * Returns a view of the next count bytes that shares this array, then skips those bytes here; it
   * returns null when count is zero and throws EOFException when fewer remain, in which case
   * nothing is consumed.
   */
  public ByteBuffer removeBuffer(int count) throws EOFException {
    if (count == 0) return null;

    if (count > length()) throw new EOFException();

    ByteBuffer b = new ByteBuffer(buffer, first, count);

    first += count;

    return b;
  }


  public int getMarker() {
    return marker;
  }

  public void setMarker(int marker) {
    this.marker = marker;
  }

  /**
   * Writes all unread bytes but leaves first unchanged, so the same content can be written again.
   */
  public void writeBuffer(OutputStream os) throws IOException {
    os.write(buffer, first, last - first);
  }

  /**
   * The channel may accept fewer bytes than offered, so only the written count is consumed;
   * calling again sends the rest.
   */
  public void writeBuffer(SocketChannel channel) throws IOException {
    int complete = channel.write(java.nio.ByteBuffer.wrap(buffer, first, last - first));
    first += complete;
  }

  public java.nio.ByteBuffer wrap() { return java.nio.ByteBuffer.wrap(buffer, first, last - first); }

  /**
   * Room is checked before copying, so nothing is written on overflow; first is not advanced.
   */
  public void writeBuffer(java.nio.ByteBuffer outbuf) throws BufferOverflowException {
    if (outbuf.remaining() < (last-first))
      throw new BufferOverflowException();

    outbuf.put(buffer, first, last-first);
  }

  /**
   * Loops because one read may return fewer than sz bytes; the array is first grown by the
   * shortfall so all sz bytes fit after last.
   */
  public void fillFully(InputStream is, int sz) throws IOException {

    if ((last + sz) > buffer.length) {
      grow(last + sz - buffer.length);
    }

    int rd = 0;
    while (sz > 0) {
      rd = is.read(buffer, last, sz);
      if (rd == -1) {
        throw new EOFException();
      }
      sz -= rd;
      last += rd;
    }

  }

  /**
   * Performs a single read of at most sz bytes and returns the count, which may be less than sz;
   * end of stream throws EOFException.
   */
  public int fill(SocketChannel channel, int sz) throws IOException {

    if ((last + sz) > buffer.length) {
      grow(last + sz - buffer.length);
    }

    int read = channel.read(java.nio.ByteBuffer.wrap(buffer, last, sz));
    if (read == -1)
      throw new EOFException("Could not read " + sz + " bytes from connection");
    last += read;
    return read;
  }

  /**
   * Copies exactly sz bytes from the NIO buffer; the get call fails if fewer remain there, and
   * last only advances after it succeeds.
   */
  public void fill(java.nio.ByteBuffer in, int sz) throws IOException {

    if ((last + sz) > buffer.length) {
      grow(last + sz - buffer.length);
    }

    in.get(buffer, last, sz);
    last += sz;

  }


  /**
   * Resets both indexes without zeroing the array, so old bytes stay until they are overwritten.
   */
  public void clear() {
    first = 0;
    last = 0;
  }

  public int length() {
    return last - first;
  }

  public int offset() {
    return first;
  }

  /**
   * Returns the absolute write index, which includes bytes already consumed before first; use
   * length() for the unread count.
   */
  public int size() {
    return last;
  }

  /**
   * Keeps only the low 8 bits of data, e.g. 0x1FF is stored as 0xFF.
   */
  public void append(int data) {
    if ((last + 1) > buffer.length) {
      grow();
    }

    buffer[last++] = (byte) data;
  }

  public void appendByte(byte data) {
    if ((last + 1) > buffer.length) {
      grow();
    }

    buffer[last++] = data;
  }

  /**
   * pos is an absolute array index, not relative to first, and must lie below last.
   */
  public void replaceByte(byte data, int pos) {
    if (pos >= last)
      throw new IllegalArgumentException("Invalid position " + pos + " requested for buffer length " + last);

    buffer[pos] = data;
  }

  /**
   * Big-endian: 0x1234 is stored as 0x12 then 0x34.
   */
  public void appendShort(short data) {
    if ((last + 2) > buffer.length) {
      grow(2);
    }

    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  public void replaceShort(short data, int pos) {
    if ((pos + 2) > last)
      throw new IllegalArgumentException("Invalid position " + pos + " requested for buffer length " + last);

    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) data;

  }

  public void appendInt(int data) {
    if ((last + 4) > buffer.length) {
      grow(4);
    }

    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  public void replaceInt(int data, int pos) {
    if ((pos + 4) > last)
      throw new IllegalArgumentException("Invalid position " + pos + " requested for buffer length " + last);

    buffer[pos++] = (byte) (data >>> 24);
    buffer[pos++] = (byte) (data >>> 16);
    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) data;
  }

  public void appendLong(long data) {
    if ((last + 8) > buffer.length) {
      grow(8);
    }

    buffer[last++] = (byte) (data >>> 56);
    buffer[last++] = (byte) (data >>> 48);
    buffer[last++] = (byte) (data >>> 40);
    buffer[last++] = (byte) (data >>> 32);
    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  /**
   * Encodes as Latin1 and always adds a terminating zero, so null and "" both become a single 0
   * byte.
   */
  public void appendCString(String string) {

    if (string != null && string.length() > 0) {
      byte[] stringBuf = string.getBytes(Latin1);

      if (stringBuf != null && stringBuf.length > 0) {
        appendBytes0(stringBuf, stringBuf.length);
      }
    }
    appendByte((byte) 0);
  }

  public void appendBytes(byte[] bytes) {
    if (bytes != null) {
      appendBytes0(bytes, bytes.length);
    }
  }

  /**
   * grow is asked for exactly the shortfall, last + count - buffer.length.
   */
  private void appendBytes0(byte[] src, int count) {
    if ((last + count) > buffer.length) {
      grow(last + count - buffer.length);
    }

    System.arraycopy(src, 0, buffer, last, count);

    last += count;
  }

  /**
   * Returns the byte as unsigned 0..255, unlike removeByte, which keeps the sign.
   */
  public int remove() throws EOFException {
    if (last - first < 1) throw new EOFException();

    return (buffer[first++] & 0xFF);
  }

  public byte removeByte() throws EOFException {
    if (last - first < 1) throw new EOFException();

    return buffer[first++];
  }

  public short removeShort() throws EOFException {
    if (last - first < 2) throw new EOFException();

    // Java evaluates operands left to right, so the first increment reads the high byte and the
    // second the low byte.
    return (short) (((buffer[first++] & 0xFF) << 8) | (buffer[first++] & 0xFF));
  }

  /**
   * Peeks without moving first, so a following removeShort returns the same value.
   */
  public short readShort() throws EOFException {
    if (last - first < 2) throw new EOFException();

    return (short) (((buffer[first] & 0xFF) << 8) | (buffer[first + 1] & 0xFF));
  }

  public int removeInt() throws EOFException {

    if (last - first < 4) throw new EOFException();

    return ((buffer[first++] & 0xFF) << 24) | ((buffer[first++] & 0xFF) << 16) | ((buffer[first++] & 0xFF) << 8) | (buffer[first++] & 0xFF);
  }

  public int readInt() throws EOFException {

    if (last - first < 4) throw new EOFException();

    return ((buffer[first] & 0xFF) << 24) | ((buffer[first + 1] & 0xFF) << 16) | ((buffer[first + 2] & 0xFF) << 8) | (buffer[first + 3] & 0xFF);
  }

  /**
   * offset is relative to first; the four bytes from offset on must be unread.
   */
  public int readInt(int offset) throws EOFException {

    if (last - first < offset + 4) throw new EOFException();

    return ((buffer[first + offset] & 0xFF) << 24) | ((buffer[first + offset + 1] & 0xFF) << 16) |
        ((buffer[first + offset + 2] & 0xFF) << 8) | (buffer[first + offset + 3] & 0xFF);
  }

  public long removeLong() throws EOFException {
    if (last - first < 8) throw new EOFException();

    return ((buffer[first++] & 0xFFL) << 56) |
        ((buffer[first++] & 0xFFL) << 48) |
        ((buffer[first++] & 0xFFL) << 40) |
        ((buffer[first++] & 0xFFL) << 32) |
        ((buffer[first++] & 0xFFL) << 24) |
        ((buffer[first++] & 0xFFL) << 16) |
        ((buffer[first++] & 0xFFL) << 8) |
        (buffer[first++] & 0xFFL);
  }

  /**
   * Scans for the zero terminator; if none is found before last, EOFException is thrown and first
   * is left unchanged. Example: bytes 'A','B',0 give "AB" and move first by 3, while a lone 0
   * gives null, not "", and moves first by 1.
   */
  public String removeCString() throws EOFException {
    if (first == last) throw new EOFException();

    int zeroPos = first;

    while (zeroPos < last && buffer[zeroPos] != 0)
      zeroPos++;

    if (zeroPos >= last)
      throw new EOFException();

    String result = null;

    if (zeroPos > first) {
      try {
        result = new String(buffer, first, zeroPos - first, "ASCII");
      } catch (UnsupportedEncodingException e) {
        //Nothing
      }
    }
    first = zeroPos + 1;

    return result;
  }

  /**
   * Reads a fixed field of maxLen bytes that should end with a zero. When the last byte is zero it
   * is dropped; otherwise all maxLen bytes are kept and an error is logged, and in both cases
   * first moves by maxLen. A maxLen of zero logs and returns "" without consuming anything.
   */
  public String removeCString(int maxLen, String tag) throws EOFException {
    // Handle special case when 0-length should be checked here
    if (maxLen == 0) {
      logger.error("Invalid coded C-Octet String TLV " + tag + " termination ZERO missing");
      return "";
    }

    if ((first + maxLen) > last)
      throw new EOFException("Invalid coded C-Octet String TLV " + tag + " not enough bytes in buffer " + (last - first) + " for requested " + maxLen);

    String result = null;
    try {
      if (buffer[first + maxLen - 1] == 0) {
        result = new String(buffer, first, maxLen - 1, "ASCII");
      } else {
        result = new String(buffer, first, maxLen, "ASCII");
        logger.error("Invalid coded C-Octet String TLV " + tag + " termination ZERO missing");
      }
    } catch (UnsupportedEncodingException e) {
      //Nothing
    }

    first += maxLen;

    return result;
  }

  /**
   * Copies the bytes instead of sharing them as removeBuffer does; returns null when count is
   * zero.
   */
  public byte[] removeBytes(int count) throws EOFException {
    if (count == 0) return null;

    if (count > length()) throw new EOFException();

    byte[] data = new byte[count];

    System.arraycopy(buffer, first, data, 0, count);

    first += count;

    return data;
  }

  /**
   * Writes no length or terminator; the returned count of encoded bytes lets the caller frame the
   * string. Null or "" writes nothing and returns 0.
   */
  public int appendString(String string, Charset charset) {
    if (string == null || string.length() == 0) return 0;

    byte[] stringBuf = string.getBytes(charset);

    appendBytes0(stringBuf, stringBuf.length);

    return stringBuf.length;
  }

  /**
   * Returns null for a zero count, so an empty string written with appendUTF8String reads back as
   * null.
   */
  public String removeString(int count, Charset charset) throws EOFException {
    if (count == 0) return null;

    if (count > length())
      throw new EOFException("Could not remove " + count + " bytes from rest " + length());

    String s = new String(buffer, first, count, charset);

    first += count;

    return s;
  }

  static Charset utf8 = Charset.forName("UTF-8");

  public void appendUTF8String(String string) {

    // pos is kept relative to first, because a grow moves the unread bytes to index 0.
    int pos = last - first;
    appendInt(0);
    int cnt = appendString(string, utf8);
    replaceInt(cnt, first + pos);
  }

  /**
   * Reads the 4-byte length written by appendUTF8String, then that many UTF-8 bytes.
   */
  public String removeUTF8String() throws EOFException {

    int cnt = removeInt();
    return removeString(cnt, utf8);
  }


  /**
   * Returns null only when last is zero; if everything was already consumed but last is positive,
   * the result is an empty array.
   */
  public byte[] removeBytes() {
    if (last == 0) return null;

    byte[] data = new byte[last - first];

    System.arraycopy(buffer, first, data, 0, last - first);

    first = last;

    return data;
  }

  public void hexDump(StringBuilder sb) {
    Hex.dump(sb, buffer, first, last);
  }

  public String getHexDump() {
    StringBuilder sb = new StringBuilder(length() << 1);
    Hex.dump(sb, buffer, first, last);
    return sb.toString();
  }

  private void grow() {
    grow(0);
  }

  /**
   * Rounds up to whole GROW blocks above the old length plus additional_size. Example: a length of
   * 1024 with additional 3 gives 1024*((1024+3+1024)/1024) = 2048, and a 1000-byte array with
   * additional 0 gives 1024. tmp captures length() before first is reset, because length() is
   * computed from first.
   */
  private void grow(int additional_size) {

    int new_size = Math.max(GROW, GROW * ((buffer.length + additional_size + GROW) / GROW));
    if (new_size > capacityLimit) throw new IllegalArgumentException();

    byte[] new_buffer = new byte[new_size];

    System.arraycopy(buffer, first, new_buffer, 0, length());

    buffer = new_buffer;

    int tmp = length();

    first = 0;
    last = tmp;
  }

  public void appendVarString(String string) {
    appendVarString(string, Latin1);
  }

  /**
   * Prefixes the bytes with their count in 7-bit groups, low group first, where 0x80 marks that
   * another group follows. Example: a count of 300 is written as 0xAC (44 plus the flag) then
   * 0x02; null or "" writes a single 0.
   */
  public void appendVarString(final String string, Charset charset) {
    if (string == null || string.length() == 0) {
      append(0);
      return;
    }

    byte[] stringBuf = string.getBytes(charset);
    int len = stringBuf.length;

    do {
      int l7b = len & 0x7f;
      len >>= 7;

      if (len != 0) l7b |= 0x80;

      append(l7b);

    } while (len > 0);

    appendBytes0(stringBuf, stringBuf.length);

  }

  public String removeVarString() throws EOFException {
    return removeVarString(Latin1);
  }

  /**
   * Accepts at most four length groups (28 bits); if the fourth still carries the continuation
   * flag, EOFException is thrown. Example: 0xAC, 0x02 gives 44 + (2 << 7) = 300.
   */
  public String removeVarString(Charset charset) throws EOFException {

    int len = 0;
    int i = 0;
    int l7b = 0;
    do {
      l7b = remove();
      len |= (l7b & 0x7f) << (7 * i++);
    } while (l7b >= 0x80 && i < 4);

    if (l7b >= 0x80) throw new EOFException("Length is too big in VarString");

    return removeString(len, charset);

  }

  /**
   * Three bytes, big-endian, so the result is 0..16777215 and never negative.
   */
  public int remove3ByteInt() throws IOException {
    if (last - first < 3) throw new EOFException();

    return ((buffer[first++] & 0xFF) << 16) | ((buffer[first++] & 0xFF) << 8) | (buffer[first++] & 0xFF);
  }

  /**
   * Each LV reader below expects a 3-byte length equal to the value's fixed size and throws
   * IOException otherwise; the length is consumed even when it is rejected.
   */
  public int removeIntLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz != 4) throw new IOException("Invalid length " + sz + " for Integer parameter");
    return removeInt();
  }

  public boolean removeBoolLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz != 1) throw new IOException("Invalid length " + sz + " for Boolean parameter");
    return remove() != 0;
  }

  public byte removeByteLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz != 1) throw new IOException("Invalid length " + sz + " for Byte parameter");
    return removeByte();
  }

  public short removeShortLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz != 2) throw new IOException("Invalid length " + sz + " for Short parameter");
    return removeShort();
  }

  public long removeLongLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz != 8) throw new IOException("Invalid length " + sz + " for Long parameter");
    return removeLong();
  }

  /**
   * Unlike removeString, a zero length yields "" rather than null; the bytes are decoded as UTF-8.
   */
  public String removeStringLV() throws IOException {
    int sz = remove3ByteInt();
    if (sz == 0) return "";
    if (sz > length()) throw new EOFException();
    String s = new String(buffer, first, sz, utf8);
    first += sz;
    return s;
  }

  /**
   * pos is absolute, like the other replace methods, so it must be taken after any grow that has
   * happened since.
   */
  public void replace3ByteInt(int len, int pos) {

    if (pos + 3 > last)
      throw new IllegalArgumentException("Invalid position " + pos + " requested for buffer length " + last);

    buffer[pos] = (byte) (len >>> 16);
    buffer[pos + 1] = (byte) (len >>> 8);
    buffer[pos + 2] = (byte) len;
  }

  /**
   * Only the low 24 bits of value are written.
   */
  public void append3ByteInt(int value) {
    if ((last + 3) > buffer.length) grow(3);
    buffer[last++] = (byte) (value >>> 16);
    buffer[last++] = (byte) (value >>> 8);
    buffer[last++] = (byte) value;
  }

  public void appendByteLV(byte value) {
    append3ByteInt(1);
    append(value);
  }

  public void appendBoolLV(boolean value) {
    append3ByteInt(1);
    append(value ? 1 : 0);
  }

  public void appendShortLV(short value) {
    append3ByteInt(2);
    appendShort(value);
  }

  public void appendIntLV(int value) {
    append3ByteInt(4);
    appendInt(value);
  }

  public void appendLongLV(long value) {
    append3ByteInt(8);
    appendLong(value);
  }

  /**
   * The length counts UTF-8 bytes, not characters; null or "" writes length 0 and no data.
   */
  public void appendStringLV(String value) {
    if (value == null || value.length() == 0) {
      append3ByteInt(0);
    } else {
      byte[] buf = value.getBytes(utf8);
      append3ByteInt(buf.length);
      appendBytes(buf);
    }
  }
}
