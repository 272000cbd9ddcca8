package obvofen.utils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A <code>JTable</code> whose lines can have a background colour of their own.
 */
public class MyTable extends JTable {

	private Color[] linesColor;

	public MyTable(String[][] rows, String[] header) {
		super(rows, header);
		this.linesColor = new Color[rows.length];
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component cell = super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);
				cell.setBackground(linesColor[row] != null ? linesColor[row]
						: table.getBackground());
				return cell;
			}
		});
	}

	/**
	 * @param linesColor
	 *            a line each: the row index and its background
	 *            <code>Color</code>
	 */
	public void setLinesColor(Object[][] linesColor) {
		for (int i = 0; i < linesColor.length; i++)
			if (linesColor[i][0] != null)
				this.linesColor[(Integer) linesColor[i][0]] = (Color) linesColor[i][1];
		repaint();
	}
}
