// Stand-in for the browser's Java plug-in that runs the applet (see the class comment and README).
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import obvofen.ConverterAndSignerMain;

/**
 * Stand-in for the browser's Java plug-in (no browser runs applets any more):
 * puts ConverterAndSignerMain in a window, with the page's parameters from the
 * arguments (Name=Value), calls init() and start(); closing the window calls
 * stop() and destroy(). The page's JavaScript is netscape.javascript.JSObject's
 * stand-in, so the JVM must leave jdk.jsobject out (--limit-modules): see stubs/run.sh --applet.
 */
public class AppletHost implements AppletStub, AppletContext {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Applet applet;

	public AppletHost(Applet applet, Map<String, String> parameters) {
		this.applet = applet;
		this.parameters.putAll(parameters);
		applet.setStub(this);
	}

	public static void main(String[] args) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String arg : args)
			parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		final ConverterAndSignerMain applet = new ConverterAndSignerMain();
		new AppletHost(applet, parameters);
		JFrame frame = new JFrame("firmaSemplice (pagina web)");
		frame.add(applet);
		frame.setSize(400, 150);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(this.parameters.getOrDefault("DownloadFilesServiceURL", "http://localhost/"));
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	public String getParameter(String name) {
		return this.parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public Applet getApplet(String name) {
		return this.applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(this.applet));
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public void showDocument(URL url) {
		System.out.println("[pagina] apre: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("[pagina] stato: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String> emptyList().iterator();
	}
}
