/*
 * Listener for device callbacks: communication state changes, interface information received,
 * named data events typed by FCOEDataEventType, and notice that an auto-read entry was queued.
 * Only interfaceInfoReceived has a default, which is empty, so implementers may omit it.
 */
package com.evdemex.devices;

import java.util.EventListener;

public interface FCOIDeviceEvent
	extends EventListener
{
	public void comDevEvtOccured(final FCOCDevice Source, final FCOEComState State);

	public default void interfaceInfoReceived(final FCOCDevice Source, final FCOCInterfaceInfo[] aInfo, final Object CallbackParameter) {};

	public void dataDevEvtOccured(final FCOCDevice Source, final String Name, final Object Data, final FCOEDataEventType EventType, final Object CallbackParameter);

	public void autoreadRegAddedToQueue(final FCOCDevice Source, final String Name, final Object CallbackParameter);
}
