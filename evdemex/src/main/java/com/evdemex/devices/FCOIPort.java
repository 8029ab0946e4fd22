/*
 * Byte-stream port: open and close it and query its state, write a slice of a buffer, read into a
 * buffer at an offset up to a frame size limit (optionally with a timeout), count pending input or
 * discard it.
 */
package com.evdemex.devices;

import java.io.IOException;

public interface FCOIPort
{
	public FCOEPortState getState();

	public void open() throws IOException;

	public void close();

	public void putData(final byte[] aSendData, final int nDataOffsetPos, final int nDataSize) throws IOException;

	public int getData(final byte[] aReadResult, final int nReadResultOffset, final int nFrameSizeLimit) throws IOException;

	public int getData(final byte[] aReadResult, final int nReadResultOffset, final int nFrameSizeLimit, final int nTimeout) throws IOException;

	public void discardInputBuffer();

	public int available() throws IOException;
}
