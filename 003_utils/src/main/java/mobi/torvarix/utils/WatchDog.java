/*
 * Runs a thread that hands each watched object to expire once its fixed timeout has passed. watch
 * appends an item with a deadline of now plus timeout, so the list is kept in the order of
 * insertion and run checks only its head. Due items are taken off under the list lock, and expire
 * is called after that lock is released. shutdown interrupts the thread and waits for run to
 * notify on the WatchDog itself; both constructors start the thread.
 */
package mobi.torvarix.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class WatchDog<T> extends Thread {
  static Logger logger = Logger.getLogger(WatchDog.class);

  LinkedList<WatchItem<T>> items = new LinkedList<WatchItem<T>>();
  long timeout = 10000L;

  public WatchDog(Properties config, String prefix) {
    super("dog." + prefix);
    try {
      // A missing property reaches parseLong as null and also throws NumberFormatException, which
      // is logged and rethrown, so the thread is never started.
      timeout = Long.parseLong(config.getProperty(prefix + ".timeout"));
    } catch (NumberFormatException e) {
      logger.error("Timeout value not found or invalid for watchdog " + prefix, e);
      throw e;
    }
    start();
  }

  public WatchDog(String name, long timeout) {
    super("dog." + name);
    this.timeout = timeout;
    start();
  }

  /**
   * Takes the oldest item off the list without calling expire, or returns null when nothing is
   * watched.
   */
  public T removeFirst() {
    synchronized (items) {
      if (items.isEmpty())
        return null;
      return items.removeFirst().object;
    }
  }

  @Override
  public void run() {
    long toSleep = 50L;
    long now = 0L;
    List<WatchItem<T>> toExpire = new ArrayList<WatchItem<T>>(50);
    while (!isInterrupted()) {
      synchronized (items) {
        if (toSleep > 0L) {
          try {
            // watch does not notify, so an item added during this wait is only examined at the
            // next wake, at most 1000 ms later when the list was empty.
            items.wait(toSleep);
          }
          catch (InterruptedException e) {
            break;
          }
        }
        now = System.currentTimeMillis();
        toSleep = 1000L;
        while (!items.isEmpty()) {
          final WatchItem<T> item = items.getFirst();
          if (item.expire > now) {
            toSleep = item.expire - System.currentTimeMillis();
            break;
          }
          toExpire.add(items.removeFirst());
        }
      }
      if (!toExpire.isEmpty()) {
        for (WatchItem<T> item : toExpire)
          try { expire(item.object); } catch (Throwable e) { logger.error("Unexpected exception during watchdog expiration procedure", e); }
        toExpire.clear();
        // Zero skips the next wait, so the list is checked again at once for items that fell due
        // while expire ran.
        toSleep = 0L;
      }
    }
    synchronized (this) {
      notifyAll();
    }
  }

  public void shutdown() {
    logger.info("Shutdown " + this.getName());
    synchronized (this) {
      if (isAlive()) {
        interrupt();
        try {
          // Holding this lock from the isAlive check until wait releases it means run's notifyAll
          // cannot happen before the wait has begun.
          wait();
        }
        catch (InterruptedException e) {
        }
      }
    }
    logger.info("Shutdown " + this.getName() + " complete");
  }

  protected abstract void expire(T object);

  public void watch(T object) {
    synchronized (items) {
      items.add(new WatchItem<T>(object, System.currentTimeMillis() + timeout));
    }
  }

  class WatchItem<T> {
    public T object;
    public long expire;

    public WatchItem(T object, long expire) {
      this.object = object;
      this.expire = expire;
    }
  }
}
