/*
 * Callback that delivers the outcome of an I2C bus scan on a device, with the nInter value and the
 * int array of what was found.
 */
package com.evdemex.devices;

public interface FCOII2CScanBus
{
	public void scanI2CDevEvtOccured(final FCOCDevice Source, final int nInter, final int[] aFound);
}
