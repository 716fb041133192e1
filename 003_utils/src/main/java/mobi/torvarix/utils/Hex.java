/*
 * Formats numbers and byte data as lowercase hex text and parses such text back. The dump methods
 * append to a StringBuilder passed in by the caller, and the string methods wrap them in a new
 * one. Arrays and strings are written as space-separated groups, single values as fixed-width
 * digits with an optional leading x, and dumpCompact drops leading zero digits. decodeDump turns a
 * dump back into a ByteBuffer through decodeHexChar.
 */
package mobi.torvarix.utils;

public class Hex {

  /**
   * Dumps array[first] up to but not including array[last], two digits per byte with spaces
   * between; an empty range appends nothing. The final deleteCharAt removes the trailing space,
   * which is why empty cases must return before it.
   */
  public static void dump(final StringBuilder sb, final byte[] array, final int first, final int last) {
    if (array == null || first >= array.length || first >= last)
      return;
    for (int i = first; i < last; i++) {
      sb.append(Character.forDigit((array[i] >> 4) & 0x0f, 16));
      sb.append(Character.forDigit(array[i] & 0x0f, 16));
      sb.append(' ');
    }
    sb.deleteCharAt(sb.length() - 1);
  }

  public static void dump(final StringBuilder sb, final byte[] array) {
    if (array == null || array.length == 0)
      return;
    for (byte b : array) {
      sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
      sb.append(Character.forDigit(b & 0x0f, 16));
      sb.append(' ');
    }
    sb.deleteCharAt(sb.length() - 1);
  }

  /**
   * A char up to 0xff gives two digits and a larger one gives four, so 0x0100 is written as 0100.
   */
  public static void dump(final StringBuilder sb, final String str) {
    if (str == null)
      return;
    int sz = str.length();
    if (sz == 0)
      return;
    for (int i = 0; i < sz; i++) {
      char b = str.charAt(i);
      if ((b & 0xff00) != 0) {
        sb.append(Character.forDigit((b >> 12) & 0x0f, 16));
        sb.append(Character.forDigit((b >> 8) & 0x0f, 16));
      }
      sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
      sb.append(Character.forDigit(b & 0x0f, 16));
      sb.append(' ');
    }
    sb.deleteCharAt(sb.length() - 1);
  }

  /**
   * Masking to 0..255 shows a negative byte as its two's-complement value: -1 gives xff.
   */
  public static void dumpx(final StringBuilder sb, byte b) {
    int v = b & 0xff;
    sb.append('x');
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  public static void dump(final StringBuilder sb, byte b) {
    int v = b & 0xff;
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  public static void dumpx(final StringBuilder sb, short b) {
    int v = b & 0xffff;
    sb.append('x');
    sb.append(Character.forDigit((v >> 12) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 8) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  public static void dump(final StringBuilder sb, short b) {
    int v = b & 0xffff;
    sb.append(Character.forDigit((v >> 12) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 8) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  /**
   * Each digit is masked to four bits, so a negative value shows all eight digits, e.g. -1 gives
   * xffffffff.
   */
  public static void dumpx(final StringBuilder sb, int v) {
    sb.append('x');
    sb.append(Character.forDigit((v >> 28) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 24) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 20) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 16) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 12) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 8) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  public static void dump(final StringBuilder sb, int v) {
    sb.append(Character.forDigit((v >> 28) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 24) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 20) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 16) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 12) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 8) & 0x0f, 16));
    sb.append(Character.forDigit((v >> 4) & 0x0f, 16));
    sb.append(Character.forDigit(v & 0x0f, 16));
  }

  /**
   * Skips zero digits until the first nonzero one: 0x00001a2b gives x1a2b, and 0 gives only x.
   */
  public static void dumpCompact(final StringBuilder sb, int v) {
    sb.append('x');
    int semioctet = 0;
    boolean skip = true;
    for (int i = 7; i >= 0; i--) {
      semioctet = (v >> (i * 4)) & 0x0f;
      if (skip && semioctet == 0)
        continue;
      skip = false;
      sb.append(Character.forDigit(semioctet, 16));
    }
  }

  public static String stringx(byte b) {
    StringBuilder sb = new StringBuilder(4);
    dumpx(sb, b);
    return sb.toString();
  }

  public static String string(byte b) {
    StringBuilder sb = new StringBuilder(4);
    dump(sb, b);
    return sb.toString();
  }

  public static String stringx(short b) {
    StringBuilder sb = new StringBuilder(6);
    dumpx(sb, b);
    return sb.toString();
  }

  public static String string(short b) {
    StringBuilder sb = new StringBuilder(6);
    dump(sb, b);
    return sb.toString();
  }

  public static String stringx(int b) {
    StringBuilder sb = new StringBuilder(10);
    dumpx(sb, b);
    return sb.toString();
  }

  public static String string(int b) {
    StringBuilder sb = new StringBuilder(10);
    dump(sb, b);
    return sb.toString();
  }

  public static String stringCompact(int b) {
    StringBuilder sb = new StringBuilder(10);
    dumpCompact(sb, b);
    return sb.toString();
  }

  public static String string(byte[] b) {
    StringBuilder sb = new StringBuilder(4);
    dump(sb, b);
    return sb.toString();
  }

  /**
   * Ignores whitespace and commas and pairs the remaining digits high then low, so "0a, 1B" gives
   * the bytes 0x0a and 0x1b. A final unpaired digit is dropped, and any other character makes
   * decodeHexChar throw IllegalArgumentException.
   */
  public static ByteBuffer decodeDump(String hexDump) {
    ByteBuffer buffer = new ByteBuffer(hexDump.length() / 2);
    char[] chrs = hexDump.toUpperCase().toCharArray();
    int b = 0;
    boolean hibit = true;
    for (char c : chrs) {
      if (Character.isWhitespace(c))
        continue;
      if (c == ',')
        continue;
      if (hibit) {
        b = decodeHexChar(c) << 4;
        hibit = false;
      } else {
        b |= decodeHexChar(c);
        buffer.append(b);
        hibit = true;
      }
    }
    return buffer;
  }

  /**
   * Accepts 0-9 and a-f in either case and returns a value from 0 to 15.
   */
  public static int decodeHexChar(char cl) {
    char c = Character.toUpperCase(cl);
    if (c >= '0' && c <= '9')
      return c - '0';
    if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    throw new IllegalArgumentException("Invalid hex char: " + cl);
  }

}
