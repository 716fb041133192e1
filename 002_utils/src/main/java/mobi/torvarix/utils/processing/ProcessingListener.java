/*
 * Callback that every ProcessingQueue worker thread runs on each object it takes.
 */
package mobi.torvarix.utils.processing;

public interface ProcessingListener<T>
{
	public void handle(T object);
}
