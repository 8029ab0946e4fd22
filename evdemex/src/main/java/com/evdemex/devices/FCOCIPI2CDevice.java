package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Device class for communication with a I2C device over an IP network
 */
public class FCOCIPI2CDevice extends FCOCIPDevice {

	private boolean												m_isBufferFull				= false;
	private final Hashtable<String, FCOCIPI2CSubDevice>			m_aI2CDevicesList			= new Hashtable<String, FCOCIPI2CSubDevice>();
	private final ConcurrentLinkedQueue<CI2CQueueElement>		m_I2CTxQueue				= new ConcurrentLinkedQueue<CI2CQueueElement>();
	private final ConcurrentLinkedQueue<CI2CQueueElement>		m_I2CRxQueue				= new ConcurrentLinkedQueue<CI2CQueueElement>();

	public FCOCIPI2CDevice(FCOIPort CommunicationPort, int nNumberOfRegisters, int nBufferSize, long lThreadSleep) {
		super(CommunicationPort, nNumberOfRegisters, nBufferSize, lThreadSleep);
	}

	public FCOCIPI2CDevice(FCOIPort CommunicationPort, int nNumberOfRegisters) {
		super(CommunicationPort, nNumberOfRegisters);
	}

	/* (non-Javadoc)
	 * @see com.evdemex.devices.FCOCDevice#delete()
	 */
	@Override
	public void delete() {
		// If the thread has already ended, the enabled flag is left untouched.
		if(!m_ComThread.isAlive()) {
			return;
		}
		// Waits at most 20 × 100 ms = 2 s for the write queues to drain. After that the thread is
		// stopped whatever is still queued. Interrupts are ignored.
		int nTimeout=20;
		while(((m_WriteQueue.size()>0) || (m_I2CTxQueue.size()>0)) && (nTimeout-->0)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		m_isThreadEnabled = false;
	}

	@Override
	public void addDeviceListener(FCOIDeviceEvent DevListener) {
		super.addDeviceListener(DevListener);
		// Existing sub-devices also get the new listener; addSubDevice gives later ones the
		// current list.
		synchronized(m_aI2CDevicesList){
			for(FCOCIPI2CSubDevice I2CDevice : m_aI2CDevicesList.values()){
				I2CDevice.addDeviceListener(DevListener);
			}
		}
	}

	/**
	 * Scan the I2C bus of the module to find the devices connect to it.<br>
	 * Responses are delivered to the specified event handler.
	 * @param ScanEventHandler
	 * 	The {@link FCOII2CScanBus} event handler that will be notified of the response
	 */
	public void scanI2Cbus(FCOII2CScanBus ScanEventHandler) {
		scanI2Cbus(ScanEventHandler, null);
	}

	/**
	 * Scan the I2C bus of the module to find the devices connect to it.<br>
	 * Responses are delivered to the specified event handler.
	 * @param ScanEventHandler
	 * 	The {@link FCOII2CScanBus} event handler that will be notified of the response
	 * @param anAddressesToScan
	 * 	Array of all addresses to check (ie {112=0x70}) if you want to limit the scan to a certain range.
	 */
	public void scanI2Cbus(FCOII2CScanBus ScanEventHandler, int[] anAddressesToScan) {
		// Only an open port of exactly FCOCPortTCP is accepted, so subclasses are refused.
		// Otherwise the scan is silently skipped.
		if((m_CommPort == null) || (m_CommPort.getState() != FCOEPortState.Open)
				|| (m_CommPort.getClass() != FCOCPortTCP.class)) {
			return;
		}
		new CScanI2CThread(this, ScanEventHandler,
			((FCOCPortTCP)m_CommPort).getIPAddress(), anAddressesToScan);
	}

	/**
	 * Add an I2C device at communication level
	 * @param szI2CDeviceName
	 * 	ID String of the device to add
	 * @param nI2CAddress
	 *  I2C address of the device to add
	 * @param nNumberOfRegisters
	 * 	Number of 16bit registers that the device supports (Register numeric addresses range from 0 to N-1)
	 * @param nInterface
	 * 	Number of the interface to use for data exchange
	 * @return
	 *  I2C device created
	 */
	@Override
	public FCOCIPI2CSubDevice addSubDevice(String szI2CDeviceName, int nI2CAddress, int nNumberOfRegisters, int nInterface) {
		synchronized(m_aI2CDevicesList){
			// A duplicate name returns the existing device and ignores the new address and sizes.
			if (m_aI2CDevicesList.containsKey(szI2CDeviceName)) {
				System.out.println("Unable to add " + szI2CDeviceName + " because it already exists.");
				return m_aI2CDevicesList.get(szI2CDeviceName);
			}
			// The address is cast to a byte, so 0x170 becomes 0x70.
			FCOCIPI2CSubDevice I2CDevice = new FCOCIPI2CSubDevice(nNumberOfRegisters, (byte)nI2CAddress);
			final Object[] listeners = getDeviceListeners();
			for (int i = listeners.length - 1; i >= 0; i--) {
				I2CDevice.addDeviceListener ((FCOIDeviceEvent) listeners[i]);
			}
			m_aI2CDevicesList.put(szI2CDeviceName, I2CDevice);
			return I2CDevice;
		}
	}

	/**
	 * Remove an I2C device at communication level
	 * @param szI2CDeviceName
	 * 	ID String of the device to remove
	 */
	@Override
	public void removeSubDevice(String szI2CDeviceName) {
		synchronized(m_aI2CDevicesList){
			if (m_aI2CDevicesList.containsKey(szI2CDeviceName)) {
				m_aI2CDevicesList.remove(szI2CDeviceName);
			}else{
				System.out.println("Unable to remove " + szI2CDeviceName + " because it is unknown.");
			}
		}
	}

	/**
	 * This device has no interface number of its own.
	 */
	@Override
	public int getInterface() { return -1; }

	/**
	 * Set to TRUE if you need to suspend autoread for an I2C device with a known ID (ie: FCOCNetXoBoxIO)
	 * @param szI2CDeviceName
	 * 	the ID of the I2C device you want to change the autoread state
	 * @param isSuspended
	 * 	TRUE for autoread suspended
	 */
	@Deprecated
	public void setI2CAutoreadSupended(String szI2CDeviceName, boolean isSuspended) {
		try{
			synchronized(m_aI2CDevicesList){
				// An unknown name throws NullPointerException, which is caught and logged.
				m_aI2CDevicesList.get(szI2CDeviceName).m_isAutoreadSuspended = isSuspended;
			}
		}catch(NullPointerException NPExcep){
			System.err.println("FCOCIPI2CDevice error in setAutoreadSupended function : "
				+ "NullPointerException ! szRegisterName = " + szI2CDeviceName);
			NPExcep.printStackTrace();
		}
	}

	/**
	 * Add an I2C Register to an I2C device at communication level
	 * @param szI2CDeviceName
	 * 	ID String of the I2C device to add the register for
	 * @param szRegisterName
	 * 	ID String of the register to add
	 * @param nRegisterAddress
	 * 	Numeric "address" of the new register
	 * @param nRegisterSize
	 * 	Size on the register within the device (in Int16)
	 * @param nRegisterAccessType
	 * 	Register access type as defined in {@link FCOCRegisterBase}
	 * @param nDataType
	 * 	Data type as defined in {@link FCOCRegisterBase}
	 * @param isAutoReadEnabled
	 * 	If TRUE the register will be read every N times its device is read (configured in the constructor of the device)
	 */
	@Deprecated
	public void addI2CDeviceRegister (String szI2CDeviceName, String szRegisterName, int nRegisterAddress,
			int nRegisterSize, int nRegisterAccessType, int nDataType, boolean isAutoReadEnabled) throws IllegalArgumentException {
		final FCOCRegisterBase Register =
			new FCOCRegisterBase(nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled);
		try{
			// An existing register of the same name is replaced. An unknown device name is only
			// logged.
			synchronized(m_aI2CDevicesList.get(szI2CDeviceName).m_aRegistersList){
				m_aI2CDevicesList.get(szI2CDeviceName).m_aRegistersList.put(szRegisterName, Register);
			}
		}catch(NullPointerException NPExcep){
			System.err.println("FCOCIPI2CDevice error in addI2CDeviceRegister function : "
				+ "NullPointerException ! szRegisterName = " + szRegisterName);
			NPExcep.printStackTrace();
		}
	}

	/**
	 * Remove an I2C Register from an I2C device at communication level
	 * @param szI2CDeviceName
	 * 	ID String of the I2C device to remove register from
	 * @param szRegisterName
	 * 	ID String of the register to remove
	 * @return
	 * 	Register just removed, {@code null} if it was not found
	 */
	@Deprecated
	public FCOCRegisterBase removeI2CDeviceRegister(String szI2CDeviceName, String szRegisterName){
		synchronized(m_aRegistersList) {
			// An unknown device name throws NullPointerException to the caller.
			synchronized(m_aI2CDevicesList.get(szI2CDeviceName).m_aRegistersList){
				return m_aI2CDevicesList.get(szI2CDeviceName).m_aRegistersList.remove(szRegisterName);
			}
		}
	}

	/**
	 * Only the listeners that implement FCOIIPI2CDeviceEvent get the I2C events; plain device
	 * listeners (such as the one askGetInterfaceInfo adds) are skipped.
	 */
	private void fireI2CComDevEvtOccured(FCOCIPI2CDevice Source, String szI2CDeviceName, int nCause) {
		final Object[] listeners = getDeviceListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			if (listeners[i] instanceof FCOIIPI2CDeviceEvent)
				((FCOIIPI2CDeviceEvent) listeners[i]).comI2CEvtOccured(Source, szI2CDeviceName, nCause);
		}
	}

