/*
 * Splits text lines into comma-separated fields. Double quotes group text that may contain commas,
 * a doubled quote inside quotes gives one quote, and backslash escapes give newline, carriage
 * return, tab or a character from two hex digits. A line is set with tokenize(String) or, with the
 * file constructor, read by tokenize(), after which hasMoreTokens and nextToken are called in
 * pairs. escape writes a value in the quoted form this parser reads back.
 */
package mobi.torvarix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CSVTokenizer {
  String source;
  int size;
  String currentToken;
  int pos = 0;
  File file;
  BufferedReader reader;

  StringBuilder builder = new StringBuilder(1024);

  public CSVTokenizer() {
  }

  public CSVTokenizer(File file) throws FileNotFoundException {
    this.file = file;
    this.reader = new BufferedReader(new FileReader(file));
  }

  /**
   * Reads the next line of the file; at end of file it closes the reader and returns false, and a
   * later call throws IOException because the reader is then null.
   */
  public boolean tokenize() throws IOException {
    if (this.reader == null)
      throw new IOException("Invalid tokenizer usage, file not specified");
    String line = this.reader.readLine();
    if (line == null) {
      close();
      return false;
    }
    tokenize(line);
    return true;
  }

  public void close() {
    if (this.reader != null) {
      try { this.reader.close(); } catch (IOException ioe) {}
      reader = null;
    }
  }

  public void tokenize(final String s) {
    source = s;
    size = s.length();
    currentToken = null;
    pos = 0;
  }

  public String getSource() { return source; }

  /**
   * Parses the next field into currentToken only if none is pending, so repeated calls without
   * nextToken do not skip fields. An empty line reports no fields at all.
   */
  public boolean hasMoreTokens() {
    if (currentToken != null)
      return true;
    if (pos > size || size == 0)
      return false;
    builder.setLength(0);
    boolean quotes = false;
    boolean comma = false;
    int i = pos;
    while (i < size) {
      // Backslash escapes are checked before the quote state, so they work inside and outside
      // quotes, and \" adds a quote without opening or closing quoted text.
      char curchar = source.charAt(i++);
      // A trailing backslash is kept as it is, and so is the x of a \x with fewer than two
      // characters left after it.
      if (curchar == '\\' && i < size) {
        curchar = source.charAt(i++);
        switch (curchar) {
          case 'n':
          case 'N':
            builder.append('\n');
            break;
          case 'r':
          case 'R':
            builder.append('\r');
            break;
          case 't':
          case 'T':
            builder.append('\t');
            break;
          case 'x':
          case 'X':
            if (i + 1 < size) {
              // Two hex digits make one char, so \x41 gives 'A'; a character that is not a hex
              // digit makes decodeHexChar throw IllegalArgumentException.
              builder.append((char) ((Hex.decodeHexChar(source.charAt(i++)) << 4) | Hex.decodeHexChar(source.charAt(i++))));
              break;
            }
          default:
            builder.append(curchar);
        }
        continue;
      }
      if (quotes) {
        if (curchar == '"') {
          if (i < size && source.charAt(i) == '"') {
            builder.append(source.charAt(i++));
          } else
            quotes = false;
        } else
          builder.append(curchar);
      } else {
        // A quote outside quoted text opens it even in the middle of a field, so a"b,c"d is the
        // single field ab,cd.
        if (curchar == '"')
          quotes = true;
        else if (curchar == ',') {
          comma = true;
          break;
        } else
          builder.append(curchar);
      }
    }
    // After the line's last field pos goes past size; a comma at the very end leaves it at size,
    // so the empty field after that comma is reported too.
    pos = comma ? i : size + 1;
    if (builder.length() > 0) {
      currentToken = builder.toString();
      return true;
    }
    // An empty field is reported as "", in the middle of a line as at its end.
    currentToken = "";
    return true;
  }

  /**
   * Returns the pending field and clears it; unless a hasMoreTokens call came first, the result is
   * null.
   */
  public String nextToken() {
    final String s = currentToken;
    currentToken = null;
    return s;
  }


  // Utility methods

  public static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length() * 2);
    escape(sb, s);
    return sb.toString();
  }

  /**
   * Appends nothing for null or empty input, so such a value reads back as an empty field; any
   * other value is wrapped in quotes, e.g. a"b becomes "a""b".
   */
  public static void escape(StringBuilder sb, String s) {
    if (s == null || s.length() == 0) {
      return;
    }

    sb.append('"');
    int sz = s.length();
    for (int i = 0; i < sz; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\':
          sb.append('\\').append('\\');
          break;
        case '"':
          sb.append('"').append('"');
          break;
        case '\r':
          sb.append('\\').append('r');
          break;
        case '\n':
          sb.append('\\').append('n');
          break;
        case '\t':
          sb.append('\\').append('t');
          break;
        default:
          sb.append(c);
      }
    }
    sb.append('"');
  }

}
