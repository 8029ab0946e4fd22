package com.synedex.ipaxesctrlApp;

import static com.synedex.ipaxesctrlApp.FCOCAppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.appMisc.FCOCEasyIPChange;
import com.evdemex.appMisc.FCOCScanNetwork;
import com.evdemex.devices.FCOCDevice;
import com.evdemex.stubs.FCOCDeviceStub;

import java.io.File;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scan network and Change IP Address easily, with the broadcast address setting on
 * 127.0.0.1 where the device stand-in listens.
 */
class FCOCScanWindowsTest
{
	private FCOCDeviceStub m_Device;
	private FCOCIPAxesCtrlApp m_App;

	@BeforeEach
	void setUp() throws Exception
	{
		m_Device = new FCOCDeviceStub("127.0.0.1", FCOCDeviceStub.m_lTYPEIPAXESCTRL);
		m_Device.start();
		m_App = startApp();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Pings are restored and the connection deleted before every window, the application's
		// included, is disposed.
		setPingAnswered(true);
		m_Device.stop();
		onEDT(() -> {
			FCOCDevice Device = field(m_App, "m_FModIPAXESCTRL");
			if (Device != null)
				Device.delete();
			for (java.awt.Window Win : java.awt.Window.getWindows())
				Win.dispose();
			return null;
		});
	}

	private JTable openTable(String szMenuItem, String szWindowField) throws Exception
	{
		clickMenu(m_App, "Connection", szMenuItem);
		// The window field is null until the menu handler creates the window.
		FCOCScanNetwork Window = waitFor(() -> (FCOCScanNetwork) field(m_App, szWindowField), 5000, "window");
		JTable Table = field(Window, "m_ResultTable");
		waitFor(() -> Table.getRowCount() == 1 && Table.getValueAt(0, 1) != null, 5000, "scan answer");
		return Table;
	}

	private boolean isIdentified()
	{
		return ((JTabbedPane) field(m_App, "m_TabPanel")).getComponentAt(0).isEnabled();
	}

	@Test
	void scanListsTheDeviceAndConnectsToThePickedRowOrTypedAddress() throws Exception
	{
		JTable Table = openTable("Scan network...", "m_ScanWindow");
		// The legacy row shows the MAC in register order.
		assertEquals("00 1A 2B 3C 4D 5E", ((String) Table.getValueAt(0, 0)).trim());
		assertEquals("127.0.0.1", Table.getValueAt(0, 1));
		assertEquals("FMod-IPAXESCTRL", Table.getValueAt(0, 2));
		assertEquals("HW:1.2/FW:3.4", Table.getValueAt(0, 3));
		assertEquals("Axes desk", Table.getValueAt(0, 4));
		assertEquals("Legacy", Table.getValueAt(0, 5));

		onEDT(() -> { Table.setRowSelectionInterval(0, 0); return null; });
		// Selecting the row alone starts the connection.
		waitFor(this::isIdentified, 10000, "connection to the picked row");
		clickMenu(m_App, "Connection", "Close connection");
		waitFor(() -> !isIdentified(), 5000, "disconnection");

		// Custom parameters: a typed address that does not answer a ping asks first
		openTable("Scan network...", "m_ScanWindow");
		FCOCScanNetwork Window = field(m_App, "m_ScanWindow");
		onEDT(() -> { ((JSpinner) field(Window, "m_IP3Spinner")).setValue(1); return null; });
		// Checked only here, so the picked-row half still runs where pings cannot be switched off.
		Assumptions.assumeTrue(Files.isWritable(m_ICMPECHOIGNORE), "needs to make 127.0.0.1 ignore pings");
		setPingAnswered(false);
		clickDialogButton(Window, "Connect");
		// Cancel must leave the application unconnected; the half second lets any connection
		// attempt show first.
		clickDialogButton(waitForDialog("no answer to ping request"), "Cancel");
		Thread.sleep(500);
		assertNull(field(m_App, "m_FModIPAXESCTRL"));
		clickDialogButton(Window, "Connect");
		clickDialogButton(waitForDialog("no answer to ping request"), "Connect anyway");
		waitFor(this::isIdentified, 10000, "connection to the typed address");
	}

