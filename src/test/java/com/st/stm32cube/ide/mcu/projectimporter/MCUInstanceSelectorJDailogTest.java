package com.st.stm32cube.ide.mcu.projectimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.Test;

/**
 * Shows the selector dialog and closes it through each of its buttons; needs a display.
 */
public class MCUInstanceSelectorJDailogTest {

	/**
	 * One-method lambdas with identity equality, so they stay two distinct map keys.
	 */
	private final IMCURmiIntanceDescription first = () -> "first";

	private final IMCURmiIntanceDescription second = () -> "second";

	/**
	 * @return the first component of the given class, and with the given text when one is given
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents())
		{
			// The text is read only through AbstractButton, so passing text with a type that is
			// not a button throws ClassCastException.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
			{
				return type.cast(component);
			}
			// Depth-first search into nested panels. The first match wins.
			T found = component instanceof Container ? find((Container) component, type, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Shows a dialog listing both descriptions, selects the given row (none if negative) and presses
	 * the given button.
	 *
	 * @return the dialog, once closed
	 */
	private MCUInstanceSelectorJDailog close(int row, String button) {
		// LinkedHashMap keeps first then second, so row 1 is second.
		Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> instances = new LinkedHashMap<>();
		instances.put(first, null);
		instances.put(second, null);
		MCUInstanceSelectorJDailog dialog = new MCUInstanceSelectorJDailog(instances, "/project/.cproject");
		assertFalse(find(dialog, AbstractButton.class, "Import").isEnabled());
		// setVisible(true) blocks until the dialog is disposed, so the selection and the click run
		// from windowOpened. Without this the test only ends at its timeout.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (row >= 0)
				{
					find(dialog, JList.class, null).setSelectedIndex(row);
				}
				find(dialog, AbstractButton.class, button).doClick();
			}
		});
		dialog.setVisible(true);
		return dialog;
	}

	@Test(timeout = 30000)
	public void closesWithTheChosenAction() {
		MCUInstanceSelectorJDailog dialog = close(1, "Import");
		assertEquals(MCUInstanceSelectorJDailog.IMPORT, dialog.getCloseAction());
		assertEquals(Arrays.asList(second), dialog.getSelections());
		assertEquals(MCUInstanceSelectorJDailog.NEW_INSTANCE, close(-1, "New instance").getCloseAction());
		int action = close(0, "Cancel").getCloseAction();
		// Cancel is checked as neither action, as the getCloseAction() contract promises, rather
		// than as 0.
		assertTrue(action != MCUInstanceSelectorJDailog.IMPORT && action != MCUInstanceSelectorJDailog.NEW_INSTANCE);
	}
}
