package obvofen.forms;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * This class creates a form to select the field to sign among the list of all fields passed to this class.
 * Should the presented list contain one option, this option gets selected automatically and the frame hides itself
 */
public class FormSelezioneFirmaModello extends JDialog implements KeyListener
{

	private ButtonGroup signsGroup;
	private String selectedSignField; // Selected field from the user, null if none selected or discard clicked.
	private ArrayList<String> signedFields; // List of fields already signed
	private ArrayList<String> emptyFieldsList; // List of just the names of empty fields present in the document.

	/**
	 * Builds and, with two or more choices, shows the modal dialog, so the constructor returns
	 * only once the user is done. Fields found in the model are removed from the caller's
	 * emptyFieldsList.
	 */
	public FormSelezioneFirmaModello(Properties modelProperties, ArrayList<String> signedFields, ArrayList<String> emptyFieldsList)
	{

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		signsGroup = new ButtonGroup();
		this.signedFields = signedFields;
		this.emptyFieldsList = emptyFieldsList;

		addWindowListener(new WindowListener()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
			}

			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing with the window's X counts as no selection.
				selectedSignField = null;
			}

			@Override
			public void windowClosed(WindowEvent e)
			{
			}

			@Override
			public void windowIconified(WindowEvent e)
			{
			}

			@Override
			public void windowDeiconified(WindowEvent e)
			{
			}

			@Override
			public void windowActivated(WindowEvent e)
			{
			}

