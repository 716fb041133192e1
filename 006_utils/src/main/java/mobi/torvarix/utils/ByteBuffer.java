/*
 * A growable byte buffer that keeps a readable window from first, the next byte to read, to last,
 * the next byte to write, inside one backing array. The append and fill methods write at last and
 * grow the array when it runs out of room; the remove methods consume from first, the read methods
 * peek without consuming, and the replace methods overwrite bytes already written. Multi-byte
 * numbers are big-endian. Strings are coded zero-terminated, with a 4-byte length prefix, or with
 * a 7-bit variable-length prefix. grow moves the unread bytes to index 0, so an absolute index
 * taken before an append can become invalid.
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
  /**
   * Used only by removeCString(int, String) to report a field whose terminating zero is missing.
   */
  private static Logger logger = Logger.getLogger(ByteBuffer.class);
  private static Charset Latin1 = Charset.forName("Latin1");

  private static final int DEFAULT_INITIAL_CAPACITY = 1024;
  private static final int GROW = 1024;
  /**
   * Default upper bound on the array size that grow may allocate; a larger request throws instead.
   */
  private static final int DEFAULT_CAPACITY_LIMIT = 2097152;

  private int capacityLimit = DEFAULT_CAPACITY_LIMIT;

  private byte[] buffer;
  /**
   * first and last are absolute indexes into buffer, and length() is their difference.
   */
  private int first;
  private int last;
  /**
   * Only stored and returned by the two marker accessors; no other shown method reads it.
   */
  private int marker;

  public ByteBuffer() {
    this.buffer = new byte[DEFAULT_INITIAL_CAPACITY];
  }

  public ByteBuffer(int initialCapacity) {
    this.buffer = new byte[initialCapacity];
  }

  public ByteBuffer(int initialCapacity, int capacityLimit) {
    this.capacityLimit = capacityLimit;
    this.buffer = new byte[initialCapacity];
  }

  /**
   * Wraps the caller's array instead of copying it, with a readable window of offset to offset +
   * len; the first grow replaces it with a new array.
   */
  public ByteBuffer(byte[] data, int offset, int len) {
    this.buffer = data;
    this.first = offset;
    this.last = offset + len;
  }

  public ByteBuffer removeBuffer(int count) throws EOFException {
    if (count == 0)
      return null;
    else if (count > length())
      throw new EOFException();
    // The returned buffer shares this backing array, so the removed bytes are not copied and stay
    // visible through both objects. A count of 0 returns null rather than an empty buffer.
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
   * writeBuffer
   */
  // --------------------------------------------------------------------------
  public void writeBuffer(OutputStream os) throws IOException {
    // Unlike the SocketChannel overload, this does not advance first, so calling it twice writes
    // the same bytes twice.
    os.write(buffer, first, last - first);
  }

  public void writeBuffer(SocketChannel channel) throws IOException {
    int complete = channel.write(java.nio.ByteBuffer.wrap(buffer, first, last - first));
    // A channel may write fewer bytes than offered; advancing first by the count written means the
    // next call sends only the remainder.
    first += complete;
  }

  public java.nio.ByteBuffer wrap() {
    return java.nio.ByteBuffer.wrap(buffer, first, last - first);
  }

  public void writeBuffer(java.nio.ByteBuffer outbuf) throws IOException {
    // Checks for room first and does not advance first after the put.
    if (outbuf.remaining() < last - first)
      throw new BufferOverflowException();

    outbuf.put(buffer, first, last - first);
  }

  /**
   * fill* methods to read data from different sources
   */
  // --------------------------------------------------------------------------
  //
  public void fillFully(InputStream is, int sz) throws IOException {
    // The extra size passed to grow is the shortfall. For example, array length 1024, last 1000
    // and sz 100 give 76, and grow allocates 2048.
    if (last + sz > buffer.length)
      grow(last + sz - buffer.length);

    int rd = 0;
    // Loops because read may return fewer bytes than asked. End of stream before sz bytes throws
    // EOFException, but the bytes read so far stay appended.
    while (sz > 0) {
      rd = is.read(buffer, last, sz);
      if (rd == -1)
        throw new EOFException();
      sz -= rd;
      last += rd;
    }
  }

  public int fill(SocketChannel channel, int sz) throws IOException {
    if (last + sz > buffer.length)
      grow(last + sz - buffer.length);
    // A single read that may return fewer than sz bytes, or 0 on a non-blocking channel; the
    // caller gets the count and must loop if needed.
    int read = channel.read(java.nio.ByteBuffer.wrap(buffer, last, sz));
    if (read == -1)
      throw new EOFException("Could not read " + sz + " bytes from connection");
    last += read;
    return read;
  }

  public void fill(java.nio.ByteBuffer in, int sz) throws IOException {
    if (last + sz > buffer.length)
      grow(last + sz - buffer.length);
    // Copies exactly sz bytes; if the source has fewer remaining, get throws before last is moved.
    in.get(buffer, last, sz);
    last += sz;
  }

  /**
   * getters methods
   */
  // --------------------------------------------------------------------------
  public void clear() {
    // Keeps the array and its capacity, and leaves marker unchanged.
    first = last = 0;
  }

  public int length() {
    return last - first;
  }

  public int offset() {
    return first;
  }

  /**
   * Returns the absolute write index, which equals length() only when first is 0.
   */
  public int size() {
    return last;
  }

  /**
   * append* methods to store data
   */
  // --------------------------------------------------------------------------
  public void append(int data) {
    if (last + 1 > buffer.length)
      grow();
    // Stores only the low 8 bits of the int.
    buffer[last++] = (byte) data;
  }

  public void appendByte(byte data) {
    if (last + 1 > buffer.length)
      grow();
    buffer[last++] = data;
  }

  public void replaceByte(byte data, int pos) {
    // pos is an absolute array index, and the bytes it covers must already lie below last.
    if (pos + 1 > last)
      throw new IllegalStateException("Invalid position "+pos+" requested for buffer length "+last);
    buffer[pos] = data;
  }

  public void appendShort(short data) {
    if (last + 2 > buffer.length)
      grow(2);
    // High byte first; for example, 0x1234 is written as 0x12 then 0x34.
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  public void replaceShort(short data, int pos) {
    if (pos + 2 > last)
      throw new IllegalStateException("Invalid position "+pos+" requested for buffer length "+last);
    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) data;
  }

  public void appendInt(int data) {
    if (last + 4 > buffer.length)
      grow(4);
    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  public void replaceInt(int data, int pos) {
    if (pos + 4 > last)
      throw new IllegalStateException("Invalid position "+pos+" requested for buffer length "+last);
    buffer[pos++] = (byte) (data >>> 24);
    buffer[pos++] = (byte) (data >>> 16);
    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) data;
  }

  public void appendLong(long data) {
    if (last + 8 > buffer.length)
      grow(8);
    buffer[last++] = (byte) (data >>> 56);
    buffer[last++] = (byte) (data >>> 48);
    buffer[last++] = (byte) (data >>> 40);
    buffer[last++] = (byte) (data >>> 32);
    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) data;
  }

  public void appendCString(String string) {
    if (string != null && string.length() > 0) {
      byte stringBuf[] = string.getBytes(Latin1);
      if (stringBuf != null && stringBuf.length > 0)
        appendBytes0(stringBuf, stringBuf.length);
    }
    // The terminator is written even for a null or empty string, which becomes a single zero byte.
    appendByte((byte) 0);
  }

  public void appendBytes(byte data[]) {
    if (data != null)
      appendBytes0(data, data.length);
  }

  private void appendBytes0(byte data[], int count) {
    if (last + count > buffer.length)
      grow(last + count - buffer.length);
    // Copies count bytes from the start of data; callers pass the whole array length.
    System.arraycopy(data, 0, buffer, last, count);
    last += count;
  }

  /**
   * remove* methods to get data from buffer
   */
  // --------------------------------------------------------------------------
  public int remove() throws EOFException {
    if (last - first < 1)
      throw new EOFException();
    // Masking gives an unsigned 0 to 255, whereas removeByte returns the signed byte.
    return buffer[first++] & 0xff;
  }

  public byte removeByte() throws EOFException {
    if (last - first < 1)
      throw new EOFException();
    return buffer[first++];
  }

  public short removeShort() throws EOFException {
    if (last - first < 2)
      throw new EOFException();
    // Java evaluates operands left to right, so the first first++ takes the high byte and the
    // second takes the low byte.
    return (short) (((buffer[first++] & 0xff) << 8) | (buffer[first++] & 0xff));
  }
  
  public short readShort() throws EOFException {
    if (last - first < 2)
      throw new EOFException();
    return (short) (((buffer[first] & 0xff) << 8) | (buffer[first + 1] & 0xff));
  }

  public int removeInt() throws EOFException {
    if (last - first < 4)
      throw new EOFException();
    return ((buffer[first++] & 0xff) << 24) | ((buffer[first++] & 0xff) << 16) | ((buffer[first++] & 0xff) << 8) | ((buffer[first++] & 0xff));
  }

  public int readInt() throws EOFException {
    if (last - first < 4)
      throw new EOFException();
    return ((buffer[first] & 0xff) << 24) | ((buffer[first + 1] & 0xff) << 16) | ((buffer[first + 2] & 0xff) << 8) | ((buffer[first + 3] & 0xff));
  }

  public int readInt(int offset) throws EOFException {
    // offset is relative to first. For example, offset 4 reads bytes first + 4 to first + 7 and
    // needs at least 8 readable bytes, and first does not move.
    if (last - first < offset + 4)
      throw new EOFException();
    return ((buffer[first + offset] & 0xff) << 24) | ((buffer[first + offset + 1] & 0xff) << 16) | ((buffer[first + offset + 2] & 0xff) << 8) | ((buffer[first + offset + 3] & 0xff));
  }

  public long removeLong() throws EOFException {
    if (last - first < 8)
      throw new EOFException();
    // Each byte is widened to long before masking and shifting; with an int, a shift by 56 would
    // act as a shift by 24.
    return (((long) buffer[first++] & 0xff) << 56) |
        (((long) buffer[first++] & 0xff) << 48) |
        (((long) buffer[first++] & 0xff) << 40) |
        (((long) buffer[first++] & 0xff) << 32) |
        (((long) buffer[first++] & 0xff) << 24) |
        (((long) buffer[first++] & 0xff) << 16) |
        (((long) buffer[first++] & 0xff) << 8) |
        (((long) buffer[first++] & 0xff));
  }

  public String removeCString() throws EOFException {
    if (first == last)
      throw new EOFException();
    int zeroPos;
    for (zeroPos = first; zeroPos < last; zeroPos++) {
      if (buffer[zeroPos] == 0)
        break;
    }
    // When no zero byte is found, first stays where it was and EOFException is thrown below, so
    // the call can be retried after more data arrives.
    if (zeroPos < last) {
      String result = null;
      // An empty string before the terminator yields null rather than "", but the zero is still
      // consumed.
      if (zeroPos > first) {
        try {
          result = new String(buffer, first, zeroPos - first, "ASCII");
        } catch (UnsupportedEncodingException e) {
        }
      }
      first = zeroPos + 1;
      return result;
    }
    throw new EOFException();
  }

  /**
   * Reads a fixed-width field of maxLen bytes, dropping the last byte only if it is zero; for
   * example, 'a','b','c',0 with maxLen 4 gives "abc" and consumes 4 bytes. A zero inside the field
   * is not searched for, and maxLen 0 logs an error and returns "" without consuming anything.
   */
  public String removeCString(int maxLen, String tag) throws EOFException {
    if(maxLen == 0) {
      logger.error("Invalid coded C-Octet String TLV "+tag+" termination ZERO missing");
      return "";
    }
    if(first+maxLen > last)
      throw new EOFException("Invalid coded C-Octet String TLV "+tag+" not enough bytes in buffer "+(last-first)+" for requested "+maxLen);
    String result = null;
    try {
      if(buffer[first+maxLen-1]==0) {
        result = new String(buffer, first, maxLen-1, "ASCII");
      } else {
        result = new String(buffer, first, maxLen, "ASCII");
        logger.error("Invalid coded C-Octet String TLV "+tag+" termination ZERO missing");
      }
    } catch (UnsupportedEncodingException e) {
    }
    first += maxLen;
    return result;
  }

  // byte array methods
  // --------------------------------------------------------------------------
  public byte[] removeBytes(int count) throws EOFException {
    if (count == 0)
      return null;
    else if (count > length())
      throw new EOFException();
    // Unlike removeBuffer, this copies the bytes, so the result does not share the backing array.
    byte[] data = new byte[count];
    System.arraycopy(buffer, first, data, 0, count);
    first += count;
    return data;
  }

  /*
  String stuff
   */
  // --------------------------------------------------------------------------
  public int appendString(String string, Charset charset) {
    if (string != null && string.length() != 0) {
      byte stringBuf[] = string.getBytes(charset);
      appendBytes0(stringBuf, stringBuf.length);
      // The returned byte count is what appendUTF8String writes as its length prefix.
      return stringBuf.length;
    }
    return 0;
  }

  public String removeString(int count, Charset charset) throws EOFException {
    // A count of 0 returns null, so a zero-length UTF-8 or var string reads back as null.
    if (count == 0)
      return null;
    else if (count > length())
      throw new EOFException("Could not remove " + count + " bytes from rest " + length());
    String s = new String(buffer, first, count, charset);
    first += count;
    return s;
  }

  static Charset utf8 = Charset.forName("UTF-8");

  public void appendUTF8String(String string) {
    // Writes a 4-byte length placeholder, then patches it with the encoded byte count. A null
    // string gets length 0. pos is kept relative to first, as grow moves unread data to index 0.
    int pos = last - first;
    appendInt(0);
    int cnt = appendString(string, utf8);
    replaceInt(cnt, first + pos);
  }

  public String removeUTF8String() throws EOFException {
    int cnt = removeInt();
    return removeString(cnt, utf8);
  }

  public byte[] removeBytes() {
    // Returns null only when nothing was ever written; if everything has already been consumed, it
    // returns an empty array.
    if (last == 0)
      return null;

    byte[] data = new byte[last - first];
    System.arraycopy(buffer, first, data, 0, last - first);
    first = last;
    return data;
  }

  public void hexDump(StringBuilder sb) {
    Hex.dump(sb, buffer, first, last);
  }

  public String getHexDump() {
    // Capacity is twice the readable length, two hex characters per byte.
    StringBuilder sb = new StringBuilder(length() << 1);
    Hex.dump(sb, buffer, first, last);
    return sb.toString();
  }

  private void grow() {
    grow(0);
  }

  private void grow(int additional_size) {
    // Rounds up to the next multiple of GROW above length plus additional, e.g. length 1024 and
    // additional 0 gives 1024 * ((1024 + 1024) / 1024) = 2048. Exceeding capacityLimit (2097152
    // by default) throws IllegalArgumentException.
    int new_size = Math.max(GROW, GROW * ((buffer.length + additional_size + GROW) / GROW));

    // The limit is checked before allocating, so on failure the old array and positions are
    // unchanged.
    if (new_size > capacityLimit)
      throw new IllegalArgumentException();

    byte[] new_buffer = new byte[new_size];
    // Only the unread bytes are copied, so the consumed prefix is dropped and the window restarts
    // at index 0.
    System.arraycopy(buffer, first, new_buffer, 0, length());

    buffer = new_buffer;
    // The length is taken before first is reset, since length() reads first.
    int tmp = length();
    first = 0;
    last = tmp;
  }

  public void appendVarString(String string) {
    appendVarString(string, Latin1);
  }

  /**
   * The byte count is written 7 bits per byte, lowest group first, with the high bit set on every
   * byte except the last. For example, 300 bytes gives 300 & 0x7F = 44, written as 0xAC, then 2,
   * written as 0x02. A null or empty string writes a single 0.
   */
  public void appendVarString(String string, Charset charset) {
    if (string != null && string.length() != 0) {
      byte stringBuf[] = string.getBytes(charset);
      int len = stringBuf.length;
      do {
        int l7b = len & 0x7F;
        len >>= 7;
        if (len != 0)
          l7b |= 0x80;
        append(l7b);
      } while (len > 0);
      appendBytes0(stringBuf, stringBuf.length);
    } else {
      append(0);
    }
  }

  public String removeVarString() throws EOFException {
    return removeVarString(Latin1);
  }

  public String removeVarString(Charset charset) throws EOFException {
    int len = 0;
    int l7b = 0, i = 0;
    do {
      l7b = remove();
      // The shift uses i before it is incremented, so the first byte supplies bits 0 to 6; for
      // example, 0xAC then 0x02 gives 44 | 2 << 7 = 300.
      len |= ((l7b & 0x7F) << 7 * (i++));
    } while ((l7b & 0x80) >= 0x80 && i < 4);
    // At most 4 length bytes are read, giving a largest length of 2^28 - 1; a fourth byte that
    // still has its high bit set throws.
    if((l7b & 0x80) >= 0x80) // length encoded in more than 4 bytes
      throw new EOFException("Length is too big in VarString");
    return removeString(len, charset);
  }

}
