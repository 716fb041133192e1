/*
 * Thrown when a rejectable offer reaches a worker whose queue is blocked.
 */
package mobi.torvarix.utils.processing;

public class QueueFullException extends Exception
{

	public QueueFullException(String message) {
		super(message);
	}

}
