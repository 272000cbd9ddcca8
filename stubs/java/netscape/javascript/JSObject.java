// Stand-in for the browser Java plug-in's netscape.javascript.JSObject (see README).
package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser Java plug-in's JSObject (no browser runs applets
 * any more): the page of the applet, whose eval prints the script it would run.
 * Loaded only where the JVM leaves the jdk.jsobject module out (--limit-modules).
 */
public class JSObject {

	private Applet applet;

	private JSObject(Applet applet) {
		this.applet = applet;
	}

	public static JSObject getWindow(Applet applet) throws JSException {
		if (applet == null)
			throw new JSException("nessuna applet");
		return new JSObject(applet);
	}

	public Object eval(String script) throws JSException {
		System.out.println("[pagina di " + applet.getName() + "] eval: " + script);
		return null;
	}
}
