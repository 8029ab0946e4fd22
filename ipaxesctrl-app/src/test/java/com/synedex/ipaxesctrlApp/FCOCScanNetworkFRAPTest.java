/*
 * Opens the scan and easy IP change windows directly with FRAP allowed, against one FCOCDeviceStub
 * that answers on both the legacy and the FRAP ports. Each window lists the device once per
 * protocol; frapRow picks the FRAP row, whose order in the table is not fixed. Choosing a row or a
 * custom address calls m_Listener, which records the protocol flag, address, port and the two FRAP
 * addresses for the test to compare. tearDown turns ping answers back on, stops the stub and
 * disposes every window.
 */
package com.synedex.ipaxesctrlApp;

import static com.synedex.ipaxesctrlApp.FCOCAppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.appMisc.FCOCEasyIPChange;
import com.evdemex.appMisc.FCOCScanNetwork;
import com.evdemex.appMisc.FCOIScanNetwork;
import com.evdemex.stubs.FCOCDeviceStub;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scan windows with FRAP allowed list the stand-in's FRAP side and change its address.
 */
class FCOCScanNetworkFRAPTest
{
	private FCOCDeviceStub m_Device;
	/**
	 * A copy-on-write list, because the window's callback and the polling test thread may differ.
	 */
	private final List<List<Object>> m_aConnections = new CopyOnWriteArrayList<List<Object>>();
	private final FCOIScanNetwork m_Listener = (Window, isFRAP, szIPAddress, nPort, nLocal, nRemote) ->
			m_aConnections.add(Arrays.asList(isFRAP, szIPAddress, nPort, nLocal, nRemote));

	@BeforeEach
	void setUp() throws Exception
	{
		m_Device = new FCOCDeviceStub("127.0.0.1", FCOCDeviceStub.m_lTYPEIPAXESCTRL);
		m_Device.start();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Ping answers are turned back on first, so a failed test cannot leave them ignored.
		setPingAnswered(true);
		m_Device.stop();
		onEDT(() -> {
			for (java.awt.Window Win : java.awt.Window.getWindows())
				Win.dispose();
			return null;
		});
	}

	/** Waits for the legacy and the FRAP rows and returns the FRAP row's index */
	private static int frapRow(JTable Table) throws Exception
	{
		// Column 5 holds the protocol; the second row's entry filled in means both answers are in.
		waitFor(() -> Table.getRowCount() == 2 && Table.getValueAt(1, 5) != null, 5000, "two scan rows");
		return "FRAP".equals(Table.getValueAt(0, 5)) ? 0 : 1;
	}

	@Test
	void scanListsTheFRAPRowAndHandsItOn() throws Exception
	{
		FCOCScanNetwork Window = onEDT(() -> new FCOCScanNetwork(m_Listener, "Scan", true, true));
		onEDT(() -> { Window.start(0); return null; });
		JTable Table = field(Window, "m_ResultTable");
		int nRow = frapRow(Table);
		// The FRAP row shows the MAC reversed, since the stub serves FRAP values in little-endian
		// order.
		assertEquals("5E 4D 3C 2B 1A 00", ((String) Table.getValueAt(nRow, 0)).trim());
		assertEquals("127.0.0.1", Table.getValueAt(nRow, 1));
		assertEquals("FMod-IPAXESCTRL", Table.getValueAt(nRow, 2));
		assertEquals("HW:1.2/FW:3.4", Table.getValueAt(nRow, 3));
		assertEquals("Axes desk", Table.getValueAt(nRow, 4));

		onEDT(() -> { Table.setRowSelectionInterval(nRow, nRow); return null; });
		waitFor(() -> !m_aConnections.isEmpty(), 5000, "connection handed on");
		// FRAP port 8030, with FRAP addresses 0x01 and 0x00 handed to the listener.
		assertEquals(Arrays.asList(true, "127.0.0.1", 8030, 0x01, 0x00), m_aConnections.get(0));

		// Custom parameters with Legacy chosen: the legacy port, not the FRAP port spinner's
		onEDT(() -> {
			((JSpinner) field(Window, "m_IP0Spinner")).setValue(127);
			((JSpinner) field(Window, "m_IP1Spinner")).setValue(0);
			((JSpinner) field(Window, "m_IP2Spinner")).setValue(0);
			((JSpinner) field(Window, "m_IP3Spinner")).setValue(1);
			return null;
		});
		clickDialogButton(Window, "Connect");
		waitFor(() -> m_aConnections.size() > 1, 5000, "custom connection handed on");
		// Legacy is chosen, so port 8010; 0x55 is the stub's own FRAP address.
		assertEquals(Arrays.asList(false, "127.0.0.1", 8010, 0x01, 0x55), m_aConnections.get(1));
	}

	@Test
	void easyIPChangeMovesTheFRAPDevice() throws Exception
	{
		// The test is skipped where ping answers cannot be switched off.
		Assumptions.assumeTrue(Files.isWritable(m_ICMPECHOIGNORE), "needs 127.0.0.3 to ignore pings");
		FCOCEasyIPChange Window = onEDT(() -> new FCOCEasyIPChange(m_Listener, true, false));
		onEDT(() -> { Window.start(0); return null; });
		JTable Table = field(Window, "m_ResultTable");
		int nRow = frapRow(Table);
		onEDT(() -> { Table.setRowSelectionInterval(nRow, nRow); return null; });

		// With pings unanswered, the new address counts as free.
		setPingAnswered(false);
		onEDT(() -> {
			((JSpinner) field(Window, "m_NewIP0Spinner")).setValue(127);
			((JSpinner) field(Window, "m_NewIP1Spinner")).setValue(0);
			((JSpinner) field(Window, "m_NewIP2Spinner")).setValue(0);
			((JSpinner) field(Window, "m_NewIP3Spinner")).setValue(3);
			return null;
		});
		clickDialogButton(Window, "Set");
		waitFor(() -> !m_aConnections.isEmpty(), 5000, "connection to the new address");
		// 85 is 0x55, the device's FRAP address.
		assertEquals(Arrays.asList(true, "127.0.0.3", 8030, 0x01, 85), m_aConnections.get(0));
		// The stub moves to the new address on its own thread, so the test waits for it before
		// reading the IP register.
		waitFor(() -> "127.0.0.3".equals(m_Device.getBindAddress()), 5000, "device moved");
		assertArrayEquals(new byte[] {127, 0, 0, 3}, m_Device.getRegister(FCOCDeviceStub.nREG_IP));
	}
}
