package com.synedex.ipaxesctrlApp;

import static com.synedex.ipaxesctrlApp.FCOCAppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.stubs.FCOCDeviceStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The application connected to the device stand-in.
 */
class FCOCIPAxesCtrlAppDeviceTest
{
	private FCOCDeviceStub m_Device;
	private FCOCIPAxesCtrlApp m_App;

	@AfterEach
	void tearDown()
	{
		// Either may still be null when a test failed before creating it.
		if (m_Device != null)
			m_Device.stop();
		if (m_App != null)
			onEDT(() -> {
				// The application's device object is deleted before the window is disposed; it is
				// null when no connection is open, as after a refused type or a closed connection.
				com.evdemex.devices.FCOCDevice Device = field(m_App, "m_FModIPAXESCTRL");
				if (Device != null)
					Device.delete();
				m_App.dispose();
				return null;
			});
	}

	/** Starts the stand-in and the application, connects and waits for the identification */
	private void startConnected() throws Exception
	{
		// Default ports 8010/7010 and 8030/7030 with type 0x40000, the type the application
		// accepts.
		m_Device = new FCOCDeviceStub("127.0.0.1", FCOCDeviceStub.m_lTYPEIPAXESCTRL);
		m_Device.start();
		m_App = startApp();
		connect(m_App);
		// Tab 0 is enabled only after identification; the wait allows up to 10 s for connecting
		// and reading the device.
		waitFor(() -> tabs().getComponentAt(0).isEnabled(), 10000, "tabs enabled");
	}

	private JTabbedPane tabs()
	{
		return field(m_App, "m_TabPanel");
	}

	private void selectTab(int nIndex) throws Exception
	{
		onEDT(() -> { tabs().setSelectedIndex(nIndex); return null; });
	}

	private String tabText(int nIndex)
	{
		return onEDT(() -> textOf(tabs().getComponentAt(nIndex)));
	}

	private void click(String szButtonField)
	{
		onEDT(() -> { ((javax.swing.JButton) field(m_App, szButtonField)).doClick(); return null; });
	}

	/** Clicks a button whose handler opens a modal dialog */
	private void clickLater(String szButtonField)
	{
		// invokeLater rather than onEDT: the handler blocks in its modal dialog, so waiting for it
		// would hang until the dialog closes, and the test has to answer that dialog itself.
		javax.swing.SwingUtilities.invokeLater(() -> ((javax.swing.JButton) field(m_App, szButtonField)).doClick());
	}

	private void setText(String szField, String szText)
	{
		onEDT(() -> { ((JTextField) field(m_App, szField)).setText(szText); return null; });
	}

	/** Waits until SaveUser was called after the given register was written */
	private void waitSaved(int nAddress) throws Exception
	{
		// Example: writes [0x25, 0x03] pass, since SaveUser comes after the register; [0x03, 0x25]
		// keep waiting.
		waitFor(() -> {
			java.util.List<Integer> aWrites = m_Device.getWrites();
			return aWrites.contains(nAddress) && aWrites.lastIndexOf(FCOCDeviceStub.nREG_SAVEUSER) > aWrites.indexOf(nAddress);
		}, 5000, "register 0x" + Integer.toHexString(nAddress) + " saved");
	}

	@Test
	void connectIdentifiesTheDeviceAndEnablesTheTabs() throws Exception
	{
		startConnected();
		assertEquals("TCP com state : Connected", onEDT(() -> ((JLabel) field(m_App, "m_TCPComMessage")).getText()));
		// The stub's VERSION register {1, 2, 3, 4} is expected as 1.2/3.4.
		assertEquals("1.2/3.4", onEDT(() -> ((JLabel) field(m_App, "m_InfoPanVersionDispLabel")).getText()));
		for (int i = 0; i < 5; i++)
		{
			int nTab = i;
			assertTrue(onEDT(() -> tabs().getComponentAt(nTab).isEnabled()));
		}
	}

	@Test
	void anotherDeviceTypeIsRefusedAndDisconnected() throws Exception
	{
		// 0x30005 differs from the FMod-IPAXESCTRL type 0x40000, so identification refuses this
		// device.
		m_Device = new FCOCDeviceStub("127.0.0.1", 0x30005L);
		m_Device.start();
		m_App = startApp();
		connect(m_App);
		clickDialogButton(waitForDialog("The selected device is not a FMod-IPAXESCTRL !"), "OK");
		// The device field goes back to null once the application drops the connection.
		waitFor(() -> field(m_App, "m_FModIPAXESCTRL") == null, 5000, "disconnection");
		assertFalse(onEDT(() -> tabs().getComponentAt(0).isEnabled()));
	}

