/*
 * Checks that ResourceUtils.initEnum fills each constant's public text and fmt fields from
 * properties under a prefix. Camel-case and upper-case constant names map to lower-case dotted
 * keys. Passing true instead of false makes the same properties fail with
 * IllegalArgumentException.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.MessageFormat;
import java.util.Properties;

import org.junit.Test;

public class ResourceUtilsTest {

  public enum Message {
    errorCode, NOT_FOUND, DONE;
    public String text;
    public MessageFormat fmt;
  }

  @Test
  public void fillsTextAndFmtFromDottedKeys() {
    Properties props = new Properties();
    props.setProperty("msg.error.code", "Error {0}");
    props.setProperty("msg.not.found", "Not found");
    props.setProperty("msg.done", "Done");
    ResourceUtils.initEnum(Message.values(), props, "msg.", false);
    assertEquals("Error {0}", Message.errorCode.text);
    // fmt formats the loaded template, so {0} becomes 7.
    assertEquals("Error 7", Message.errorCode.fmt.format(new Object[] {7}));
    assertEquals("Not found", Message.NOT_FOUND.text);
    assertEquals("Done", Message.DONE.text);

    try {
      ResourceUtils.initEnum(Message.values(), props, "msg.", true);
      fail("msg.errorCode is missing");
    } catch (IllegalArgumentException expected) {
    }
  }
}
