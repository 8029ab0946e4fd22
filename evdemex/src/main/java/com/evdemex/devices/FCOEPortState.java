/*
 * Package-private port states returned by FCOIPort.getState, including the transitional and
 * unknown states.
 */
package com.evdemex.devices;

enum FCOEPortState
{
	Open,
	Opening,
	Closed,
	Closing,
	Unknown;
}
