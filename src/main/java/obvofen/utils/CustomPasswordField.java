package obvofen.utils;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

/**
 * Customized extension of <code>JPasswordField</code> that handles <code>ENTER</code> key pressed events.
 *
 */
public class CustomPasswordField extends JPasswordField {

	/**
	 * Constructs a new <code>CustomPasswordField</code> object.
	 */
	public CustomPasswordField() {
		super();
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent kEvt) {
				if ( kEvt.getKeyCode() == KeyEvent.VK_ENTER ) {
					kEvt.consume(); // Do not pass the event on
					// Replace ENTER with simulated TAB and SPACE key strokes
					try {
						Robot robot = new Robot();
						robot.setAutoDelay(100);
						// Move focus to the next component
						robot.keyPress(KeyEvent.VK_TAB);
						robot.keyRelease(KeyEvent.VK_TAB);
						// Activate it
						robot.keyPress(KeyEvent.VK_SPACE);
						robot.keyRelease(KeyEvent.VK_SPACE);
					} catch (AWTException e){}
				}
			}
		});
	}	
}