	@Override
	protected int handleAnswer(int nBytesReceived, byte[] acBuffer) {
		// While there is still some buffer to decode
		while(nBytesReceived >= 8){
			// Packet layout: a 6-byte header with the parameter length as a ushort at offset 4,
			// then the parameters, then a 2-byte checksum. For example, a length of 3 gives an
			// 11-byte packet with the checksum at offset 9.
			int nChecksumReceived, nChecksum, nLengthOfParameters = getUShortFromBuffer(acBuffer, 4);
			// A partial packet stays in the buffer so that the rest of it can arrive later.
			if(nBytesReceived < 8 + nLengthOfParameters){
				// not enough bytes received to check anything
				break;
			}
			// Get the check sum
			nChecksumReceived = getUShortFromBuffer(acBuffer, nLengthOfParameters + 6);
			nChecksum = calcChecksum(acBuffer, nLengthOfParameters + 6);

			// Valid packet header ?
			if(acBuffer[0] == 0){
				// Checksum ok ?
				if(nChecksumReceived == nChecksum){
					switch(acBuffer[1]){
					case 8: // Data exchange packet received
						if (m_isDebugLogEnabled) {
							writeComLog ("Receive I2C packet answer (ID=", acBuffer, 0, 8 + nLengthOfParameters, true);
						}
						// Loop for all data received
						for(int i=6; i<6 + nLengthOfParameters; i++){
							if(m_I2CRxQueue.size() < 1) {
								System.err.println("I2C answer received but I2C RX Queue empty !");
								break;
							}
							// Answers are matched to requests purely by order: the RX queue holds
							// elements in the order getNextPacket wrote them, so each poll here
							// takes the request that produced the next bytes of the answer.
							CI2CQueueElement QueueEl = m_I2CRxQueue.poll();
							// Read request ?
							if(!QueueEl.m_isAWrite){
								// getDataFromBuffer returns the index just past the register data,
								// which is where the ack byte for this read sits. The loop's i++
								// then moves to the next element's bytes.
								i = getDataFromBuffer(QueueEl.m_Register, acBuffer, i);
								if(acBuffer[i]== (byte)0x87)
									QueueEl.m_I2CDevice.fireDataEvent(QueueEl.m_Register, QueueEl.m_Register.getDataRead(),
										FCOEDataEventType.VALIDDATAEVENT, QueueEl.m_CallbackParameter);
							}
							// Process ack of write/read
							if(acBuffer[i]!= (byte)0x87){
								String szKey = getKeyFromValue(QueueEl.m_I2CDevice, m_aI2CDevicesList);
								fireI2CComDevEvtOccured(this, szKey, FCOIIPI2CDeviceEvent.nBADACK);
								if(m_isDebugLogEnabled) {
									System.err.println("Bad I2c ack received at offset " + (i-6)
										+ ". Read 0x" + FCOCUtils.toHexString(acBuffer[i]));
								}

							}else{
								String szKey = getKeyFromValue(QueueEl.m_I2CDevice, m_aI2CDevicesList);
								fireI2CComDevEvtOccured(this, szKey, FCOIIPI2CDeviceEvent.nOK);
							}
						}
						if(m_I2CRxQueue.size() > 0){
							if(m_isDebugLogEnabled) {
								System.out.println("I2C Rx Queue not empty (" + m_I2CRxQueue.size()
									+ " elements remains) !");
							}
							// Elements left over have no answer in this packet. Clearing them
							// keeps the next answer from being matched against stale requests.
							m_I2CRxQueue.clear();
						}
						break;
					case 9: // I2C Error packet received
						int nI2CComCause=FCOIIPI2CDeviceEvent.nUNKNOWN;
						// Error codes 1, 2 and 3 are NOTREADY, TIMEOUT and TOOLONG; any other code
						// gives UNKNOWN. No sub-device name is sent because the error is not tied to
						// one device.
						switch(acBuffer[6]){
						case 1:
							nI2CComCause = FCOIIPI2CDeviceEvent.nNOTREADY;
							break;
						case 2:
							nI2CComCause = FCOIIPI2CDeviceEvent.nTIMEOUT;
							break;
						case 3:
							nI2CComCause = FCOIIPI2CDeviceEvent.nTOOLONG;
							break;
						}
						if (m_isDebugLogEnabled) {
							writeComLog ("Receive I2C error packet (ID=", acBuffer, 0, 8 + nLengthOfParameters, true);
						}
						fireI2CComDevEvtOccured(this, null, nI2CComCause);
						// The failed requests get no 0x08 answer: the next one must not be matched
						// against them.
						m_I2CRxQueue.clear();
						break;
					default:
						// Non-I2C packet types are handed whole to the parent, which then handles
						// the rest of the buffer.
						return super.handleAnswer(nBytesReceived, acBuffer);
					}
				}else{
					System.err.println("FCOCIPDevice Error: received a bad packet from device.");
					fireComDevEvtOccured(this, FCOEComState.CHECKSUMERROR);
					// A bad checksum or header makes the whole remaining buffer be dropped, not
					// just this packet.
					return 0;
				}
			}else{
				// Bad packet header
				System.err.println("FCOCIPDevice Error: received a bad packet from device.");
				fireComDevEvtOccured(this, FCOEComState.CHECKSUMERROR);
				return 0;
			}

			// Move the answer over the processed one
			for(int i=nLengthOfParameters + 8, j=0; i<nBytesReceived; i++, j++){
				acBuffer[j] = acBuffer[i];
			}
			// Number of lonely bytes of the answer
			nBytesReceived -= (nLengthOfParameters + 8);
		}
		return 1;
	}

