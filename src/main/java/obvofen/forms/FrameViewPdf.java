/*
 * Opens a PDF file in an ICEpdf viewer window. The viewer's own toolbar is rebuilt into a new top
 * panel, with an optional confirm button above it and an optional status label below it. The frame
 * is not modal, so the constructor returns as soon as the window is shown. confirmButtonPressed
 * reports whether the confirm button has closed the window by the time it is called.
 */
package obvofen.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;

/**
 * This class opens a JFrame displaying the pdf document at the given file path,
 * optionally with a confirm button and a signature status label above the toolbar.
 */
@Deprecated
public class FrameViewPdf extends JFrame
{
	/**
	 * Set only by the confirm button; closing the window any other way leaves it false.
	 */
	private boolean confirmButtonPressed;

	@Deprecated
	public FrameViewPdf(String filePath, boolean showConfirmButton, String confirmButtonText, boolean showFirmaStatus)
	{
		confirmButtonPressed = false;

		SwingController controller = new SwingController();
		// Swing view
		SwingViewBuilder factory = new SwingViewBuilder(controller);

		JPanel viewerComponentPanel = factory.buildViewerPanel();
		// add interactive mouse lnk annotation support via callback
		controller.getDocumentViewController().setAnnotationCallback(
				new MyAnnotationCallback(controller.getDocumentViewController()));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// The cast and lookup rely on the viewer panel using a BorderLayout with its toolbar in
		// NORTH.
		BorderLayout layout = (BorderLayout) viewerComponentPanel.getLayout();
		Component upBar = layout.getLayoutComponent(BorderLayout.NORTH);
		viewerComponentPanel.remove(upBar);

		final JButton button = new JButton();
		button.setText(confirmButtonText);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				confirmButtonPressed = true;
				dispose();
			}
		});

		JLabel statusFirma = new JLabel();
		statusFirma.setHorizontalAlignment(JLabel.CENTER);
		statusFirma.setText("Firma non verificata");
		statusFirma.setFont(new Font("Arial", Font.BOLD, 14));
		statusFirma.setForeground(Color.CYAN);

		// Positions are registered here before adding. Container.add without a constraint assigns
		// BorderLayout's CENTER, so upBar must be added last to end up in the center.
		BorderLayout newUpBarLayout = new BorderLayout();
		if (showConfirmButton)
			newUpBarLayout.addLayoutComponent(button, BorderLayout.NORTH);
		newUpBarLayout.addLayoutComponent(upBar, BorderLayout.CENTER);
		if (showFirmaStatus)
			newUpBarLayout.addLayoutComponent(statusFirma, BorderLayout.SOUTH);

		JPanel newUpJPanel = new JPanel(newUpBarLayout);
		if (showConfirmButton)
			newUpJPanel.add(button);
		if (showFirmaStatus)
			newUpJPanel.add(statusFirma);
		newUpJPanel.add(upBar);

		viewerComponentPanel.add(newUpJPanel, BorderLayout.NORTH);

		getContentPane().add(viewerComponentPanel);

		// The document is opened only after the panel has been fully assembled.
		controller.openDocument(filePath);

		pack();
		setVisible(true);

	}

	@Deprecated
	public boolean confirmButtonPressed()
	{
		return confirmButtonPressed;
	}

}