	@Test
	void currentStateTabShowsVoltageModeContrastAndAxes() throws Exception
	{
		startConnected();
		// Axis 1's last ratio in the stub is 1 + 5/10 = 1.5, so seeing it means the axis registers
		// have been read.
		waitFor(() -> tabText(0).contains("1.5"), 5000, "axis ratios");
		String szText = tabText(0);
		for (String szExpected : new String[] {"12.3 V", "79%", "00 1A 2B 00 00 02", "127.0.0.13", "3.0", "3.5"})
			assertTrue(szText.contains(szExpected), szExpected + " in " + szText);
		assertEquals("1", onEDT(() -> ((JLabel) field(m_App, "m_InfoPanModeDispLabel")).getText()));
		// Each axis shows its ratios in the rows of their names, as axis 1 does
		int nRowY = onEDT(() -> ((JLabel) field(m_App, "m_InfoPanAxis1FloatPLS1DispLabel")).getY());
		for (String szAxis : new String[] {"2", "3"})
			assertEquals(nRowY, (int) onEDT(() -> ((JLabel) field(m_App, "m_InfoPanAxis" + szAxis + "FloatPLS1DispLabel")).getY()), "axis " + szAxis);
		// The event bar counts the periodic voltage replies
		JProgressBar EventBar = field(m_App, "m_ReadCountBar");
		// The value is taken first so that any later change counts, whatever the bar started at.
		int nFirst = onEDT(() -> EventBar.getValue());
		waitFor(() -> EventBar.getValue() != nFirst, 5000, "event bar");
	}

	@Test
	void hidTabWritesContrastAtOnceThenTextsAndSaves() throws Exception
	{
		startConnected();
		selectTab(1);
		waitFor(() -> ((JTextField) field(m_App, "m_HIDPanLCDMode2TextField0")).getText().startsWith("Mode 2"), 5000, "LCD texts");

		JSlider Contrast = field(m_App, "m_HIDPanLCDContrastScrollB");
		// Moving the slider writes register 0x22 at once (50 is expected as 128), but it calls no
		// SaveUser, so the tab reads Not saved until Send.
		onEDT(() -> { Contrast.setValue(50); return null; });
		waitFor(() -> m_Device.getRegister(0x22)[0] == (byte) 128, 5000, "contrast written");
		assertTrue(tabText(1).contains("Not saved"));
		assertFalse(m_Device.getWrites().contains(FCOCDeviceStub.nREG_SAVEUSER));

		setText("m_HIDPanLCDMode3TextField1", "Hello");
		click("m_HIDPanSendButton");
		waitSaved(0x25);
		// Line 1 of mode 3 is bytes 20..39 of the text; the register goes reversed on the wire
		byte[] acText = FCOCDeviceStub.reversed(m_Device.getSavedRegister(0x25));
		// %-20s pads Hello with spaces to the 20-character line width the register holds.
		assertEquals(String.format("%-20s", "Hello"), new String(acText, 20, 20, StandardCharsets.US_ASCII));
		// The earlier contrast write is in the saved copy too, because SaveUser copies the whole
		// memory.
		assertEquals((byte) 128, m_Device.getSavedRegister(0x22)[0]);
		assertTrue(tabText(1).contains("Saved"));
	}

	@Test
	void axisTabWritesAddressesAndRatiosAndStopsOnAnUnfinishedNumber() throws Exception
	{
		startConnected();
		selectTab(2);
		waitFor(() -> ((JTextField) field(m_App, "m_AxesPanAxis3FloatHID3DispTF")).getText().length() > 0, 5000, "axis ratios");

		setText("m_AxesPanAxis2FloatHID1DispTF", "-2.5");
		click("m_AxesPanSendButton");
		// 0x43 is axis 2's base 0x40 plus 3, its second ratio register; the value is the float's
		// IEEE bits in big-endian order.
		waitSaved(0x43);
		assertArrayEquals(FCOCDeviceStub.be(Float.floatToIntBits(-2.5f), 4), m_Device.getSavedRegister(0x43));

		// An unfinished number ends the handler before SaveUser
		int nWrites = m_Device.getWrites().size();
		// The write count taken just before limits the final check to writes made by this second
		// Send.
		setText("m_AxesPanAxis3FloatPLS2DispTF", "");
		click("m_AxesPanSendButton");
		// 0x53 is axis 3's matching register; the following second leaves time for any SaveUser to
		// arrive before the check.
		waitFor(() -> m_Device.getWrites().contains(0x53), 5000, "axis 3 writes");
		Thread.sleep(1000);
		assertFalse(m_Device.getWrites().subList(nWrites, m_Device.getWrites().size()).contains(FCOCDeviceStub.nREG_SAVEUSER));
	}

	@Test
	void keyboardTabWritesTheSixteenFunctions() throws Exception
	{
		startConnected();
		selectTab(3);
		JComboBox<?> KeyP = field(m_App, "m_KeyBPanL3C3Choice");
		// The stub seeds key i with function i + 1, so key 15, the P key in row 3 column 3, starts
		// at index 16.
		waitFor(() -> KeyP.getSelectedIndex() == 16, 5000, "key functions");
		onEDT(() -> { KeyP.setSelectedIndex(53); return null; });
		click("m_KeyBPanSendButton");
		waitSaved(0x26);
		// Key 15 (P) is the first byte on the wire
		assertEquals(53, m_Device.getSavedRegister(0x26)[0]);
		// Byte 1 is key 14, which keeps its seeded function 15.
		assertEquals(15, m_Device.getSavedRegister(0x26)[1]);
	}

