/*
 * Shows a modal, read-only table with one row per SignStatus (field or signer name, signature
 * validity, certificate status, error message), each row tinted by its general status. It can also
 * show a button that saves a copy of the signed file. The constructor stores the save parameters
 * and then calls fillForm, which builds the dialog and makes it visible. Because the dialog is
 * modal, the constructor does not return until the dialog is closed. Pressing Escape disposes the
 * dialog.
 */
package obvofen.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

import obvofen.utils.MyTable;
import obvofen.utils.SignStatus;
import obvofen.utils.UtilityFunctions;

/**
 * This class creates a form to view an overview of the status of all signatures present in the document
 */
public class FormViewSignsStatus extends JDialog implements KeyListener, ActionListener {

	/**
	 * Kept only so that actionPerformed can pass them to UtilityFunctions.saveFileAs when the save
	 * button is pressed.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, String>> filesType;
	private File signedFile;
	private String defaultFileName;

	public FormViewSignsStatus(ArrayList<SignStatus> signsStatus, boolean showSaveButton,
							   File signedFile, ArrayList<AbstractMap.SimpleEntry<String, String>> filesType,
							   String defaultFileName) {

		this.filesType = filesType;
		this.signedFile = signedFile;
		this.defaultFileName = defaultFileName;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setTitle("Visualizzazione Stato Firme");
		setModalityType(DEFAULT_MODALITY_TYPE);
		addKeyListener(this);

		fillForm(signsStatus, showSaveButton);
	}

	private void fillForm(ArrayList<SignStatus> signsStatus, boolean showSaveButton) {
		String[] header = {"Campo Firma / Firmatario", "Stato Firma", "Stato Certificato", "Tipo di Errore"};
		String[][] rows = new String[signsStatus.size()][header.length];
		// Each entry pairs a row index with a Color and is handed to MyTable.setLinesColor. A
		// general status other than the three handled below leaves both cells null.
		Object[][] rowsStatus = new Object[signsStatus.size()][2];

		for (int i = 0; i < signsStatus.size(); i++) {
			rows[i][0] = signsStatus.get(i).getSignatureName();
			rows[i][1] = signsStatus.get(i).getSignatureValidityStatus();
			rows[i][2] = signsStatus.get(i).getCertificateStatus()
				.toString();
			rows[i][3] = signsStatus.get(i).getErrorMessage();

			// The HSB hues are about 107 degrees (green) for VALID, 60 degrees (yellow) for
			// UNKNOWN and 0 degrees (red) for NOTVALID.
			if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.VALID) {
				rowsStatus[i][0] = i;
				rowsStatus[i][1] = Color.getHSBColor(0.29722223f, 0.62f, 0.81f);
			} else if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.UNKNOWN) {
				rowsStatus[i][0] = i;
				rowsStatus[i][1] = Color.getHSBColor(0.16666667f, 0.3f, 0.99f);
			} else if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.NOTVALID) {
				rowsStatus[i][0] = i;
				rowsStatus[i][1] = Color.getHSBColor(0.0f, 0.98f, 0.87f);
			}
		}

		MyTable table = new MyTable(rows, header);
		table.setLinesColor(rowsStatus);
		table.setEnabled(false); // Block user modifications

		getContentPane().setLayout(new BorderLayout());

		if (showSaveButton) {
			JButton saveButton = new JButton("Salva una copia...");
			saveButton.addActionListener(this);
			saveButton.addKeyListener(this);
			getContentPane().add(saveButton, BorderLayout.NORTH);
		}

		// The table is not wrapped in a JScrollPane, so its header has to be added to the layout
		// separately, above the table.
		getContentPane().add(table.getTableHeader(), BorderLayout.CENTER);
		getContentPane().add(table, BorderLayout.SOUTH);

		pack();
		// Width becomes 2.5 times the packed width (e.g. 400 gives 400 + 600 = 1000), while the
		// height stays as packed.
		setSize(this.getWidth() + (int) (this.getWidth() * 1.5d), this.getHeight());
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit()
			.getScreenSize();
		setLocation((screenSize.width - this.getWidth()) / 2, (screenSize.height - this.getHeight()) / 2);

		setVisible(true);
		setAlwaysOnTop(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Only the save button registers this listener, so this runs only when that button is
		// pressed.
		UtilityFunctions.saveFileAs(signedFile, filesType, defaultFileName);

	}

	@Override
	public void keyPressed(KeyEvent kEvt) {
		// Every key except Enter is consumed. This listener is attached to the dialog and to the
		// save button.
		if (kEvt.getKeyCode() != KeyEvent.VK_ENTER)
			kEvt.consume();

		if (kEvt.getKeyCode() == KeyEvent.VK_ESCAPE)
			dispose();
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
