/*
 * Checks ProcessingQueue, which hands offered objects to a ProcessingListener on a number of
 * worker threads set in Properties. Every object reaches the listener, the work spreads over all
 * the workers, and shutdown leaves no worker running. Rejectable offers are refused while
 * throttling is on, or once the queue is already past its high limit.
 */
package mobi.torvarix.utils.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessingQueueTest {

  /**
   * Builds the three keys the queue reads under its name: the worker count, the high limit and the
   * low limit.
   */
  private static Properties config(String name, int count, int high, int low) {
    Properties config = new Properties();
    config.setProperty(name + ".queue.count", String.valueOf(count));
    config.setProperty(name + ".queue.high.limit", String.valueOf(high));
    config.setProperty(name + ".queue.low.limit", String.valueOf(low));
    return config;
  }

  /**
   * Reports whether any live thread's name starts with the prefix, so a test can check what is
   * still running after shutdown.
   */
  private static boolean anyThreadNamed(String prefix) {
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().startsWith(prefix) && thread.isAlive())
        return true;
    return false;
  }

  @Test
  public void everyObjectReachesTheListenerOverSeveralWorkers() throws Exception {
    // Concurrent sets, because the listener runs on several worker threads at once.
    final Set<Integer> handled = ConcurrentHashMap.newKeySet();
    final Set<String> workers = ConcurrentHashMap.newKeySet();
    final CountDownLatch all = new CountDownLatch(30);
    ProcessingQueue<Integer> queue = new ProcessingQueue<Integer>(config("spread", 3, 32, 24),
        "spread", new ProcessingListener<Integer>() {
          public void handle(Integer object) {
            handled.add(object);
            workers.add(Thread.currentThread().getName());
            all.countDown();
          }
        });
    for (int i = 0; i < 30; i++)
      queue.offer(i);
    assertTrue(all.await(5, TimeUnit.SECONDS));
    assertEquals(30, handled.size());
    // Each of the 3 workers must have handled at least one of the 30 objects.
    assertEquals(3, workers.size());
    queue.shutdown();
    assertFalse(anyThreadNamed("spread."));
  }

  @Test
  public void throttlingRejectsOnlyRejectableOffers() throws Exception {
    final CountDownLatch handled = new CountDownLatch(1);
    ProcessingQueue<String> queue = new ProcessingQueue<String>(config("throttle", 1, 32, 24),
        "throttle", new ProcessingListener<String>() {
          public void handle(String object) {
            handled.countDown();
          }
        });
    // With throttling on, a rejectable offer throws QueueThrottlingException, while a plain offer
    // is still queued and handled.
    queue.setThrottling(true);
    try {
      queue.offer("rejected", true);
      fail("throttling");
    } catch (QueueThrottlingException expected) {
    }
    queue.offer("plain");
    assertTrue(handled.await(5, TimeUnit.SECONDS));
    queue.shutdown();
  }

  @Test
  public void aWorkerPastItsHighLimitRejectsRejectableOffers() throws Exception {
    // entered shows the single worker is busy with the first object, and release holds it there so
    // later offers stay queued.
    final CountDownLatch entered = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch all = new CountDownLatch(5);
    // One worker, with high limit 2 and low limit 1.
    ProcessingQueue<String> queue = new ProcessingQueue<String>(config("full", 1, 2, 1),
        "full", new ProcessingListener<String>() {
          public void handle(String object) {
            entered.countDown();
            try {
              release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
            all.countDown();
          }
        });
    queue.offer("held", true);
    assertTrue(entered.await(5, TimeUnit.SECONDS));
    // Three objects wait behind the held one. "3" is still taken because only 2 were queued when
    // it came.
    queue.offer("1", true);
    queue.offer("2", true);
    queue.offer("3", true);
    try {
      // With 3 queued, more than the limit of 2, the next rejectable offer throws
      // QueueFullException.
      queue.offer("4", true);
      fail("three queued past a high limit of 2");
    } catch (QueueFullException expected) {
    }
    // A plain offer is taken even past the limit, so held, 1, 2, 3 and 5 make the five countdowns.
    queue.offer("5");
    release.countDown();
    assertTrue(all.await(5, TimeUnit.SECONDS));
    queue.shutdown();
  }
}