	@Test
	void otherTabWritesCommunicationParameters() throws Exception
	{
		startConnected();
		selectTab(4);
		waitFor(() -> ((JTextField) field(m_App, "m_ParaPanNameText")).getText().equals("Axes desk"), 5000, "name");
		// The tab also shows the MAC register and, once polled, the voltage.
		assertTrue(tabText(4).contains("00 1A 2B 3C 4D 5E"));
		waitFor(() -> tabText(4).contains("12.3 V"), 5000, "voltage");

		// Exactly 16 characters, the size of the NAME register.
		setText("m_ParaPanNameText", "Bench 16 chars!!");
		onEDT(() -> { ((javax.swing.JSpinner) field(m_App, "m_ParaPanTimeoutSpinner")).setValue(200); return null; });
		onEDT(() -> { ((javax.swing.JSpinner) field(m_App, "m_ParaPanSNM2Spinner")).setValue(255); return null; });
		click("m_ParaPanChgCommButton");
		// Waiting on TCPTIMEOUT needs a SaveUser after it, so the name and mask written in the
		// same Send are in the saved copy as well.
		waitSaved(FCOCDeviceStub.nREG_TCPTIMEOUT);
		assertEquals("Bench 16 chars!!", new String(m_Device.getSavedRegister(FCOCDeviceStub.nREG_NAME), StandardCharsets.US_ASCII));
		assertEquals((byte) 200, m_Device.getSavedRegister(FCOCDeviceStub.nREG_TCPTIMEOUT)[0]);
		assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 0, 0}, m_Device.getSavedRegister(FCOCDeviceStub.nREG_MASK));
		assertArrayEquals(new byte[] {127, 0, 0, 1}, m_Device.getSavedRegister(FCOCDeviceStub.nREG_IP));
	}

	@Test
	void restoreFactorySettingsYesRestoresAndDisconnectsNoDoesNothing() throws Exception
	{
		startConnected();
		selectTab(4);
		clickLater("m_ParaPanRestoreFactButton");
		clickDialogButton(waitForDialog("Restore all factory parameters ?"), "No");
		Thread.sleep(1000);
		// No must write nothing; the second of sleep lets any RESTOREFACTORY write arrive before
		// the check.
		assertFalse(m_Device.getWrites().contains(FCOCDeviceStub.nREG_RESTOREFACTORY));

		// Only the stub's memory changes, so a saved "Axes desk" can only come from the factory
		// values.
		m_Device.setRegister(FCOCDeviceStub.nREG_NAME, FCOCDeviceStub.text("Changed", 16));
		clickLater("m_ParaPanRestoreFactButton");
		clickDialogButton(waitForDialog("Restore all factory parameters ?"), "Yes");
		waitFor(() -> field(m_App, "m_FModIPAXESCTRL") == null, 10000, "disconnection");
		waitFor(() -> {
			java.util.List<Integer> aWrites = m_Device.getWrites();
			int nRestore = aWrites.indexOf(FCOCDeviceStub.nREG_RESTOREFACTORY);
			// The restore has to come before the last SaveUser for the factory values to reach the
			// saved copy.
			return nRestore >= 0 && nRestore < aWrites.lastIndexOf(FCOCDeviceStub.nREG_SAVEUSER);
		}, 5000, "factory settings restored and saved");
		// trim drops the zero padding of the 16-byte name, since String.trim removes characters up
		// to the space.
		assertEquals("Axes desk", new String(m_Device.getSavedRegister(FCOCDeviceStub.nREG_NAME), StandardCharsets.US_ASCII).trim());
	}

	@Test
	void closeConnectionDisconnectsAndDisablesTheTabs() throws Exception
	{
		startConnected();
		clickMenu(m_App, "Connection", "Close connection");
		waitFor(() -> !tabs().getComponentAt(0).isEnabled(), 5000, "tabs disabled");
		assertNull(field(m_App, "m_FModIPAXESCTRL"));
	}

	@Test
	void communicationLogFileReceivesTheFrames() throws Exception
	{
		// Deleted first so that the file existing afterwards proves this run wrote it.
		Path LogFile = Paths.get(System.getProperty("user.home"), "Desktop", "FCOCIPDeviceLog.txt");
		Files.deleteIfExists(LogFile);
		startConnected();
		clickMenu(m_App, "Help", "Enabled communication log file");
		try
		{
			waitFor(() -> Files.exists(LogFile), 5000, "log file");
			waitFor(() -> read(LogFile).contains("Receive read packet answer"), 5000, "answer frames in the log");
		}
		finally
		{
			// The menu item toggles logging; the finally block switches it back off even when a
			// wait fails.
			clickMenu(m_App, "Help", "Enabled communication log file");
		}
		assertTrue(read(LogFile).contains("Send read packet (ID="));
	}

	private static String read(Path File)
	{
		try
		{
			// An unreadable file yields the empty string, so waitFor keeps polling instead of
			// failing.
			return Files.readString(File, StandardCharsets.ISO_8859_1);
		}
		catch (java.io.IOException e)
		{
			return "";
		}
	}
}
