/*
 * Device listener that also receives a client connection count and supplies an application version
 * as a byte array.
 */
package com.evdemex.devices;

public interface FCOIRAPDeviceRouterEvent
	extends FCOIDeviceEvent
{
	public void setClientsConnectionsCount(final int nCount);

	public byte[] getApplicationVersion();
}