	@Override
	protected CGetNextPacketResult getNextPacket(byte[] acBuffer, int nBufferOffset,
			int nAvailableTxBufSpace, int nAvailableRxBufSpace) {
		CGetNextPacketResult Return = new CGetNextPacketResult();
		int nReturnBufSize = 0;
		final int nInitialBufferOffset = nBufferOffset;

		switch(m_DevicesStep){
		case IPSub:		 //------------------------------------------------------------------------------------------
			synchronized(m_aI2CDevicesList){
				if(m_aI2CDevicesList.size() != 0){ // Check that at least one I2C device has been added !
					// Loop all devices in the IP device list
					for(Map.Entry<String, FCOCIPI2CSubDevice> I2CDevEntry : m_aI2CDevicesList.entrySet()){
						final FCOCIPI2CSubDevice I2CDevice = I2CDevEntry.getValue();
						// The flag is false when the previous call stopped on a full buffer.
						final CQueueElement[] RegToRead = I2CDevice.getRequestQueue(!m_isBufferFull);
						for(CQueueElement QueueEl : RegToRead){
							CI2CQueueElement I2CQueueEl = new CI2CQueueElement(I2CDevice, QueueEl.m_Register,
									!QueueEl.m_isReadRequest, QueueEl.m_CallbackParameter);
							m_I2CTxQueue.add(I2CQueueEl);
						}
					}
				}// End device count check
				// This is reset before filling and set again only if this packet has to stop
				// early. While it stays true, the step remains IPSub and the caller is told the
				// work is not finished, so the rest of the TX queue goes into the next packet.
				m_isBufferFull = false;

				// Proceed if we have some request to fill !
				if(m_I2CTxQueue.size() > 0){
					// Return buffer: 6 header + 2 checksum
					nReturnBufSize = 6 + 2;
					// Skip packet header
					nBufferOffset += 6;					
					do{
						final CI2CQueueElement QueueElement = m_I2CTxQueue.peek();
						// A write is sent as device address, size+1, the register data, then a 0
						// byte. It expects a single ack byte back.
						if(QueueElement.m_isAWrite){
							// The last 2 bytes of TX space are kept for the checksum.
							if(	(nBufferOffset + QueueElement.m_Register.getSize() + 1 + 3) >=
								(nAvailableTxBufSpace - 2)) {
								m_isBufferFull = true; // no available space
								if(m_isDebugLogEnabled) {
									fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
								}
								break; // Stop for loop
							}
							// Retrieve element from the Queue
							m_I2CTxQueue.poll();
							// Every element sent moves from TX to RX in the same order, and
							// handleAnswer depends on that order.
							m_I2CRxQueue.add(QueueElement);

							acBuffer[nBufferOffset++] = QueueElement.m_I2CDevice.getAddress();
							acBuffer[nBufferOffset++] = (byte)(QueueElement.m_Register.getSize() + 1);
							// Copy the register from the Write queue
							nBufferOffset = fillBufferWithData(QueueElement.m_Register, acBuffer, nBufferOffset);
							acBuffer[nBufferOffset++] = (byte)0; // May and stop

							// Adjust return buffer size
							nReturnBufSize ++;
						}else{ // Read request
							// A read is sent as device address, 1, register address and size, and
							// expects size data plus one ack. It must fit both the TX space and
							// the expected answer in the RX space.
							if((		nBufferOffset + 1 + 3) >=
								(nAvailableTxBufSpace - 2)	||
									(nReturnBufSize + QueueElement.m_Register.getSize() + 1) >=
									(nAvailableRxBufSpace - 2 - 6)){

								m_isBufferFull = true; // Rx or Tx buffer full, send packet now
								if(m_isDebugLogEnabled) {
									fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
								}
								break; // Stop for loop
							}
							// Retrieve element from the Queue
							m_I2CTxQueue.poll();
							m_I2CRxQueue.add(QueueElement);

							acBuffer[nBufferOffset++] = QueueElement.m_I2CDevice.getAddress();
							acBuffer[nBufferOffset++] = (byte)1;
							acBuffer[nBufferOffset++] = (byte)QueueElement.m_Register.getAddress();
							acBuffer[nBufferOffset++] = (byte)QueueElement.m_Register.getSize();
							// Adjust return buffer size
							nReturnBufSize += QueueElement.m_Register.getSize() + 1;
						}
					}while(m_I2CTxQueue.size() > 0);

					// Adjust length in header (without header and checksum)
					setUShortToBuffer(acBuffer, nInitialBufferOffset, 7); // Packet type
					// Each packet gets the next ID; the counter is never reset here.
					setUShortToBuffer(acBuffer, 2 + nInitialBufferOffset, (m_nUniqueID++)); // Unique ID
					// The length excludes the 6-byte header and the checksum, as handleAnswer
					// expects.
					setUShortToBuffer(acBuffer, 4 + nInitialBufferOffset,
						(nBufferOffset - nInitialBufferOffset - 6));
					// Checksum
					setUShortToBuffer(acBuffer, nBufferOffset,
						calcChecksum(acBuffer, nBufferOffset - nInitialBufferOffset));
					// Skip checksum
					nBufferOffset += 2;
					if (m_isDebugLogEnabled)
						writeComLog ("Send I2C packet (ID=", acBuffer, nInitialBufferOffset, nBufferOffset, false);
				}
			}// End synchr(I2C dev)
			if(!m_isBufferFull){
				m_DevicesStep = EDeviceSteps.IPRead;
			}
			Return.m_nBufferOffset = nBufferOffset;
			Return.m_nExpectedReturnBufSize = nReturnBufSize;
			Return.m_isNotFinished = m_isBufferFull;
			break; // Step "IPSub" processed

		default: Return = super.getNextPacket(acBuffer, nBufferOffset, nAvailableTxBufSpace, nAvailableRxBufSpace);
			break;
		}
		return Return;
	}

