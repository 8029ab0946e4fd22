/*
 * Output modes that FCOCErrLog's constructor switches on; STD keeps the standard streams.
 */
package com.evdemex.errlog;

public enum FCOEErrTypes {
	STD,
	CONSOLE,
	POPUPS,
	FILE
}
