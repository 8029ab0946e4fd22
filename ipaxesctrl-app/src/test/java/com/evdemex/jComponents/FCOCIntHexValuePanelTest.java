/*
 * Tests FCOCIntHexValuePanel, built with a label, a start value of 300 and the range 0 to 1000,
 * together with its hexadecimal text field and its spinner, and then the FCOCGridBagJPanel add
 * overloads. The hex field shows the value as space-separated byte pairs, for example 300 = 0x12C
 * shown as "01 2C". The field's document filters input, its InputVerifier moves an in-range entry
 * into the spinner and calls the change listener, and spinner changes rewrite the hex text. The
 * grid bag test reads the resulting GridBagConstraints straight from the layout.
 */
package com.evdemex.jComponents;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/**
 * The integer/hexadecimal value panel, its hexadecimal document and the grid bag panel.
 */
class FCOCIntHexValuePanelTest
{
	/**
	 * Searches only the panel's direct children and returns the first of that type, or null if
	 * none.
	 */
	private static <T> T child(FCOCGridBagJPanel Panel, Class<T> Type)
	{
		for (Component Child : Panel.getComponents())
			if (Type.isInstance(Child))
				return Type.cast(Child);
		return null;
	}

	@Test
	void hexEntryIsCheckedAgainstTheRangeAndFollowsTheSpinner() throws Exception
	{
		AtomicInteger nChanges = new AtomicInteger();
		// A one-element array lets the lambda on the event thread hand the new panel back to the
		// test thread.
		FCOCIntHexValuePanel[] aPanel = new FCOCIntHexValuePanel[1];
		SwingUtilities.invokeAndWait(() -> aPanel[0] = new FCOCIntHexValuePanel("Address", 300, 0, 1000, Evt -> nChanges.incrementAndGet()));
		FCOCIntHexValuePanel Panel = aPanel[0];
		JTextField Hex = child(Panel, JTextField.class);
		JSpinner Spinner = child(Panel, JSpinner.class);
		assertEquals("01 2C", Hex.getText());

		// The document takes hexadecimal digits only, uppercased
		Document HexDoc = Hex.getDocument();
		HexDoc.remove(0, HexDoc.getLength());
		// "3g" holds an invalid digit, so the whole insert is refused and the field stays empty.
		HexDoc.insertString(0, "3g", null);
		assertEquals("", Hex.getText());
		HexDoc.insertString(0, "3e8", null);
		assertEquals("3E8", Hex.getText());
		// "3E8" plus six more digits would need more than eight hex digits, so the insert is
		// refused.
		HexDoc.insertString(3, " 45 67 89", null);
		assertEquals("3E8", Hex.getText(), "an int takes four bytes at most");

		// In range: the spinner takes it; out of range: refused, the value stays
		assertTrue(Hex.getInputVerifier().verify(Hex));
		assertEquals(1000, Panel.getValue());
		assertTrue(nChanges.get() > 0);
		Hex.setText("3E9");
		// 0x3E9 is 1001, one above the maximum, so it is refused and the value stays 1000.
		assertFalse(Hex.getInputVerifier().verify(Hex));
		assertEquals(1000, Panel.getValue());
		Hex.setText("");
		assertFalse(Hex.getInputVerifier().verify(Hex), "an empty field is refused");
		assertEquals(1000, Panel.getValue());

		// The spinner updates the hexadecimal text
		SwingUtilities.invokeAndWait(() -> Spinner.setValue(255));
		// 255 fits in one byte, so no leading zero pair is added; 1500 = 0x5DC below is padded to
		// "05 DC".
		assertEquals("FF", Hex.getText());
		assertEquals("255 (0xFF)", Panel.toString());
		assertThrows(IllegalArgumentException.class, () -> Panel.setValue(1001));
		// Raising the maximum first is what lets 1500 be set without the exception seen for 1001.
		Panel.setMaxValue(2000);
		Panel.setValue(1500);
		assertEquals("05 DC", Hex.getText());
	}

	@Test
	void gridBagPanelPlacesAndWeighsItsComponents()
	{
		// The last constructor argument is expected to become the right inset of each added
		// component.
		FCOCGridBagJPanel Panel = new FCOCGridBagJPanel(1, 2, 3, 4);
		JLabel Single = new JLabel(), Spanning = new JLabel(), Filled = new JLabel();
		Panel.add(Single, 2, 3);
		// The weightx of 20 passed here is expected to be replaced by 0 because the component
		// spans three columns.
		Panel.add(Spanning, 0, 1, 3, 1, 20, 30);
		Panel.add(Filled, 1, 0, 1, 1, 5, 6, GridBagConstraints.BOTH, GridBagConstraints.NORTH);
		GridBagLayout Layout = (GridBagLayout) Panel.getLayout();

		GridBagConstraints Const = Layout.getConstraints(Single);
		assertEquals(2, Const.gridx);
		assertEquals(3, Const.gridy);
		assertEquals(10, Const.weightx);
		assertEquals(GridBagConstraints.HORIZONTAL, Const.fill);
		assertEquals(GridBagConstraints.WEST, Const.anchor);
		assertEquals(4, Const.insets.right);

		Const = Layout.getConstraints(Spanning);
		assertEquals(3, Const.gridwidth);
		assertEquals(0, Const.weightx, "a spanning component takes no extra width");
		assertEquals(30, Const.weighty);

		Const = Layout.getConstraints(Filled);
		assertEquals(GridBagConstraints.BOTH, Const.fill);
		assertEquals(GridBagConstraints.NORTH, Const.anchor);
		assertEquals(5, Const.weightx);
	}
}
