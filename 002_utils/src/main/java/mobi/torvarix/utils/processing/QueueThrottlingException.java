/*
 * Thrown when a rejectable offer arrives while the queue is throttling.
 */
package mobi.torvarix.utils.processing;

public class QueueThrottlingException extends Exception
{

	public QueueThrottlingException(String message) {
		super(message);
	}

}
