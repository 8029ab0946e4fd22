/*
 * Drives an IP device against an FCOCDeviceStub over TCP and over UDP. setUp gives the stub one
 * register per data type, and open() declares the matching registers on the device and waits for
 * CONNECTED before any request. The tests then check decoded values, encoded writes, access-type
 * errors, autoread suspension and the com states reported on timeouts, lost connections and
 * reconnection. tearDown deletes the device before stopping the stub.
 */
package com.evdemex.devices;

import static com.evdemex.devices.FCOCDeviceEventRecorder.waitUntil;
import static com.evdemex.devices.FCOCRegisterBase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.stubs.FCOCDeviceStub;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * FCOCIPDevice over TCP and UDP against the device stand-in.
 */
class FCOCIPDeviceTest
{
	private FCOCDeviceStub m_Stub;
	private FCOCIPDevice m_Device;
	private final FCOCDeviceEventRecorder m_Events = new FCOCDeviceEventRecorder();

	@BeforeEach
	void setUp() throws Exception
	{
		// The tests get the ports from getTCPPort and getUDPPort instead of fixing them here.
		m_Stub = new FCOCDeviceStub("127.0.0.1", 0, 0, 0x40000L);
		// The Int and UInt registers hold the same two bytes, so one byte pair is checked once as
		// signed and once as unsigned.
		m_Stub.addRegister(0x60, 2, new byte[] {(byte) 0xFF, (byte) 0xFE});		// INT
		m_Stub.addRegister(0x61, 2, new byte[] {(byte) 0xFF, (byte) 0xFE});		// UINT
		m_Stub.addRegister(0x62, 2, new byte[] {0x01, (byte) 0x80});				// BIN
		m_Stub.addRegister(0x63, 1, new byte[] {(byte) 128});						// PERCENT
		m_Stub.addRegister(0x64, 8, FCOCDeviceStub.text("Text", 8));				// TEXT
		m_Stub.addRegister(0x65, 3, new byte[] {1, 2, 3});							// ARRAY
		m_Stub.addRegister(0x66, 2, new byte[] {0x01, (byte) 0x80});				// FIXEDP 50/50
		m_Stub.addRegister(0x67, 4, new byte[] {0x02, (byte) 0x80, 0, 0});			// FIXEDP 25/75
		m_Stub.addRegister(0x68, 4, new byte[] {0, 0, 0x01, 0x40});				// FIXEDP 75/25
		// A function register has no content, so it is given size 0 and null data.
		m_Stub.addRegister(0x69, 0, null);											// Function
		m_Stub.addRegister(0x90, 2, new byte[] {0x12, 0x34});						// Above 0x7F
		m_Stub.start();
	}

	@AfterEach
	void tearDown()
	{
		if (m_Device != null)
			m_Device.delete();
		m_Stub.stop();
	}

	private void open(FCOIPort Port) throws InterruptedException
	{
		open(Port, 100);
	}

