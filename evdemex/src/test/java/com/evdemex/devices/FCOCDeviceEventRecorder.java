/*
 * Listener used by the device tests: it stores each com state, each data event as {name, data,
 * event type} and each I2C result as {name, result} in arrival order, and keeps the last interface
 * info and I2C scan answer. The tests poll these fields with waitUntil, and read them through
 * last() and count().
 */
package com.evdemex.devices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test listener: records the com states and the data events of a device.
 */
class FCOCDeviceEventRecorder implements FCOIIPI2CDeviceEvent, FCOII2CScanBus
{
	/**
	 * Events are added by the device callbacks and read by the polling test thread, so each list
	 * allows concurrent adds and iteration.
	 */
	final List<FCOEComState> m_aStates = new CopyOnWriteArrayList<FCOEComState>();
	final List<Object[]> m_aData = new CopyOnWriteArrayList<Object[]>();
	final List<Object[]> m_aI2C = new CopyOnWriteArrayList<Object[]>();
	volatile int[] m_anI2CFound;
	volatile FCOCInterfaceInfo[] m_aInfo;
	final java.util.concurrent.atomic.AtomicInteger m_nInfoCount = new java.util.concurrent.atomic.AtomicInteger();

	@Override
	public void comDevEvtOccured(FCOCDevice Source, FCOEComState State)
	{
		m_aStates.add(State);
	}

	@Override
	public void dataDevEvtOccured(FCOCDevice Source, String szName, Object Data, FCOEDataEventType EventType, Object CallbackParameter)
	{
		m_aData.add(new Object[] {szName, Data, EventType});
	}

	@Override
	public void autoreadRegAddedToQueue(FCOCDevice Source, String szName, Object CallbackParameter)
	{
	}

	@Override
	public void comI2CEvtOccured(FCOCIPI2CDevice Source, String szName, int nResult)
	{
		m_aI2C.add(new Object[] {szName, nResult});
	}

	@Override
	public void interfaceInfoReceived(FCOCDevice Source, FCOCInterfaceInfo[] aInfo, Object CallbackParameter)
	{
		// The copy matters because askGetInterfaceInfo nulls the device's own array before the
		// next request.
		m_aInfo = aInfo.clone();
		m_nInfoCount.incrementAndGet();
	}

	@Override
	public void scanI2CDevEvtOccured(FCOCDevice Source, int nInter, int[] aFound)
	{
		m_anI2CFound = aFound;
	}

	/** The last value received for a register, or null */
	Object last(String szName)
	{
		// Scans from the newest entry, so the most recent value wins. Refusal events hold null
		// data, so they also read as null.
		for (int i = m_aData.size() - 1; i >= 0; i--)
			if (szName.equals(m_aData.get(i)[0]))
				return m_aData.get(i)[1];
		return null;
	}

	long count(String szName)
	{
		// Every event type counts, including refusals.
		return m_aData.stream().filter(aEvent -> szName.equals(aEvent[0])).count();
	}

	static void waitUntil(java.util.function.BooleanSupplier Condition, String szWhat) throws InterruptedException
	{
		// Polls every 20 ms for at most 10 s, then fails the test with an AssertionError that
		// names the awaited condition.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!Condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("Timed out waiting for " + szWhat);
			Thread.sleep(20);
		}
	}
}
