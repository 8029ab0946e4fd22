/*
 * Sends and receives UDP datagrams behind the stream-style port interface. Callers write into one
 * pipe and read from another. A thread started by open sends pending pipe bytes as datagrams to
 * the set host and port (7010 by default), and copies each received datagram into the read pipe.
 * open creates the socket, both pipe pairs and the thread together, and close drops them together.
 */
package com.evdemex.devices;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

public class FCOCPortUDP implements FCOIPort {

    private int m_nUDPPort = 7010;
    private String m_szIPAdd = "";
    private DatagramSocket m_oSocket;
    /**
     * These are the caller-side pipe ends; open replaces both with fresh ones, which the runnable
     * connects to its own ends.
     */
    private PipedInputStream m_oInStream = new PipedInputStream();
    private PipedOutputStream m_oOutStream = new PipedOutputStream();
    private Thread m_oTxRxThread;
    private CTxRxRunnable m_oCTxRxRunnable = null;

    private FCOEPortState m_State = FCOEPortState.Closed;

    public FCOCPortUDP(String szIPAddress, int nUDPPort) {
        // Port initialization
        m_szIPAdd = szIPAddress;
        m_nUDPPort = nUDPPort;
    }

    public FCOCPortUDP(String szIPAddress) {
        this(szIPAddress, 7010);
    }

    public String getIPAddress() {
        return m_szIPAdd;
    }

    public int getUDPPort() {
        return m_nUDPPort;
    }

    @Override
    public FCOEPortState getState() {
        return m_State;
    }

    @Override
    public void open() throws IOException {
        m_State = FCOEPortState.Opening;
        try {
            // A socket that is still open is kept, with its thread. The socket is never
            // connect()ed, so isConnected() tells nothing here.
            if (m_oSocket == null || m_oSocket.isClosed()) {
                m_oSocket = new DatagramSocket();
                // A receive waits at most 10 ms, which bounds how long the thread loop goes before
                // it checks again for bytes to send and for stop.
                m_oSocket.setSoTimeout(10);
                // Pipes connect only once, so each open gets new ones.
                m_oInStream = new PipedInputStream();
                m_oOutStream = new PipedOutputStream();
                m_oCTxRxRunnable = new CTxRxRunnable(m_oInStream, m_oOutStream);
                m_oTxRxThread = new Thread(m_oCTxRxRunnable, "UDP Tx Rx Thread with " + m_szIPAdd + "/" + m_nUDPPort);
                m_oTxRxThread.start();
            }
            m_State = FCOEPortState.Open;
        } catch (SocketException e) {
            m_State = FCOEPortState.Closed;
            throw e;
        }
    }

    @Override
    public void close() {
        if ((m_State == FCOEPortState.Closed) || (m_State == FCOEPortState.Closing)) {
            return;
        }
        m_State = FCOEPortState.Closing;
        // stop only clears the flag; the thread leaves its loop at its next check.
        if (m_oCTxRxRunnable != null) {
            m_oCTxRxRunnable.stop();
            m_oCTxRxRunnable = null;
        }
        m_oTxRxThread = null;
        // A thread blocked on the full pipe to getData wakes up with an IOException.
        try {
            m_oInStream.close();
        } catch (IOException ignored) {
        }

        if (m_oSocket != null) {
            // The runnable holds this same socket, so a receive under way ends with a
            // SocketException. Its close() call then returns at once, because the state is already
            // Closing or Closed.
            m_oSocket.close();
            m_oSocket = null;
        }
        m_State = FCOEPortState.Closed;
    }


    @Override
    public void putData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_oOutStream != null) {
            m_oOutStream.write(acBuffer, nOffset, nLength);
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength) throws IOException {
        if (m_oInStream != null) {
            return m_oInStream.read(acBuffer, nOffset, Math.min(nLength, m_oInStream.available()));
        } else {
            return 0;
        }
    }

    @Override
    public int getData(byte[] acBuffer, int nOffset, int nLength, int nTimeout) throws IOException {
        // Compute the timeout timestamp
        long lMaxTimestamp = Calendar.getInstance().getTime().getTime() + nTimeout;
        int nBytesReceived = 0;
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
        if (m_oInStream != null) {
            long lAv = 0;
            do {
                try {
                    lAv = available();
                    m_oInStream.skip(lAv);
                } catch (IOException e) {
                    System.err.println("FCOCPortUDP: Actual input stream does not support skip method !");
                    return;
                }
            } while (lAv > 0);
        }
    }

    @Override
    public int available() throws IOException {
        if (m_oInStream != null) {
            return m_oInStream.available();
        } else {
            return 0;
        }
    }

    private class CTxRxRunnable implements Runnable {
        /**
         * 65536 bytes exceeds the largest UDP payload, so a received datagram fits whole.
         */
        private final static int m_nRXTRYSIZE = 65536;
        private final PipedInputStream m_oInputStream = new PipedInputStream();
        private final PipedOutputStream m_oOutputStream = new PipedOutputStream();
        // The socket of this open: close() drops the port's field meanwhile.
        private final DatagramSocket m_oSocket = FCOCPortUDP.this.m_oSocket;
        /**
         * The flag is volatile because stop() is called from the closing thread while run() reads
         * it on the Tx/Rx thread.
         */
        private volatile boolean m_isRunning = true;

        public CTxRxRunnable(PipedInputStream oMasterPipedIS, PipedOutputStream oMasterPiperOS) throws IOException {
            // After these connects, bytes from putData reach m_oInputStream here, and bytes
            // written to m_oOutputStream here reach getData.
            m_oInputStream.connect(oMasterPiperOS);
            oMasterPipedIS.connect(m_oOutputStream);
        }

        @Override
        public void run() {
            byte[] acTempBuffer = new byte[m_nRXTRYSIZE];
            while (m_isRunning) {
                try {
                    // All bytes pending in the pipe go out as one datagram: two putData calls of 4
                    // and 6 bytes made before this check leave as a single 10-byte datagram.
                    if (m_oInputStream.available() > 0) {
                        int nLen = m_oInputStream.available();
                        byte[] acDataToSend = new byte[nLen];
                        m_oInputStream.read(acDataToSend, 0, nLen);
                        // The host name is resolved again on every send.
                        DatagramPacket oPacket = new DatagramPacket(acDataToSend, 0, nLen, InetAddress.getByName(m_szIPAdd), m_nUDPPort);
                        m_oSocket.send(oPacket);
                    }
                    DatagramPacket oPacket = new DatagramPacket(acTempBuffer, m_nRXTRYSIZE);
                    int nRxLength = 0;
                    // Receive until the socket times out
                    try {
                        do {
                            m_oSocket.receive(oPacket);
                            // A zero-length datagram also ends the inner loop, as the timeout
                            // does.
                            nRxLength = oPacket.getLength();
                            // This write blocks while the caller's read pipe is full, until
                            // getData drains it or the pipe is closed.
                            m_oOutputStream.write(acTempBuffer, 0, nRxLength);
                        } while (nRxLength > 0);
                    } catch (SocketTimeoutException ignored) {
                    }
                } catch (IOException e) {
                    // Any other IOException, from the pipes, the name lookup or the send, goes to
                    // the port's close().
                    close();
                }
            }
        }

        public void stop() {
            m_isRunning = false;
        }
    }
}
