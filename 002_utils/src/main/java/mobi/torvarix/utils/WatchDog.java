/*
 * Calls expire on each watched object once its timeout has passed, unless removeFirst takes it out
 * first. A single thread, started by the constructor, shares the items list with callers and uses
 * that list as its lock. watch appends items stamped with the current time plus the timeout, and
 * the thread pops due items from the head, then runs expire on them outside the lock.
 */
package mobi.torvarix.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class WatchDog<T> extends Thread
{
	static Logger logger=Logger.getLogger(WatchDog.class);

	class WatchItem<T>{
		public WatchItem(T object, long expire) {
			this.object = object;
			this.expire = expire;
		}
		public T object;
		public long expire;
	};
	LinkedList<WatchItem<T>> items=new LinkedList<WatchItem<T>>();
	long timeout=10000;

	public WatchDog(Properties config,String prefix)
	{
		super("dog."+prefix);
		try{
			// A missing key gives null, which also throws NumberFormatException, so both cases are
			// logged and rethrown.
			timeout=Long.parseLong(config.getProperty(prefix+".timeout"));
		}catch(NumberFormatException e)
		{
			logger.error("Timeout value not found or invalid for watchdog "+prefix,e);
			throw e;
		}
		start();
	}
	public WatchDog(String name,long timeout)
	{
		super("dog."+name);
		this.timeout=timeout;
		start();
	}

	public T removeFirst()
	{
		synchronized(items)
		{
			if(items.isEmpty())
			{
				return null;
			}
			// Takes the oldest watched object, so it will not be expired; returns null when
			// nothing is watched.
			return items.removeFirst().object; 
		}
	}

	public void run()
	{
		long toSleep=50;
		long now=0;
		List<WatchItem<T>> toExpire=new ArrayList<WatchItem<T>>(50);
		while(!isInterrupted())
		{
			synchronized(items)
			{
				if(toSleep>0)
				{
					try{
						items.wait(toSleep);
					}catch(InterruptedException e)
					{
						return;
					}
				}
				now=System.currentTimeMillis();
				// Waits at most one second when nothing is due; a later head shortens the wait,
				// e.g. an item expiring at 15000 checked at 12000 gives 3000.
				toSleep=1000;
				// items are kept in expiration order, so stop at the first one not yet due
				while(!items.isEmpty())
				{
					WatchItem<T> item=items.getFirst();
					if(item.expire>now)
					{
						toSleep=item.expire-System.currentTimeMillis();
						break;
					}
					toExpire.add(items.removeFirst());
				}
			}
			if(!toExpire.isEmpty())
			{
				Iterator<WatchItem<T>> it=toExpire.iterator();
				while(it.hasNext())
				{
					try{
						// Runs without holding items, so watch and removeFirst are not held up;
						// each failure is only logged, so the rest still expire.
						expire(it.next().object);
					}catch(Throwable e)
					{
						logger.error("Unexpected exception during watchdog expiration procedure", e);
					}
				}
				toExpire.clear();
				// Zero skips the next wait, so items that fell due meanwhile are checked at once.
				toSleep=0;
			}
		}
		
	}

	public void shutdown()
	{
		interrupt();
		try{
			join();
		}catch(InterruptedException e)
		{
			
		}
		logger.info("Watchdog "+getName()+" finished");
	}

	public void watch(T object)
	{
		synchronized(items)
		{
			items.add(new WatchItem(object,System.currentTimeMillis()+timeout));
		}
	}

	protected abstract void expire(T object);

}
