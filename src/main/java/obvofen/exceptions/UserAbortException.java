package obvofen.exceptions;

/**
 * Exception used when the user aborts the operation
 */
public class UserAbortException extends Exception
{
	private static final long serialVersionUID = 2716534829047651933L;

	public UserAbortException()
	{
		super();
	}
}
