/*
 * STAND-IN for a network device (not a real device): it speaks the register protocol of the
 * device library ("legacy IP", TCP 8010 and UDP 7010) and FRAP (TCP 8030 and UDP 7030) on this
 * machine, over a register memory seeded as an FMod-IPAXESCTRL. SaveUser keeps a saved copy of the memory, RestoreFactory puts
 * the factory values back, and tests can read what was written.
 */
package com.evdemex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FCOCDeviceStub
{
	/** Device type of an FMod-IPAXESCTRL */
	public static final long m_lTYPEIPAXESCTRL = 0x40000L;

	// Register addresses shared with the application and the demo
	public static final int nREG_TYPE = 0x00, nREG_VERSION = 0x01, nREG_RESET = 0x02, nREG_SAVEUSER = 0x03,
			nREG_RESTOREUSER = 0x04, nREG_RESTOREFACTORY = 0x05, nREG_MAC = 0x11, nREG_IP = 0x12, nREG_MASK = 0x13,
			nREG_TCPTIMEOUT = 0x14, nREG_NAME = 0x15;

	/** FRAP address of this device, of another device on its link, and of the routed sub-device */
	public static final int m_nFRAPADDRESS = 0x55, m_nFRAPOTHERADDRESS = 0x56, m_nFRAPSUBADDRESS = 0x10,
			m_nFRAPSUBINTERFACE = 1;

	private String m_szBindAddress;
	private final int m_nTCPPort;
	private final int m_nUDPPort;
	private final int m_nFRAPTCPPort;
	private final int m_nFRAPUDPPort;
	/**
	 * FRAP devices other than this one, by FRAP address (another device on the link) or by
	 * interface * 256 + address (a sub-device reached through routing); registers in FRAP order.
	 */
	private final Map<Integer, Map<Integer, byte[]>> m_aFRAPDevices = new TreeMap<Integer, Map<Integer, byte[]>>();

	/** Register values, in wire order; a register's size is its value's length (0 for a function) */
	private final Map<Integer, byte[]> m_aMemory = new TreeMap<Integer, byte[]>();
	private final Map<Integer, byte[]> m_aSaved = new TreeMap<Integer, byte[]>();
	private final Map<Integer, byte[]> m_aFactory = new TreeMap<Integer, byte[]>();
	/** Every register written or called, in order */
	private final List<Integer> m_aWrites = new CopyOnWriteArrayList<Integer>();
	/** Memory of each I2C slave present on the bus, by I2C address */
	private final Map<Integer, byte[]> m_aI2CSlaves = new TreeMap<Integer, byte[]>();
	/** Error code sent (0x09) for the next I2C request, 0 for none */
	private int m_nI2CError = 0;

	private volatile boolean m_isAnswering = true;
	private ServerSocket m_TCPServer, m_FRAPTCPServer;
	private DatagramSocket m_UDPSocket, m_FRAPUDPSocket;
	private final List<Socket> m_aClients = new CopyOnWriteArrayList<Socket>();

	/**
	 * @param szBindAddress The address to listen on (127.0.0.1 here).
	 * @param nTCPPort The TCP port of the register protocol (8010), 0 for any free port.
	 * @param nUDPPort The UDP port of the register protocol (7010), 0 for any free port.
	 * @param nFRAPTCPPort The TCP port of FRAP (8030), 0 for any free port.
	 * @param nFRAPUDPPort The UDP port of FRAP (7030), 0 for any free port.
	 * @param lType The device type presented in the Type register (0x40000 for an FMod-IPAXESCTRL).
	 */
	public FCOCDeviceStub(String szBindAddress, int nTCPPort, int nUDPPort, int nFRAPTCPPort, int nFRAPUDPPort, long lType)
	{
		m_szBindAddress = szBindAddress;
		m_nTCPPort = nTCPPort;
		m_nUDPPort = nUDPPort;
		m_nFRAPTCPPort = nFRAPTCPPort;
		m_nFRAPUDPPort = nFRAPUDPPort;

		// Common registers (the demo's addresses)
		addRegister(nREG_TYPE, 4, be(lType, 4));
		addRegister(nREG_VERSION, 4, new byte[] {1, 2, 3, 4});
		addRegister(nREG_RESET, 0, null);
		addRegister(nREG_SAVEUSER, 0, null);
		addRegister(nREG_RESTOREUSER, 0, null);
		addRegister(nREG_RESTOREFACTORY, 0, null);
		addRegister(nREG_MAC, 6, new byte[] {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E});
		addRegister(nREG_IP, 4, new byte[] {127, 0, 0, 1});
		addRegister(nREG_MASK, 4, new byte[] {(byte) 255, 0, 0, 0});
		addRegister(nREG_TCPTIMEOUT, 1, new byte[] {60});
		addRegister(nREG_NAME, 16, text("Axes desk", 16));

		// FMod-IPAXESCTRL registers (addresses and sizes of FCOEIPAxesCtrlRegisters)
		addRegister(0x20, 2, be(Math.round(12.3 * 256), 2));	// Voltage, fixed point 8.8
		addRegister(0x21, 1, new byte[] {1});					// Mode
		addRegister(0x22, 1, new byte[] {(byte) 204});			// LCDContrast, 80 %
		for (int nMode = 1; nMode <= 3; nMode++)				// LCDMode1Text..LCDMode3Text
			addRegister(0x22 + nMode, 80, reversed(text(String.format("%-20s%-20s%-20s%-20s",
					"Mode " + nMode, "Axis 1", "Axis 2", "Axis 3"), 80)));
		byte[] acKeys = new byte[16];
		for (int i = 0; i < 16; i++)
			acKeys[15 - i] = (byte) (i + 1);
		addRegister(0x26, 16, acKeys);							// KeyboardFunction (key i = function i+1)
		for (int nOption = 0x27; nOption <= 0x29; nOption++)	// Display, trackball, keyboard options
			addRegister(nOption, 2, new byte[2]);
		for (int nAxis = 1; nAxis <= 3; nAxis++)
		{
			int nBase = 0x20 + nAxis * 0x10;
			addRegister(nBase, 6, new byte[] {0x00, 0x1A, 0x2B, 0x00, 0x00, (byte) nAxis});	// MAC
			addRegister(nBase + 1, 4, new byte[] {127, 0, 0, (byte) (10 + nAxis)});			// IP
			for (int nRatio = 0; nRatio < 6; nRatio++)											// Mode 1..3 display/HID
				addRegister(nBase + 2 + nRatio, 4, be(Float.floatToIntBits(nAxis + nRatio / 10.0f), 4));
			addRegister(nBase + 8, 4, new byte[4]);											// PosOffset
		}

		// Interface information: FlashPointer reads back the "get interface info" request {5, 2, 0...}
		// and FlashData0..3 hold its answer: version 0, length, 2, then an IP interface (the one to
		// communicate on, routable, address 1, max size 180) and an I2C interface (routable,
		// address 0x20, max size 256 in two bytes). Each register goes reversed on the wire.
		byte[] acInfo = new byte[64];
		System.arraycopy(new byte[] {0x00, 12, 0x02, 0x23, 0x05, 0x01, (byte) 0xB4, 0x14, 0x04, 0x20, 0x00, 0x01}, 0, acInfo, 0, 12);
		for (int i = 0; i < 4; i++)
			addRegister(0x18 + i, 16, reversed(Arrays.copyOfRange(acInfo, 16 * i, 16 * i + 16)));
		addRegister(0x1C, 6, reversed(new byte[] {5, 2, 0, 0, 0, 0}));	// FlashPointer
		addRegister(0x1D, 0, null);											// ForceDataFlash

		// I2C bus: two slaves with 256 register bytes each
		m_aI2CSlaves.put(0x20, new byte[256]);
		m_aI2CSlaves.put(0x48, new byte[256]);
		m_aI2CSlaves.get(0x48)[0] = 0x19;
		m_aI2CSlaves.get(0x48)[1] = (byte) 0x80;

		// FRAP: another device on the link and a sub-device behind interface 1, each with a 2-byte
		// register 0x00 and a 1-byte register 0x01
		for (int nKey : new int[] {m_nFRAPOTHERADDRESS, m_nFRAPSUBINTERFACE * 256 + m_nFRAPSUBADDRESS})
		{
			Map<Integer, byte[]> aRegisters = new TreeMap<Integer, byte[]>();
			aRegisters.put(0x00, new byte[] {(byte) nKey, 0x12});
			aRegisters.put(0x01, new byte[] {0x07});
			m_aFRAPDevices.put(nKey, aRegisters);
		}

		for (Map.Entry<Integer, byte[]> Reg : m_aMemory.entrySet())
		{
			m_aSaved.put(Reg.getKey(), Reg.getValue().clone());
			m_aFactory.put(Reg.getKey(), Reg.getValue().clone());
		}
	}

	/** With FRAP on any free ports */
	public FCOCDeviceStub(String szBindAddress, int nTCPPort, int nUDPPort, long lType)
	{
		this(szBindAddress, nTCPPort, nUDPPort, 0, 0, lType);
	}

	public FCOCDeviceStub(String szBindAddress, long lType)
	{
		this(szBindAddress, 8010, 7010, 8030, 7030, lType);
	}

	/**
	 * Adds (or replaces) a register.
	 * @param acValue Its value in wire order, null for zeros.
	 */
	public synchronized void addRegister(int nAddress, int nSize, byte[] acValue)
	{
		m_aMemory.put(nAddress, (acValue != null) ? acValue.clone() : new byte[nSize]);
	}

	/** A register's current value, in wire order */
	public synchronized byte[] getRegister(int nAddress)
	{
		return m_aMemory.get(nAddress).clone();
	}

	/** A register's value as last saved by SaveUser, in wire order */
	public synchronized byte[] getSavedRegister(int nAddress)
	{
		return m_aSaved.get(nAddress).clone();
	}

	public synchronized void setRegister(int nAddress, byte[] acValue)
	{
		m_aMemory.put(nAddress, acValue.clone());
	}

	/** The registers written or called so far, in order */
	public List<Integer> getWrites()
	{
		return new ArrayList<Integer>(m_aWrites);
	}

	/** The memory of the I2C slave at that address (null when absent) */
	public synchronized byte[] getI2CSlave(int nI2CAddress)
	{
		return m_aI2CSlaves.get(nI2CAddress);
	}

	/** Answers the next I2C request with the 0x09 error of that code (1, 2 or 3). */
	public synchronized void setNextI2CError(int nCode)
	{
		m_nI2CError = nCode;
	}

	/** A register of another FRAP device (see m_aFRAPDevices), in FRAP order */
	public synchronized byte[] getFRAPRegister(int nDeviceKey, int nAddress)
	{
		return m_aFRAPDevices.get(nDeviceKey).get(nAddress).clone();
	}

	/** While false, requests are read but not answered. */
	public void setAnswering(boolean isAnswering)
	{
		m_isAnswering = isAnswering;
	}

	/** Closes the open TCP connections; new ones are still accepted. */
	public void dropConnections()
	{
		for (Socket Client : m_aClients)
			closeQuietly(Client);
	}

	public int getTCPPort()
	{
		return m_TCPServer.getLocalPort();
	}

	public int getUDPPort()
	{
		return m_UDPSocket.getLocalPort();
	}

	public int getFRAPTCPPort()
	{
		return m_FRAPTCPServer.getLocalPort();
	}

	public int getFRAPUDPPort()
	{
		return m_FRAPUDPSocket.getLocalPort();
	}

	public synchronized void start() throws IOException
	{
		InetAddress BindAddress = InetAddress.getByName(m_szBindAddress);

		m_TCPServer = listen(BindAddress, m_nTCPPort, false);
		m_UDPSocket = bindUDP(BindAddress, m_nUDPPort);
		m_FRAPTCPServer = listen(BindAddress, m_nFRAPTCPPort, true);
		m_FRAPUDPSocket = bindUDP(BindAddress, m_nFRAPUDPPort);
		DatagramSocket UDPSocket = m_UDPSocket, FRAPUDPSocket = m_FRAPUDPSocket;
		startThread("Device stub UDP", () -> serveUDP(UDPSocket, false));
		startThread("Device stub FRAP UDP", () -> serveUDP(FRAPUDPSocket, true));
	}

	private ServerSocket listen(InetAddress BindAddress, int nPort, boolean isFRAP) throws IOException
	{
		ServerSocket Server = new ServerSocket();
		Server.setReuseAddress(true);
		Server.bind(new InetSocketAddress(BindAddress, nPort));
		startThread("Device stub TCP " + nPort, () -> acceptTCP(Server, isFRAP));
		return Server;
	}

	/** A closed UDP socket keeps its port until its receiving thread wakes up, so a restart reuses it */
	private static DatagramSocket bindUDP(InetAddress BindAddress, int nPort) throws IOException
	{
		DatagramSocket Socket = new DatagramSocket(null);
		Socket.setReuseAddress(true);
		Socket.bind(new InetSocketAddress(BindAddress, nPort));
		return Socket;
	}

	/** The address the stand-in listens on */
	public String getBindAddress()
	{
		return m_szBindAddress;
	}

	/** Takes a new IP address: listens there from now on (as the device does after an IP change) */
	private synchronized void moveTo(String szAddress)
	{
		// The change is sent from every local address, so it may arrive more than once
		if (szAddress.equals(m_szBindAddress))
			return;
		stop();
		m_szBindAddress = szAddress;
		try
		{
			start();
		}
		catch (IOException e)
		{
			System.err.println("Device stand-in: cannot listen on " + szAddress + " (" + e.getMessage() + ")");
		}
	}

	public synchronized void stop()
	{
		closeQuietly(m_TCPServer);
		closeQuietly(m_FRAPTCPServer);
		closeQuietly(m_UDPSocket);
		closeQuietly(m_FRAPUDPSocket);
		dropConnections();
	}

	/********************************************************************/
	/*** Transports *****************************************************/
	/********************************************************************/

	private static void startThread(String szName, Runnable Job)
	{
		Thread Worker = new Thread(Job, szName);
		Worker.setDaemon(true);
		Worker.start();
	}

	private void acceptTCP(ServerSocket TCPServer, boolean isFRAP)
	{
		while (!TCPServer.isClosed())
		{
			try
			{
				Socket Client = TCPServer.accept();
				m_aClients.add(Client);
				startThread("Device stub client", () -> serveTCP(Client, isFRAP));
			}
			catch (IOException e)
			{
				// Server closed
			}
		}
	}

	private void serveTCP(Socket Client, boolean isFRAP)
	{
		try (Socket Closed = Client)
		{
			DataInputStream In = new DataInputStream(Client.getInputStream());
			OutputStream Out = Client.getOutputStream();
			while (!Client.isClosed())
			{
				byte[] acFrame;
				if (isFRAP)
				{
					// "dst src size [size] ...", the size counting every byte after it
					acFrame = new byte[3];
					In.readFully(acFrame);
					if ((acFrame[2] & 0x80) != 0)
					{
						acFrame = Arrays.copyOf(acFrame, 4);
						acFrame[3] = In.readByte();
					}
					int nHeader = acFrame.length;
					acFrame = Arrays.copyOf(acFrame, nHeader + frapSize(acFrame));
					In.readFully(acFrame, nHeader, acFrame.length - nHeader);
				}
				else
				{
					acFrame = new byte[6];
					In.readFully(acFrame);
					acFrame = Arrays.copyOf(acFrame, 8 + u16(acFrame, 4));
					In.readFully(acFrame, 6, acFrame.length - 6);
				}
				byte[] acAnswer = isFRAP ? handleFRAPFrame(acFrame) : handleFrame(acFrame);
				if (acAnswer != null && m_isAnswering)
					Out.write(acAnswer);
			}
		}
		catch (IOException e)
		{
			// Connection closed
		}
		m_aClients.remove(Client);
	}

	private void serveUDP(DatagramSocket UDPSocket, boolean isFRAP)
	{
		byte[] acBuffer = new byte[2048];
		while (!UDPSocket.isClosed())
		{
			try
			{
				DatagramPacket Request = new DatagramPacket(acBuffer, acBuffer.length);
				UDPSocket.receive(Request);
				byte[] acData = Arrays.copyOf(acBuffer, Request.getLength());
				if (isFRAP)
				{
					// One FRAP frame per datagram
					byte[] acAnswer = handleFRAPFrame(acData);
					if (acAnswer != null && m_isAnswering)
						UDPSocket.send(new DatagramPacket(acAnswer, acAnswer.length, Request.getSocketAddress()));
					continue;
				}
				// A datagram may hold several frames
				int nOffset = 0;
				while (nOffset + 8 <= acData.length)
				{
					int nLength = 8 + u16(acData, nOffset + 4);
					byte[] acAnswer = handleFrame(Arrays.copyOfRange(acData, nOffset, Math.min(acData.length, nOffset + nLength)));
					if (acAnswer != null && m_isAnswering)
						UDPSocket.send(new DatagramPacket(acAnswer, acAnswer.length, Request.getSocketAddress()));
					nOffset += nLength;
				}
			}
			catch (SocketException e)
			{
				// Socket closed
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/********************************************************************/
	/*** Register protocol **********************************************/
	/********************************************************************/

	/**
	 * Handles one frame "00 cmd ID ID LEN LEN params CK CK".
	 * @return The answer frame, or null for none.
	 */
	synchronized byte[] handleFrame(byte[] acFrame)
	{
		int nLength = acFrame.length - 8;
		if (nLength < 0 || acFrame[0] != 0 || u16(acFrame, 6 + nLength) != checksum(acFrame, 6 + nLength))
			return null;

		byte[] acParams = Arrays.copyOfRange(acFrame, 6, 6 + nLength);
		switch (acFrame[1])
		{
			case 0x21: // Read: answer each register's address and value
			{
				byte[] acData = new byte[0];
				for (byte cAddress : acParams)
				{
					byte[] acValue = m_aMemory.getOrDefault(cAddress & 0xFF, new byte[0]);
					acData = concat(acData, new byte[] {cAddress}, acValue);
				}
				return frame(0x23, acFrame, acData);
			}
			case 0x22: // Write: address and value of each register, a function has no value
			{
				int i = 0;
				while (i < acParams.length)
				{
					int nAddress = acParams[i++] & 0xFF;
					int nSize = m_aMemory.getOrDefault(nAddress, new byte[0]).length;
					if (nSize == 0)
						callFunction(nAddress);
					else
						m_aMemory.put(nAddress, Arrays.copyOfRange(acParams, i, i + nSize));
					m_aWrites.add(nAddress);
					i += nSize;
				}
				return frame(0x24, acFrame, new byte[0]);
			}
			case 0x07: // I2C request: entries "i2cAddr W <W bytes: reg, data...> R"
			{
				if (m_nI2CError != 0)
				{
					byte[] acError = frame(0x09, acFrame, new byte[] {(byte) m_nI2CError});
					m_nI2CError = 0;
					return acError;
				}
				byte[] acData = new byte[0];
				int i = 0;
				while (i + 2 <= acParams.length)
				{
					byte[] acSlave = m_aI2CSlaves.get(acParams[i] & 0xFF);
					int nWrite = acParams[i + 1] & 0xFF;
					int nRegister = (nWrite > 0) ? acParams[i + 2] & 0xFF : 0;
					int nRead = acParams[i + 2 + nWrite] & 0xFF;
					if (acSlave != null && nWrite > 1)
						System.arraycopy(acParams, i + 3, acSlave, nRegister, nWrite - 1);
					// Read bytes then the status: 0x87 (ACK), 0x00 when no slave answers
					byte[] acRead = (acSlave != null) ? Arrays.copyOfRange(acSlave, nRegister, nRegister + nRead) : new byte[nRead];
					acData = concat(acData, acRead, new byte[] {(byte) ((acSlave != null) ? 0x87 : 0x00)});
					i += 3 + nWrite;
				}
				return frame(0x08, acFrame, acData);
			}
			case 0x05: // I2C bus scan "a1..aN" (none: every address): answer the present ones
			{
				byte[] acFound = new byte[0];
				for (int nI2CAddress : m_aI2CSlaves.keySet())
				{
					boolean isAsked = acParams.length == 0;
					for (int i = 0; i < acParams.length; i++)
						isAsked |= (acParams[i] & 0xFF) == nI2CAddress;
					if (isAsked)
						acFound = concat(acFound, new byte[] {(byte) nI2CAddress});
				}
				return frame(0x06, acFrame, acFound);
			}
			case 0x2A: // IP change "MAC IP MASK", no answer: taken when the MAC is this device's
			{
				if (acParams.length == 14 && Arrays.equals(Arrays.copyOf(acParams, 6), m_aMemory.get(nREG_MAC)))
					changeIP(Arrays.copyOfRange(acParams, 6, 10), Arrays.copyOfRange(acParams, 10, 14));
				return null;
			}
			default:
				return null;
		}
	}

	/********************************************************************/
	/*** FRAP ***********************************************************/
	/********************************************************************/

	/** The size field of a FRAP frame: the count of the bytes that follow it */
	private static int frapSize(byte[] acFrame)
	{
		return ((acFrame[2] & 0x80) != 0) ? (acFrame[2] & 0x7F) + (acFrame[3] & 0x7F) * 128 : acFrame[2] & 0x7F;
	}

	/** The size field for a count of bytes following it */
	private static byte[] frapSizeField(int nSize)
	{
		return (nSize < 0x80) ? new byte[] {(byte) nSize} : new byte[] {(byte) ((nSize & 0x7F) | 0x80), (byte) ((nSize >> 7) & 0x7F)};
	}

	/** A FRAP frame "dst src size payload E3 CK", CK the byte sum of all before it */
	private static byte[] frapFrame(int nDestination, int nSource, byte[] acPayload)
	{
		byte[] acFrame = concat(new byte[] {(byte) nDestination, (byte) nSource}, frapSizeField(acPayload.length + 2),
				acPayload, new byte[] {(byte) 0xE3, 0});
		int nChecksum = 0;
		for (int i = 0; i < acFrame.length - 1; i++)
			nChecksum += acFrame[i];
		acFrame[acFrame.length - 1] = (byte) nChecksum;
		return acFrame;
	}

	/**
	 * Handles one FRAP frame sent to this device (or broadcast), to another device on its link, or
	 * routed to its sub-device.
	 * @return The answer frame, or null for none.
	 */
	synchronized byte[] handleFRAPFrame(byte[] acFrame)
	{
		if (acFrame.length < 5 || acFrame.length != ((acFrame[2] & 0x80) != 0 ? 4 : 3) + frapSize(acFrame))
			return null;
		int nChecksum = 0;
		for (int i = 0; i < acFrame.length - 1; i++)
			nChecksum += acFrame[i];
		if ((byte) nChecksum != acFrame[acFrame.length - 1] || acFrame[acFrame.length - 2] != (byte) 0xE3)
			return null;

		int nDestination = acFrame[0] & 0xFF;
		byte[] acPayload = Arrays.copyOfRange(acFrame, ((acFrame[2] & 0x80) != 0) ? 4 : 3, acFrame.length - 2);
		if (acPayload.length == 17 && acPayload[0] == (byte) 0xE7)
		{
			// IP change "E7 00 00 SN IP MASK": taken when the serial number (MAC) is this device's
			if (Arrays.equals(Arrays.copyOfRange(acPayload, 3, 9), frapValue(null, nREG_MAC)))
				changeIP(Arrays.copyOfRange(acPayload, 9, 13), Arrays.copyOfRange(acPayload, 13, 17));
			return null;
		}
		Integer DeviceKey;
		if (nDestination == 0 || nDestination == m_nFRAPADDRESS)
			DeviceKey = null;
		else if (m_aFRAPDevices.containsKey(nDestination))
			DeviceKey = nDestination;
		else
			return null;
		byte[] acAnswer = frapAnswer(DeviceKey, acPayload, nDestination == 0);
		return (acAnswer != null) ? frapFrame(acFrame[1], (nDestination == 0) ? m_nFRAPADDRESS : nDestination, acAnswer) : null;
	}

	/**
	 * The answer payload to a request payload: "E2 id" then each read's "20|size reg data" or a
	 * refused access's "E0 reg"; a routed request "C0|n FF size frame" gets "D0|n size frame".
	 * A broadcast request has no ID and gets an answer only when it holds reads.
	 */
	private byte[] frapAnswer(Integer DeviceKey, byte[] acPayload, boolean isBroadcast)
	{
		byte[] acAnswer = new byte[0];
		int i = 0;
		if (!isBroadcast && acPayload.length >= 2 && acPayload[0] == (byte) 0xE1)
		{
			acAnswer = new byte[] {(byte) 0xE2, acPayload[1]};
			i = 2;
		}
		if (DeviceKey == null && i < acPayload.length && (acPayload[i] & 0xF0) == 0xC0)
		{
			int nInterface = acPayload[i] & 0x0F;
			byte[] acRouteSize = Arrays.copyOfRange(acPayload, i + 2, i + 4);
			i += ((acRouteSize[0] & 0x80) != 0) ? 4 : 3;
			byte[] acNested = Arrays.copyOfRange(acPayload, i, acPayload.length);
			int nSubKey = nInterface * 256 + (acNested[0] & 0xFF);
			if (!m_aFRAPDevices.containsKey(nSubKey) || acNested.length < 5)
				return null;
			byte[] acNestedPayload = Arrays.copyOfRange(acNested, ((acNested[2] & 0x80) != 0) ? 4 : 3, acNested.length - 2);
			byte[] acNestedAnswer = frapAnswer(nSubKey, acNestedPayload, false);
			if (acNestedAnswer == null)
				return null;
			byte[] acNestedFrame = frapFrame(acNested[1], acNested[0], acNestedAnswer);
			return concat(new byte[] {(byte) (0xD0 | nInterface)}, frapSizeField(acNestedFrame.length), acNestedFrame);
		}
		boolean hasRead = false;
		while (i + 1 < acPayload.length)
		{
			int nSize = acPayload[i] & 0x1F;
			int nAddress = acPayload[i + 1] & 0xFF;
			byte[] acValue = frapValue(DeviceKey, nAddress);
			if ((acPayload[i] & 0xE0) == 0x40)		// Write (a function without data)
			{
				if (acValue == null || acValue.length != nSize)
					acAnswer = concat(acAnswer, new byte[] {(byte) 0xE0, (byte) nAddress});
				else
					frapWrite(DeviceKey, nAddress, Arrays.copyOfRange(acPayload, i + 2, i + 2 + nSize));
				i += 2 + nSize;
			}
			else									// Read
			{
				hasRead = true;
				if (acValue == null || acValue.length != nSize || nSize == 0)
					acAnswer = concat(acAnswer, new byte[] {(byte) 0xE0, (byte) nAddress});
				else
					acAnswer = concat(acAnswer, new byte[] {(byte) (0x20 | nSize), (byte) nAddress}, acValue);
				i += 2;
			}
		}
		return (isBroadcast && !hasRead) ? null : acAnswer;
	}

	/**
	 * A register in FRAP order (little-endian, Byte[] not reversed): this device's memory holds
	 * the register protocol's order, where all but TEXT registers (the name) are reversed.
	 */
	private byte[] frapValue(Integer DeviceKey, int nAddress)
	{
		if (DeviceKey != null)
			return m_aFRAPDevices.get(DeviceKey).get(nAddress);
		byte[] acValue = m_aMemory.get(nAddress);
		return (acValue == null || nAddress == nREG_NAME) ? acValue : reversed(acValue);
	}

	private void frapWrite(Integer DeviceKey, int nAddress, byte[] acValue)
	{
		if (DeviceKey != null)
			m_aFRAPDevices.get(DeviceKey).put(nAddress, acValue);
		else
		{
			if (acValue.length == 0)
				callFunction(nAddress);
			else
				m_aMemory.put(nAddress, (nAddress == nREG_NAME) ? acValue : reversed(acValue));
			m_aWrites.add(nAddress);
		}
	}

	/** Takes a new IP address and mask (network order) and listens there */
	private void changeIP(byte[] acIP, byte[] acMask)
	{
		m_aMemory.put(nREG_IP, acIP);
		m_aMemory.put(nREG_MASK, acMask);
		String szNewAddress = (acIP[0] & 0xFF) + "." + (acIP[1] & 0xFF) + "." + (acIP[2] & 0xFF) + "." + (acIP[3] & 0xFF);
		startThread("Device stub IP change", () -> moveTo(szNewAddress));
	}

	private void callFunction(int nAddress)
	{
		Map<Integer, byte[]> Source = null;
		if (nAddress == nREG_SAVEUSER)
		{
			for (Map.Entry<Integer, byte[]> Reg : m_aMemory.entrySet())
				m_aSaved.put(Reg.getKey(), Reg.getValue().clone());
		}
		else if (nAddress == nREG_RESTOREFACTORY)
			Source = m_aFactory;
		else if (nAddress == nREG_RESTOREUSER || nAddress == nREG_RESET)
			Source = m_aSaved;

		if (Source != null)
			for (Map.Entry<Integer, byte[]> Reg : Source.entrySet())
				m_aMemory.put(Reg.getKey(), Reg.getValue().clone());
	}

	/** An answer frame with the request's ID */
	private static byte[] frame(int nCommand, byte[] acRequest, byte[] acParams)
	{
		byte[] acFrame = new byte[8 + acParams.length];
		acFrame[1] = (byte) nCommand;
		acFrame[2] = acRequest[2];
		acFrame[3] = acRequest[3];
		acFrame[4] = (byte) (acParams.length >> 8);
		acFrame[5] = (byte) acParams.length;
		System.arraycopy(acParams, 0, acFrame, 6, acParams.length);
		int nChecksum = checksum(acFrame, 6 + acParams.length);
		acFrame[6 + acParams.length] = (byte) (nChecksum >> 8);
		acFrame[7 + acParams.length] = (byte) nChecksum;
		return acFrame;
	}

	/** Sum of the inverted big-endian 16-bit words, folded twice */
	static int checksum(byte[] acData, int nLength)
	{
		int nSum = 0;
		for (int i = 0; i < nLength; i += 2)
		{
			int nWord = ((acData[i] & 0xFF) << 8) | ((i + 1 < nLength) ? (acData[i + 1] & 0xFF) : 0);
			nSum += (~nWord) & 0xFFFF;
		}
		nSum = (nSum >>> 16) + (nSum & 0xFFFF);
		return (nSum >>> 16) + (nSum & 0xFFFF);
	}

	/********************************************************************/
	/*** Helpers ********************************************************/
	/********************************************************************/

	static int u16(byte[] acData, int nOffset)
	{
		return ((acData[nOffset] & 0xFF) << 8) | (acData[nOffset + 1] & 0xFF);
	}

	/** Big-endian bytes of a value */
	public static byte[] be(long lValue, int nSize)
	{
		byte[] acValue = new byte[nSize];
		for (int i = 0; i < nSize; i++)
			acValue[i] = (byte) (lValue >> (8 * (nSize - 1 - i)));
		return acValue;
	}

	/** ASCII text padded with zeros */
	public static byte[] text(String szText, int nSize)
	{
		return Arrays.copyOf(szText.getBytes(StandardCharsets.US_ASCII), nSize);
	}

	/** The bytes in reverse order (a Byte[] register goes reversed on the wire) */
	public static byte[] reversed(byte[] acData)
	{
		byte[] acReversed = new byte[acData.length];
		for (int i = 0; i < acData.length; i++)
			acReversed[i] = acData[acData.length - 1 - i];
		return acReversed;
	}

	static byte[] concat(byte[]... aacParts)
	{
		byte[] acResult = new byte[0];
		for (byte[] acPart : aacParts)
		{
			int nOld = acResult.length;
			acResult = Arrays.copyOf(acResult, nOld + acPart.length);
			System.arraycopy(acPart, 0, acResult, nOld, acPart.length);
		}
		return acResult;
	}

	private static void closeQuietly(AutoCloseable Resource)
	{
		try
		{
			if (Resource != null)
				Resource.close();
		}
		catch (Exception e)
		{
			// Already closed
		}
	}

	/**
	 * Usage: FCOCDeviceStub [bind address] [device type]; defaults 127.0.0.1 and 0x40000
	 * (another type, such as 0x30005, presents a device that is not an FMod-IPAXESCTRL).
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		String szBindAddress = (args.length > 0) ? args[0] : "127.0.0.1";
		long lType = (args.length > 1) ? Long.decode(args[1]) : m_lTYPEIPAXESCTRL;
		FCOCDeviceStub Device = new FCOCDeviceStub(szBindAddress, lType);

		Device.start();
		System.out.println("Device stand-in (type 0x" + Long.toHexString(lType) + ") on " + szBindAddress
				+ ", TCP " + Device.getTCPPort() + ", UDP " + Device.getUDPPort() + ", FRAP (address 0x"
				+ Integer.toHexString(m_nFRAPADDRESS) + ") TCP " + Device.getFRAPTCPPort() + ", UDP " + Device.getFRAPUDPPort());
		// Its threads are daemons: run until stopped
		Thread.currentThread().join();
	}
}
