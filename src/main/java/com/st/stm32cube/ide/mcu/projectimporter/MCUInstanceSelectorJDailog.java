package com.st.stm32cube.ide.mcu.projectimporter;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog in which the user picks the running instances that import a project, or asks for
 * a new instance.
 */
public class MCUInstanceSelectorJDailog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Close action: import into the selected instances.
	 */
	static final int IMPORT = 2;

	/**
	 * Close action: import into a new instance.
	 */
	static final int NEW_INSTANCE = 3;

	/**
	 * Instance descriptions, in list order
	 */
	private final List<IMCURmiIntanceDescription> descriptions;

	/**
	 * List showing the workspace of each instance
	 */
	private final JList<String> list;

	/**
	 * How the dialog was closed: IMPORT, NEW_INSTANCE, or 0 when canceled
	 */
	private int closeAction = 0;

	/**
	 * Builds the dialog, modal and without owner.
	 *
	 * @param instances : running instances, by description
	 * @param path : path of the project being imported
	 */
	public MCUInstanceSelectorJDailog(Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> instances, String path) {

		// Application-modal, so setVisible(true) blocks until close() disposes the dialog or the
		// window is closed, and the caller reads getCloseAction() only after that.
		super(null, ModalityType.APPLICATION_MODAL);
		setTitle("Project importer");
		// Row i of the list is descriptions.get(i). getSelections() depends on this copy keeping
		// the map's iteration order.
		descriptions = new ArrayList<>(instances.keySet());
		String[] workspaces = new String[descriptions.size()];
		for (int i = 0; i < workspaces.length; i++)
		{
			// A failing remote call shows its message in the row instead of dropping the row,
			// which keeps row indices aligned with descriptions.
			try {
				workspaces[i] = descriptions.get(i).getWorkspace();
			} catch (Exception e) {
				workspaces[i] = e.getMessage();
			}
		}
		list = new JList<>(workspaces);

		JButton importButton = new JButton("Import");
		// Import is enabled only while at least one row is selected, so an empty selection cannot
		// be closed with IMPORT by a click.
		importButton.setEnabled(false);
		importButton.addActionListener(e -> close(IMPORT));
		list.addListSelectionListener(e -> importButton.setEnabled(!list.isSelectionEmpty()));
		JButton newButton = new JButton("New instance");
		newButton.addActionListener(e -> close(NEW_INSTANCE));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> close(0));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(importButton);
		buttons.add(newButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Select the running instances that import " + path), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Records how the dialog is closed, then disposes it.
	 *
	 * @param action : IMPORT, NEW_INSTANCE or 0
	 */
	private void close(int action) {
		// Set before dispose(), because dispose() releases the blocked setVisible(true). Closing
		// by the window frame never reaches here and leaves 0.
		closeAction = action;
		dispose();
	}

	/**
	 * @return IMPORT to import into the selected instances, NEW_INSTANCE to import into a new
	 *         instance, any other value when canceled
	 */
	public int getCloseAction() {
		return closeAction;
	}

	/**
	 * @return the selected instance descriptions, in list order
	 */
	public List<IMCURmiIntanceDescription> getSelections() {
		List<IMCURmiIntanceDescription> selections = new ArrayList<>();
		// Indices come in ascending order, so the selections keep the list order.
		for (int i : list.getSelectedIndices())
		{
			selections.add(descriptions.get(i));
		}
		return selections;
	}
}
