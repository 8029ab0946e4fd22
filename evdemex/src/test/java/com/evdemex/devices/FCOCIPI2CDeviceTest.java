/*
 * Runs an I2C-capable IP device against the stub's two I2C slaves. It covers sub-device reads and
 * writes with their I2C result events, a queued write that outlives the deletion of its
 * sub-device, full and limited bus scans, and the interface info exchange. Each test starts from a
 * connected device, and tearDown deletes the device before stopping the stub.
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
 * I2C sub-devices, I2C bus scan and interface information through the device
 * stand-in (I2C slaves at 0x20 and 0x48).
 */
class FCOCIPI2CDeviceTest
{
	private FCOCDeviceStub m_Stub;
	private FCOCIPI2CDevice m_Device;
	private final FCOCDeviceEventRecorder m_Events = new FCOCDeviceEventRecorder();

	@BeforeEach
	void setUp() throws Exception
	{
		m_Stub = new FCOCDeviceStub("127.0.0.1", 0, 7010, 0x30005L);
		m_Stub.start();
		m_Device = new FCOCIPI2CDevice(new FCOCPortTCP("127.0.0.1", m_Stub.getTCPPort()), 16, 180, 100);
		m_Device.addDeviceListener(m_Events);
		waitUntil(() -> m_Events.m_aStates.contains(FCOEComState.CONNECTED), "CONNECTED");
	}

	@AfterEach
	void tearDown()
	{
		m_Device.delete();
		m_Stub.stop();
	}

	private boolean hasI2CEvent(String szName, int nResult)
	{
		// Objects.equals lets a null name match an error event that carries no name. The boxed
		// result is compared by value.
		return m_Events.m_aI2C.stream().anyMatch(aEvent -> java.util.Objects.equals(aEvent[0], szName) && aEvent[1].equals(nResult));
	}

	@Test
	void subDevicesReadWriteAndReportAcksAndErrors() throws Exception
	{
		// A plain device listener gets no I2C event, and the others still get theirs
		m_Device.addDeviceListener(new FCOIDeviceEvent() {
			public void comDevEvtOccured(FCOCDevice Source, FCOEComState State) {}
			public void dataDevEvtOccured(FCOCDevice Source, String szName, Object Data, FCOEDataEventType EventType, Object CallbackParameter) {}
			public void autoreadRegAddedToQueue(FCOCDevice Source, String szName, Object CallbackParameter) {}
		});
		FCOCIPI2CSubDevice Sensor = m_Device.addSubDevice("Sensor", 0x48, 4, 0);
		// No slave answers at 0x50, so Ghost is used to produce missing acknowledgements.
		FCOCIPI2CSubDevice Ghost = m_Device.addSubDevice("Ghost", 0x50, 4, 0);
		Sensor.addRegister("Temp", 0x00, 2, nAT_RW, nDT_UINT, false);
		Ghost.addRegister("Value", 0x00, 1, nAT_R, nDT_UINT, false);

		Sensor.getValue("Temp");
		waitUntil(() -> m_Events.last("Temp") != null, "I2C read");
		// The value comes from the stub's slave at 0x48.
		assertEquals(0x1980L, m_Events.last("Temp"));
		assertTrue(hasI2CEvent("Sensor", FCOIIPI2CDeviceEvent.nOK));

		Sensor.setValue("Temp", 0x0A0BL);
		// 0x0A0B is stored high byte first: 0x0A in slave byte 0 and 0x0B in byte 1.
		waitUntil(() -> m_Stub.getI2CSlave(0x48)[0] == 0x0A, "I2C write");
		assertEquals(0x0B, m_Stub.getI2CSlave(0x48)[1]);

		Ghost.getValue("Value");
		waitUntil(() -> hasI2CEvent("Ghost", FCOIIPI2CDeviceEvent.nBADACK), "no ACK from an absent address");
		// A missing ACK gives only the I2C event, and no data value for the register.
		assertNull(m_Events.last("Value"));

		// An error answer ends the request it answers; the next answer belongs to the next request
		m_Events.m_aI2C.clear();
		// The stub answers the next I2C request with an error, which is reported as nTIMEOUT with
		// no sub-device name.
		m_Stub.setNextI2CError(2);
		Ghost.getValue("Value");
		waitUntil(() -> hasI2CEvent(null, FCOIIPI2CDeviceEvent.nTIMEOUT), "I2C error");
		Sensor.getValue("Temp");
		waitUntil(() -> m_Events.m_aI2C.size() > 1, "next I2C answer");
		assertTrue(hasI2CEvent("Sensor", FCOIIPI2CDeviceEvent.nOK), m_Events.m_aI2C.toString());
		// Ghost's request was consumed by the error answer, so it must not reappear later as a
		// BADACK.
		assertFalse(hasI2CEvent("Ghost", FCOIIPI2CDeviceEvent.nBADACK));
	}

