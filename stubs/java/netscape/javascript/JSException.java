// Stand-in for the browser Java plug-in's netscape.javascript.JSException (see README).
package netscape.javascript;

/**
 * Stand-in for the browser Java plug-in's JSException.
 */
public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message constructor; the plug-in's class also has a no-argument one.
	 */
	public JSException(String message) {
		super(message);
	}
}