	private void open(FCOIPort Port, long lLoopTime) throws InterruptedException
	{
		m_Device = new FCOCIPDevice(Port, 16, 180, lLoopTime);
		m_Device.addDeviceListener(m_Events);
		m_Device.addRegister("Int", 0x60, 2, nAT_RW, nDT_INT, false);
		m_Device.addRegister("UInt", 0x61, 2, nAT_R, nDT_UINT, false);
		m_Device.addRegister("Bin", 0x62, 2, nAT_RW, nDT_BIN, false);
		m_Device.addRegister("Percent", 0x63, 1, nAT_RW, nDT_PERCENT, false);
		m_Device.addRegister("Text", 0x64, 8, nAT_RW, nDT_TEXT, false);
		m_Device.addRegister("Array", 0x65, 3, nAT_RW, nDT_ARRAY, false);
		m_Device.addRegister("Fixed50", 0x66, 2, nAT_RW, nDT_FIXEDP_50_50, false);
		m_Device.addRegister("Fixed25", 0x67, 4, nAT_R, nDT_FIXEDP_25_75, false);
		m_Device.addRegister("Fixed75", 0x68, 4, nAT_R, nDT_FIXEDP_75_25, false);
		m_Device.addRegister("Function", 0x69, 0, nAT_FCT, nDT_INT, false);
		m_Device.addRegister("High", 0x90, 2, nAT_R, nDT_UINT, false);
		// Requests are made only after the first CONNECTED event.
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.CONNECTED), "CONNECTED");
	}

	@Test
	void tcpReadsWritesAndCallsRegistersOfEachDataType() throws Exception
	{
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getTCPPort()));
		for (String szName : new String[] {"Int", "UInt", "Bin", "Percent", "Text", "Array", "Fixed50", "Fixed25", "Fixed75", "High"})
			m_Device.getValue(szName);
		// High is queued last in the FIFO request queue, so once its value arrives the earlier
		// reads are taken as answered.
		waitUntil(() -> m_Events.last("High") != null, "all values");

		// FF FE read big-endian is 0xFFFE. As signed that is -2, and the UInt line below reads it
		// as 65534.
		assertEquals(-2L, m_Events.last("Int"));
		assertEquals(65534L, m_Events.last("UInt"));
		BitSet Bits = (BitSet) m_Events.last("Bin");
		// 0x01 0x80 is 0x0180, which sets bits 8 and 7 only.
		assertTrue(Bits.get(8) && Bits.get(7));
		assertEquals(2, Bits.cardinality());
		// 128 out of 256 gives 50 percent. The write of 25.0 below is stored as 64 for the same
		// reason.
		assertEquals(50.0, m_Events.last("Percent"));
		assertEquals("Text", m_Events.last("Text"));
		// Array bytes come back in reverse order, and a written array is stored reversed as well.
		assertArrayEquals(new Byte[] {3, 2, 1}, (Byte[]) m_Events.last("Array"));
		// 0x0180 with 8 fraction bits is 1 + 128/256 = 1.5. For Fixed25, 0x02800000 / 2^24 = 2.5.
		// For Fixed75, 0x000140 / 256 = 320/256 = 1.25.
		assertEquals(1.5, m_Events.last("Fixed50"));
		assertEquals(2.5, m_Events.last("Fixed25"));
		assertEquals(1.25, m_Events.last("Fixed75"));
		assertEquals(0x1234L, m_Events.last("High"));

		m_Device.setValue("Int", -3L);
		// Ten characters go into an 8-byte register, so only ABCDEFGH is stored.
		m_Device.setValue("Text", "ABCDEFGHIJ");
		m_Device.setValue("Array", new Byte[] {7, 8, 9});
		m_Device.setValue("Percent", 25.0);
		m_Device.call("Function");
		// The call is queued after the four writes, so seeing it at the stub means the writes went
		// out before it.
		waitUntil(() -> m_Stub.getWrites().contains(0x69), "function call");
		// -3 is written big-endian as FF FD.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFD}, m_Stub.getRegister(0x60));
		assertArrayEquals(FCOCDeviceStub.text("ABCDEFGH", 8), m_Stub.getRegister(0x64));
		assertArrayEquals(new byte[] {9, 8, 7}, m_Stub.getRegister(0x65));
		assertArrayEquals(new byte[] {64}, m_Stub.getRegister(0x63));
		// UInt is read-only, and Function cannot be read.
		assertThrows(IllegalArgumentException.class, () -> m_Device.setValue("UInt", 1L));
		assertThrows(IllegalArgumentException.class, () -> m_Device.getValue("Function"));
		AtomicInteger nAddress = new AtomicInteger();
		assertTrue(m_Device.getRegisterAddress("High", nAddress));
		assertEquals(0x90, nAddress.get());

		// A write queued just before delete still goes out
		m_Device.setValue("Int", 5L);
		// delete waits up to about 2 s for the request queue to drain before it stops the thread.
		m_Device.delete();
		waitUntil(() -> m_Stub.getRegister(0x60)[1] == 5, "write queued before delete");
	}

	@Test
	void autoreadRepeatsUntilSuspended() throws Exception
	{
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getTCPPort()));
		m_Device.setAutoreadState("High", true);
		waitUntil(() -> m_Events.count("High") >= 3, "autoread");
		// While suspended, no new autoread requests are queued. The first pause lets a read
		// already queued finish, and the count must then stay the same.
		m_Device.setAutoreadSupended(true);
		Thread.sleep(300);
		long lCount = m_Events.count("High");
		Thread.sleep(500);
		assertEquals(lCount, m_Events.count("High"));
	}

	@Test
	void zeroLoopTimeRunsAtFullSpeedThroughTimeouts() throws Exception
	{
		// A loop time of 0 means the com thread does not sleep between loops.
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getTCPPort()), 0);
		m_Device.setAutoreadState("High", true);
		waitUntil(() -> m_Events.count("High") >= 3, "autoread");
		m_Stub.setAnswering(false);
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.TIMEOUT), "TIMEOUT");
		long lCount = m_Events.count("High");
		m_Stub.setAnswering(true);
		// More than lCount + 2 means at least three fresh values after answering resumes.
		waitUntil(() -> m_Events.count("High") > lCount + 2, "values after the timeout");
	}

	@Test
	void tcpComStatesOnTimeoutLossAndReconnection() throws Exception
	{
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getTCPPort()));
		m_Device.setAutoreadState("High", true);
		m_Stub.setAnswering(false);
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.TIMEOUT), "TIMEOUT");
		// Clearing the list makes sure the next CONNECTED is a new one, not the first connection.
		m_Events.m_aStates.clear();
		m_Stub.setAnswering(true);
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.CONNECTED), "CONNECTED again");

		m_Stub.dropConnections();
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.LOST), "LOST");
		// Comparing last indexes requires a CONNECTED that comes after the most recent LOST.
		int nLost = m_Events.m_aStates.lastIndexOf(FCOEComState.LOST);
		waitUntil(() -> m_Events.m_aStates.lastIndexOf(FCOEComState.CONNECTED) > nLost, "reconnection");
		long lCount = m_Events.count("High");
		waitUntil(() -> m_Events.count("High") > lCount + 2, "values after reconnection");
	}

	@Test
	void udpReadsWritesAndReconnectsAfterItsPortClosed() throws Exception
	{
		FCOCPortUDP Port = new FCOCPortUDP("127.0.0.1", m_Stub.getUDPPort());
		open(Port);
		m_Device.getValue("Text");
		waitUntil(() -> "Text".equals(m_Events.last("Text")), "value over UDP");
		m_Device.setValue("Array", new Byte[] {4, 5, 6});
		waitUntil(() -> m_Stub.getWrites().contains(0x65), "write over UDP");
		assertArrayEquals(new byte[] {6, 5, 4}, m_Stub.getRegister(0x65));

		// The port fails as on a socket error: the device loses it, opens it again and goes on
		m_Device.setAutoreadState("High", true);
		Port.close();
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.LOST), "LOST");
		int nLost = m_Events.m_aStates.lastIndexOf(FCOEComState.LOST);
		waitUntil(() -> m_Events.m_aStates.lastIndexOf(FCOEComState.CONNECTED) > nLost, "reconnection");
		long lCount = m_Events.count("High");
		waitUntil(() -> m_Events.count("High") > lCount + 2, "values after reconnection");
	}
}
