/*
 * Shows a modal dialog of radio buttons: one for each entry of the given properties (the value as
 * label, the key as button name), plus a last "Nessun modello" choice named _none_. The
 * constructor builds, packs and shows the dialog. Because the dialog is modal, setVisible blocks
 * until a button disposes it, so getSelectedModel is read once the constructor returns. Conferma
 * stores the name of the selected button, while Annulla or closing the window leaves null.
 */
package obvofen.forms;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * This class creates a form to select the signature model among those that the
 * server lists (model file name = description), or no model at all.
 */
public class FormSelezioneModello extends JDialog
{

	private ButtonGroup modelsGroup;
	private String selectedModel; // Selected model, "_none_" for no model, null if discard clicked.

	public FormSelezioneModello(Properties modelsProperties)
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		modelsGroup = new ButtonGroup();
		setTitle("Selezione Modello");
		setModalityType(DEFAULT_MODALITY_TYPE);

		JPanel modelsPanel = new JPanel();
		modelsPanel.setLayout(new BoxLayout(modelsPanel, BoxLayout.Y_AXIS));
		modelsPanel.add(new JLabel(" Seleziona il modello del documento:            "));
		modelsPanel.add(new JLabel(" "));

		// Properties is a hash table, so the models appear in no set order, not in the order of
		// their source.
		for (Map.Entry<Object, Object> model : modelsProperties.entrySet())
			addModel(modelsPanel, (String) model.getValue(), (String) model.getKey());
		addModel(modelsPanel, "Nessun modello", "_none_");

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		JButton confirmButton = new JButton("Conferma");
		JButton cancelButton = new JButton("Annulla");
		buttonPanel.add(confirmButton);
		buttonPanel.add(cancelButton);

		confirmButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Enumeration<AbstractButton> buttons = modelsGroup.getElements();
				while (buttons.hasMoreElements())
				{
					AbstractButton button = buttons.nextElement();
					if (button.isSelected())
						selectedModel = button.getName();
				}
				dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectedModel = null;
				dispose();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(modelsPanel), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Pressing Enter triggers Conferma.
		getRootPane().setDefaultButton(confirmButton);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void addModel(JPanel modelsPanel, String description, String name)
	{
		// Only the first button added starts selected, so the group always has one selected button
		// and Conferma always finds a name; with empty properties, the preselected one is the
		// _none_ choice.
		JRadioButton model = new JRadioButton(description, modelsGroup.getButtonCount() == 0);
		model.setName(name);
		modelsGroup.add(model);
		modelsPanel.add(model);
	}

	public String getSelectedModel()
	{
		return selectedModel;
	}
}
