/*
 * Keeps a growable byte array whose unread bytes lie between the indexes first and last. Append
 * methods write big-endian values at last, remove methods consume from first, read methods look at
 * first without moving it, and replace methods overwrite bytes already written. When an append
 * does not fit, grow allocates a larger array, copies only the unread bytes to index 0, and throws
 * IllegalArgumentException if the new size would pass capacityLimit. Space consumed at the front
 * is reclaimed only by such a grow or by clear.
 */
package mobi.torvarix.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class ByteBuffer {
  /**
   * Used only by removeCString(int, String), to report fields that lack a terminating zero.
   */
  private static Logger logger = Logger.getLogger(ByteBuffer.class);

  private static final int DEFAULT_INITIAL_CAPACITY = 1024;
  private static final int GROW = 1024;
  private static final int DEFAULT_CAPACITY_LIMIT = 2 * 1024 * 1024; // 2 megabytes

  /**
   * Upper bound checked by grow; only the constructor that takes two capacities sets a value other
   * than the 2 MiB default.
   */
  private int capacityLimit = DEFAULT_CAPACITY_LIMIT;

  private byte[] buffer;
  /**
   * Index of the next byte to read; every byte before it has been consumed.
   */
  private int first;
  /**
   * Index one past the last written byte, so last - first is the unread count and appends write at
   * last.
   */
  private int last;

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
   * Wraps the caller's array without copying it, so reads and writes use that same array until a
   * grow replaces it; e.g. offset 4 and len 10 give first 4 and last 14.
   */
  public ByteBuffer(final byte[] data, final int offset, final int len) {
    buffer = data;
    first = offset;
    last = offset + len;
  }

  /**
   * Only resets the indexes; the array and its capacity stay as they are.
   */
  public void clear() {
    first = 0;
    last = 0;
  }

  public void writeBuffer(final OutputStream os) throws IOException {
    os.write(buffer, first, last - first);
  }

  public int length() {
    return last - first;
  }

  public int offset() {
    return first;
  }

  /**
   * Returns the end index, not the unread count: after writing 10 bytes and removing 4, size is 10
   * while length is 6.
   */
  public int size() {
    return last;
  }

  public void append(int data) {
    // grow() without an argument makes room for one more byte; the wider appends pass their width.
    if ((last + 1) > buffer.length)
      grow();
    buffer[last++] = (byte) data;
  }

  public void appendByte(byte data) {
    if ((last + 1) > buffer.length)
      grow();
    buffer[last++] = data;
  }

  /**
   * pos is an index into the backing array, not relative to first, and must be below last, so only
   * bytes already appended can be replaced.
   */
  public void replaceByte(byte data, final int pos) {
    if (pos + 1 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length " + last);
    buffer[pos] = data;
  }

  public void appendShort(short data) {
    if ((last + 2) > buffer.length)
      grow(2);
    // High byte first: appending 0x1234 writes 0x12 and then 0x34.
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) (data);
  }

  public void replaceShort(short data, int pos) {
    if (pos + 2 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length " + last);
    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) (data);
  }

  public void appendInt(int data) {
    if ((last + 4) > buffer.length)
      grow(4);
    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) (data);
  }

  public void replaceInt(int data, int pos) {
    if (pos + 4 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length " + last);
    buffer[pos++] = (byte) (data >>> 24);
    buffer[pos++] = (byte) (data >>> 16);
    buffer[pos++] = (byte) (data >>> 8);
    buffer[pos++] = (byte) (data);
  }

  public void appendLong(long data) {
    if ((last + 8) > buffer.length)
      grow(8);
    buffer[last++] = (byte) (data >>> 56);
    buffer[last++] = (byte) (data >>> 48);
    buffer[last++] = (byte) (data >>> 40);
    buffer[last++] = (byte) (data >>> 32);
    buffer[last++] = (byte) (data >>> 24);
    buffer[last++] = (byte) (data >>> 16);
    buffer[last++] = (byte) (data >>> 8);
    buffer[last++] = (byte) (data);
  }

  /**
   * Writes the string as ASCII bytes followed by one zero byte; a null or empty string writes only
   * the zero.
   */
  public void appendCString(String string) {
    if (string != null && string.length() > 0) {
      byte[] stringBuf = null;
      try {
        stringBuf = string.getBytes("ASCII");
      }
      catch (UnsupportedEncodingException e) {
      }
      if (stringBuf != null && stringBuf.length > 0)
        appendBytes0(stringBuf, stringBuf.length);
    }
    appendByte((byte) 0);
  }

  public void appendBytes(byte[] bytes) {
    if (bytes != null)
      appendBytes0(bytes, bytes.length);
  }

  private void appendBytes0(final byte[] src, final int count) {
    if ((last + count) > buffer.length) {
      // Passes the shortfall, so the new array holds at least last + count bytes; since grow also
      // moves the unread bytes down to index 0, the copy at last then fits.
      grow(last + count - buffer.length);
    }
    System.arraycopy(src, 0, buffer, last, count);
    last += count;
  }

  /**
   * Grows first so that sz bytes fit after last, then loops because read may return fewer bytes
   * than asked. If the stream ends before sz bytes arrive it throws EOFException, with the bytes
   * read so far already counted in last.
   */
  public void fillFully(InputStream is, int sz) throws IOException {

    if ((last + sz) > buffer.length) {
      grow(last + sz - buffer.length);
    }
    int rd = 0;
    while (sz > 0) {
      rd = is.read(buffer, last, sz);
      if (rd == -1)
        throw new EOFException();
      sz -= rd;
      last += rd;
    }
  }

  // remove 1 byte as 8bit unsigned
  public int remove() throws EOFException {
    if (last - first < 1)
      throw new EOFException();
    return buffer[first++] & 0x000000ff;
  }

  // remove and return byte as signed
  public byte removeByte() throws EOFException {
    if (last - first < 1)
      throw new EOFException();
    return buffer[first++];
  }

  // remove 2 byte as 16bit big-endian
  public short removeShort() throws EOFException {
    if (last - first < 2)
      throw new EOFException();
    // Each byte is masked to 0..255 before shifting so a negative byte does not fill the high
    // bits; bytes 0x12 and 0x34 give 0x1234.
    return (short) (((buffer[first++] & 0x000000ff) << 8) | (buffer[first++] & 0x000000ff));
  }

  /**
   * Gives the same value as removeShort but leaves first unchanged, so the two bytes can still be
   * removed afterwards.
   */
  public short readShort() throws EOFException {
    if (last - first < 2)
      throw new EOFException();
    return (short) (((buffer[first] & 0x000000ff) << 8) | (buffer[first+1] & 0x000000ff));
  }

  // remove 4 byte as 32bit big-endian
  public int removeInt() throws EOFException {
    if (last - first < 4)
      throw new EOFException();
    return (((buffer[first++] & 0x000000ff) << 24)
        | ((buffer[first++] & 0x000000ff) << 16)
        | ((buffer[first++] & 0x000000ff) << 8)
        | (buffer[first++] & 0x000000ff));
  }

  // read int from current position
  public int readInt() throws EOFException {
    if (last - first < 4)
      throw new EOFException();
    return (((buffer[first] & 0x000000ff) << 24)
        | ((buffer[first + 1] & 0x000000ff) << 16)
        | ((buffer[first + 2] & 0x000000ff) << 8)
        | (buffer[first + 3] & 0x000000ff));
  }

  // read int at offset from current position
  public int readInt(int offset) throws EOFException {
    // The four bytes from offset on must be unread.
    if (last - first < offset + 4)
      throw new EOFException();
    return (((buffer[first + offset] & 0x000000ff) << 24)
        | ((buffer[first + offset + 1] & 0x000000ff) << 16)
        | ((buffer[first + offset + 2] & 0x000000ff) << 8)
        | (buffer[first + offset + 3] & 0x000000ff));
  }

  // remove 8 byte as 64 bit big-endian
  public long removeLong() throws EOFException {
    if (last - first < 8)
      throw new EOFException();
    // Each byte is widened to long before shifting, because an int shift uses only the low five
    // bits of the count and a shift of 56 would place the byte at bit 24.
    return (((((long) buffer[first++]) & 0x00000000000000ff) << 56)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 48)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 40)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 32)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 24)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 16)
        | ((((long) buffer[first++]) & 0x00000000000000ff) << 8)
        | (((long) buffer[first++]) & 0x00000000000000ff));
  }

  /**
   * Reads the bytes up to the next zero and consumes that zero as well; a zero right at first
   * gives null rather than "". With no zero before last it throws EOFException and first stays
   * where it was.
   */
  public String removeCString() throws EOFException {

    if (first == last)
        throw new EOFException();

    int zeroPos = first;
    while (zeroPos < last && buffer[zeroPos] != 0)
      zeroPos++;
    if (zeroPos < last) {
      String result = null;
      if (zeroPos > first) {
        try { result = new String(buffer, first, zeroPos - first, "ASCII"); }
        catch (UnsupportedEncodingException e) {}
      }
      first = zeroPos + 1;
      return result;
    } else
      throw new EOFException();
  }

  /**
   * Reads a field of exactly maxLen bytes: if its last byte is zero that byte is dropped,
   * otherwise all maxLen bytes form the string and an error is logged; either way first moves on
   * by maxLen. E.g. bytes 'a', 'b', 0 with maxLen 3 give "ab". A maxLen of 0 logs and returns ""
   * without consuming anything.
   */
  public String removeCString(int maxLen, String tag) throws EOFException {

    if (maxLen == 0) {
      logger.error("Invalid coded C-Octet String TLV " + tag + " termination ZERO missing");
      return "";
    }
    if (first + maxLen > last)
      throw new EOFException("Invalid coded C-Octet String TLV " + tag + " not enough bytes in buffer " + (last - first) + " for requested " + maxLen);

    String result = null;
    try {
      if (buffer[first + maxLen - 1] == 0)
        result = new String(buffer, first, maxLen - 1, "ASCII");
      else {
        result = new String(buffer, first, maxLen, "ASCII");
        logger.error("Invalid coded C-Octet String TLV " + tag + " termination ZERO missing");
      }
    } catch (UnsupportedEncodingException e) {}
    first += maxLen;

    return result;
  }

  /**
   * A count of 0 returns null, not an empty array, and consumes nothing.
   */
  public byte[] removeBytes(int count) throws EOFException {
    if (count == 0)
      return null;
    if (count > length())
      throw new EOFException();
    byte[] data = new byte[count];
    System.arraycopy(buffer, first, data, 0, count);
    first += count;
    return data;
  }

  /**
   * Takes all unread bytes and returns null only when nothing was ever written (last is 0); a
   * fully consumed buffer with last above 0 yields an empty array.
   */
  public byte[] removeBytes() {
    if (last == 0)
      return null;
    byte[] data = new byte[last - first];
    System.arraycopy(buffer, first, data, 0, last - first);
    first = last;
    return data;
  }

  public String getHexDump() {
    // The capacity is a hint; the dump takes three characters per byte, less one.
    StringBuilder sb = new StringBuilder(length() << 1);
    Hex.dump(sb, buffer, first, last);
    return sb.toString();
  }

  // private methods

  private void grow() {
    grow(0);
  }

  // grow with minimum additional_size bytes
  private void grow(final int additional_size) {
    // Size rounds up to the next multiple of GROW above the length plus additional_size; e.g.
    // length 1024 with 10 more needed gives 1024 * ((1024 + 10 + 1024) / 1024) = 2048.
    final int new_size = Math.max(GROW, (GROW * ((buffer.length + additional_size + GROW) / GROW)));
    if (new_size > capacityLimit)
      throw new IllegalArgumentException();
    byte[] new_buffer = new byte[new_size];
    // Copies only the unread range [first, last) to the start of the new array, so indexes taken
    // before the grow, such as those given to the replace methods, shift down by first.
    System.arraycopy(buffer, first, new_buffer, 0, length());
    buffer = new_buffer;
    final int tmp = length();
    first = 0;
    last = tmp;
  }

}