	@Test
	void easyIPChangeRefusesAUsedAddressAndMovesTheDeviceToAFreeOne() throws Exception
	{
		JTable Table = openTable("Change IP Address easily...", "m_EasyIPChangeWindow");
		FCOCScanNetwork Window = field(m_App, "m_EasyIPChangeWindow");
		JSpinner LastByte = field(Window, "m_NewIP3Spinner");
		// The address spinner stays disabled until a device row is chosen.
		assertFalse(onEDT(() -> LastByte.isEnabled()));
		onEDT(() -> { Table.setRowSelectionInterval(0, 0); return null; });
		assertTrue(onEDT(() -> LastByte.isEnabled()));

		onEDT(() -> { LastByte.setValue(1); return null; });
		clickDialogButton(Window, "Set");
		clickDialogButton(waitForDialog("This IP address is already used on the network."), "OK");
		assertEquals("127.0.0.1", m_Device.getBindAddress());

		Assumptions.assumeTrue(Files.isWritable(m_ICMPECHOIGNORE), "needs 127.0.0.2 to ignore pings");
		setPingAnswered(false);
		// The mask is zeroed so that the final check can only pass if the window wrote the mask.
		m_Device.setRegister(FCOCDeviceStub.nREG_MASK, new byte[4]);
		onEDT(() -> { LastByte.setValue(2); return null; });
		clickDialogButton(Window, "Set");
		waitFor(this::isIdentified, 10000, "connection to the new address");
		// The application follows the device to its new address.
		assertEquals("127.0.0.2", field(m_App, "m_szIPAddress"));
		assertEquals("127.0.0.2", m_Device.getBindAddress());
		assertArrayEquals(new byte[] {127, 0, 0, 2}, m_Device.getRegister(FCOCDeviceStub.nREG_IP));
		// The mask is the one of the local address, whatever entry its interface lists first
		InetAddress LocalHost = InetAddress.getLocalHost();
		for (InterfaceAddress ItfAddress : NetworkInterface.getByInetAddress(LocalHost).getInterfaceAddresses())
			if (ItfAddress.getAddress().equals(LocalHost))
				assertArrayEquals(ByteBuffer.allocate(4).putInt(-1 << (32 - ItfAddress.getNetworkPrefixLength())).array(),
						m_Device.getRegister(FCOCDeviceStub.nREG_MASK));
	}

	/** Opens the window, then exits with 0; an exception out of the constructor exits with 1 */
	public static void main(String[] args)
	{
		try
		{
			// Only RuntimeException is caught and turned into status 1; a normal return exits with
			// 0.
			new FCOCEasyIPChange((Window, isFRAP, szIPAddress, nPort, nLocal, nRemote) -> {});
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	@Test
	void easyIPChangeOpensWhenNoInterfaceHoldsTheHostAddress() throws Exception
	{
		// As on hosts whose name stands for 127.0.1.1
		Path Hosts = Files.createTempFile("hosts", ".txt");
		Files.writeString(Hosts, "127.0.1.1 " + InetAddress.getLocalHost().getHostName() + "\n");
		String szJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// jdk.net.hosts.file makes the child JVM resolve names from that file only.
		Process Window = new ProcessBuilder(szJava, "-cp", System.getProperty("java.class.path"),
				"-Djdk.net.hosts.file=" + Hosts, getClass().getName()).inheritIO().start();
		try
		{
			assertTrue(Window.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, Window.exitValue());
		}
		finally
		{
			// The child is killed even after a timeout, and the temporary hosts file is removed.
			Window.destroyForcibly();
			Files.delete(Hosts);
		}
	}
}