	// internal class to deal with the I2C read/write Queue
	private class CI2CQueueElement{
		public FCOCIPI2CSubDevice m_I2CDevice;
		public FCOCRegisterBase m_Register;
		/**
		 * The value is the inverse of the queued read-request flag.
		 */
		public boolean m_isAWrite=false;
		public Object m_CallbackParameter = null;

		public CI2CQueueElement(FCOCIPI2CSubDevice I2CDevice, FCOCRegisterBase Register,
				boolean isAWrite, final Object CallbackParameter){
			m_I2CDevice = I2CDevice;
			m_Register = Register;
			m_isAWrite = isAWrite;
			m_CallbackParameter = CallbackParameter;
		}
	}

	// Class to launch an independent thread to scan for I2C devices
	private class CScanI2CThread implements Runnable{
		private final FCOCDevice m_Caller;
		/**
		 * The thread starts from the constructor, so creating this object starts the scan.
		 */
		private final Thread m_ScanThread = new Thread(this);
		private final FCOII2CScanBus m_ScanEventHandler;
		private final String m_szIPAdd;
		private int[] m_anAddressesToScan;

		public CScanI2CThread(FCOCDevice Caller, FCOII2CScanBus ScanEventHandler, String szIPAdd, int[] anAddressesToScan) {
			m_Caller = Caller;
			m_ScanEventHandler = ScanEventHandler;
			m_szIPAdd = szIPAdd;
			if(anAddressesToScan != null) {
				m_anAddressesToScan = anAddressesToScan;
			} else {
				m_anAddressesToScan = new int[0];
			}

			// Perform the actual scan into a separate thread
			m_ScanThread.start();
		}

