package obvofen.utils;

import java.awt.Color;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Progress bar of the program: in a window of its own, or drawn by the applet
 * (its <code>paint</code>) when the applet does not want an external one.
 */
public class MyProgressBar extends JFrame {

	private JProgressBar progressBar;
	private JApplet applet; // l'applet che disegna la barra, null se la barra ha una finestra propria

	public MyProgressBar() {
		this(null, true);
	}

	public MyProgressBar(JApplet applet, boolean external) {
		super("firmaSemplice");
		if (!external)
			this.applet = applet;
		this.progressBar = new JProgressBar(0, 100);
		this.progressBar.setStringPainted(true);
		getContentPane().add(this.progressBar);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(400, 70);
		setLocationRelativeTo(null);
	}

	public void reset() {
		setTitle("Avvio in corso...Attendi");
		setValue(0);
	}

	public void terminate() {
		setValue(getMaxValue());
		dispose();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		refresh();
	}

	public void setValue(int value) {
		this.progressBar.setValue(value);
		refresh();
	}

	public void addStep(int step) {
		setValue(getCurrentValue() + step);
	}

	public int getCurrentValue() {
		return this.progressBar.getValue();
	}

	public int getMaxValue() {
		return this.progressBar.getMaximum();
	}

	public Color getColor() {
		return Color.getHSBColor(0.29722223f, 0.62f, 0.81f);
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.applet == null)
			super.setVisible(visible);
		refresh();
	}

	private void refresh() {
		if (this.applet != null)
			this.applet.repaint();
	}
}
