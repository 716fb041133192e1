/*
 * Checks WatchDog, a thread that calls expire on each watched object once its timeout passes.
 * Expiry follows watch order, and the timeout can come from Properties under a name prefix.
 * removeFirst takes objects out oldest first before they expire, and shutdown ends the thread.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WatchDogTest {

  /**
   * Records each expired object in order and counts down a latch, so a test can wait for three
   * expiries instead of sleeping.
   */
  static class RecordingDog extends WatchDog<String> {
    final List<String> expired = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch three = new CountDownLatch(3);

    RecordingDog(Properties config, String prefix) {
      super(config, prefix);
    }

    RecordingDog(String name, long timeout) {
      super(name, timeout);
    }

    @Override
    protected void expire(String object) {
      expired.add(object);
      three.countDown();
    }
  }

  @Test
  public void expiresInTheOrderWatchedWithTheTimeoutFromProperties() throws Exception {
    Properties config = new Properties();
    // The timeout is read from the key prefix plus ".timeout", here 50 for the prefix "sessions".
    config.setProperty("sessions.timeout", "50");
    RecordingDog dog = new RecordingDog(config, "sessions");
    dog.watch("a");
    dog.watch("b");
    dog.watch("c");
    assertTrue(dog.three.await(5, TimeUnit.SECONDS));
    assertEquals(Arrays.asList("a", "b", "c"), dog.expired);
    dog.shutdown();
    assertFalse(dog.isAlive());
  }

  @Test
  public void removeFirstTakesTheOldestBeforeItExpires() {
    // The long timeout keeps both objects from expiring during the test.
    RecordingDog dog = new RecordingDog("long", 60000);
    dog.watch("a");
    dog.watch("b");
    // removeFirst returns the oldest object, and null once none are left.
    assertEquals("a", dog.removeFirst());
    assertEquals("b", dog.removeFirst());
    assertNull(dog.removeFirst());
    dog.shutdown();
    assertTrue(dog.expired.isEmpty());
  }

  @Test(expected = NumberFormatException.class)
  public void missingTimeoutThrows() {
    // With no timeout key present, the constructor throws NumberFormatException.
    new RecordingDog(new Properties(), "none");
  }
}
