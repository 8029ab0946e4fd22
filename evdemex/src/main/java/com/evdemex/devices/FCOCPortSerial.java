/*
 * Gives a serial line, opened through purejavacomm, the common port interface. open configures the
 * line as 8 data bits, 1 stop bit, no parity and no flow control at the set baud rate, and keeps
 * its streams. The reads take only bytes already buffered, and close releases the streams, the
 * port and the identifier in that order. The state field moves from Closed through Opening to
 * Open, and back to Closed.
 */
package com.evdemex.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.PureJavaIllegalStateException;
import purejavacomm.SerialPort;
import purejavacomm.UnsupportedCommOperationException;

public class FCOCPortSerial implements FCOIPort {

    private CommPortIdentifier m_PortID = null;
    private SerialPort m_SerPort = null;
    private OutputStream m_SerPortOuts = null;
    private InputStream m_SerPortIns = null;

    // Port properties
    private final String m_szComPort;
    private final int m_nBaudRate;

    private FCOEPortState m_State = FCOEPortState.Closed;

    public FCOCPortSerial(String szComPort, int nBaudRate) {
        m_szComPort = szComPort;
        m_nBaudRate = nBaudRate;
    }

    public String getComPort() {
        return m_szComPort;
    }

    public int getBaudRate() {
        return m_nBaudRate;
    }

    @Override
    public FCOEPortState getState() {
        return m_State;
    }

    @Override
    public void open() throws IOException {
        m_State = FCOEPortState.Opening;
        try {
            m_PortID = CommPortIdentifier.getPortIdentifier(m_szComPort);
            // The 1000 is the time in milliseconds the library may wait to obtain the port.
            m_SerPort = (SerialPort) m_PortID.open(FCOCPortSerial.class.getName(), 1000);
            m_SerPort.setDTR(true);
            m_SerPort.setSerialPortParams(m_nBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            m_SerPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            m_SerPortOuts = m_SerPort.getOutputStream();
            m_SerPortIns = m_SerPort.getInputStream();
            m_State = FCOEPortState.Open;
        } catch (PortInUseException | UnsupportedCommOperationException |
                 NoSuchPortException | PureJavaIllegalStateException e) {
            // close() does its cleanup here because the state is Opening, releasing whatever was
            // obtained before the failure.
            close();
            // The new IOException takes e's message and e's own cause, not e itself.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    @Override
    public void close() {
        if ((m_State == FCOEPortState.Closed) || (m_State == FCOEPortState.Closing)) {
            return;
        }
        // Without an identifier nothing was obtained, so only the state is reset.
        if (m_PortID != null) {
            if (m_SerPortOuts != null) {
                try {
                    m_SerPortOuts.close();
                } catch (IOException ignored) {
                }
                m_SerPortOuts = null;
            }
            if (m_SerPortIns != null) {
                try {
                    m_SerPortIns.close();
                } catch (IOException ignored) {
                }
                m_SerPortIns = null;
            }
            if (m_SerPort != null) {
                m_SerPort.close();
                m_SerPort = null;
            }
            m_PortID = null;
        }
        m_State = FCOEPortState.Closed;
    }

    @Override
    public void putData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_SerPortOuts != null) {
            m_SerPortOuts.write(acBuffer, nOffset, nLength);
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_SerPortIns != null) {
            // Caps the request at available() so the read never blocks; with nothing buffered it
            // asks for 0 bytes and returns 0.
            return m_SerPortIns.read(acBuffer, nOffset, Math.min(nLength, m_SerPortIns.available()));
        } else {
            return 0;
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength, int nTimeout) throws IOException {
        // Compute the timeout timestamp
        long lMaxTimestamp = Calendar.getInstance().getTime().getTime() + nTimeout;
        int nBytesReceived = 0;
        // Polls the non-blocking read without pausing until nLength bytes arrive or the deadline
        // passes. The deadline is checked after each poll, so a timeout of 0 still reads once.
        // Example: with nLength 10 and nTimeout 500, if only 6 bytes arrive the call returns 6
        // after about 500 ms.
        while (nBytesReceived < nLength) {
            nBytesReceived += getData(acBuffer, nOffset + nBytesReceived, nLength - nBytesReceived);
            if (Calendar.getInstance().getTime().getTime() > lMaxTimestamp) {
                break;
            }
        }
        return nBytesReceived;
    }

    @Override
    public void discardInputBuffer() {
        if (m_SerPortIns != null) {
            long lAv = 0;
            // Repeats until available() reports 0, so bytes that arrive while skipping are dropped
            // as well.
            do {
                try {
                    lAv = available();
                    m_SerPortIns.skip(lAv);
                } catch (IOException e) {
                    System.err.println("FCOCPortSerial: Actual input stream does not support skip method !");
                    return;
                }
            } while (lAv > 0);
        }
    }

    @Override
    public int available() throws IOException {
        if (m_SerPortIns != null) {
            return m_SerPortIns.available();
        } else {
            return 0;
        }
    }

}
