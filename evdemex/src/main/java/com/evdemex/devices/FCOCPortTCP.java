/*
 * Gives a TCP client connection the common port interface. open connects a socket to the set host
 * and port (8010 by default) and wraps its streams. The reads take only bytes already available,
 * and close shuts the streams, then the socket, and returns the state to Closed.
 */
package com.evdemex.devices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;

public class FCOCPortTCP implements FCOIPort {

    private int m_nTCPPort = 8010;
    private String m_szIPAdd = "";
    private Socket m_Socket;
    private DataInputStream m_InStream = null;
    private DataOutputStream m_OutStream = null;

    private FCOEPortState m_State = FCOEPortState.Closed;

    public FCOCPortTCP(String szIPAddress, int nTCPPort) {
        // Port initialization
        m_szIPAdd = szIPAddress;
        m_nTCPPort = nTCPPort;
    }

    public FCOCPortTCP(String szIPAddress) {
        this(szIPAddress, 8010);
    }

    public String getIPAddress() {
        return m_szIPAdd;
    }

    public int getTCPPort() {
        return m_nTCPPort;
    }

    @Override
    public FCOEPortState getState() {
        return m_State;
    }

    @Override
    public void open() throws IOException {
        m_State = FCOEPortState.Opening;
        try {
            // A socket that is still open and connected is reused, so open on an open port only
            // sets the state back to Open.
            if (m_Socket == null || m_Socket.isClosed() || !m_Socket.isConnected()) {
                m_Socket = new Socket(m_szIPAdd, m_nTCPPort);
                // Keep-alive probes an idle link, and no-delay sends small frames at once instead
                // of holding them. With the timeout set, a blocking read would give up after 1000
                // ms with SocketTimeoutException.
                m_Socket.setKeepAlive(true);
                m_Socket.setTcpNoDelay(true);
                m_Socket.setSoTimeout(1000);
                m_InStream = new DataInputStream(m_Socket.getInputStream());
                m_OutStream = new DataOutputStream(m_Socket.getOutputStream());
            }
            m_State = FCOEPortState.Open;
        } catch (IOException e) {
            // A failed connect leaves the port Closed, so a later open can try again.
            m_State = FCOEPortState.Closed;
            throw e;
        }
    }

    @Override
    public void close() {
        if ((m_State == FCOEPortState.Closed) || (m_State == FCOEPortState.Closing)) {
            return;
        }
        // The Closing state makes a second, overlapping close return at once.
        m_State = FCOEPortState.Closing;
        if (m_Socket != null) {
            // Each close error is ignored so the remaining resources are still released.
            try {
                m_InStream.close();
            } catch (IOException ignored) {
            }
            m_InStream = null;
            try {
                m_OutStream.close();
            } catch (IOException ignored) {
            }
            m_OutStream = null;
            try {
                m_Socket.close();
            } catch (IOException ignored) {
            }
            m_Socket = null;
        }
        m_State = FCOEPortState.Closed;
    }

    @Override
    public void putData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_OutStream != null) {
            m_OutStream.write(acBuffer, nOffset, nLength);
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_InStream != null) {
            // Reading at most available() bytes keeps this call from blocking, so the socket
            // timeout is not hit here; with nothing buffered it returns 0.
            return m_InStream.read(acBuffer, nOffset, Math.min(nLength, m_InStream.available()));
        } else {
            return 0;
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength, int nTimeout) throws IOException {
        // Compute the timeout timestamp
        long lMaxTimestamp = Calendar.getInstance().getTime().getTime() + nTimeout;
        int nBytesReceived = 0;
        // Spins on the non-blocking read until nLength bytes have come or nTimeout milliseconds
        // have passed, and returns the count so far. For example, nLength 8 with only 3 bytes
        // arriving in time returns 3.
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
        if (m_InStream != null) {
            long lAv = 0;
            do {
                try {
                    lAv = available();
                    m_InStream.skip(lAv);
                } catch (IOException e) {
                    System.err.println("FCOCPortTCP: Actual input stream does not support skip method !");
                    return;
                }
            } while (lAv > 0);
        }
    }

    @Override
    public int available() throws IOException {
        if (m_InStream != null) {
            return m_InStream.available();
        } else {
            return 0;
        }
    }
}
