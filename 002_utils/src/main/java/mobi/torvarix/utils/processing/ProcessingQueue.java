/*
 * Spreads objects round-robin over a fixed set of worker threads, each with its own FIFO queue,
 * and hands each object to the listener on that worker's thread. A worker's blocked flag is set
 * when its queue grows past highLimit and cleared when a take leaves it under lowLimit; while it
 * is set, rejectable offers fail with QueueFullException. The throttling switch rejects all
 * rejectable offers up front, and plain offers always enqueue.
 */
package mobi.torvarix.utils.processing;

import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ProcessingQueue<T> 
{
	private static Logger logger=Logger.getLogger(ProcessingQueue.class);

	ProcessingListener<T> listener;
	Processor[] processors;

	boolean throttling;

	int highLimit;
	int lowLimit;
	int count;
	String name;

	public ProcessingQueue(Properties config,String name, ProcessingListener<T> listener)
	{
		this.listener=listener;
		this.name=name;
		// Defaults give 16 workers; with limits 32 and 24, a worker blocks at its 33rd queued item
		// and unblocks once a take leaves 23.
		count=Integer.parseInt(config.getProperty(name+".queue.count", "16"));
		highLimit=Integer.parseInt(config.getProperty(name+".queue.high.limit", "32"));
		lowLimit=Integer.parseInt(config.getProperty(name+".queue.low.limit", "24"));
		processors=new ProcessingQueue.Processor[count];
		for(int i=0;i<count;i++)
		{
			processors[i]=new Processor(String.valueOf(i));
		}
	}

	public void setListener(ProcessingListener<T> listener)
	{
		this.listener=listener;
	}

	public boolean isThrottling() {
		return throttling;
	}

	public void setThrottling(boolean throttling) {
		this.throttling = throttling;
	}

	public void shutdown()
	{
		for(Processor processor : processors)
		{
			processor.shutdown();
		}
		logger.info("Processing queue "+name+" finished");
	}

	/**
	 * Static, so every queue instance shares this round-robin counter.
	 */
	private static AtomicInteger sequence=new AtomicInteger(0);

	public void offer(T object, boolean rejectable) throws QueueThrottlingException, QueueFullException
	{
		if(throttling && rejectable)
		{
			throw new QueueThrottlingException("ProcQ in throttling state");
		}

		// round-robin over processors; the mask keeps the index non-negative after overflow
		processors[(sequence.incrementAndGet()&0x7FFFFFFF)%processors.length].offer(object,rejectable);
	}

	public void offer(T object)
	{
		processors[(sequence.incrementAndGet()&0x7FFFFFFF)%processors.length].offer(object);
	}

	private class Processor extends Thread
	{
		LinkedList<T> queue=new LinkedList<T>();
		// set above highLimit, cleared below lowLimit
		boolean blocked;

		public Processor(String idx)
		{
			super(name+'.'+idx);
			start();
		}

		public void offer(T object, boolean rejectable) throws QueueFullException
		{
			if(blocked && rejectable)
			{
				throw new QueueFullException(getName()+" overflow "+queue.size());
			}
			synchronized(queue)
			{
				queue.addLast(object);
				if(queue.size()>highLimit)
				{
					blocked=true;
				}
				// The worker waits only while its queue is empty, so it only needs waking when the
				// first item arrives.
				if(queue.size()==1)
				{
					queue.notifyAll();
				}
			}
		}

		public void offer(T object)
		{
			synchronized(queue)
			{
				queue.addLast(object);
				if(queue.size()>highLimit)
				{
					blocked=true;
				}
				if(queue.size()==1)
				{
					queue.notifyAll();
				}
			}
		}


		@Override
		public void run() 
		{
			T object=null;
			while(!interrupted())
			{
				try{
					synchronized(queue)
					{
						while(queue.isEmpty())
						{
							// Timed wait; the loop checks again for emptiness, so a timeout with
							// nothing queued just waits again.
							queue.wait(60000);
						}
						object=queue.removeFirst();
						if(blocked && queue.size()<lowLimit)
						{
							blocked=false;
						}
					}
					// Called outside the lock, so producers can keep adding while the object is
					// handled.
					listener.handle(object);
				}
				catch(InterruptedException e)
				{
					// An interrupt from shutdown during the wait ends the worker; other failures
					// from handle are logged and the loop goes on.
					break;
				}
				catch(Throwable e)
				{
					logger.error(getName()+" queue object handle exception", e);
				}
			}
		}

		public void shutdown()
		{
			interrupt();
			try{
				join();
			}catch(InterruptedException e){}
		}
		
	} 

}
