/*
 * Runs an FCOCRAPDevice against the stub's FRAP ports over TCP and UDP. It covers reads, writes
 * and calls, registers the stub refuses, several writes sent in one frame, a routed sub-device,
 * another device on the link, a broadcast read, and writes that are still sent when delete is
 * called. open() declares the registers and waits for CONNECTED.
 */
package com.evdemex.devices;

import static com.evdemex.devices.FCOCDeviceEventRecorder.waitUntil;
import static com.evdemex.devices.FCOCRegisterBase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdemex.stubs.FCOCDeviceStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * FCOCRAPDevice against the device stand-in's FRAP side (device 0x55, another device 0x56
 * on its link, a sub-device 0x10 behind its interface 1).
 */
class FCOCRAPDeviceTest
{
	private FCOCDeviceStub m_Stub;
	private FCOCRAPDevice m_Device;
	private final FCOCDeviceEventRecorder m_Events = new FCOCDeviceEventRecorder();

	@BeforeEach
	void setUp() throws Exception
	{
		m_Stub = new FCOCDeviceStub("127.0.0.1", 0, 0, 0x40000L);
		m_Stub.start();
	}

	@AfterEach
	void tearDown()
	{
		if (m_Device != null)
			m_Device.delete();
		m_Stub.stop();
	}

	private void open(FCOIPort Port) throws Exception
	{
		// The stub's own FRAP address is the remote address here. Broadcasting later changes it to
		// 0.
		m_Device = new FCOCRAPDevice(16, 128, 100, Port, 0x01, FCOCDeviceStub.m_nFRAPADDRESS, false, -1);
		m_Device.addDeviceListener(m_Events);
		m_Device.addRegister("Type", 0x00, 4, nAT_R, nDT_UINT, false);
		m_Device.addRegister("Version", 0x01, 4, nAT_R, nDT_ARRAY, false);
		m_Device.addRegister("Name", 0x15, 16, nAT_RW, nDT_TEXT, false);
		m_Device.addRegister("TCPTimeout", 0x14, 1, nAT_RW, nDT_UINT, false);
		m_Device.addRegister("SaveUser", 0x03, 0, nAT_FCT, nDT_INT, false);
		// The stub refuses accesses to 0x7E, so Missing is used to get refusal events.
		m_Device.addRegister("Missing", 0x7E, 2, nAT_RW, nDT_UINT, false);
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.CONNECTED), "CONNECTED");
	}

	private boolean refused(String szName)
	{
		// A refused access is reported as a data event of type INVALIDREGACCESS for that register.
		return m_Events.m_aData.stream().anyMatch(aEvent -> szName.equals(aEvent[0]) && aEvent[2] == FCOEDataEventType.INVALIDREGACCESS);
	}

	@Test
	void tcpReadsWritesCallsAndReportsRefusedAccesses() throws Exception
	{
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getFRAPTCPPort()));
		m_Device.getValue("Type");
		m_Device.getValue("Version");
		m_Device.getValue("Name");
		waitUntil(() -> m_Events.last("Name") != null, "values");
		// Type equals the value the stub was built with in setUp.
		assertEquals(0x40000L, m_Events.last("Type"));
		assertArrayEquals(new Byte[] {4, 3, 2, 1}, (Byte[]) m_Events.last("Version"));
		assertEquals("Axes desk", m_Events.last("Name"));

		m_Device.setValue("TCPTimeout", 90L);
		m_Device.call("SaveUser");
		waitUntil(() -> m_Stub.getWrites().contains(FCOCDeviceStub.nREG_SAVEUSER), "function call");
		// After the SaveUser call, the stub's saved copy holds the 90 written just before it.
		assertEquals(90, m_Stub.getSavedRegister(FCOCDeviceStub.nREG_TCPTIMEOUT)[0]);

		m_Device.getValue("Missing");
		m_Device.setValue("Missing", 1L);
		// One refusal is expected for the read and one for the write.
		waitUntil(() -> m_Events.m_aData.stream().filter(aEvent -> "Missing".equals(aEvent[0])).count() == 2, "refusals");
		assertTrue(refused("Missing"));
		// A refusal must not be reported as a frame ID error.
		assertFalse(m_Events.m_aStates.contains(FCOEComState.FRAMEIDERROR));

		// Accepted writes, then a refused one, in one frame
		m_Device.setValue("Name", "Same frame");
		m_Device.setValue("TCPTimeout", 60L);
		m_Device.setValue("Missing", 2L);
		// The wait also ends on UNKNOWNERROR, so that case fails at the assert instead of waiting
		// out the full 10 s.
		waitUntil(() -> m_Events.m_aData.stream().filter(aEvent -> "Missing".equals(aEvent[0])).count() == 3
				|| m_Events.m_aStates.contains(FCOEComState.UNKNOWNERROR), "refusal after accepted writes");
		assertFalse(m_Events.m_aStates.contains(FCOEComState.UNKNOWNERROR));
		assertEquals(60, m_Stub.getRegister(FCOCDeviceStub.nREG_TCPTIMEOUT)[0]);
	}

	@Test
	void udpBroadcastSubDeviceAndOtherDevice() throws Exception
	{
		open(new FCOCPortUDP("127.0.0.1", m_Stub.getFRAPUDPPort()));
		FCOCDevice Node = m_Device.addSubDevice("Node", FCOCDeviceStub.m_nFRAPSUBADDRESS, 4, FCOCDeviceStub.m_nFRAPSUBINTERFACE);
		FCOCDevice Neighbour = m_Device.addOtherDevice("Neighbour", FCOCDeviceStub.m_nFRAPOTHERADDRESS, 4);
		Node.addRegister("NodeValue", 0x00, 2, nAT_RW, nDT_UINT, false);
		Neighbour.addRegister("NeighbourValue", 0x00, 2, nAT_R, nDT_UINT, false);

		Node.getValue("NodeValue");
		Neighbour.getValue("NeighbourValue");
		waitUntil(() -> m_Events.last("NodeValue") != null && m_Events.last("NeighbourValue") != null, "routed and other values");
		assertEquals(0x1210L, m_Events.last("NodeValue"));
		assertEquals(0x1256L, m_Events.last("NeighbourValue"));
		Node.setValue("NodeValue", 0x0102L);
		// 0x0102 is stored low byte first, so 0x02 ends up at index 0.
		waitUntil(() -> m_Stub.getFRAPRegister(0x110, 0x00)[0] == 0x02, "routed write");

		// Broadcast: no frame ID, answered since it reads
		m_Device.setNewRemoteAddress(0);
		m_Device.getValue("Name");
		waitUntil(() -> m_Events.last("Name") != null, "broadcast read");
		assertEquals("Axes desk", m_Events.last("Name"));
	}

	@Test
	void deleteSendsTheQueuedWritesFirst() throws Exception
	{
		open(new FCOCPortTCP("127.0.0.1", m_Stub.getFRAPTCPPort()));
		m_Device.setValue("Name", "Before delete");
		m_Device.delete();
		// The register bytes are trimmed before the text is compared.
		waitUntil(() -> new String(m_Stub.getRegister(FCOCDeviceStub.nREG_NAME)).trim().equals("Before delete"), "queued write sent");
	}
}
