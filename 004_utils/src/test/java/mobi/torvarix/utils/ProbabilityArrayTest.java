/*
 * Checks that ProbabilityArray parses item:weight pairs into a list that holds each item as many
 * times as its weight. It also checks that getRandom picks only held items and that a weight
 * beyond the int range throws.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ProbabilityArrayTest {

  static class Weighted extends ProbabilityArray<String> {
    Weighted() {
      super(8);
    }

    @Override
    public void addParsedItem(String item, int weight) {
      // Each parsed pair is passed to add, which repeats the item by its weight.
      add(item, weight);
    }
  }

  @Test
  public void holdsItemsByWeightAndPicksOnlyThose() {
    Weighted array = new Weighted();
    array.parse("a:3, b:1");
    assertEquals(Arrays.asList("a", "a", "a", "b"), array);
    Set<String> picked = new HashSet<String>();
    // With a at 3 of 4 entries and b at 1 of 4, 200 picks make it near certain that both turn up.
    for (int i = 0; i < 200; i++)
      picked.add(array.getRandom());
    assertEquals(new HashSet<String>(Arrays.asList("a", "b")), picked);
  }

  @Test(expected = IllegalArgumentException.class)
  public void weightTooLargeForAnIntThrows() {
    new Weighted().parse("a:99999999999");
  }
}
