/*
 * Checks CSVTokenizer. tokenize splits a line into fields that are read back through hasMoreTokens
 * and nextToken. The tests cover quoted fields, doubled quotes and backslash escapes, empty fields
 * kept in place, and escape output that reads back unchanged. A tokenizer built on a file reads
 * one line per tokenize call until the call returns false.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVTokenizerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Drains the fields of the current line in order.
   */
  private static List<String> tokens(CSVTokenizer tokenizer) {
    List<String> tokens = new ArrayList<String>();
    while (tokenizer.hasMoreTokens())
      tokens.add(tokenizer.nextToken());
    return tokens;
  }

  private static List<String> tokens(String line) {
    CSVTokenizer tokenizer = new CSVTokenizer();
    tokenizer.tokenize(line);
    return tokens(tokenizer);
  }

  @Test
  public void splitsQuotedAndEscapedFields() {
    // Inside quotes "" becomes one quote. The escapes \n, \t and \x41 decode both inside and
    // outside quotes, with \x41 giving A.
    assertEquals(Arrays.asList("say \"hi\"", "a\nb\tA", "\tA\n", "plain"),
        tokens("\"say \"\"hi\"\"\",\"a\\nb\\t\\x41\",\\t\\x41\\n,plain"));
  }

  @Test
  public void emptyFieldInTheMiddleComesOutEmpty() {
    // An empty field keeps its place, both in the middle and at the start of the line.
    assertEquals(Arrays.asList("a", "", "b"), tokens("a,,b"));
    assertEquals(Arrays.asList("", "b"), tokens(",b"));
  }

  @Test
  public void escapedValuesReadBackUnchanged() {
    // A quote, a comma, a backslash, control chars and the empty string must all pass through
    // escape and tokenize unchanged.
    String[] values = {"plain", "", "quote \" and comma, here", "back\\slash\r\n\ttab"};
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0)
        line.append(',');
      CSVTokenizer.escape(line, values[i]);
    }
    assertEquals(Arrays.asList(values), tokens(line.toString()));
  }

  @Test
  public void tokenizesAFileLineByLine() throws IOException {
    File file = folder.newFile("lines.csv");
    FileWriter writer = new FileWriter(file);
    writer.write("a,\"b\"\nc\n");
    writer.close();
    CSVTokenizer tokenizer = new CSVTokenizer(file);
    // Each tokenize() reads the next line of the file and returns true, and after the last line it
    // returns false.
    assertTrue(tokenizer.tokenize());
    assertEquals(Arrays.asList("a", "b"), tokens(tokenizer));
    assertTrue(tokenizer.tokenize());
    assertEquals(Arrays.asList("c"), tokens(tokenizer));
    assertFalse(tokenizer.tokenize());
  }

  @Test(expected = IOException.class)
  public void tokenizeWithoutFileThrows() throws IOException {
    // Without a file, tokenize() throws IOException.
    new CSVTokenizer().tokenize();
  }
}
