/*
 * Checks that WatchDog calls expire for each watched object, in watch order, once the timeout has
 * passed. It also checks that shutdown waits for an expire already running to finish before it
 * returns.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class WatchDogTest {

  @Test
  public void expiresObjectsAfterTheTimeout() throws Exception {
    final List<String> expired = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch both = new CountDownLatch(2);
    // Records expiries and counts down a latch, so the test waits on the latch rather than
    // sleeping.
    WatchDog<String> dog = new WatchDog<String>("test", 100) {
      @Override
      protected void expire(String object) {
        expired.add(object);
        both.countDown();
      }
    };
    long start = System.currentTimeMillis();
    dog.watch("a");
    dog.watch("b");
    assertTrue(both.await(5, TimeUnit.SECONDS));
    // Both expiries come no sooner than 100 ms after the first watch, so the timeout is in
    // milliseconds.
    assertTrue(System.currentTimeMillis() - start >= 100);
    assertEquals(Arrays.asList("a", "b"), expired);
    dog.shutdown();
  }

  @Test
  public void shutdownReturnsOnlyOnceTheThreadHasEnded() throws Exception {
    final CountDownLatch entered = new CountDownLatch(1);
    final AtomicBoolean finished = new AtomicBoolean();
    // A timeout of 0 expires the object at once, and expire sleeps 200 ms so that shutdown is
    // called while it is still running.
    WatchDog<String> dog = new WatchDog<String>("slow", 0) {
      @Override
      protected void expire(String object) {
        entered.countDown();
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        finished.set(true);
      }
    };
    dog.watch("x");
    assertTrue(entered.await(5, TimeUnit.SECONDS));
    dog.shutdown();
    // finished is already true when shutdown returns, so shutdown waited for the expire in
    // progress.
    assertTrue(finished.get());
    dog.join(5000);
    assertFalse(dog.isAlive());
  }
}
