/*
 * Adds to the device listener an I2C communication callback whose Result is one of the constants
 * declared here, from nOK (0) to nUNKNOWN (-1).
 */
package com.evdemex.devices;

public interface FCOIIPI2CDeviceEvent
	extends FCOIDeviceEvent
{
	public static final int nOK = 0;
	public static final int nNOTREADY = 1;
	public static final int nTIMEOUT = 2;
	public static final int nTOOLONG = 4;
	public static final int nBADACK = 100;
	public static final int nUNKNOWN = -1;

	public void comI2CEvtOccured(final FCOCIPI2CDevice Source, final String Name, final int Result);
}