			@Override
			public void windowDeactivated(WindowEvent e)
			{
			}
		});

		setTitle("Selezione Campo Firma");
		// Must be set before fillForm, which calls setVisible(true). Only a modal dialog blocks
		// there until dismissed.
		setModalityType(DEFAULT_MODALITY_TYPE);

		fillForm(modelProperties);
	}

	private void fillForm(Properties modelProperties)
	{

		Set<Map.Entry<Object, Object>> propertiesSet = modelProperties.entrySet();
		Iterator propertiesSetIterator = propertiesSet.iterator();

		JPanel signsPanel = new JPanel();
		signsPanel.setLayout(new BoxLayout(signsPanel, BoxLayout.Y_AXIS));
		JLabel labelTitle = new JLabel(" Seleziona il campo da firmare:            ");
		signsPanel.add(labelTitle);

		// List of all the possible fields in the document (parsed also from the model)
		signsPanel.add(new JLabel(" "));

		// Loop to add all the fields present in the model if they are still not signed, skipping the model name entry.
		while (propertiesSetIterator.hasNext())
		{
			Map.Entry<String, String> setElement = (Map.Entry<String, String>) propertiesSetIterator.next();

			// Properties iterates in hash order, not file order, so the buttons do not follow the
			// model file's order.
			if (signedFields.contains(setElement.getKey()) == false && setElement.getKey().equals("ModelName") == false) // If the field is not signed yet
			{

				// The label shows the property value, while the name keeps the key that
				// getSelectedSignField returns.
				JRadioButton field = new JRadioButton(setElement.getValue(), true);
				field.addKeyListener(this);
				field.setName(setElement.getKey()); // The set the internal name to read the varible in the window later
				signsGroup.add(field);
				signsPanel.add(field);
				emptyFieldsList.remove(setElement.getKey()); // Removes the field already present in the model from the emptyFields list so the second loop doesn't duplicate them
			}
		}

		// I loop over this condition because if this list is not empty means that there are not signed fields in the output list that have still to be added
		if (emptyFieldsList.isEmpty() == false)
		{

			signsPanel.add(new JLabel(" "));
			signsPanel.add(new JLabel("Campi firma vuoti gi\u221a\u2020 presenti nel file: "));
			signsPanel.add(new JLabel(" "));

			for (int i = 0; i < emptyFieldsList.size(); i++)
			{
				// Empty fields from the file have no display text, so the field name is both label
				// and name.
				JRadioButton field = new JRadioButton(emptyFieldsList.get(i), true);
				field.addKeyListener(this);
				field.setName(emptyFieldsList.get(i));
				signsGroup.add(field);
				signsPanel.add(field);
			}
		}

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		JButton confirmButton = new JButton("Firma");
		JButton cancelButton = new JButton("Annulla");
		buttonPanel.add(confirmButton);
		buttonPanel.add(cancelButton);

		confirmButton.addKeyListener(this);
		cancelButton.addKeyListener(this);

		ActionListener buttonActionListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				Enumeration<AbstractButton> buttons = signsGroup.getElements();

				// Bounded by the button count so nextElement is never called past the end.
				for (int i = 0; i < signsGroup.getButtonCount(); i++)
				{
					JRadioButton button = (JRadioButton) buttons.nextElement();
					if (button.isSelected())
					{
						selectedSignField = button.getName();
						break;
					}
					// if we reach the end of the for loop and no radio button is selected selectedSignField stays unchanged
				}
				dispose();
			}
		};

		confirmButton.addActionListener(buttonActionListener);

		ActionListener buttonActionListenerNo = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectedSignField = null;
				dispose();
			}

		};

		cancelButton.addActionListener(buttonActionListenerNo);

		// With zero or one choice the dialog is never shown. It is disposed at once and the result
		// is already set when the constructor returns.
		if (signsGroup.getButtonCount() == 0)// NO FIELDS THAT CAN BE SIGNED
		{
			JOptionPane.showMessageDialog(this.getParent(), "Impossibile firmare ancora questo documento.\n" +
					"Il Documento ha il modello con le firme allegato e tutti i campi risultano gi\u221a\u2020 firmati"
					, "Errore firma", JOptionPane.INFORMATION_MESSAGE);
			selectedSignField = null;
			dispose();
		}
		else if (signsGroup.getButtonCount() == 1)// ONLY ONE FIELD CAN BE SIGNED , automatic sign question
		{
			AbstractButton selectedField = signsGroup.getElements().nextElement();
			String confirmMessage;

			// Model fields are introduced by their display text ("Firmare come"), file fields by
			// name.
			if (modelProperties.containsKey(selectedField.getName()))
				confirmMessage = "Firmare come ";
			else
				confirmMessage = "Firmare il campo: ";

			int answer = JOptionPane.showConfirmDialog(this.getParent(), confirmMessage + selectedField.getText() + " ?",
					"Conferma Firma", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE);

			// NO, CANCEL and closing the prompt all leave no selection.
			if (answer == JOptionPane.YES_OPTION)
				selectedSignField = selectedField.getName();
			else
				selectedSignField = null;
			dispose();
		}
		else
		{
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(signsPanel), BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(confirmButton);
			addKeyListener(this);

			pack();
			// Adds 21% to each side after packing, e.g. 300x200 becomes 363x242.
			setSize(this.getWidth() + (int) (this.getWidth() * 0.21f), this.getHeight() + (int) (this.getHeight() * 0.21f));
			java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);

			// Blocks here until confirm, cancel, Escape or close disposes the dialog.
			setVisible(true);
			setAlwaysOnTop(true);
		}
	}

	/**
	 * Null after cancel, Escape, closing, a declined single-field prompt or when nothing can be
	 * signed.
	 */
	public String getSelectedSignField()
	{
		return selectedSignField;
	}

	@Override
	public void keyPressed(KeyEvent kEvt)
	{
		// Enter is left unconsumed so the root pane's default button (Firma) still fires. Other
		// keys are consumed so the focused component's own key bindings do not also act.
		if (kEvt.getKeyCode() != KeyEvent.VK_ENTER)
			kEvt.consume();

		if (kEvt.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			selectedSignField = null;
			dispose();
		}

		// Moves to the next button in group order and stops at the last one, with no wrap.
		if (kEvt.getKeyCode() == KeyEvent.VK_DOWN)
		{
			ArrayList<AbstractButton> buttonsArrayList = new ArrayList<AbstractButton>();
			Enumeration<AbstractButton> radioButtons = signsGroup.getElements();

			while (radioButtons.hasMoreElements())
			{
				buttonsArrayList.add(radioButtons.nextElement());
			}

			for (int i = 0; i < buttonsArrayList.size() - 1; i++)
			{
				if (buttonsArrayList.get(i).isSelected())
				{
					buttonsArrayList.get(i + 1).setSelected(true);
					break;
				}
			}
		}

		if (kEvt.getKeyCode() == KeyEvent.VK_UP)
		{
			ArrayList<AbstractButton> buttonsArrayList = new ArrayList<AbstractButton>();
			Enumeration<AbstractButton> radioButtons = signsGroup.getElements();

			while (radioButtons.hasMoreElements())
			{
				buttonsArrayList.add(radioButtons.nextElement());
			}

			// Mirror of the Down case: stops at the first button.
			for (int i = buttonsArrayList.size() - 1; i > 0; i--)
			{
				if (buttonsArrayList.get(i).isSelected())
				{
					buttonsArrayList.get(i - 1).setSelected(true);
					break;
				}
			}
		}

	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

}
