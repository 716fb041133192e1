/*
 * Holds a growable byte array with a read index first and a write index last, so the bytes between
 * them are the unread content. Append methods write big-endian numbers, strings and raw bytes at
 * last, calling grow when space runs out; grow also moves the unread bytes to index 0. Remove
 * methods consume from first and throw EOFException when too few bytes remain, while read methods
 * only peek. Replace methods patch bytes already written at absolute positions, as
 * appendUTF8String does to fill in a length prefix after writing the string.
 */
package mobi.torvarix.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class ByteBuffer {

  private static Logger logger = Logger.getLogger(ByteBuffer.class);

  private static Charset Latin1 = Charset.forName("Latin1");

  private static final int DEFAULT_INITIAL_CAPACITY = 1024;
  private static final int GROW = 1024;
  /**
   * Growing past this many bytes makes grow throw IllegalArgumentException.
   */
  private static final int DEFAULT_CAPACITY_LIMIT = 2*1024*1024; // 2Mb

  private int capacityLimit = DEFAULT_CAPACITY_LIMIT;
  private byte buffer[];
  private int first;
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
   * Wraps the caller's array without copying, so the readable range is data[offset, offset+len).
   */
  public ByteBuffer(byte[] data, int offset, int len) {
    this.buffer = data;
    this.first = offset;
    this.last = offset + len;
  }

  /**
   * Returns a ByteBuffer over the same backing array that covers the next count bytes, and
   * advances first past them; count 0 returns null and consumes nothing.
   */
  public ByteBuffer removeBuffer(int count) throws EOFException {
    if (count == 0)
      return null;
    if (count > length())
      throw new EOFException();
    ByteBuffer b = new ByteBuffer(buffer, first, count);
    first += count;
    return b;
  }

  public void clear() {
    first = 0;
    last = 0;
  }

  public void writeBuffer(OutputStream os) throws IOException {
    os.write(buffer, first, last-first);
  }

  public int length() {
    return last - first;
  }

  public int offset() {
    return first;
  }

  /**
   * Returns the absolute end index last, not the unread count: after removing 3 of 10 appended
   * bytes, size is 10 while length is 7.
   */
  public int size() {
    return last;
  }

  /**
   * Only the low 8 bits are stored, so 0x1FF becomes 0xFF.
   */
  public void append(int data) {
    if (last + 1 > buffer.length)
      grow();
    buffer[last++] = (byte)data;
  }

  public void appendByte(byte data) {
    if (last + 1 > buffer.length)
      grow();
    buffer[last++] = data;
  }

  /**
   * pos is an absolute array index checked only against last, so it can also overwrite bytes that
   * were already consumed.
   */
  public void replaceByte(byte data, int pos) {
    if (pos+1 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length "+last);
    buffer[pos] = data;
  }

  /**
   * Big-endian: 0x1234 is stored as 0x12 then 0x34.
   */
  public void appendShort(short data) {
    if (last + 2 > buffer.length)
      grow(2);
    buffer[last++] = (byte)(data>>>8);
    buffer[last++] = (byte)data;
  }

  public void replaceShort(short data, int pos) {
    if (pos+2 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length "+last);
    buffer[pos++] = (byte)(data>>>8);
    buffer[pos++] = (byte)data;
  }

  public void appendInt(int data) {
    if (last + 4 > buffer.length)
      grow(4);
    buffer[last++] = (byte)(data>>>24);
    buffer[last++] = (byte)(data>>>16);
    buffer[last++] = (byte)(data>>>8);
    buffer[last++] = (byte)data;
  }
  
  public void replaceInt(int data, int pos) {
    if (pos+4 > last)
      throw new IllegalStateException("Invalid position " + pos + " requested for buffer length "+last);
    buffer[pos++] = (byte)(data>>>24);
    buffer[pos++] = (byte)(data>>>16);
    buffer[pos++] = (byte)(data>>>8);
    buffer[pos++] = (byte)data;
  }

  public void appendLong(long data) {
    if (last + 8 > buffer.length)
      grow(8);
    buffer[last++] = (byte)(data>>>56);
    buffer[last++] = (byte)(data>>>48);
    buffer[last++] = (byte)(data>>>40);
    buffer[last++] = (byte)(data>>>32);
    buffer[last++] = (byte)(data>>>24);
    buffer[last++] = (byte)(data>>>16);
    buffer[last++] = (byte)(data>>>8);
    buffer[last++] = (byte)data;
  }

  /**
   * Writes the Latin-1 bytes followed by a zero terminator; null or "" produce only the zero byte.
   */
  public void appendCString(String string) {
    if(string!=null && string.length()>0) {
      byte[] stringBuf = string.getBytes(Latin1);
      if(stringBuf!=null && stringBuf.length>0) {
        appendBytes0(stringBuf, stringBuf.length);
      }
    }
    appendByte((byte)0);
  }

  public void appendBytes(byte[] bytes) {
    if (bytes != null)
      appendBytes0(bytes, bytes.length);
  }

  /**
   * Asks grow for the shortfall last+count-buffer.length; grow's rounding then leaves room for
   * count bytes past the compacted last.
   */
  private void appendBytes0(byte[] src, int count) {
    if (last + count > buffer.length)
      grow(last + count - buffer.length);
    System.arraycopy(src, 0, buffer, last, count);
    last += count;
  }
  
  /**
   * Loops because InputStream.read may return fewer than sz bytes; if the stream ends early,
   * EOFException is thrown and the bytes already read stay appended.
   */
  public void fillFully(InputStream is, int sz) throws IOException {
    if (last + sz > buffer.length)
      grow(last + sz - buffer.length);
    int rd = 0;
    while (sz > 0) {
      rd = is.read(buffer, last, sz);
      if (rd == -1)
        throw new EOFException();
      sz -= rd;
      last += rd;
    }    
  }
  
  /**
   * Returns the byte as unsigned 0..255, unlike removeByte, which keeps the sign.
   */
  public int remove() throws EOFException {
    if (last-first < 1)
      throw new EOFException();
    return buffer[first++] & 0xff;
  }

  public byte removeByte() throws EOFException {
    if (last-first < 1)
      throw new EOFException();
    return buffer[first++];
  }

  public short removeShort() throws EOFException {
    if (last-first < 2)
      throw new EOFException();
    return (short)((buffer[first++] & 0xff) << 8
                   | (buffer[first++] & 0xff));
  }

  /**
   * Peeks at the next two bytes without advancing first, so a following removeShort returns the
   * same value.
   */
  public short readShort() throws EOFException {
    if (last-first < 2)
      throw new EOFException();
    return (short)((buffer[first]   & 0xff) << 8
                   | (buffer[first+1] & 0xff));
  }

  public int removeInt() throws EOFException {
    if (last-first < 4)
      throw new EOFException();
    return (buffer[first++] & 0xff) << 24
     | (buffer[first++] & 0xff) << 16
     | (buffer[first++] & 0xff) << 8
     | (buffer[first++] & 0xff);
  }

  public int readInt() throws EOFException {
    if (last-first < 4)
      throw new EOFException();
    return (buffer[first]   & 0xff) << 24
     | (buffer[first+1] & 0xff) << 16
     | (buffer[first+2] & 0xff) << 8
     | (buffer[first+3] & 0xff);
  }


  /**
   * offset is relative to first; the four bytes from offset on must be unread.
   */
  public int readInt(int offset) throws EOFException {
    if (last-first < offset+4)
      throw new EOFException();
    return  (buffer[first+offset]   &0xff) << 24
           |(buffer[first+offset+1] &0xff) << 16
           |(buffer[first+offset+2] &0xff) <<  8
           |(buffer[first+offset+3] &0xff);
  }

  public long removeLong() throws EOFException {
    if (last-first < 8)
      throw new EOFException();
    return (buffer[first++] & 0xFFL) << 56
    | (buffer[first++] & 0xFFL) << 48
    | (buffer[first++] & 0xFFL) << 40
    | (buffer[first++] & 0xFFL) << 32
    | (buffer[first++] & 0xFFL) << 24
    | (buffer[first++] & 0xFFL) << 16
    | (buffer[first++] & 0xFFL) << 8
    | (buffer[first++] & 0xFFL);
  }

  /**
   * Scans from first for a zero byte, decodes the bytes before it as ASCII, then skips the
   * terminator. An empty string (a lone zero) yields null, and if no zero is found EOFException is
   * thrown with first unchanged.
   */
  public String removeCString() throws EOFException {
    if(first==last) throw new EOFException();

    int zeroPos = first;
    while(zeroPos<last && buffer[zeroPos]!=0) zeroPos++;
    if (zeroPos < last) {
      String result = null;
      if (zeroPos > first) {
        try {
          result = new String(buffer, first, zeroPos - first, "ASCII");
        } catch (UnsupportedEncodingException e) {
        }
      }

      first = zeroPos + 1;
      return result;
    } else
      throw new EOFException();
  }

  /**
   * Consumes a fixed field of exactly maxLen bytes. If the field's last byte is zero, the string
   * is the first maxLen-1 bytes; otherwise all maxLen bytes are decoded and an error is logged.
   * maxLen 0 logs and returns "" without consuming anything.
   */
  public String removeCString(int maxLen, String tag) throws EOFException {
    if(maxLen == 0) {
      logger.error("Invalid coded C-Octet String TLV "+tag+" termination ZERO missing");
      return "";
    }
    if(first+maxLen>last) throw new EOFException("Invalid coded C-Octet String TLV "+tag+" not enough bytes in buffer "+(last-first)+" for requested "+maxLen);
    String result = null;
    try {
      if(buffer[first+maxLen-1]==0) {
        result = new String(buffer, first, maxLen-1, "ASCII");
      }else {
        result = new String(buffer, first, maxLen, "ASCII");
        logger.error("Invalid coded C-Octet String TLV "+tag+" termination ZERO missing");
      }
    } catch (UnsupportedEncodingException e) {
    }
    first += maxLen;

    return result;
  }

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
   * Returns the number of encoded bytes, which can differ from string.length() for multi-byte
   * charsets; null or "" append nothing and return 0.
   */
  public int appendString(String string, Charset charset) {
    if (string == null || string.length() == 0) {
      return 0;
    }
    byte stringBuf[] = string.getBytes(charset);
    appendBytes0(stringBuf, stringBuf.length);
    return stringBuf.length;
  }

  /**
   * count 0 returns null rather than "", so removeUTF8String yields null for a zero length prefix.
   */
  public String removeString(int count, Charset charset) throws EOFException {
    if (count == 0)
      return null;
    if (count > length())
      throw new EOFException("Could not remove " + count + " bytes from rest " + length());
    String s = new String(buffer, first, count, charset);
    first += count;
    return s;
  }

  static Charset utf8 = Charset.forName("UTF-8");

  /**
   * Writes a four-byte big-endian placeholder, appends the UTF-8 bytes, then overwrites the
   * placeholder with their count; null or "" leave the count at 0.
   */
  public void appendUTF8String(String string) {
    // pos is kept relative to first, because grow() moves the readable bytes to index 0.
    int pos = last - first;
    appendInt(0);
    int cnt = appendString(string, utf8);
    replaceInt(cnt, first + pos);
  }

  /**
   * Reads the four-byte count written by appendUTF8String; a count of 0 gives null.
   */
  public String removeUTF8String() throws EOFException {
    int cnt = removeInt();
    return removeString(cnt, utf8);
  }

  /**
   * Copies all unread bytes into a new array and sets first to last; returns null only when last
   * is 0.
   */
  public byte[] removeBytes() {
    if (last == 0)
      return null;
    byte[] data = new byte[last-first];
    System.arraycopy(buffer, first, data, 0, last-first);
    first = last;
    return data;
  }

  public void hexDump(StringBuilder sb) {
    Hex.dump(sb, buffer, first, last);
  }

  /**
   * Starts the builder with two characters of capacity per unread byte.
   */
  public String getHexDump() {
    StringBuilder sb = new StringBuilder(length()<<1);
    Hex.dump(sb, buffer, first, last);
    return sb.toString();
  }

  private void grow() {
    grow(0);
  }

  private void grow(int additional_size) {
    // Rounds up to the next multiple of GROW above length plus additional_size, e.g. length 1024
    // plus 100 needed gives 1024*((1024+100+1024)/1024) = 2048.
    int new_size = Math.max(GROW, GROW * ((buffer.length+additional_size + GROW) / GROW));
    // Exceeding capacityLimit throws before anything is copied, so the buffer stays as it was.
    if(new_size > capacityLimit)
      throw new IllegalArgumentException();
    byte[] new_buffer = new byte[new_size];
    // Only the unread bytes are copied, to index 0. Consumed space is reclaimed this way, but any
    // absolute position a caller holds shifts down by the old first.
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
   * Prefixes the encoded bytes with their length in 7-bit groups, lowest group first, and sets
   * 0x80 on every group but the last. A 300-byte string gets 0xAC then 0x02; null or "" writes a
   * single zero byte.
   */
  public void appendVarString(String string, Charset charset) {
    if (string == null || string.length() == 0) {
      append(0);
    } else {
      byte[] stringBuf = string.getBytes(charset);
      int len = stringBuf.length;
      int l7b;
      do {
        l7b = len & 0x7f;
        len >>= 7;
        if (len != 0) {
          l7b |= 0x80;
        }
        append(l7b);        
      } while (len > 0);
      appendBytes0(stringBuf, stringBuf.length);
    }
  }
  public String removeVarString() throws EOFException {
    return removeVarString(Latin1);
  }
  /**
   * Rebuilds the length from at most four groups: 0xAC, 0x02 gives 44 + (2<<7) = 300. If the
   * fourth byte still has 0x80 set, EOFException is thrown.
   */
  public String removeVarString(Charset charset) throws EOFException {
    int len = 0;
    int l7b = 0;
    int i = 0;
    do {
      l7b = remove();
      len |= ((l7b & 0x7f) << 7 * i++);
    } while (l7b >= 128 && i<4);
    if (l7b >= 128) {
      throw new EOFException("Length is too big in VarString");
    }
    return removeString(len, charset);
  }
}
