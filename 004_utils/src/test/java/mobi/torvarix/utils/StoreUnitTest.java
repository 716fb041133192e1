/*
 * Checks that StoreUnit multiplies an amount by powers of 1024: kb by 1024, mb by 1024 squared,
 * and tb by 2 to the 40th.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreUnitTest {

  @Test
  public void turnsAmountsIntoBytes() {
    assertEquals(3072L, StoreUnit.kb.getBytes(3));
    assertEquals(5L * 1024 * 1024, StoreUnit.mb.getBytes(5));
    assertEquals(5L << 40, StoreUnit.tb.getBytes(5));
  }
}
