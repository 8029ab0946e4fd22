package com.evdemex.devices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Implements TCP port I/O functionality.
 *
 */
public class FCOCTCPPort implements FCOIPort
{
    private int              m_nTCPPort   = 8010;    //Default TCP port (currently)
    private String           m_szIPAdd    = "";      //IP address to connect to.
    private Socket           m_Socket     = null;    //The socket connection
    private DataInputStream  m_InStream   = null;    //Input stream from remote host
    private DataOutputStream m_OutStream  = null;    //Output stream to remote host

    private FCOEPortState    m_State       = FCOEPortState.Closed;

    //==============================================================
    /**
     * Constructor.
     *
     * @param szIPAddress IP address
     * @param nTCPPort TCP port
     */
    public FCOCTCPPort(String szIPAddress, int nTCPPort)
    {
        m_szIPAdd = szIPAddress;
        m_nTCPPort = nTCPPort;
    }

    //==============================================================
    /**
     * Constructor.
     *
     * @param szIPAddress IP address
     */
    public FCOCTCPPort(String szIPAddress)
    {
        this(szIPAddress, 8010);
    }

    //==============================================================
    /**
     * Returns IP address.
     *
     * @return IP address
     */
    public String getIPAddress()
    {
        return m_szIPAdd;
    }

    //==============================================================
    /**
     * Returns TCP port.
     *
     * @return TCP port
     */
    public int getTCPPort()
    {
        return m_nTCPPort;
    }

    //==============================================================
    /**
     * Returns port I/O state.
     *
     * @return I/O port state.
     */
    public FCOEPortState getState()
    {
        return m_State;
    }

    //==============================================================
    /**
     * Opens the I/O port.
     *
     * @throws IOException
     */
    public void open() throws IOException
    {
        m_State = FCOEPortState.Opening;

        try
        {
            // A socket that is still connected is kept as is, so calling open again does not
            // reconnect.
            if(m_Socket == null || m_Socket.isClosed() || !m_Socket.isConnected())
            {
                m_Socket = new Socket(m_szIPAdd, m_nTCPPort);

                m_Socket.setKeepAlive(true);
                // Turns off Nagle's algorithm, so short writes go out at once instead of being
                // held back to merge with later ones.
                m_Socket.setTcpNoDelay(true);
                // Blocking reads on this socket throw a SocketTimeoutException after 1000 ms
                // without data.
                m_Socket.setSoTimeout(1000);

                m_InStream = new DataInputStream(m_Socket.getInputStream());
                m_OutStream = new DataOutputStream(m_Socket.getOutputStream());
            }

            m_State = FCOEPortState.Open;
        }
        catch (IOException ex)
        {
            // A failed connect leaves the port Closed before the exception reaches the caller.
            m_State = FCOEPortState.Closed;
            throw ex;
        }
    }

    //==============================================================
    /**
     * Closes the I/O port.
     */
    public void close()
    {
        m_State = FCOEPortState.Closing;

        // On a port that was never opened, only the state changes. The streams are closed before
        // the socket that owns them, and close errors are ignored.
        if(m_Socket != null)
        {
            try{ m_InStream  .close();         } catch (IOException ex){}
            m_InStream  = null;

            try{ m_OutStream .close();         } catch (IOException ex){}
            m_OutStream = null;

            try{ m_Socket.close();             } catch (IOException ex){}
            m_Socket = null;
        }

        m_State = FCOEPortState.Closed;
    }

    //==============================================================
    /**
     * Sends a byte buffer to the I/O stream.
     *
     * @param acBuffer Buffer containing data to send
     * @param nOffset Offset in buffer of first byte to send
     * @param nLength Number of bytes to send from buffer
     * @throws IOException
     */
    public void putData(byte[] acBuffer, int nOffset, int nLength) throws IOException
    {
        // When the port is not open, the data is dropped without an error.
        if(m_OutStream != null)
        {
            m_OutStream.write(acBuffer, nOffset, nLength);
        }
    }

    //==============================================================
    /**
     * Receives a byte buffer from the I/O stream. Reads at most the
     * requested number of bytes, limited to the bytes currently
     * available on the input stream.
     *
     * @param acBuffer Buffer to contain received data
     * @param nOffset Offset in buffer of first byte to receive
     * @param nLength Maximum number of bytes to receive
     *
     * @return Number of bytes received.
     *
     * @throws IOException
     */
    public int getData(byte[] acBuffer, int nOffset, int nLength) throws IOException
    {
        if(m_InStream != null)
        {
            // Capping the length at available() keeps this read from waiting on the socket. With
            // nLength 64 and 10 bytes pending, at most 10 are read. With none pending the length
            // is 0, so read returns 0 at once, and end of stream shows up as 0, not -1.
            return m_InStream.read(acBuffer, nOffset, Math.min(nLength, m_InStream.available()));
        }

        // 0 here means the port is not open, not only that no data is pending.
        return 0;
    }

    //==============================================================
    /**
     * Used to determine the amount of data available to be read
     * on the input stream.
     *
     * @return Number of bytes pending in input stream.
     * @throws IOException
     */
    public int available() throws IOException
    {
        if(m_InStream != null)
        {
            return m_InStream.available();
        }

        return 0;
    }
}
