/*
 * Picks elements at random with probability proportional to a weight, by storing each element
 * weight times and choosing a uniform index.
 */
package mobi.torvarix.utils;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class ProbabilityArray<T> extends ArrayList<T> {
  Random rand = new Random(System.currentTimeMillis());

  public ProbabilityArray(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Text such as "a:3, b:1" calls addParsedItem("a",3) and then ("b",1); a weight too large for
   * int throws IllegalArgumentException.
   */
  public void parse(String items) {
    Pattern p = Pattern.compile("(?mix)(.*?)\\s*:\\s*(\\d+)\\s*,?\\s*");
    Matcher m = p.matcher(items);
    while (m.find()) {
      try {
        String item = m.group(1);
        int weight = Integer.parseInt(m.group(2));
        addParsedItem(item, weight);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid weight value "+m.group(2)+" in probability list: "+items);
      }
    }
  }

  public abstract void addParsedItem(String item, int weight);

  public void add(T object, int weight) {
    for (int i = 0; i < weight; i++) {
      add(object);
    }
  }

  /**
   * An empty array makes nextInt throw IllegalArgumentException.
   */
  public T getRandom() {
    int i = rand.nextInt(size());
    return get(i);
  }
}
