/*
 * Checked exception carrying an optional message and cause; each constructor passes its arguments
 * straight to Exception, so callers must declare or catch it.
 */
package obvofen.exceptions;

/**
 * Exceptions used when no valid certificates
 */
public class NoValidCertificatesFoundOnSmartcardException extends Exception
{

	/**
	 * A fixed serial version keeps serialized instances readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 7833150465279454722L;

	public NoValidCertificatesFoundOnSmartcardException()
	{
		super();
	}

	public NoValidCertificatesFoundOnSmartcardException(String message)
	{
		super(message);
	}

	public NoValidCertificatesFoundOnSmartcardException(Throwable cause)
	{
		super(cause);
	}

	public NoValidCertificatesFoundOnSmartcardException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
