/*
 * Checked exception whose four constructors forward their message and cause to Exception
 * unchanged.
 */
package obvofen.exceptions;

public class OpenSignatureException extends Exception
{
	private static final long serialVersionUID = 6328700481356933904L;

	/**
	 * Implicitly calls Exception(), leaving both message and cause null.
	 */
	public OpenSignatureException()
	{
	}

	public OpenSignatureException(String message)
	{
		super(message);
	}

	public OpenSignatureException(Throwable cause)
	{
		super(cause);
	}

	public OpenSignatureException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
