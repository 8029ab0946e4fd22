/*
 * Kinds of data event passed to dataDevEvtOccured: valid data or an invalid register access.
 */
package com.evdemex.devices;

public enum FCOEDataEventType
{
	VALIDDATAEVENT,
	INVALIDREGACCESS;
}
