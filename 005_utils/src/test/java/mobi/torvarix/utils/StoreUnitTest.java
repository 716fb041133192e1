/*
 * Checks StoreUnit.getBytes against powers of 1024, including 2 gb, which exceeds the int range.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreUnitTest {

  @Test
  public void turnsAmountsIntoBytes() {
    assertEquals(3072L, StoreUnit.kb.getBytes(3));
    assertEquals(2147483648L, StoreUnit.gb.getBytes(2));
    assertEquals(5L << 40, StoreUnit.tb.getBytes(5));
  }
}
