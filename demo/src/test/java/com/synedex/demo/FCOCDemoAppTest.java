/*
 * Drives the Swing demo window against a local device stub, reading its private components by
 * reflection and polling until the device's answers show up. The single test waits for the
 * connection data, pushes a new IP, mask and name through the Change buttons on the event thread,
 * checks the registers the stub received, then closes the window and waits for the disconnected
 * state. tearDown disposes the window before stopping the stub.
 */
package com.synedex.demo;

import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.stubs.FCOCDeviceStub;

import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The demo against the device stand-in (evdemex.demo.ip is 127.0.0.1 in the tests).
 */
class FCOCDemoAppTest
{
	private FCOCDeviceStub m_Device;
	private FCOCDemoApp m_App;

	@AfterEach
	void tearDown() throws Exception
	{
		if (m_App != null)
			SwingUtilities.invokeAndWait(() -> m_App.dispose());
		m_Device.stop();
	}

	/**
	 * Reads a private field of the app by name. The unchecked cast means a wrong type fails only
	 * where the caller uses the value.
	 */
	private <T> T field(String szName) throws Exception
	{
		Field Field = FCOCDemoApp.class.getDeclaredField(szName);
		Field.setAccessible(true);
		@SuppressWarnings("unchecked")
		T Value = (T) Field.get(m_App);
		return Value;
	}

	/**
	 * Polls every 20 ms for at most 10 seconds, then fails the test with the given description.
	 */
	private static void waitUntil(BooleanSupplier Condition, String szWhat) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 10000;
		while (!Condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("Timed out waiting for " + szWhat);
			Thread.sleep(20);
		}
	}

	private String text(String szLabel) throws Exception
	{
		return ((JLabel) field(szLabel)).getText();
	}

	@Test
	void showsTheDeviceChangesItsParametersAndDisconnectsOnClose() throws Exception
	{
		m_Device = new FCOCDeviceStub("127.0.0.1", FCOCDeviceStub.m_lTYPEIPAXESCTRL);
		m_Device.start();
		SwingUtilities.invokeAndWait(() -> m_App = new FCOCDemoApp());
		JTextField Name = field("m_NameText");

		// Com state, revision, MAC, IP, mask and name
		waitUntil(() -> Name.getText().equals("Axes desk"), "name");
		// Waits until the revision label no longer starts with a dash before its exact text is
		// checked.
		waitUntil(() -> !text0("m_VersionDispLabel").startsWith("-"), "revision");
		assertEquals("Com state : Connected", text("m_TCPComMessage"));
		assertEquals("3.4 - 1.2", text("m_VersionDispLabel"));
		assertEquals("00 1A 2B 3C 4D 5E ", text("m_MACValueLabel"));
		assertEquals(127, ((JSpinner) field("m_IP1Spinner")).getValue());
		assertEquals(1, ((JSpinner) field("m_IP4Spinner")).getValue());
		assertEquals(255, ((JSpinner) field("m_SNM1Spinner")).getValue());

		// The three Change buttons write their register
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JSpinner) field("m_IP4Spinner")).setValue(77);
				((JSpinner) field("m_SNM2Spinner")).setValue(240);
				((JButton) field("m_ChgIPButton")).doClick();
				((JButton) field("m_ChgSNMButton")).doClick();
				Name.setText("");
				// Inserted through the document, so any length limit on it applies. The assertion
				// below expects the 22-character text to be refused entirely, leaving the field
				// empty.
				Name.getDocument().insertString(0, "A name of twenty chars", null);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertEquals("", Name.getText(), "more than 16 characters refused");
		SwingUtilities.invokeAndWait(() -> {
			Name.setText("Demo bench");
			try
			{
				((JButton) field("m_ChgNameButton")).doClick();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Only the name write is awaited. The IP and mask registers are checked directly
		// afterwards, so those writes are expected to have landed by then.
		waitUntil(() -> m_Device.getWrites().contains(FCOCDeviceStub.nREG_NAME), "name written");
		assertArrayEquals(new byte[] {127, 0, 0, 77}, m_Device.getRegister(FCOCDeviceStub.nREG_IP));
		assertArrayEquals(new byte[] {(byte) 255, (byte) 240, 0, 0}, m_Device.getRegister(FCOCDeviceStub.nREG_MASK));
		// The register bytes are decoded as ASCII and trimmed, so padding around the name does not
		// affect the comparison.
		assertEquals("Demo bench", new String(m_Device.getRegister(FCOCDeviceStub.nREG_NAME), StandardCharsets.US_ASCII).trim());

		// Closing the window disconnects
		SwingUtilities.invokeAndWait(() -> m_App.dispatchEvent(new WindowEvent(m_App, WindowEvent.WINDOW_CLOSING)));
		// Checked right after the close event, so the close handling must clear the device
		// reference on the event thread itself.
		assertNull(field("m_SyneDexDevice"));
		// The device's thread ends and reports the disconnection
		waitUntil(() -> text0("m_TCPComMessage").equals("Com state : Disconnected"), "device disconnected");
	}

	/**
	 * Wraps text for use inside lambdas, which cannot throw checked exceptions.
	 */
	private String text0(String szLabel)
	{
		try
		{
			return text(szLabel);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