		@Override
		public void run() {
		// Create the broadcast scan packet
			final byte[] acScanPacketBytes = new byte[8+m_anAddressesToScan.length];

			acScanPacketBytes[0] = (byte)0; // Special packet
			acScanPacketBytes[1] = (byte)5; // Scan command
			acScanPacketBytes[4] = (byte)0; // Length
			acScanPacketBytes[5] = (byte)m_anAddressesToScan.length; // Length
			if(m_anAddressesToScan.length > 0){
				for(int i=0; i<m_anAddressesToScan.length; i++){
					acScanPacketBytes[6+i] = (byte)m_anAddressesToScan[i];
				}
			}
			setUShortToBuffer(acScanPacketBytes, (6+m_anAddressesToScan.length),
				calcChecksum(acScanPacketBytes, (6+m_anAddressesToScan.length)));

			try {
				final DatagramPacket ScanPacket = new DatagramPacket(acScanPacketBytes, 8+m_anAddressesToScan.length,
					InetAddress.getByName(m_szIPAdd), 7010);
				final Enumeration<NetworkInterface> NetItfs =
					NetworkInterface.getNetworkInterfaces();

				// Retrieve all network interfaces to send the packet on all of them
				while(NetItfs.hasMoreElements()){
					final NetworkInterface NetItf = NetItfs.nextElement();
					final Enumeration<InetAddress> NetItfAddresses = NetItf.getInetAddresses();
					while(NetItfAddresses.hasMoreElements()){
						final InetAddress NetItfAddress = NetItfAddresses.nextElement();
						// Binds to that local address on an ephemeral port. A bind failure is an
						// IOException, so scanning goes on with the next address.
						try (DatagramSocket ScanSocket = new DatagramSocket(new InetSocketAddress(NetItfAddress,0))) {
							if (NetItfAddress.getClass() == Inet4Address.class) {
								System.out.print("Interface " + NetItf.getDisplayName() + " : ");

								try {
									ScanSocket.send(ScanPacket);
									System.out.println("FCOCIPI2CDevice packet sent");
								} catch (Exception e) {
									System.out.println("FCOCIPI2CDevice error: " + e.getLocalizedMessage());
								}

								// We will wait 500ms for all the devices to respond
								ScanSocket.setSoTimeout(500);
								final byte[] ScanAnswerBytes = new byte[256];
								final DatagramPacket ScanAnswerPacket = new DatagramPacket(ScanAnswerBytes, 250);
								while(true){
									ScanSocket.receive(ScanAnswerPacket);
									if((ScanAnswerBytes[0] == 0) && (ScanAnswerBytes[1] == 6) &&
										(ScanAnswerBytes[3] == 0) && (ScanAnswerBytes[5] > 0)){

										// The count and addresses are signed bytes, so addresses
										// of 0x80 and above come out negative.
										final int nDevFoundCount = ScanAnswerBytes[5];
										final int[] anDevFound = new int[nDevFoundCount];
										for(int i=0; i<nDevFoundCount; i++){
											 anDevFound[i] = ScanAnswerBytes[i+6];
										}
										// Addresses are given to the handler in ascending order.
										Arrays.sort(anDevFound);
										m_ScanEventHandler.scanI2CDevEvtOccured(m_Caller, nDevFoundCount, anDevFound);
									}
								}
							} // end for if ipv4
						} catch (SocketTimeoutException e) {
							// Scan timed out. Do nothing.
						}catch(IOException e){
							e.printStackTrace();
						}
					} // End while addresses
				} // End while Interfaces
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} // end run()

	} // end class CScanI2CThread

}
