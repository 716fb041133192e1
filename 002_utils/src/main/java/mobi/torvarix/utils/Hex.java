/*
 * Converts bytes, numbers and strings to uppercase hexadecimal text appended to a caller's
 * StringBuilder, and decodes such text back into a ByteBuffer. Digit output goes through
 * hexCharUpper, which masks to the low nibble, so callers can pass values shifted right without
 * masking them first. The string methods only size a StringBuilder and return what the matching
 * dump, dumpx or dumpCompact wrote.
 */
package mobi.torvarix.utils;

public class Hex {

    /**
     * Writes each byte from first up to last as two digits with single spaces between them and
     * drops the trailing space; a null array, an empty range or a first beyond the array leaves sb
     * untouched. Example: bytes 0x0A, 0xFF give "0A FF".
     */
    public static void dump(StringBuilder sb, byte[] array, int first, int last) {
        if ( array == null || first >= (array.length) || first >= last) return;

        for (int i = first; i < last; i++) {
            sb.append(hexCharUpper(array[i] >> 4));
            sb.append(hexCharUpper(array[i]));
            sb.append(' ');
        }
        sb.deleteCharAt(sb.length()-1);
    }

    public static void dump(StringBuilder sb, byte[] array) {
        if ( array == null || array.length == 0) return;

        for (byte b : array) {
            sb.append(hexCharUpper(b >> 4));
            sb.append(hexCharUpper(b));
            sb.append(' ');
        }
        sb.deleteCharAt(sb.length()-1);
    }

    /**
     * Same digits as dump but with no separators, e.g. "0AFF".
     */
    public static void dumpCompact(StringBuilder sb, byte[] array) {
        if ( array == null || array.length == 0) return;

        for (byte b : array) {
            sb.append(hexCharUpper(b >> 4));
            sb.append(hexCharUpper(b));
        }
    }    


    /**
     * Reads from position to limit, then restores the position so the buffer's position is
     * unchanged; unlike the array forms, it keeps the trailing space.
     */
    public static void dump(StringBuilder sb, java.nio.ByteBuffer array) {

        int pos = array.position();

        while(array.remaining() > 0) {
          byte b = array.get();

          sb.append(hexCharUpper(b >> 4));
          sb.append(hexCharUpper(b));
          sb.append(' ');
        }

        array.position(pos);
    }

    /**
     * Characters whose high byte is nonzero get four digits and others get two. Example: 'A' gives
     * "41" and U+20AC gives "20AC".
     */
    public static void dump(StringBuilder sb, String str) {
      if (str == null) return;

      int sz = str.length();
      if (sz == 0) return;

      for (int i = 0; i < sz; i++) {
        char b = str.charAt(i);

        if ((b & 0xFF00) != 0) {
          sb.append(hexCharUpper(b >> 12));
          sb.append(hexCharUpper(b >> 8));
        }
        sb.append(hexCharUpper(b >> 4));
        sb.append(hexCharUpper(b));
        sb.append(' ');
      }

      sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Prefixes the digits with 'x', e.g. (byte)-1 gives "xFF".
     */
    public static void dumpx(StringBuilder sb, byte b) {
        sb.append('x');
        dump(sb, b);
    }

    /**
     * Masking with 0xFF removes sign extension, so a negative byte still yields exactly two
     * digits.
     */
    public static void dump(StringBuilder sb, byte b) {
        int v = b & 0xFF;
        sb.append(hexCharUpper(v >> 4));
        sb.append(hexCharUpper(v));
    }

    public static void dumpx(StringBuilder sb, short b) {
        sb.append('x');
        dump(sb, b);
    }

    public static void dump(StringBuilder sb, short b) {
        int v = b & 0xFFFF;
        sb.append(hexCharUpper(v >> 12));
        sb.append(hexCharUpper(v >> 8));
        sb.append(hexCharUpper(v >> 4));
        sb.append(hexCharUpper(v));
    }

    public static void dumpx(StringBuilder sb, int v) {
        sb.append('x');
        dump(sb, v);
    }

    public static void dump(StringBuilder sb, int v) {
        sb.append(hexCharUpper(v >> 28));
        sb.append(hexCharUpper(v >> 24));
        sb.append(hexCharUpper(v >> 20));
        sb.append(hexCharUpper(v >> 16));
        sb.append(hexCharUpper(v >> 12));
        sb.append(hexCharUpper(v >> 8));
        sb.append(hexCharUpper(v >> 4));
        sb.append(hexCharUpper(v));
    }

    /**
     * Example: 0x1A0 gives "x1A0", while zero gives just "x" because every nibble is skipped.
     */
    public static void dumpCompact(StringBuilder sb, int v) {
        sb.append('x');

        int semioctet = 0;
        boolean skip = true;

        // leading zero nibbles are skipped
        for(int i=7; i>=0; i--) {
            semioctet = (v >> (i << 2))  & 0xF;
            if (skip) {
                if (semioctet != 0) {
                    skip = false;
                    sb.append(hexCharUpper(semioctet));
                }
            }
            else sb.append(hexCharUpper(semioctet));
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
        StringBuilder sb = new StringBuilder(20);
        dumpx(sb, b);
        return sb.toString();
    }

    public static String string(int b) {
        StringBuilder sb = new StringBuilder(20);
        dump(sb, b);
        return sb.toString();
    }

    public static String stringCompact(int b) {
        StringBuilder sb = new StringBuilder(20);
        dumpCompact(sb, b);
        return sb.toString();
    }

    public static String string(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length*3);
        dump(sb, b);
        return sb.toString();
    }

    public static String stringCompact(byte [] b) {
        StringBuilder sb = new StringBuilder(b.length*2);
        dumpCompact(sb, b);
        return sb.toString();
    }


  /**
   * Ignores whitespace and commas and pairs the remaining digits high then low, so "0a 1B,ff"
   * yields bytes 0x0A, 0x1B, 0xFF. A final unpaired digit is dropped, and any other character
   * throws IllegalArgumentException.
   */
  public static ByteBuffer decodeDump(String hexDump) {

    ByteBuffer buffer = new ByteBuffer(hexDump.length() / 2);

    char[] chrs = hexDump.toUpperCase().toCharArray();

    int b = 0;
    boolean hibit = true;

    for (char c : chrs) {

      if (!Character.isWhitespace(c) && c != ',') {

        if (hibit) {
          b = decodeHexChar(c) << 4;
          hibit = false;
        } else {

          b |= decodeHexChar(c);
          buffer.append(b);
          hibit = true;
        }
      }
    }

    return buffer;
  }

  public static int decodeHexChar(final char cl) {
    char c = Character.toUpperCase(cl);

    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;

    throw new IllegalArgumentException("Invalid hex char: " + cl);
  }

  /**
   * Example: -1 >> 4 is still -1, and masking gives 15, so the result is 'F'.
   */
  public static char hexCharUpper(int d) {
        int digit = d & 0xF;
        return (char) ((digit < 10) ? ('0' + digit) : ('A' + digit - 10));
    }

    public static char hexCharLower(int d) {
        int digit = d & 0xF;
        return (char) ((digit < 10) ? ('0' + digit) : ('a' + digit - 10));
    }

}