	@Test
	void deletingASubDeviceStillSendsItsQueuedWrite() throws Exception
	{
		FCOCIPI2CSubDevice Port = m_Device.addSubDevice("Port", 0x20, 4, 0);
		Port.addRegister("Output", 0x10, 1, nAT_W, nDT_UINT, false);
		Port.setValue("Output", 0x5AL);
		Port.delete();
		m_Device.removeSubDevice("Port");
		// The device's delete waits for the request queue to drain, so the write queued through
		// the sub-device still reaches slave 0x20.
		m_Device.delete();
		// The communication thread sends its last packet, then ends
		waitUntil(() -> m_Stub.getI2CSlave(0x20)[0x10] == 0x5A, "queued write sent");
	}

	@Test
	void scanI2CbusFindsThePresentAddresses() throws Exception
	{
		m_Device.scanI2Cbus(m_Events);
		waitUntil(() -> m_Events.m_anI2CFound != null, "scan answer");
		// A full scan reports the present addresses in ascending order.
		assertArrayEquals(new int[] {0x20, 0x48}, m_Events.m_anI2CFound);

		// Resetting the field lets the wait below see only the new answer.
		m_Events.m_anI2CFound = null;
		m_Device.scanI2Cbus(m_Events, new int[] {0x48, 0x50});
		waitUntil(() -> m_Events.m_anI2CFound != null, "limited scan answer");
		// Of the two addresses asked, only 0x48 has a slave.
		assertArrayEquals(new int[] {0x48}, m_Events.m_anI2CFound);
	}

	@Test
	void interfaceInfoDescribesTheDeviceInterfaces() throws Exception
	{
		// The info array is empty until an answer has been parsed, so the index is -1.
		assertEquals(-1, m_Device.getThisInterfaceInfo());
		// With creation allowed on a device that has no FlashPointer, the six transfer registers
		// are made here and removed once the answer has been parsed.
		assertTrue(m_Device.askGetInterfaceInfo(true, "asker"));
		waitUntil(() -> m_Events.m_aInfo != null, "interface info");

		FCOCInterfaceInfo IP = m_Events.m_aInfo[0];
		assertEquals(FCOCInterfaceInfo.FCOEInterfaceType.IP, IP.m_eInterfaceType);
		assertTrue(IP.m_isTheInterfaceToCommunicate && IP.m_isRoutable && !IP.m_isFrap);
		assertEquals(1, IP.m_unAdd);
		assertEquals(180, IP.m_nMaxPacketSize);
		FCOCInterfaceInfo I2C = m_Events.m_aInfo[1];
		assertEquals(FCOCInterfaceInfo.FCOEInterfaceType.I2C, I2C.m_eInterfaceType);
		assertEquals(0x20, I2C.m_unAdd);
		assertEquals(256, I2C.m_nMaxPacketSize);
		// Only two descriptors were sent, so slot 2 stays empty.
		assertNull(m_Events.m_aInfo[2]);
		assertEquals(0, m_Device.getThisInterfaceInfo());
		// The registers it created are removed again
		assertThrows(IllegalArgumentException.class, () -> m_Device.getValue("FlashData0"));
	}

	@Test
	void interfaceInfoAskedTwiceIsReceivedOnce() throws Exception
	{
		// The registers exist beforehand, so nothing is auto-created and nothing is removed after
		// the answer.
		m_Device.addRegister("FlashPointer", 0x1C, 6, nAT_RW, nDT_ARRAY, false);
		m_Device.addRegister("ForceDataFlash", 0x1D, 0, nAT_FCT, nDT_ARRAY, false);
		for (int i = 0; i < 4; i++)
			m_Device.addRegister("FlashData" + i, 0x18 + i, 16, nAT_RW, nDT_ARRAY, false);
		assertTrue(m_Device.askGetInterfaceInfo(false, "first"));
		// The second ask replaces the first ask's listener. The first answered FlashPointer read
		// triggers parsing, which removes that listener, so the second ask's read fires nothing.
		assertTrue(m_Device.askGetInterfaceInfo(false, "second"));
		waitUntil(() -> m_Events.m_nInfoCount.get() > 0, "interface info");
		// A later read of FlashPointer is no new answer
		long lReads = m_Events.count("FlashPointer");
		m_Device.getValue("FlashPointer");
		waitUntil(() -> m_Events.count("FlashPointer") > lReads, "FlashPointer read");
		// The pause gives any second, late info event time to arrive before the count is checked.
		Thread.sleep(300);
		assertEquals(1, m_Events.m_nInfoCount.get());
	}
}
