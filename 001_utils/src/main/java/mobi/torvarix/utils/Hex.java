/*
 * Formats bytes, strings and integers as uppercase hexadecimal text appended to a caller-supplied
 * StringBuilder, with string wrappers that return a new String, and parses such dumps back into
 * bytes. Every digit goes through hexCharUpper, which keeps only the low four bits, so callers
 * shift values right without masking them first. Dumps of several values put one space between
 * entries and drop the trailing one.
 */
package mobi.torvarix.utils;

public class Hex {

  public static void dump(StringBuilder sb, byte[] array, int first, int last) {
    // Null arrays and empty ranges append nothing; last is not clamped, so it must not exceed
    // array.length.
    if (array==null || first>=array.length || first>=last) return;
    for(int i=first;i<last;i++) {
      // A negative byte sign-extends when shifted, but hexCharUpper keeps only the low nibble, so
      // (byte)0xF3 still gives "F3".
      sb.append(hexCharUpper(array[i] >> 4));
      sb.append(hexCharUpper(array[i]));
      sb.append(' ');
    }
    // Removes the space after the final pair, so {0x0A, (byte)0xF3} yields "0A F3"; the loop has
    // run at least once by now.
    sb.deleteCharAt(sb.length()-1);
  }

  public static void dump(StringBuilder sb, byte[] array) {
    if (array==null || array.length==0) return;
    for(byte b : array) {
      sb.append(hexCharUpper(b >> 4));
      sb.append(hexCharUpper(b));
      sb.append(' ');
    }
    sb.deleteCharAt(sb.length()-1);
  }
  
  public static void dump(StringBuilder sb, String str) {
    if (str==null) return;
    int sz = str.length();
    if (sz==0) return;
    for(int i=0;i<sz;i++) {
      char b = str.charAt(i);
      if ((b&0xFF00)!=0) {
        sb.append(hexCharUpper(b >> 12));
        sb.append(hexCharUpper(b >> 8));
      }
      sb.append(hexCharUpper(b >> 4));
      sb.append(hexCharUpper(b));
      sb.append(' ');
    }
    sb.deleteCharAt(sb.length()-1);
  }

  public static void dumpx(StringBuilder sb, byte b) {
    sb.append('x');
    dump(sb, b);
  }
  public static void dump(StringBuilder sb, byte b) {
    int v = b&0xff;
    sb.append(hexCharUpper(v >> 4));
    sb.append(hexCharUpper(v));
  }
  public static void dumpx(StringBuilder sb, short b) {
    sb.append('x');
    dump(sb, b);
  }
  
  public static void dump(StringBuilder sb, short b) {
    int v = b&0xffff;
    sb.append(hexCharUpper(v >> 12));
    sb.append(hexCharUpper(v >> 8));
    sb.append(hexCharUpper(v >> 4));
    sb.append(hexCharUpper(v));
  }

  public static void dumpx(StringBuilder sb, int v) {
    sb.append('x');
    dump(sb, v);
  }

  /**
   * Always writes eight digits with no sign, so -1 yields "FFFFFFFF".
   */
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

  public static void dumpCompact(StringBuilder sb, int v) {
    sb.append('x');
    int semioctet=0;
    // leading zero digits are skipped
    boolean skip=true;
    // Nibbles are read from the most significant one down, shifting by 4*i. For example, 0x1A0
    // yields "x1A0", and 0 yields only "x" because no nonzero digit ever ends the skipping.
    for(int i=7;i>=0;i--) {
      semioctet = (v>>(i<<2)) & 0xf;
      if(!skip || semioctet!=0){
            skip = false;
            sb.append(hexCharUpper(semioctet));
      }
    }
  }

  public static String stringx(byte b) {
    StringBuilder sb = new StringBuilder(4);
    dumpx(sb,b);
    return sb.toString();
  }
  public static String string(byte b) {
    StringBuilder sb = new StringBuilder(4);
    dump(sb,b);
    return sb.toString();
  }
  public static String stringx(short b) {
    StringBuilder sb = new StringBuilder(6);
    dumpx(sb,b);
    return sb.toString();
  }
  public static String string(short b) {
    StringBuilder sb = new StringBuilder(6);
    dump(sb,b);
    return sb.toString();
  }
  public static String stringx(int b) {
    StringBuilder sb = new StringBuilder(10);
    dumpx(sb,b);
    return sb.toString();
  }
  public static String string(int b) {
    StringBuilder sb = new StringBuilder(10);
    dump(sb,b);
    return sb.toString();
  }
  public static String stringCompact(int b) {
    StringBuilder sb = new StringBuilder(10);
    dumpCompact(sb,b);
    return sb.toString();
  }
  public static String string(byte[] b) {
    StringBuilder sb = new StringBuilder(4);
    dump(sb, b);
    return sb.toString();
  }

  public static ByteBuffer decodeDump(String hexDump) {
    ByteBuffer buffer = new ByteBuffer(hexDump.length() / 2);
    char chrs[] = hexDump.toUpperCase().toCharArray();
    int b = 0;
    boolean hibit = true;
    // Whitespace and commas are ignored wherever they appear, so "0a, FF" and "0AFF" both give
    // bytes 0x0A and 0xFF. A byte is appended only after its second digit, so a trailing odd digit
    // is dropped.
    for (char c : chrs) {
      if (Character.isWhitespace(c) || c==',') {
        continue;
      }
      if (hibit) {
        // Any character that is not a hex digit makes decodeHexChar throw
        // IllegalArgumentException, which ends the whole decode.
        b = decodeHexChar(c) << 4;
        hibit = false;
      } else {
        b = b | decodeHexChar(c);
        buffer.append(b);
        hibit = true;
      }
    }
    return buffer;
  }
  public static int decodeHexChar(char cl) {
    final char c = Character.toUpperCase(cl);
    if (c >= '0' && c <= '9') {
      return c - '0';
    } else if (c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    } else {
      throw new IllegalArgumentException("Invalid hex char: " + cl);
    }
  }

  /**
   * Представление числа d в шестнадцатиричном виде, используя прописные буквы &quot;A&quot;..&quot;F&quot; (если есть).
   * @param d число
   * @return 16-ричная цифра
   */
  public static char hexCharUpper(int d) {
    d&=0xf;
    return (char)(d<10 ? '0'+d : 'A'+d-10);
  }
  /**
   * Представление числа d в шестнадцатиричном виде, используя строчные буквы &quot;a&quot;..&quot;f&quot; (если есть).
   * @param d число
   * @return 16-ричная цифра
   */
  public static char hexCharLower(int d) {
    d&=0xf;
    return (char)(d<10 ? '0'+d : 'a'+d-10);
  }
}
