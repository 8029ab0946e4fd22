package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.util.StopWatch;

/**
 * The FCOCRAPDevice class is a communication and devices handling class for FRAPD devices.
 *
 */
public class FCOCRAPDevice extends FCOCDevice {
    /**
     * The log path is built under the user's home Desktop.
     */
    protected static final String m_szLOGFILENAME =
		    System.getProperty("user.home")+File.separator+"Desktop"+File.separator+"FCOCRAPDevice.txt";
    /**
     * A single lock for every instance, because they all write the same log file.
     */
    private static Object	m_LogFileMutex = new Object();
    protected static final boolean	m_isTIMEDEBUGENABLED = false;
	public static final int m_nINITMAXPACKETSIZE = 128;
	protected int			m_nMaxPacketSize = m_nINITMAXPACKETSIZE;
    /**
     * Shared by the whole device tree through the run loop; negative values mean spare time on
     * recent cycles.
     */
    protected int			m_nPeriodTooShortCount = 0;
	private final int		m_nLocalAddress;
	private int				m_nRemoteAddress;
	private final boolean	m_isNested;
	private final Hashtable<String, FCOCRAPDevice>	m_OtherDevicesList = new Hashtable<>();
    private int								m_nLastOtherDevice = 0;
	private final Hashtable<String, FCOCRAPDevice>	m_NestedDevicesList = new Hashtable<>();
	private int								m_nLastRoutedNestedDevice = 0;
	private int								m_nInterface = 0;
    /**
     * The step where the next getNextPacket call resumes.
     */
    protected EDeviceSteps					m_DevicesStep = EDeviceSteps.ThisDevice;
    private boolean							m_isStillWaitingRead = false;

    protected FCOIPort	m_CommPort;
    protected enum EDeviceSteps  {
		ThisDevice, NestedDevices, OtherDevices, Remote
	}
    protected final ConcurrentLinkedQueue<CQueueElement>	m_RequestQueue;
    protected final ConcurrentLinkedQueue<CQueueElement>	m_AnswersQueue;

    /**
     * Constructor
     * @param nNumberOfRegisters Number of registers in the devices
     * @param nBufferSize Initial size of the FRAP buffer used for reception and emission (recommended: 128 bytes)
     * @param lThreadSleep Time waited in ms between two reception/emission frame (if device)
     * @param nParentMaxBufferSize Maximum packet size accepted by the parent interface (128 is fine for RS485)
     * @param CommunicationPort Communication port used
     * @param nLocalAddress Local address (from 1 to 255)
     * @param nRemoteAddress Remote address (from 0 to 255, 0 = broadcast)
     * @param isNested False is this device is an interface, true it is a device
     * @param nInterface Interface address if isNested is true (comprise from 0 to 15, -1 for no interface)
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public FCOCRAPDevice(int nNumberOfRegisters, int nBufferSize, long lThreadSleep, int nParentMaxBufferSize,
                         FCOIPort CommunicationPort, int nLocalAddress, int nRemoteAddress,
                         boolean isNested, int nInterface) throws IOException, IllegalArgumentException {
        super(nNumberOfRegisters, nBufferSize, lThreadSleep, nParentMaxBufferSize);
        // The checks run after super(), so the base part is already built when one of them throws.
        if (nBufferSize > m_nINITMAXPACKETSIZE) {
            throw new IllegalArgumentException("This FRAP protocol implementation need an initial packet size not greater than "+m_nINITMAXPACKETSIZE+" bytes!");
        }
        if ((nLocalAddress < 1) || (nLocalAddress > 255)) {
            throw new IllegalArgumentException("Local address must be between 1 and 255 !");
        }
		if ((nRemoteAddress < 0) || (nRemoteAddress > 255)) {
				throw new IllegalArgumentException("Remote address must be between 0 and 255 !");
		}
        // Reads and writes share one FIFO. Sent entries move to the base read callback queue to
        // await their answers.
        m_RequestQueue = m_ReadQueue;
        m_AnswersQueue = m_ReadCallbackQueue;
        m_nLocalAddress = nLocalAddress;
        m_nRemoteAddress = nRemoteAddress;
        m_isNested = isNested;
        // Only the top device owns the port and the thread. Nested and other devices are driven
        // through the parent's getNextPacket and handleAnswer.
        if (!isNested) {
            if (CommunicationPort == null) {
                throw new IllegalArgumentException("Invalid port object !");
            } else {
                m_CommPort = CommunicationPort;
            }
            //Start thread
            m_ComThread.start();
        } else {
            // -1 means no interface. A routing answer carries a 4-bit interface, so a device on -1
            // never receives one.
            m_nInterface = nInterface;
            if ((nInterface != -1) && ((nInterface < 0) || (nInterface > 15))) {
                throw new IllegalArgumentException("Interface num must be between 0 and 15 !");
            }
        }
    }

    /**
     * Constructor
     * @param nNumberOfRegisters Number of registers in the devices
     * @param nInitialBufferSize Initial size of the FRAP buffer used for reception and emission (recommended: 128 bytes)
     * @param lThreadSleep Time waited in ms between two reception/emission frame (if device)
     * @param CommunicationPort Communication port used
     * @param nLocalAddress Local address (from 1 to 255)
     * @param nRemoteAddress Remote address (from 0 to 255, 0 = broadcast)
     * @param isNested False is this device is an interface, true it is a device
     * @param nInterface Interface address if isNested is true (comprise from 0 to 15, -1 for no interface)
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public FCOCRAPDevice(int nNumberOfRegisters, int nInitialBufferSize, long lThreadSleep,
                         FCOIPort CommunicationPort, int nLocalAddress, int nRemoteAddress, boolean isNested, int nInterface)
		    throws IOException, IllegalArgumentException {
        // The initial buffer size is also used as the parent's maximum buffer size.
        this(nNumberOfRegisters, nInitialBufferSize, lThreadSleep, nInitialBufferSize,
		        CommunicationPort, nLocalAddress, nRemoteAddress, isNested, nInterface);
    }

    /**
     * Constructor
     * @param nNumberOfRegisters Number of registers in the devices
     * @param nInitialBufferSize Initial size of the FRAP buffer used for reception and emission (recommended: 128 bytes)
     * @param CommunicationPort Communication port used
     * @param nLocalAddress Local address (from 1 to 255)
     * @param nRemoteAddress Remote address (from 0 to 255, 0 = broadcast)
     * @param isNested False is this device is an interface, true it is a device
     * @param nInterface Interface address if isNested is true (comprise from 0 to 15, -1 for no interface)
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public FCOCRAPDevice(int nNumberOfRegisters, int nInitialBufferSize, FCOIPort CommunicationPort,
                         int nLocalAddress, int nRemoteAddress, boolean isNested, int nInterface)
		    throws IOException, IllegalArgumentException {
        // The default loop period is 1000 ms.
        this(nNumberOfRegisters, nInitialBufferSize, 1000, nInitialBufferSize,
		        CommunicationPort, nLocalAddress, nRemoteAddress, isNested, nInterface);
    }

    /**
     * Delete the FCOCRAPDevice and stop the running thread.
     */
    @Override
    public void delete() {
		// The constructor starts m_ComThread only for a non-nested device, so for nested and other
		// devices this returns at once.
		if (!m_ComThread.isAlive()) {
			return;
		}
        // The wait is up to 20 x 100 ms for the request queue, then up to another 2 s for the
        // thread. It returns after that even if the thread is still running.
        int nTimeout = 20;
        //In order to avoid problem, wait for the request queue (writes included) to be empty
        while ((m_RequestQueue.size() > 0)&&(nTimeout-- > 0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        m_isThreadEnabled = false;
        nTimeout = 20;
        //Wait for the thread to terminate
        while ((m_ComThread.isAlive())&&(nTimeout-- > 0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Add a communication, device and data event listener to the device.
     * @param DevListener
     */
    @Override
    public void addDeviceListener(FCOIDeviceEvent DevListener) {
        super.addDeviceListener(DevListener);
        // Listeners spread to all current children; children added later copy the listeners
        // present when they are created.
        synchronized (m_OtherDevicesList) {
            for (FCOCRAPDevice OtherDevice : m_OtherDevicesList.values()) {
                OtherDevice.addDeviceListener(DevListener);
            }
        }
        synchronized (m_NestedDevicesList) {
            for (FCOCRAPDevice OtherDevice : m_NestedDevicesList.values()) {
                OtherDevice.addDeviceListener(DevListener);
            }
        }
    }

    /**
     * Remove a communication, device and data event listener to the device.
     * @param DevListener
     */
    @Override
    public void removeDeviceListener(FCOIDeviceEvent DevListener) {
        //Remove from the list
        m_ListenerList.remove(FCOIDeviceEvent.class, DevListener);
        synchronized (m_OtherDevicesList) {
            for (FCOCRAPDevice OtherDevice : m_OtherDevicesList.values()) {
                OtherDevice.removeDeviceListener(DevListener);
            }
        }
        synchronized (m_NestedDevicesList) {
            for (FCOCRAPDevice OtherDevice : m_NestedDevicesList.values()) {
                OtherDevice.removeDeviceListener(DevListener);
            }
        }
    }

    /**
     * Add a register to the devices registers list.
     * @param szRegisterName Name of the register
     * @param nRegisterAddress Register address
     * @param nRegisterSize Register size in bytes
     * @param nRegisterAccessType Register access authorization
     * @param nDataType Data type of the register data
     * @param isAutoReadEnabled true if auto read should performed on this register
     */
    @Override
    public void addRegister(String szRegisterName, int nRegisterAddress, int nRegisterSize,
                            int nRegisterAccessType, int nDataType, boolean isAutoReadEnabled)
		    throws IllegalArgumentException {
        // The register size travels in 5 bits of the read answer byte, so 31 is the limit.
        if (nRegisterSize > 31) {
            throw new IllegalArgumentException("Register size cannot be greater than 31 for FRAP protocol !");
        }
        super.addRegister(szRegisterName, nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType,
		        isAutoReadEnabled);
    }

    /**
     * Add a nested sub-devices to a device or to another nested sub-device.<br>
     * If the nested devices already exists, the existing nested sub-device.will be return (you have to use removeSubDevice()
     * to first remove it).
     * @param szNestedDeviceName Name of the new sub devices.
     * @param nSubAddress Address of the new sub devices. Beware this this address must be unique for the devices level.
     * @param nNumberOfRegisters Number of expected registers in this sub-device.
     * @param nInterface Interface address.
     * @return The instance of the new nested device.
     * @throws IOException
     */
	@Override
	public FCOCDevice addSubDevice(String szNestedDeviceName, int nSubAddress,
	                                  int nNumberOfRegisters, int nInterface) throws IOException {
        FCOCRAPDevice NestedDevice;
        synchronized (m_NestedDevicesList) {
            // A duplicate name returns the existing device unchanged; the new arguments are
            // ignored.
            if (m_NestedDevicesList.containsKey(szNestedDeviceName)) {
                System.out.println("Unable to add "+szNestedDeviceName+" because it already exists.");
                return m_NestedDevicesList.get(szNestedDeviceName);
            }
            // A nested device always has local address 0xFF and a 128-byte buffer, and inherits
            // this device's current listeners.
            NestedDevice = new FCOCRAPDevice(nNumberOfRegisters, m_nINITMAXPACKETSIZE, null, 0xFF,
	                nSubAddress, true, nInterface);
            Object[] listeners = getDeviceListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                NestedDevice.addDeviceListener((FCOIDeviceEvent)listeners[i]);
            }
            m_NestedDevicesList.put(szNestedDeviceName, NestedDevice);
        }
        return NestedDevice;
    }

    /**
     * Remove a nested sub-devices from a device or from another nested sub-device.
     * @param szNestedDeviceName Name of the sub-devices to be removed.
     */
    @Override
    public void removeSubDevice(String szNestedDeviceName) {
        // Hashtable methods lock the table itself, so removal waits for any block that
        // synchronizes on this list.
        m_NestedDevicesList.remove(szNestedDeviceName);
    }

    /**
     * Set the sleep time (in ms) between to polling.<br>
     * If thread work period is too short a warning status will be reported to registered listeners.
     * @param lThreadSleep Thread polling period in ms.
     */
    @Override
    public void setThreadLoopTime(long lThreadSleep) {
        //If lengthening thread loop time
        if (m_lThreadLoopTime < lThreadSleep) {
            //Put to a very negative value to be sure that even if period is not across the whole devices
            //tree, this change will be taken into account
            m_nPeriodTooShortCount = -50;
        }
        // The -50 set just above makes the next on-time cycle clear a pending PERIODTOOSHORT. It
        // also means 61 more late than on-time cycles are needed before it is reported again.
        super.setThreadLoopTime(lThreadSleep);
    }

    /**
     * In case of nested sub-devices, return the interface number (-1 for no interface).
     * @return Interface number.
     */
    @Override
    public int getInterface() {
        return m_nInterface;
    }

    /**
     * Add a FRAP devices directly connected to this devices net. (ie: no need to route through this devices).
     * @param szOtherDeviceName Name of the new devices.
     * @param nAddress Address of the new devices. Beware this this address must be unique for this devices and the
     *                 other one directly connected to this devices (but not for sub-devices of those other ones).
     * @param nNumberOfRegisters Number of expected registers in this devices
     * @throws IOException
     */
    public FCOCDevice addOtherDevice(String szOtherDeviceName, int nAddress, int nNumberOfRegisters)
		    throws IOException {
        FCOCRAPDevice OtherDevice;
        synchronized (m_OtherDevicesList) {
            if (m_OtherDevicesList.containsKey(szOtherDeviceName)) {
                System.out.println("Unable to add "+szOtherDeviceName+" because it already exists.");
                return m_OtherDevicesList.get(szOtherDeviceName);
            }
            // Another device uses this device's local address as its own and nAddress as its
            // remote, on no interface (-1).
            OtherDevice = new FCOCRAPDevice(nNumberOfRegisters, m_nINITMAXPACKETSIZE, null, m_nLocalAddress,
	                nAddress, true, -1);
            Object[] listeners = getDeviceListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                OtherDevice.addDeviceListener((FCOIDeviceEvent)listeners[i]);
            }
            m_OtherDevicesList.put(szOtherDeviceName, OtherDevice);
            return OtherDevice;
        }
    }

    /**
     * Remove a FRAP devices directly connected to this devices net.
     * @param szOtherDeviceName Name of the devices to be remove.
     */
    public void removeOtherDevice(String szOtherDeviceName) {
        m_OtherDevicesList.remove(szOtherDeviceName);
    }

	/**
	 * Change the devices queried address.
	 * This method is useful for devices in the broadcast mode 0, you can query multiple devices,
	 * one after another by only changing this parameter.
	 * @param nRemoteAddress New devices address (a value between 0 and 255).
	 */
	public void setNewRemoteAddress(int nRemoteAddress) {
		if ((nRemoteAddress < 0)||(nRemoteAddress > 255)) {
			throw new IllegalArgumentException("Remote address must be between 0 and 255 !");
		}
		m_nRemoteAddress = nRemoteAddress;
	}

	public int getRemoteAddress() { return m_nRemoteAddress; }

    /**
     * Get the FCOIPort used as master port for this devices.
     * @return A port instance.
     */
    public FCOIPort getCommunicationPort() {
        return m_CommPort;
    }

    /**
     * Set the max number of byte that can be using in the parent buffer.<br>
     * In the sub-devices instance we have the same buffer used all along the tree.
     * @param nParentMaxBufferSize Maximum message buffer size supported by the parent, set to 128 for RS485
     */
    @Override
    public void setMaxParentBufferSize(int nParentMaxBufferSize) {
        super.setMaxParentBufferSize(nParentMaxBufferSize);
        if (m_nMaxPacketSize > m_nBufferSize) {
            m_nMaxPacketSize = m_nBufferSize;
        }
    }

    /**
     * Change the buffer size used in this devices. Request to increase the size over than the whole devices tree
     * supported size will be corrected to the maximum available.
     * The maximum packet size is capped to the buffer size.
     * @param nBufferSize New buffer size in bytes.
     */
    @Override
    public void setBufferSize(int nBufferSize) {
        //If new buffer size is smaller than the whole tree supported maximum, take it
        if (nBufferSize <= m_nParentMaxBufferSize) {
            super.setBufferSize(nBufferSize);
        }
        //Otherwise, use the max possible
        else {
            // A request above the tree's maximum sets the field directly to that maximum instead
            // of going through super.
            m_nBufferSize = m_nParentMaxBufferSize;
        }
        if (m_nMaxPacketSize > m_nBufferSize) {
            m_nMaxPacketSize = m_nBufferSize;
        }
    }

	/**
	 * Set the maximum packet size for the only this FRAP devices.
	 * The size is capped to the buffer size and to the parent maximum buffer size, the function will return the size
	 * actually attributed.
	 * @param nMaxPacketSize New maximum packet size
	 * @return The maximum packet size really attributed (could be different than what was
	 * initially asked).
	 */
    public int setMaxPacketSize(int nMaxPacketSize) {
        // The result is the smallest of the request, the buffer size and the parent maximum: 200
        // with buffer 128 and parent 64 gives 64.
        if (nMaxPacketSize > m_nBufferSize) {
            nMaxPacketSize = m_nBufferSize;
        }
        if (nMaxPacketSize > m_nParentMaxBufferSize) {
            nMaxPacketSize = m_nParentMaxBufferSize;
        }
        m_nMaxPacketSize = nMaxPacketSize;
	    return m_nMaxPacketSize;
    }

	/**
	 * Get the FRAP maximum packet size in bytes.
	 * @return
	 */
	public int getMaxPacketSize() {
        return m_nMaxPacketSize;
    }

    /**
     * Add register element to reading queue.
     * @param Element Register element to be added to queue.
     */
    @Override
    protected void addElementToReadQueue(CQueueElement Element) {
        m_RequestQueue.add(Element);
    }

    /**
     * Add register element to writing queue.
     * @param Register Register to be added to queue.
     */
    @Override
    protected void addElementToWriteQueue(FCOCRegisterBase Register) {
        m_RequestQueue.add(new CQueueElement(Register, null, false));
    }

    /**
     * Return true is the elements for the passed register is in the reading queue.
     * This mechanism forbids having multiple registers requests of the same type waiting at the same time.
     * @param Register Register looked for in the queue.
     */
    @Override
    protected boolean isReadQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        // ConcurrentLinkedQueue does not lock on itself. This block only excludes other blocks on
        // the same object, and the iteration is weakly consistent. Matching is by register
        // identity.
        synchronized (m_RequestQueue) {
            for (CQueueElement QueueElementItem : m_RequestQueue) {
                if ((QueueElementItem.m_Register == Register)&&
		                (QueueElementItem.m_isReadRequest)) {
                    isPresent = true;
                    break;
                }
            }
        }
        return isPresent;
    }

    /**
     * Return true is the elements for the passed register is in the writing queue.
     * This mechanism forbids having multiple registers requests of the same type waiting at the same time.
     * @param Register Register looked for in the queue.
     */
    @Override
    protected boolean isWriteQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        synchronized (m_RequestQueue) {
            for (CQueueElement QueueElementItem : m_RequestQueue) {
                if ((QueueElementItem.m_Register == Register)&&
		                (!QueueElementItem.m_isReadRequest)) {
                    isPresent = true;
                }
            }
        }
        return isPresent;
    }

    /**
     * Convert the Register data to byte array and put it at the specified offset in the passed buffer.
     * @param Register Register instance holding the data to be put into the buffer array.
     * @param acBuffer Byte array in which the data will be put.
     * @param nOffset Offset in the buffer.
     * @return The new offset in the array.
     */
    @Override
    protected int fillBufferWithData(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        // A write entry is 0x40 plus the register size, then the address byte, then the data.
        // Sizes up to 31 keep the first byte within 0x40 to 0x5F. With no data to write, only
        // these two bytes are emitted.
        int nCounter;
        //Put register index and size in the packet
        acBuffer[nOffset++] = (byte)(0x40 + Register.getSize());
        acBuffer[nOffset++] = (byte)(Register.getAddress());
        Object DataToWrite = Register.getDataToWrite();
        if (DataToWrite != null) {
            switch (Register.getDataType()) {
                //Signed or unsigned integer value
                case FCOCRegisterBase.nDT_INT :
                case FCOCRegisterBase.nDT_UINT : {
                    // Little-endian: 0x1234 in a 2-byte register gives 0x34, 0x12. Bytes beyond
                    // the register size are cut off.
                    long lValue = (Long)DataToWrite;
                    //Fill from LSB to MSB
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        acBuffer[nOffset++] = (byte)((lValue >> (nCounter * 8)) & 0xFF);
                    }
                    break;
                }
                //Bit set data
                case FCOCRegisterBase.nDT_BIN : {
                    BitSet Data = (BitSet)DataToWrite;
                    //Fill byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        byte cTemp = 0;
                        //Fill bit by bit for each byte
                        for (int nBitCounter = 0; nBitCounter < 8; nBitCounter++) {
                            // Bit n of byte k is BitSet index 8k+n, least significant first; bits
                            // beyond size*8 are ignored.
                            if (Data.get((nCounter * 8) + nBitCounter)) {
                                cTemp |= (1 << nBitCounter);
                            }
                        }
                        acBuffer[nOffset++] = cTemp;
                    }
                    break;
                }
                //Percentage data
                case FCOCRegisterBase.nDT_PERCENT : {
                    // The scale is 2^(8*size) for 100 %. A 1-byte register gives 50 % = 128. 100 %
                    // gives 256, which the cap turns into 255.
                    double dPercent = (Double)DataToWrite;
                    //Convert to a percentage value in a long holding to the register size
                    long lPercent = (long)(Math.pow(2, Register.getSize() * 8) * dPercent / 100.0);
                    //Cap in case it is outside the byte range
                    if (lPercent > (Math.pow(2, Register.getSize() * 8) - 1)) {
                        lPercent = (long)(Math.pow(2, Register.getSize() * 8) - 1);
                    }
                    //Fill from LSB to MSB
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        acBuffer[nOffset++] = (byte)((lPercent >> (nCounter * 8)) & 0xFF);
                    }
                    break;
                }
                //Text data
                case FCOCRegisterBase.nDT_TEXT : {
                    //Get string to put into the buffer
                    String szText = (String)DataToWrite;
                    //If passed string is too long, cut it to match the register size excluded the last chart for the 0
                    if (szText.length() > Register.getSize()) {
                        // A longer string is cut to size - 1 characters, so a 0 always follows. A
                        // string of exactly the register size is kept whole with no terminating 0.
                        szText = szText.substring(0, Register.getSize() - 1);
                    }
                    //Get the byte array represented by the string
                    byte[] acText = szText.getBytes();
                    //Fill the buffer byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        //If still inside the string
                        if (nCounter < szText.length()) {
                            acBuffer[nOffset++] = acText[nCounter];
                        }
                        //Set the rest to 0
                        else {
                            // The rest of the register is padded with 0.
                            acBuffer[nOffset++] = '\0';
                        }
                    }
                    break;
                }
                //HEX data
                case FCOCRegisterBase.nDT_ARRAY : {
                    Byte[] aByte = (Byte[])DataToWrite;
                    //Fill Array byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        // The array needs at least the register size in elements.
                        acBuffer[nOffset++] = aByte[nCounter];
                    }
                    break;
                }
                // Fixed point with half the bits as fraction: a 4-byte register scales by 2^16, so
                // 1.5 is stored as 0x00018000. The cast drops the fraction toward zero.
                case FCOCRegisterBase.nDT_FIXEDP_50_50 : {
                    //Cast to double
                    double dValue = (Double)DataToWrite;
                    //Calculate long value (a value round to 0.0 will be stored 0x000) !
                    long lValue = (long)(dValue * Math.pow(2, 8*Register.getSize()/2));
                    //Fill byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        acBuffer[nOffset++] = (byte)((lValue >> (nCounter * 8)) & 0xFF);
                    }
                    break;
                }
                // Fixed point with 6*size fraction bits: a 4-byte register scales by 2^24 and a
                // 2-byte one by 2^12.
                case FCOCRegisterBase.nDT_FIXEDP_25_75 : {
                    //Cast to double
                    double dValue = (Double)DataToWrite;
                    //Calculate long value (a value round to 0.0 will be stored 0x000) !
                    long lValue = (long)(dValue * Math.pow(2, 24*Register.getSize()/4));
                    //Fill byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        acBuffer[nOffset++] = (byte) ((lValue >> (nCounter * 8)) & 0xFF);
                    }
                    break;
                }
                // Fixed point with 2*size fraction bits: a 4-byte register scales by 2^8, so 3.25
                // is stored as 832.
                case FCOCRegisterBase.nDT_FIXEDP_75_25 : {
                    //Cast to double
                    double dValue = (Double)DataToWrite;
                    //Calculate long value (a value round to 0.0 will be stored 0x000) !
                    long lValue = (long)(dValue * Math.pow(2, 8*Register.getSize()/4));
                    //Fill byte by byte
                    for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                        acBuffer[nOffset++] = (byte)((lValue >> (nCounter * 8)) & 0xFF);
                    }
                    break;
                }
                //Unknown data type
                default : {
                    // Unknown type: the offset moves past the register size and those buffer bytes
                    // are left as they were.
                    nOffset += Register.getSize();
                    break;
                }
            }
        }
        return nOffset;
    }

    /**
     * Convert an array of byte at the given offset to the register data representation.
     * @param Register Register instance holding the data to be put into the buffer array.
     * @param acBuffer Byte array which holds the data.
     * @param nOffset Offset in the buffer.
     * @return The new offset in the array.
     */
    @Override
    protected int getDataFromBuffer(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        int nCounter;
        switch (Register.getDataType()) {
            // These types are little-endian integers. INT and FIXEDP are read as signed; UINT and
            // PERCENT as unsigned.
            case FCOCRegisterBase.nDT_FIXEDP_50_50 :
            case FCOCRegisterBase.nDT_FIXEDP_25_75 :
            case FCOCRegisterBase.nDT_FIXEDP_75_25 :
            case FCOCRegisterBase.nDT_INT :
            case FCOCRegisterBase.nDT_UINT :
            case FCOCRegisterBase.nDT_PERCENT : {
                long lValue = 0;
                for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                    long lMask;
                    //Keep the sign of the most significant byte for the INT and FIXEDP data types
                    if (nCounter == (Register.getSize()-1)&&((Register.getDataType()==FCOCRegisterBase.nDT_INT) ||
                            (Register.getDataType()==FCOCRegisterBase.nDT_FIXEDP_50_50) ||
                            (Register.getDataType()==FCOCRegisterBase.nDT_FIXEDP_25_75) ||
                            (Register.getDataType()==FCOCRegisterBase.nDT_FIXEDP_75_25))) {
                        // For signed types the top byte is not masked, so its sign extends through
                        // the long. Bytes 0x34, 0xFF give -204.
                        lMask = 0xFFFFFFFFFFFFFFFFL;
                    } else {
                        lMask = 0x00000000000000FFL;
                    }
                    lValue |= ((acBuffer[nOffset++] & lMask) << (nCounter * 8));
                }
                if (Register.getDataType() == FCOCRegisterBase.nDT_PERCENT) {
                    // The inverse of the write scale: 128 in a 1-byte register reads as 50.0.
                    Register.setDataRead(100 * lValue / Math.pow(2, Register.getSize() * 8));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_50_50) {
                    // Divides by 2^(8*size/2), matching the write side.
                    Register.setDataRead(lValue / Math.pow(2, 8*Register.getSize()/2));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_25_75) {
                    // Divides by 2^(6*size), matching the write side.
                    Register.setDataRead(lValue / Math.pow(2, 24*Register.getSize()/4));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_75_25) {
                    // Divides by 2^(2*size), matching the write side.
                    Register.setDataRead(lValue / Math.pow(2, 8*Register.getSize()/4));
                } else {
                    Register.setDataRead(lValue);
                }
                break;
            }
            case FCOCRegisterBase.nDT_BIN : {
                BitSet Data = new BitSet(Register.getSize()*8);
                for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                    byte cTemp = acBuffer[nOffset++];
                    for (int nBitCounter = 0; nBitCounter < 8; nBitCounter++) {
                        if ((cTemp & (1 << nBitCounter)) == (1 << nBitCounter)) {
                            Data.set((nCounter * 8) + nBitCounter);
                        }
                    }
                }
                Register.setDataRead(Data);
                break;
            }
            case FCOCRegisterBase.nDT_TEXT : {
                // The offset moves by the full register size, whatever the string length.
                Register.setDataRead(FCOCUtils.byteArrayToString(acBuffer, nOffset, Register.getSize()));
                nOffset += Register.getSize();
                break;
            }
            case FCOCRegisterBase.nDT_ARRAY : {
                Byte[] aData = new Byte[Register.getSize()];
                for (nCounter = 0; nCounter < Register.getSize(); nCounter++) {
                    aData[nCounter] = acBuffer[nOffset++];
                }
                Register.setDataRead(aData);
                break;
            }
            default : {
                nOffset += Register.getSize();
                break;
            }
        }
        return nOffset;
    }

    /**
     * Process request stored in the queue and create FRAP packet filled in the buffer starting at the passed
     * offset.<br>
     * @param acBuffer Buffer to store the FRAP packet
     * @param nBufferOffset Offset at which the FRAP packet will be stored.
     * @param isPreviousReadStillWaiting true is we cut the request in order to wait answers
     * @param nMaxTxBufSize Maximum communication buffer size in number of bytes
     * @param nMaxRxBufSize Communication buffer size in number of bytes to be read (including header, footer and message)
     * @param nInitialReturnBufSize Size of data (excluding header, footer and message) that will be returned by the other parts
     * @return The resulting CGetNextPacketResult object.
     */
    protected CGetNextPacketResult createRequest(byte[] acBuffer, int nBufferOffset,
                                                      boolean isPreviousReadStillWaiting, int nMaxTxBufSize,
                                                      int nMaxRxBufSize, int nInitialReturnBufSize) {
        // Offsets are relative to nInitialBufferOffset: 0 destination, 1 source, 2-3 size (one
        // byte is removed later if the size is small), then 0xE1 and the frame ID byte when not
        // broadcasting.
        int nInitialBufferOffset = nBufferOffset;
        // Autoread registers are queued only when the previous call emptied the queue. This keeps
        // a request split across several packets from getting them appended again.
        int nReturnBufSize = nInitialReturnBufSize;
        //If the last reading request packet has been fully sent previously
        if (!isPreviousReadStillWaiting) {
            //Add autoread register to queue
            addAutoreadRegisterToQueue();
        }
        if (m_isDebugLogEnabled) {
            writeComLog("Max size used: \tTx="+(nMaxTxBufSize-nBufferOffset)+"\tRx="+(nMaxRxBufSize-nInitialReturnBufSize), null, 0, 0, false);
        }
        //If there is data in the write or read queue
        if (m_RequestQueue.size() > 0) {
            //Put receiving (broadcast or direct) and local address (4+2 bytes header will be added with
            // buffer offset)
            acBuffer[nBufferOffset+0] = (byte)m_nRemoteAddress;
            acBuffer[nBufferOffset+1] = (byte)m_nLocalAddress;
            //Add special bytes if not in broadcast mode (with frame ID, just reserved byte in broadcast)
            if (m_nRemoteAddress != 0) {
                acBuffer[nBufferOffset+4] = (byte)0xE1;
                // The ID byte wraps every 256 frames; handleAnswer also compares it as a byte.
                acBuffer[nBufferOffset+5] = (byte)m_nUniqueID++;
                nBufferOffset += 6;
                // Only a non-broadcast frame adds 8 to the expected reply. In broadcast, only the
                // read replies add to it.
                nReturnBufSize += 8;
            } else {
                nBufferOffset += 4;
            }
            // If the head entry has no register, the frame is built with only header, EOF and
            // checksum, and the entry stays queued.
            CQueueElement QueuEl = m_RequestQueue.peek();
            //Once fill up, put all requests in it
            if ((QueuEl!=null)&&(QueuEl.m_Register!=null)) {
                // Each taken entry, write or read, is tagged with m_nUniqueID - 1 and moved to
                // m_AnswersQueue. In broadcast no new ID is drawn, so entries take the last ID
                // issued, which is also the one handleAnswer waits for.
                do {
                    // A write needs its data plus 2 header bytes to stay below nMaxTxBufSize - 2.
                    // A read needs 2 bytes in the frame, and 2 plus the register size in the reply
                    // below nMaxRxBufSize. The first entry that does not fit stays at the head and
                    // ends this packet.
                    FCOCRegisterBase Register = QueuEl.m_Register;
                    //If register is in the writing queue
                    if (!QueuEl.m_isReadRequest) {
                        //2 bytes per packet for header and ending bytes
                        //make sure there is enough room for the net register
                        if ((nBufferOffset+Register.getSize()+2) >= (nMaxTxBufSize-2)) {
                            // FRAGMENTED is reported only while debug logging is on; the split
                            // happens either way.
                            if (m_isDebugLogEnabled) {
                                fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
                            }
                            break;
                        }
                        // The entry is removed only after the fit test, so a write that does not
                        // fit is sent first in the next packet.
                        m_RequestQueue.poll();
                        nBufferOffset = fillBufferWithData(Register, acBuffer, nBufferOffset);
                    }
                    //For reading host command just put the register ID and size
                    else {
                        //2 bytes per packet for header and ending bytes
                        //make sure there is enough room for the net register and the ID and size
                        if (((nBufferOffset+2) >= (nMaxTxBufSize-2)) ||
                                ((nReturnBufSize+Register.getSize()+2) >= nMaxRxBufSize)) {
                            if (m_isDebugLogEnabled) {
                                fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
                            }
                            break;
                        }
                        QueuEl = m_RequestQueue.poll();
                        //Add register size and register ID
                        acBuffer[nBufferOffset++] = (byte)(0x00 + Register.getSize());
                        acBuffer[nBufferOffset++] = (byte)Register.getAddress();
                        //Add the size of the reply to the overall size
                        nReturnBufSize += (2 + Register.getSize());
                    }
                    //Save data ID
                    QueuEl.m_nFrameID = m_nUniqueID-1;
                    //Save request to answer queue in case of answer shall be received
                    m_AnswersQueue.add(QueuEl);
                    //Get next element of the read queue
                    QueuEl = m_RequestQueue.peek();
                } while (QueuEl != null);
            }
            //Add End Of Frame byte (the checksum will be added later)
            acBuffer[nBufferOffset++] = (byte)0xE3;
	        //Calculate packet size excluding header and footer
            int nSize = nBufferOffset - 3 - nInitialBufferOffset;
	        //If packet size can be hold by only one byte
	        if (nSize < 0x80) {
		        //Remove the packet size high byte which has been added in the header
		        for (int i = nInitialBufferOffset + 4; i < nBufferOffset; i++) {
			        // The header reserved two size bytes. When the size fits in 7 bits, everything
			        // from offset +4 moves down one byte over the unused high byte. nSize counts
			        // every byte after the size field, EOF and checksum included. A payload of 10
			        // bytes gives nSize 12 and a 15-byte frame.
			        acBuffer[i-1] = acBuffer[i];
		        }
		        //Buffer one byte smaller
		        nBufferOffset--;
		        //Set packet size byte
		        acBuffer[nInitialBufferOffset+2] = (byte)(nSize & 0x7F);
	        } else {
		        //packet size shall be on two bytes
		        acBuffer[nInitialBufferOffset+2] = (byte)(nSize | 0x80);
		        // Two-byte size: low 7 bits with bit 7 set, then bits 7 to 13. 200 becomes 0xC8,
		        // 0x01, and the frame is 204 bytes with its 4-byte header.
		        acBuffer[nInitialBufferOffset+3] = (byte)((nSize >> 7) & 0x7F);
	        }
            if (nSize > 0x3FFF) {
                System.err.println("FCORAPDevice: Packet size is > 16383 !");
            }
            // The expected reply length is reduced by one below 132. run() only tests this value
            // for being above zero and then takes the real length from the reply header.
            if (nReturnBufSize < 132) {
                nReturnBufSize--;
            }
            //Put checksum (calculate byte by byte)
	        int nChecksum = 0;
	        //Cast to int to be able get stored by the checksum int
	        for (int i = nInitialBufferOffset; i < nBufferOffset; i++) {
		        // The checksum sums every byte from the destination through EOF. Only its low 8
		        // bits are sent.
		        nChecksum += acBuffer[i];
	        }
	        //Store only LSB
	        acBuffer[nBufferOffset++] = (byte)(nChecksum & 0xFF);
        }
        // Not finished while requests remain queued, so the caller asks for another packet before
        // ending the cycle.
        return new CGetNextPacketResult(nBufferOffset, nReturnBufSize, (m_RequestQueue.size() > 0), this);
    }

	/**
	 * Handle a received FRAP packet stored in the buffer.
	 * @param nBytesReceived Number of bytes received and stored in the buffer.
	 * @param acBuffer Buffer holding the data received.
	 * @param nBufferOffset Offset in the buffer.
	 * @param Destination Address of the recipient (for nested and "other" devices only).
	 * @return Offset reached in the buffer, or 0 if the packet was not handled.
	 */
    protected int handleAnswer(int nBytesReceived, byte[] acBuffer, int nBufferOffset, Object Destination) {
        //Get waiting ID (substract 1 because it has been incremented in the request filling procedure)
        int nWaitingUniqueID = m_nUniqueID-1;
	    // m_nUniqueID was post-incremented when the request was built, so the awaited ID is one
	    // less. The header is destination, source and a one-byte size until a two-byte size is
	    // seen.
	    int nHeaderSize = 3;
        //If the size received is smaller than the minimum for a FRAP packet or if remote is not the expected one
	    if ((nBytesReceived < 6)||((m_nRemoteAddress!=0)&&
				    (acBuffer[nBufferOffset+1]!=(byte)m_nRemoteAddress))||((!m_isNested)&&
				    (acBuffer[nBufferOffset]!=(byte)m_nLocalAddress))) {
		    // The frame is too short or its addresses do not match. A top-level device whose
		    // destination byte matches may still be receiving for one of its other devices. The
		    // frame is handed to the other device whose remote address equals the source byte, but
		    // only if that device sent the request. Otherwise 0 means not handled.
		    int nOffset = 0;
		    //Trying to find out if, by any chance, the address byte is in the message
		    if ((!m_isNested)&&(acBuffer[nBufferOffset]==(byte)m_nLocalAddress)) {
				//For all other devices
			    synchronized (m_OtherDevicesList) {
				    for (FCOCRAPDevice OtherDevice : m_OtherDevicesList.values()) {
					    //If the device address is located on the second byte and if the device is the
					    // destination
					    if ((acBuffer[nBufferOffset+1] == (byte)OtherDevice.getRemoteAddress())&&
							    (Destination.equals(OtherDevice))) {
						    //Look for a request to be handled within the device "others"
						    nOffset = OtherDevice.handleAnswer(nBytesReceived, acBuffer,
								    nBufferOffset, Destination);
						    break;
					    }
				    }
			    }
			    return nOffset;
		    }
		    return 0;
	    }
	    int nInitialBufferOffset = nBufferOffset;
	    //Get packet size from header
	    int nRxSize = (acBuffer[nInitialBufferOffset+2] & 0x7F);
	    //Is packet size on two bytes ?
	    if ((acBuffer[nInitialBufferOffset+2] & 0x80) != 0) {
		    // The high size byte counts in units of 128; the two-byte form adds one header byte.
		    nRxSize += (acBuffer[nInitialBufferOffset+3]) * 0x80;
		    nHeaderSize++;
	    }
	    if (nRxSize > 0x3FFF) {
		    System.err.println("Frap cannot handle packet bigger than 16383");
		    fireComDevEvtOccured(this, FCOEComState.FRAMESIZEERROR);
		    return 0;
	    }
	    // +3 is destination, source and a one-byte size field; a shorter frame cannot hold nRxSize
	    // bytes.
	    if (nBytesReceived < (nRxSize+3)) {
		    System.out.println("FCOCRAPDevice error: FRAP handleAnswer size error !");
		    fireComDevEvtOccured(this, FCOEComState.FRAMESIZEERROR);
		    return 0;
	    }
        //Check received packet checksum
	    int nChecksum = 0;
	    //Cast to int to be able get stored by the checksum int
	    for (int i = nInitialBufferOffset; i < (nInitialBufferOffset+nRxSize+nHeaderSize-1); i++) {
		    // The sum covers everything before the last byte. On a mismatch the whole received
		    // length is returned as consumed, so run() stops waiting for this frame.
		    nChecksum += acBuffer[i];
	    }
	    //Only store LSB
	    nChecksum &= 0xFF;
	    //If checksum don't match !
	    if (acBuffer[nInitialBufferOffset+nRxSize+nHeaderSize-1] != (byte)nChecksum) {
		    System.out.println("FCOCRAPDevice error: FRAP handleAnswer checksum error !");
		    fireComDevEvtOccured(this, FCOEComState.CHECKSUMERROR);
		    return nInitialBufferOffset + nBytesReceived;
	    }
	    nBufferOffset += nHeaderSize;
	    // A frame for a device other than the request's sender is followed only when it starts
	    // with a routing answer. Otherwise 0 lets the caller try the next device.
	    if (((acBuffer[nBufferOffset]&0xF8) != 0xD0) && (Destination != this)) {
		    return 0;
	    }
        //Check unique ID
        if (((acBuffer[nBufferOffset]&0xD0)!=0xD0)&&((acBuffer[nBufferOffset]&0xE4)!=0xE4)&&
				        (m_nRemoteAddress!=0)) {
	        // The 0xE2/ID pair is expected on non-broadcast answers unless the first payload byte
	        // has every bit of 0xD0 or of 0xE4 set. A wrong pair also marks the whole frame as
	        // consumed.
	        if ((acBuffer[nBufferOffset++]!=(byte)0xE2)||(acBuffer[nBufferOffset++]!=(byte)nWaitingUniqueID)) {
		        System.out.println("FCOCRAPDevice error: FRAP handleAnswer frame ID error !");
		        fireComDevEvtOccured(this, FCOEComState.FRAMEIDERROR);
		        return nInitialBufferOffset + nBytesReceived;
	        }
        }
	    //Redefine bytes limit
	    int nMinOffset = nBufferOffset;
	    // nMaxOffset is the EOF position, so parsing covers the payload only and never reads the
	    // checksum.
	    int nMaxOffset = nInitialBufferOffset + nRxSize + nHeaderSize - 2;
	    //Iterate through the message bytes (from minOffset to maxOffset)
	    int i;
	    for (i = nMinOffset; i < nMaxOffset; i++) {
		    switch (acBuffer[i] & 0xFF) {
			    //Read register answer
			    case 0x20 :
			    case 0x21 :
			    case 0x22 :
			    case 0x23 :
			    case 0x24 :
			    case 0x25 :
			    case 0x26 :
			    case 0x27 :
			    case 0x28 :
			    case 0x29 :
			    case 0x2A :
			    case 0x2B :
			    case 0x2C :
			    case 0x2D :
			    case 0x2E :
			    case 0x2F :
			    case 0x30 :
			    case 0x31 :
			    case 0x32 :
			    case 0x33 :
			    case 0x34 :
			    case 0x35 :
			    case 0x36 :
			    case 0x37 :
			    case 0x38 :
			    case 0x39 :
			    case 0x3A :
			    case 0x3B :
			    case 0x3C :
			    case 0x3D :
			    case 0x3E :
			    case 0x3F : {
				    // 0x20 to 0x3F: the low five bits are the register size, kept at 31 or below
				    // by addRegister. y starts at i, so an unmatched answer moves on by a single
				    // byte.
				    int y = i;
				    //Find in request queue (protect the queue request because new thread can
				    // also enqueue something)
				    synchronized (m_aRegistersList) {
					    while (true) {
					    // poll removes entries. Older frame IDs and write entries are dropped
					    // until the matching read turns up, so answers must come back in request
					    // order.
					    CQueueElement QueuEl = m_AnswersQueue.poll();
					    //If the queue has been fully iterated out
					    if (QueuEl == null) {
						    System.out.println("FCOCRAPDevice error: Unexpected data in answer packet !");
						    //Big problem encountered ! finished parsing the rest of the packet
						    fireComDevEvtOccured(this, FCOEComState.FRAMEDATAERROR);
						    break;
					    }
					    if ((QueuEl.m_nFrameID == nWaitingUniqueID)&&(QueuEl.m_isReadRequest)) {
						    FCOCRegisterBase RegisterItem = QueuEl.m_Register;
						    //Check if register address is correct
						    if ((RegisterItem.getAddress()==(acBuffer[i+1]&0xFF))&&
								            (RegisterItem.getSize()==(acBuffer[i]&0x1F))) {
							    // The offset after the data, minus one because the for loop adds
							    // one. A 2-byte register answered at i has data at i+2 and i+3,
							    // and parsing continues at i+4.
							    y = getDataFromBuffer(RegisterItem, acBuffer, i + 2) - 1;
							    //Call listeners
							    fireDataDevEvtOccured(this,
									    getKeyFromValue(RegisterItem, m_aRegistersList),
									    RegisterItem.getDataRead(),
									    FCOEDataEventType.VALIDDATAEVENT,
									    QueuEl.m_CallbackParameter);
						    } else {
							    System.out.println("FCOCRAPDevice error: Register address in " +
									    "answer is not the one expected !");
							    fireComDevEvtOccured(this, FCOEComState.FRAMEDATAERROR);
						    }
						    break;
					    }
					    }
				    }
				    i = y;
				    break;
			    }
			    //Routing state
			    case 0xD0 :
			    case 0xD1 :
			    case 0xD2 :
			    case 0xD3 :
			    case 0xD4 :
			    case 0xD5 :
			    case 0xD6 :
			    case 0xD7 : {
				    // The interface is the low nibble of the routing answer byte; the route size
				    // follows in the one- or two-byte form.
				    int nInterface = acBuffer[i++] & 0xF;
				    int nRouteSize = acBuffer[i] & 0x7F;
				    //If the size is on 2 bytes
				    if ((acBuffer[i++] & 0x80) != 0) {
					    nRouteSize += acBuffer[i++]*128;
				    }
				    //Pass the routed answer to the nested devices on this interface
				    synchronized (m_NestedDevicesList) {
					    for (FCOCRAPDevice NestedDevice : m_NestedDevicesList.values()) {
						    if (NestedDevice.getInterface() != nInterface) {
							    continue;
						    }
						    int nOffset2 = NestedDevice.handleAnswer(nRouteSize, acBuffer, i, Destination);
						    i += nOffset2;
						    if (nOffset2 > 0) {
							    break;
						    }
					    }
				    }
				    break;
			    }
			    //Register access error
			    case 0xE0: {
				    // Access errors match on frame ID and register address, read or write. Write
				    // entries carry a null callback parameter, so listeners get the register's
				    // general one instead.
				    synchronized (m_aRegistersList) {
				    while (true) {
					    CQueueElement QueuEl = m_AnswersQueue.poll();
					    //If the queue has been fully iterated out
					    if (QueuEl == null) {
						    System.out.println("FCOCRAPDevice error: Unexpected data in answer packet !");
						    //Big problem encountered ! finished parsing the rest of
						    //the packet
						    fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
						    break;
					    }
					    if (QueuEl.m_nFrameID == nWaitingUniqueID) {
						    FCOCRegisterBase RegisterItem = QueuEl.m_Register;
						    //Check if register address is correct
						    if (RegisterItem.getAddress() == (acBuffer[i + 1] & 0xFF)) {
							    Object CallbackPara = QueuEl.m_CallbackParameter;
							    if (!QueuEl.m_isReadRequest) {
								    CallbackPara = RegisterItem.getGeneralCallbackParameter();
							    }
							    //Call listeners
							    fireDataDevEvtOccured(this,
									    getKeyFromValue(RegisterItem, m_aRegistersList),
									    null,
									    FCOEDataEventType.INVALIDREGACCESS,
									    CallbackPara);
						    } else {
							    // An accepted entry of this frame got no answer: skip it
							    continue;
						    }
						    break;
					    }
				    }
				    }
				    // Skips the register address byte that follows 0xE0.
				    i++;
				    break;
			    }
			    case 0xE3: { //End of frame, do nothing
			    break;
		    }
		    case 0xE4: { //Frame error
		        fireComDevEvtOccured(this, FCOEComState.FRAMEDATAERROR);
		        break;
		    }
			    //Error can not be handled
			    default :
				    fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
				    break;
		    }
	    }
	    // Returns where parsing stopped, nMaxOffset when the loop runs to the end; run() treats
	    // any non-zero value as handled.
	    return i;
	    }

    /**
     * Indicate is it now necessary to create a message from the passed devices or from one of its nested
     * sub-devices.
     * @return true if the passed device is the next to build the FRAP packet.
     */
    protected synchronized boolean isNextMain() {
        // True only between cycles, which is when run() applies the full period wait.
        return (m_DevicesStep == EDeviceSteps.ThisDevice);
    }

    /**
     * Get the next FRAP instance to share its data with the other devices, interface and sub-devices.
     * @param acBuffer Buffer to store the FRAP packet
     * @param nBufferOffset Offset at which the FRAP packet will be stored.
     * @param isMainDevice true if we need to start with the passed devices
     * @param nMaxTxBufSize Maximum communication buffer size in number of bytes
     * @param nMaxRxBufSize Communication buffer size in number of bytes to be read (including header, footer and message)
     * @param nReturnBufSize Size of data (excluding header, footer and message) that will be returned by the other parts
     * @return The CGetNextPacketResult result of the creation of request
     */
    protected synchronized CGetNextPacketResult getNextPacket(byte[] acBuffer, int nBufferOffset,
                                                                   boolean isMainDevice, int nMaxTxBufSize,
                                                                   int nMaxRxBufSize, int nReturnBufSize) {
        CGetNextPacketResult Return = new CGetNextPacketResult(nBufferOffset, 0, false, this);
        int nInitialBufferOffset = nBufferOffset;
        int nInitialReturnBufSize = nReturnBufSize;
        while(true) {
            // One cycle runs ThisDevice, NestedDevices, OtherDevices, then Remote for subclasses,
            // and back to ThisDevice. The cases fall through on purpose; the state is kept between
            // calls so each call resumes where the last packet left off.
            switch (m_DevicesStep) {
                //Generate message for the nested sub-devices
                case NestedDevices: {
                    synchronized (m_NestedDevicesList) {
                        if (!m_NestedDevicesList.isEmpty()) {
                            while(true) {
                                //If an ArrayIndexOutOfBoundsException is returned (it can happen if a sub-device is
                                // removed by an other thread during the loop process), the catch will simply reset the
                                // m_nLastRoutedNestedDevice to 0 and continue
                                if (m_nLastRoutedNestedDevice >= m_NestedDevicesList.size()) {
                                    m_nLastRoutedNestedDevice = 0;
                                    break;
                                }
                                try {
                                    // Devices are picked by position in values(). Hashtable order
                                    // is not insertion order, but it stays the same while the
                                    // table is not modified, so the index walks every entry once
                                    // per round.
                                    FCOCRAPDevice NextToRoute =
                                            (FCOCRAPDevice)m_NestedDevicesList.values().toArray()[m_nLastRoutedNestedDevice];
                                    //Put communication dest. and source address
                                    acBuffer[nBufferOffset++] = (byte)m_nRemoteAddress;
                                    acBuffer[nBufferOffset++] = (byte)m_nLocalAddress;
                                    //Room for the packet size bytes
                                    nBufferOffset += 2;
                                    //Routing header byte
                                    acBuffer[nBufferOffset++] = (byte)(0xC0 +
                                            (NextToRoute.getInterface() & 0xF));
                                    //Time out byte (reserved set to 0xFF)
				                    acBuffer[nBufferOffset++] = (byte)0xFF;
                                    //Room for the routing size bytes
                                    nBufferOffset += 2;
                                    // 8 bytes are now reserved: destination, source, two size
                                    // bytes, the routing byte with the interface in its low
                                    // nibble, 0xFF, and two route size bytes.
                                    nReturnBufSize += 7;
                                    //Save routing packet offset for size
                                    int nRoutePacketOffset = nBufferOffset;
				                    // The nested packet is limited by both the nested device's
				                    // buffer and this frame, each less 2. A buffer of 128 with
				                    // nMaxTxBufSize 100 gives 98.
				                    int nSubPacketSize = (NextToRoute.getBufferSize() - 2);
                                    if (nSubPacketSize > (nMaxTxBufSize - 2)) {
                                        nSubPacketSize = (nMaxTxBufSize - 2);
                                    }
                                    Return = NextToRoute.getNextPacket(acBuffer, nBufferOffset, false,
                                            nSubPacketSize, nSubPacketSize, nReturnBufSize);
                                    int nSize = Return.m_nBufferOffset - nRoutePacketOffset;
                                    //If nothing has been created by the sub-device, simplify the packet
                                    if (nSize == 0) {
                                        //Jump to next nested device and retry
                                        m_nLastRoutedNestedDevice++;
                                        // The nested device produced nothing. The 8 reserved
                                        // routing header bytes and the 7 reserved reply bytes
                                        // are dropped and the next nested device is tried at the
                                        // same offset.
                                        nBufferOffset -= 8;
                                        nReturnBufSize -= 7;
                                        Return.m_nBufferOffset = nBufferOffset;
                                    }
                                    //If not, routing Device answered somehow. Add routing command
                                    else {
                                        // Both size fields were reserved as two bytes each. If the
                                        // route size fits in 7 bits, its high byte is dropped
                                        // (nRemoveBytes 1). If the outer size fits as well, the
                                        // outer high byte goes too (nRemoveBytes 2). Every later
                                        // byte moves down so the frame stays contiguous.
                                        int nRemoveBytes = 1;
                                        //If size is small enough to be in only one byte
                                        if (nSize < 0x80) {
                                            //Remove the packet size high byte which has been added in the header
                                            //Set packet size byte
                                            acBuffer[nRoutePacketOffset - 2] = (byte)(nSize & 0x7F);
                                            // The outer size counts every byte after the size
                                            // field in the final frame. With a 10-byte nested
                                            // packet, Return.m_nBufferOffset -
                                            // nInitialBufferOffset is 18 here, so nSize is 15.
                                            // That is the routing byte, 0xFF, the route size, 10
                                            // nested bytes, EOF and checksum, once both high bytes
                                            // are removed.
                                            nSize = Return.m_nBufferOffset - 3 - nInitialBufferOffset;
                                            //if first message size can be hold by only one byte
                                            if (nSize < 0x80) {
                                                nRemoveBytes++;
                                                acBuffer[nInitialBufferOffset + 2] = (byte)(nSize & 0x7F);
                                                //Remove the packet size high byte which has been added in the header
                                                for (int i = nInitialBufferOffset + 4;
                                                             i < (nRoutePacketOffset - 1); i++) {
                                                    // This shifts the header tail down by one byte, up
                                                    // to and including the route size byte, over the
                                                    // unused outer high size byte. The nested packet is
                                                    // moved in the next loop by nRemoveBytes.
                                                    acBuffer[i-1] = acBuffer[i];
					                            }
				                            }
				                            for (int i = nRoutePacketOffset;
						                            i < Return.m_nBufferOffset; i++) {
					                            acBuffer[i-nRemoveBytes] = acBuffer[i];
				                            }
				                            Return.m_nBufferOffset -= nRemoveBytes;
			                            }
			                            //packet size shall be on two bytes
			                            else {
			                                // Two-byte form: the low 7 bits with bit 7 set, then
			                                // bits 7 to 13. A nested packet of 200 bytes gives
			                                // 0xC8, 0x01. Sizes above 0x3FFF cannot be encoded and
			                                // are only reported.
			                                acBuffer[nRoutePacketOffset - 2] = (byte)(nSize | 0x80);
			                                acBuffer[nRoutePacketOffset - 1] = (byte)((nSize >> 7) & 0x7F);
			                                if (nSize > 0x3FFF) {
				                            System.err.println("Size of Message to Route is bigger than 16383");
			                                }
                                            //Recalculate packet size including size of routing data
			                                nSize = Return.m_nBufferOffset - 2 - nInitialBufferOffset;
			                                // With both four-byte headers kept, 200 nested bytes
			                                // give 206 here: routing byte, 0xFF, two route size
			                                // bytes, the data, EOF and checksum.
			                                acBuffer[nInitialBufferOffset + 2] = (byte)(nSize | 0x80);
			                                acBuffer[nInitialBufferOffset + 3] = (byte)((nSize >> 7) & 0x7F);
			                                if (nSize > 0x3FFF) {
				                            System.err.println("Size of Message to send is bigger than 16383");
			                                }
                                        }
                                        //Add End Of Frame byte
                                        acBuffer[Return.m_nBufferOffset++] = (byte)0xE3;
                                        //Adjust expecting return size
                                        Return.m_nExpectedReturnBufSize += 9;
                                        //Put checksum (calculate byte by byte)
					                    int nChecksum = 0;
					                    //Cast to int to be able get stored by the checksum int
					                    for (int i = nInitialBufferOffset; i < Return.m_nBufferOffset; i++) {
						                    // The checksum covers everything from the outer
						                    // destination byte through the EOF byte, the nested
						                    // packet included. It is a byte sum, so the signed
						                    // addition leaves the same low 8 bits as an unsigned
						                    // one.
						                    nChecksum += acBuffer[i];
					                    }
					                    //Store only LSB
					                    acBuffer[Return.m_nBufferOffset++] = (byte)(nChecksum & 0xFF);
                                        // A nested device that still has queued requests keeps its
                                        // index, so it is routed again on the next call. Otherwise
                                        // the index advances. When it wraps, the loop ends and the
                                        // step moves on. Forcing m_isNotFinished tells the caller
                                        // that more nested packets follow in this cycle.
                                        if (!Return.m_isNotFinished) {
                                            //Jump to next nested device
                                            m_nLastRoutedNestedDevice++;
                                            if (m_nLastRoutedNestedDevice >= m_NestedDevicesList.size()) {
                                                m_nLastRoutedNestedDevice = 0;
                                                break;
                                            }
                                            Return.m_isNotFinished = true;
                                        }
                                        //Return the FRAP packet for the nested sub-device
                                        return Return;
                                    }
                                } catch (java.lang.ArrayIndexOutOfBoundsException Exc) {
                                    m_nLastRoutedNestedDevice = 0;
                                }
                            }
				        }
			        }
			        // A sub-device (isMainDevice false) never visits OtherDevices. After its
			        // nested devices it goes back to ThisDevice and returns only when a reply is
			        // expected; otherwise it loops round to build its own request in the same
			        // call.
			        if (!isMainDevice) {
				        m_DevicesStep = EDeviceSteps.ThisDevice;
				        if (Return.m_nExpectedReturnBufSize != 0) {
					        return Return;
				        }
				        break;
			        }
                    m_DevicesStep = EDeviceSteps.OtherDevices;
                    //If a request has been created in the nested sub-devices
                    if (Return.m_nBufferOffset != 0) {
                        return Return;
                    }
                }
                //Generate message for the FRAP devices directly connected to this device second interface
                case OtherDevices: {
                    synchronized (m_OtherDevicesList) {
                        if (!m_OtherDevicesList.isEmpty()) {
                            while (true) {
                                //If an ArrayIndexOutOfBoundsException is returned (it can happen if a sub-device is
                                // removed by an other thread during the loop process), the catch will simply reset the
                                // m_nLastOtherDevice to 0 and continue
                                if (m_nLastOtherDevice >= m_OtherDevicesList.size()) {
                                    m_nLastOtherDevice = 0;
                                    break;
                                }
                                try {
                                    //Save for size
                                    int nOtherPacketOffset = nBufferOffset;
                                    FCOCRAPDevice OtherDevice = (FCOCRAPDevice)m_OtherDevicesList.values().toArray()[m_nLastOtherDevice];
                                    // Other devices share this net, so their packet is written
                                    // straight into the buffer with no routing header, limited by
                                    // their own buffer size.
                                    Return = OtherDevice.getNextPacket(acBuffer, nBufferOffset, false,
                                            OtherDevice.getBufferSize(), OtherDevice.getBufferSize(), nReturnBufSize);
                                    int nSize = Return.m_nBufferOffset - nOtherPacketOffset;
                                    //If still nothing has been created by the sub-device, go to next sub-device
                                    if (nSize == 0) {
                                        //Jump to next nested device and retry
                                        m_nLastOtherDevice++;
                                    }
                                    //If request has been fully handled, go to next nested sub-device if needed
                                    else if (!Return.m_isNotFinished) {
                                        m_nLastOtherDevice++;
                                        if (m_nLastOtherDevice >= m_OtherDevicesList.size()) {
                                            m_nLastOtherDevice = 0;
                                            break;
                                        }
                                        Return.m_isNotFinished = true;
                                        return Return;
                                    } else {
                                        return Return;
                                    }
                                } catch (java.lang.ArrayIndexOutOfBoundsException Exc) {
                                    m_nLastOtherDevice = 0;
                                }
                            }
                        }
                    }
                    //if not the parent class
                    if (getClass() != FCOCRAPDevice.class) {
	                    // A subclass stops here in the Remote step and handles it in its own code.
	                    // The base class falls through to end the cycle.
	                    m_DevicesStep = EDeviceSteps.Remote;
	                    return Return;
                    }
                    //and: no break !
                }
                //End of the devices cycle
                default: {
                    m_DevicesStep = EDeviceSteps.ThisDevice;
                    // The main device returns at the end of a cycle, even with nothing built, so
                    // run() reaches its period wait. A sub-device falls into ThisDevice and builds
                    // its request in the same call.
                    if (isMainDevice) {
                        return Return;
                    }
                    //and: no break !
                }
                //Generate message for the passed local interface (use FRAP message from global buffer and priorities)
                case ThisDevice: {
                    //If we have got a request to treat
	                Return = createRequest(acBuffer, nInitialBufferOffset, m_isStillWaitingRead, nMaxTxBufSize,
			                nMaxRxBufSize, nInitialReturnBufSize);
	                //If it is fully handled, go to next nested sub-device if needed
                    m_isStillWaitingRead = Return.m_isNotFinished;
                    // The not-finished flag is kept for the next call, so autoread registers are
                    // not queued again while a split request is still draining.
                    if (!m_isStillWaitingRead) {
                        // A sub-device that has nested devices reports not finished, so its parent
                        // calls again and the nested step is reached.
                        if (!isMainDevice && !m_NestedDevicesList.isEmpty()) {
                            Return.m_isNotFinished = true;
                        }
                        //Go to next nested device
                        m_DevicesStep = EDeviceSteps.NestedDevices;
                    }
                    return Return;
                }
            }
        }
    }

    /**
     * Communication event occurred, notify to listeners.
     * @param Source FCOCDevice device itself or a sub-devices instance.
     * @param ComState New communication state.
     */
    @Override
    protected void fireComDevEvtOccured(FCOCDevice Source, FCOEComState ComState) {
        if (m_isDebugLogEnabled) {
            // A FRAGMENTED entry ends its log line without an extra line break; every other state
            // adds one.
            writeComLog("Com state event : "+ComState.toString(), null, 0, 0, (ComState != FCOEComState.FRAGMENTED));
        }
        super.fireComDevEvtOccured(Source, ComState);
    }

    protected int[] getDataSize(byte[] acBuffer, int nDataSizeIndex) {
        // Returns {length, index after the size field}. 0x0F gives {15, index+1}; 0xC8, 0x01 gives
        // {200, index+2}.
        int nDataLength = (acBuffer[nDataSizeIndex++] & 0xff);
        if (nDataLength > 0x7F) {
            //If keep more than 14bits
            if ((acBuffer[nDataSizeIndex] & 0x80) == 0x80) {
                System.err.println("FCOCRAPDevice error : Packet size > 16383");
            }
            nDataLength = (nDataLength & 0x7F) +
                    (acBuffer[nDataSizeIndex++] & 0xff) * 0x80;
        }
        int[] anResult = new int[2];
        anResult[0] = nDataLength;
        anResult[1] = nDataSizeIndex;
        return anResult;
    }

	private int printMsg(byte[] acBuffer, int nFirstIndex, int nLastIndex, String[] aszMsg) {
		int[] anDataSize = getDataSize(acBuffer, nFirstIndex + 2);
		String szExt;
		int i;
		for (i = nFirstIndex; i < nLastIndex; i++) {
			szExt = "";
			if (i == (nFirstIndex + 3)) {
				if (anDataSize[0] <= 0x7F) {
					// "--" stands in for an absent high size byte, so one-byte and two-byte frames
					// line up in the log.
					aszMsg[0] += "-- ";
				} else {
					aszMsg[0] += FCOCUtils.toHexString(acBuffer[i] & 0xff) + " ";
					i += 1;
				}
				//If the nested sub-message is a routing one
				if ((acBuffer[i]&0xF0)==0xC0) {
					int[] anNestLength = getDataSize(acBuffer, i + 2);
					String[] aszSubMsg = new String[1];
					aszSubMsg[0] = "";
					aszMsg[0] += FCOCUtils.toHexString(acBuffer[i] & 0xff) + " " +
							FCOCUtils.toHexString(acBuffer[i+1] & 0xff) + " " +
							FCOCUtils.toHexString(acBuffer[i+2] & 0xff) + " " +
							(anNestLength[1]>(i+3)?FCOCUtils.toHexString(acBuffer[i+3] & 0xff):"--") +
							"[";
					//Parse sub message
					i = printMsg(acBuffer, anNestLength[1], nLastIndex - 2, aszMsg);
					aszMsg[0] += aszSubMsg[0] + "]";
					continue;
				}
				//If the nested sub-message is a routing answer
				if ((acBuffer[i]&0xF0)==0xD0) {
					int[] anNestLength = getDataSize(acBuffer, i + 1);
					String[] aszSubMsg = new String[1];
					aszSubMsg[0] = "";
					aszMsg[0] += FCOCUtils.toHexString(acBuffer[i] & 0xff) + "    " +
							FCOCUtils.toHexString(acBuffer[i+1] & 0xff) + " " +
							(anNestLength[1]>(i+2)?FCOCUtils.toHexString(acBuffer[i+2] & 0xff):"--") +
							"[";
					//Parse sub message
					i = printMsg(acBuffer, anNestLength[1], nLastIndex - 2, aszMsg);
					aszMsg[0] += aszSubMsg[0] + "]";
					continue;
				}
				szExt = " ";
			} else {
				szExt = " ";
			}
			aszMsg[0] += FCOCUtils.toHexString(acBuffer[i] & 0xff) + szExt;
		}
		aszMsg[0] = aszMsg[0].substring(0, aszMsg[0].length() - 1);
		return i-1;
	}

    /**
     * Write communication log file on the desktop.
     * @param szDesc Log description.
     * @param acBuffer Buffer containing log data.
     * @param nFirstIndex First index containing data.
     * @param nLastIndex Last index containing data.
     * @param addExtraReturn False if don't need to end with line return excluded log entry.
     */
    protected void writeComLog(String szDesc, byte[] acBuffer, int nFirstIndex,
                                        int nLastIndex, boolean addExtraReturn) {
        NumberFormat NbrFormat = NumberFormat.getInstance();
        NbrFormat.setMinimumIntegerDigits(3);
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy  hh:mm:ss:SSS ");
        String currentTime = df.format(now);
        // All instances append to the same file, so the lock is static; write errors are ignored.
        synchronized (m_LogFileMutex) {
            new File(m_szLOGFILENAME).getParentFile().mkdirs();
            try (FileWriter aWriter = new FileWriter(m_szLOGFILENAME, true)) {
		        aWriter.write(System.getProperty("line.separator")+currentTime+" "+szDesc);
		        if (nFirstIndex < nLastIndex)
		        {
			        //Get data size
			        int[] anDataSize = getDataSize(acBuffer, nFirstIndex + 2);
			        aWriter.write(" (data length="+NbrFormat.format(anDataSize[0])+"):");
                    String[] aszMsg = new String[] {" "};
                    printMsg(acBuffer, nFirstIndex, nLastIndex, aszMsg);
                    aWriter.write(aszMsg[0]);
                }
		        if (addExtraReturn) {
			        aWriter.write(System.getProperty("line.separator"));
		        }
		        aWriter.flush();
	        } catch (Exception Exc) {
	        }
	    }
    }

    /**
     * Each byte in the dump takes three characters, as in "E3 ", so token i starts at character
     * i*3.
     */
    private String debugDecode(String szMsg, String szAddSpace) {
        String szAlign = "                                                                       "+szAddSpace;
        String[] aszMsg = szMsg.split(" ");
        String szDecode = "";
        try {
            szDecode += szAlign + "Receiver address: " + aszMsg[0] + System.getProperty("line.separator");
            szDecode += szAlign + "Sender address: " + aszMsg[1] + System.getProperty("line.separator");
            szDecode += szAlign + "Msg length: " + aszMsg[2] + System.getProperty("line.separator");
            for (int i = 3; i < aszMsg.length-1; i++) {
                if (aszMsg[i].startsWith("0") || aszMsg[i].startsWith("1")) {
                    int nLength = Integer.valueOf(aszMsg[i], 16);
                    szDecode += szAlign + aszMsg[i++] + " " + aszMsg[i] + ": Read register 0x" + aszMsg[i] + " (" + nLength + " bytes)" + System.getProperty("line.separator");
                } else if (aszMsg[i].startsWith("2") || aszMsg[i].startsWith("3")) {
                    int nLength = Integer.valueOf(aszMsg[i], 16);
                    nLength -= 0x20;
                    String szAnswer = "";
                    szDecode += szAlign + aszMsg[i] + " ";
                    for (int j = 0; j < nLength; j++) {
                        szAnswer += aszMsg[i + j] + " ";
                    }
                    szDecode += szAnswer + ": Answer to read register 0x" + aszMsg[i] + " (" + nLength + " bytes). Value = " + szAnswer + System.getProperty("line.separator");
                    i += nLength;
                } else if (aszMsg[i].startsWith("C")) {
                    int nLength = Integer.valueOf(aszMsg[i+2], 16);
                    szDecode += szAlign + aszMsg[i] + " " + aszMsg[i+1] + " " + aszMsg[i+2] + ": Routing to interface " + aszMsg[i++].substring(1) + " with time out = " + aszMsg[i++] + " and length = " + aszMsg[i++] + System.getProperty("line.separator");
                    szDecode += debugDecode(szMsg.substring(i*3, i*3+nLength*3), szAddSpace+"   ");
                    i += nLength-1;
                } else if (aszMsg[i].startsWith("D")) {
                    int nLength = Integer.valueOf(aszMsg[i+1], 16);
                    szDecode += szAlign + aszMsg[i] + " " + aszMsg[i+1] + ": Routing answer from interface " + aszMsg[i++].substring(1) + " with length = " + aszMsg[i++] + System.getProperty("line.separator");
                    szDecode += debugDecode(szMsg.substring(i*3, i*3+nLength*3), szAddSpace+"   ");
                    i += nLength-1;
                } else if (aszMsg[i].startsWith("E")) {
                    szDecode += szAlign + aszMsg[i] + ": ";
                    switch (aszMsg[i++].substring(1)) {
                        case "0":
                            szDecode += "Var index error: " + aszMsg[i] + System.getProperty("line.separator");
                            break;
                        case "1":
                            szDecode += "Frame ID: " + aszMsg[i] + System.getProperty("line.separator");
                            break;
                        case "2":
                            szDecode += "Frame ID answer: " + aszMsg[i] + System.getProperty("line.separator");
                            break;
                        case "3":
                            szDecode += "End Of Frame: Checksum = " + aszMsg[i] + System.getProperty("line.separator");
                            break;
                        case "4":
                            szDecode += "Frame error !" + System.getProperty("line.separator");
                            break;
                        case "5":
                        case "6":
                        //No break
                        default:
                            szDecode += szAlign + "Error : Invalid message !";
                            break;
                    }
                }
            }
        } catch (java.lang.ArrayIndexOutOfBoundsException|java.lang.StringIndexOutOfBoundsException Exc) {
            szDecode += szAlign + "Error : Invalid message !";
        }
        return szDecode;
    }

    /**
     * Main method, creates a thread on the devices communication path.<br>
     * This thread take request in the read, write and read callback queue and, in function of the register settings,
     * invokes listeners with the read result, or pass it to the write queue or simply keep the new register state.<br>
     * This method must not be called (it's called by the thread internally).
     */
    @Override
    public void run() {
        // The empty array forces allocation on the first pass. The buffer is reallocated whenever
        // m_nBufferSize changes, between packets only.
        byte[] acBuffer = new byte[]{};
        boolean isConnected = false;
        long lPreviousTimestamp = Calendar.getInstance().getTime().getTime();
        boolean isPeriodTooShort = false;
        int nTimeoutCount = 0;
        NumberFormat NbrFormat = NumberFormat.getInstance();
        NbrFormat.setMinimumIntegerDigits(3);

        //Tread loop
        while(m_isThreadEnabled) {
            if (acBuffer.length != m_nBufferSize) {
                System.out.println("FRAP Com : Set new packet size to "+m_nBufferSize);
                acBuffer = new byte[m_nBufferSize];
            }
            //If communication port is not active, try opening it
            if (!isConnected) {
                switch (m_CommPort.getState()) {
                    case Open: {
                        lPreviousTimestamp = Calendar.getInstance().getTime().getTime();
                        nTimeoutCount = 0;
                        m_nPeriodTooShortCount = 0;
                        isPeriodTooShort = false;
                        fireComDevEvtOccured(this, FCOEComState.CONNECTED);
                        // Pending answers from before the reconnect are dropped, so they cannot
                        // match new frames.
                        m_AnswersQueue.clear();
                        isConnected = true;
                        break;
                    }
                    case Opening: {
                        // Opening reports CONNECTING once. On the next pass while still opening,
                        // it falls through to report DISCONNECTED and calls open() again.
                        if (m_DeviceComState != FCOEComState.CONNECTING) {
                            fireComDevEvtOccured(this, FCOEComState.CONNECTING);
                            break;
                        }
                    }
                    //No break statement
                    default: {
                        // This falls through into Closed, so any other state also tries to open
                        // the port.
                        fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);
                        //Disconnected so lets open it
                    }
                    case Closed: {
                        //Open port
                        try {
                            m_CommPort.open();
                        } catch (IOException e) {
                            //Fail to open port
                            fireComDevEvtOccured(this, FCOEComState.FAILED);
                            //Failed to open the comm port !
                            System.out.println("FCOCRAPDevice: Unable to open com port :" + e.getMessage());
                        }
                    }
                }
            }
            //If communication is not active, wait
            if ((m_isInterfaceComSupended)||(!isConnected)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                continue;
            }
	        int nBufferOffset = 0;
	        int nReturnBufSize = 0;
	        boolean isStillWaitingRead = false;
	        Object Destination = null;
	        int nBytesReceived = 0;
	        try {
		        CGetNextPacketResult Request = getNextPacket(acBuffer, 0, true,
				        m_nBufferSize, m_nBufferSize, 0);
		        nBufferOffset = Request.m_nBufferOffset;
		        nReturnBufSize = Request.m_nExpectedReturnBufSize;
		        isStillWaitingRead = Request.m_isNotFinished;
		        Destination = Request.m_Source;
	        } catch (Exception Exc) {
		        Exc.printStackTrace();
		        m_CommPort.close();
		        isConnected = false;
		        fireComDevEvtOccured(this, FCOEComState.LOST);
	        }
	        m_isWaitingAnswer = false;
            //If something needs to be send
            if (nBufferOffset > 0) {
                try {
                    // Stale input is discarded, so the read starts at the header of this reply.
                    m_CommPort.discardInputBuffer();
                    //If there is data waiting to be sent
                    m_CommPort.putData(acBuffer, 0, nBufferOffset);
                    if (m_isDebugLogEnabled) {
	                    writeComLog("Snd FRAP packet to   0x" +
			                    FCOCUtils.toHexString(acBuffer[0], 2),
			                    acBuffer, 0, nBufferOffset, false);
                    }
                    //If we have something to read, wait for the answer
                    if (nReturnBufSize > 0) {
                        // A reply is awaited only when the request asked for one.
                        m_isWaitingAnswer = true;
                    }
                } catch (IOException IoException) {
                    System.out.println("FCOCRAPDevice error: IO Exception: cannot write to port ! " +
		                    IoException.getMessage());
                    m_CommPort.close();
                    isConnected = false;
                    fireComDevEvtOccured(this, FCOEComState.LOST);
                }
                if (m_isWaitingAnswer) {
                    nReturnBufSize = 0;
                    int nBytesReceivedLastLoop = 0;
                    // The 2000 ms budget is spent per pass as measured by StopWatch, so getData
                    // waits and handleAnswer both count against it.
                    long lRxTryTimeout = 2000;
                    //Try receiving message until we have it all and timeout is not reached
                    while ((lRxTryTimeout > 0)&&(isConnected)) {
	                    StopWatch stopWatch = new StopWatch();
	                    stopWatch.start();
                        try {
                            //If packet size is unknown or we still have data waiting to be read in the port
                            if ((nReturnBufSize == 0)||(nBytesReceived < nReturnBufSize)) {
                                    int nLength = 0;
                                    //If still at the beginning with the header (just to get the size)
                                    if (nReturnBufSize == 0) {
                                        // Only the 4 header bytes are read first, to learn the
                                        // frame length.
                                        nLength = 4 - nBytesReceived;
                                    }
                                    //size is known
                                    else {
                                        nLength = nReturnBufSize - nBytesReceived;
                                    }
                                    nBytesReceivedLastLoop = m_CommPort.getData(acBuffer, nBytesReceived,
                                            nLength, 10 /* ms */);
                                    nBytesReceived += nBytesReceivedLastLoop;
                                    //If packet size is still unknown and the header has been received prefect enough
                                    // (4 bytes for header)
                                    if ((nReturnBufSize == 0) && (nBytesReceived >= 4)) {
                                        // One-byte size: the frame is size + 3 bytes, so 0x0F
                                        // gives 18. Two-byte size adds high * 128 + 1: 0xC8, 0x01
                                        // gives 72 + 3 + 128 + 1 = 204.
                                        nReturnBufSize = ((acBuffer[2] & 0x7F) + 3);
                                        //Packet size needs two byte
                                        if ((acBuffer[2] & 0x80) == 0x80) {
                                            nReturnBufSize += (acBuffer[3] & 0x7F) * 128 + 1;
	                                        int nTemp = acBuffer[3];
                                        }
                                    }
                            }
	                    } catch (java.lang.ArrayIndexOutOfBoundsException EX) {
                            System.out.println("FCOCRAPDevice error: ArrayIndexOutOfBoundsException ! " +
                                    EX.getMessage());
                            m_CommPort.close();
                            isConnected = false;
			                fireComDevEvtOccured(this, FCOEComState.LOST);
	                    } catch (IOException IOExc) {
                            System.out.println("FCOCRAPDevice error: ArrayIndexOutOfBoundsException ! " +
                                    IOExc.getMessage());
                            IOExc.printStackTrace();
			            }
                        if (nReturnBufSize > 0) {
                            if (nBytesReceived >= nReturnBufSize) {
                                if (nBytesReceived > nReturnBufSize) {
                                    System.err.println(" --> too much !");
                                }
                                try {
                                    // Any non-zero result ends the wait. On 0 the counters reset
                                    // and the next frame is read from offset 0 within the
                                    // remaining time.
                                    if (handleAnswer(nBytesReceived, acBuffer, 0, Destination) != 0) {
                                        stopWatch.stop();
				                        break;
			                        }
			                        nReturnBufSize = 0;
			                        nBytesReceived = 0;
		                        } catch (Exception Exc) {
		                            System.err.println("Error while handling answer: " + Exc.getMessage());
		                            Exc.printStackTrace();
		                            m_CommPort.close();
		                            isConnected = false;
		                            fireComDevEvtOccured(this, FCOEComState.LOST);
		                        }
	                        }
                        }
	                    stopWatch.stop();
	                    lRxTryTimeout -= stopWatch.getLastTaskTimeMillis();
                    }
                    //If we didn't received what we initially expected
                    if (nBytesReceived == 0) {
                        // After a timeout, CONNECTED is reported again only after about one second
                        // of answered cycles: 10 cycles at 100 ms, at least 1.
                        fireComDevEvtOccured(this, FCOEComState.TIMEOUT);
                        //Reset timeout timer with 1 second minimum waiting (this avoids this timeout counts to
                        // be too short)
                        nTimeoutCount = Math.max(1, (int)(1000 / m_lThreadLoopTime));
                    }
                    //If data has been received
                    else {
                        try {
                            if (m_isDebugLogEnabled) {
	                            writeComLog("Rec FRAP packet from 0x"  +
			                            FCOCUtils.toHexString(acBuffer[1]),
			                            acBuffer, 0, nBytesReceived, true);
                            }
                            //If the packet has not been fully handled yet
                            if ((nReturnBufSize==0)||(nBytesReceived<nReturnBufSize)) {
                                //Handle what we got
                                if (handleAnswer(nBytesReceived, acBuffer, 0, Destination) == 0) {
                                    // An incomplete frame left when time ran out is still parsed.
                                    // If it yields nothing, TIMEOUT is reported.
                                    fireComDevEvtOccured(this, FCOEComState.TIMEOUT);
                                }
                            }
                            //If timeout happened, connection is OK now !
                            if (--nTimeoutCount == 0) {
                                // The count goes negative while answers keep coming. Below -1000
                                // it is reset to -1, so further decrements cannot bring it back to
                                // 0 and fire CONNECTED again.
                                fireComDevEvtOccured(this, FCOEComState.CONNECTED);
                                isPeriodTooShort = false;
                            } else if (nTimeoutCount < -1000) {
	                            //If we don't have time out anymore and if the counter become too low (caused by
	                            // too many perfect answers)
	                            nTimeoutCount = -1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_CommPort.close();
                            isConnected = false;
	                        fireComDevEvtOccured(this, FCOEComState.LOST);
                        }
                    }
                }
            }
            //Pause the thread if possible
            try {
                // Packets within one cycle are 2 ms apart. The period wait applies only once the
                // cycle is back at ThisDevice.
                long lSleepTime = 2;
                //Sleep time calculation (in ms)
                if (!isStillWaitingRead) {
                    //If it is the end of the chain (device)
                    if (isNextMain()) {
                        long lCurrentTimestamp = Calendar.getInstance().getTime().getTime();
                        long lDelta = lCurrentTimestamp - lPreviousTimestamp;
	                    // The sleep is the period less the time since the cycle's scheduled start.
	                    long lTheoreticalSleepTime =
			                    lSleepTime = m_lThreadLoopTime - lDelta;
                        //If no more time is left ...
                        if (lSleepTime < 0) {
                            lSleepTime = 2;
                            // A cycle over its period counts up and an on-time one counts down.
                            // PERIODTOOSHORT fires once when the count passes 10, and the count is
                            // then held at 10.
                            m_nPeriodTooShortCount++;
                        //If more than 10 successive cycles missed the time
                        if (m_nPeriodTooShortCount > 10) {
                            //Report problem
                            if (!isPeriodTooShort) {
                                fireComDevEvtOccured(this, FCOEComState.PERIODTOOSHORT);
                                isPeriodTooShort = true;
                            }
                            //Put back max to avoid accessing overflow
                            m_nPeriodTooShortCount = 10;
                        }
                        } else {
                            m_nPeriodTooShortCount--;
                        }
                        //If there is something which idicating there is a problem
                        if (isPeriodTooShort && (m_nPeriodTooShortCount < -5)) {
                            //Reset variable
                            isPeriodTooShort = false;
                            //Widen the no error zone
                            m_nPeriodTooShortCount = -6;
                            // Once the count drops below -5 the warning clears. -6 means a single
                            // late cycle cannot bring it back at once.
                            fireComDevEvtOccured(this, FCOEComState.CONNECTED);
                        }
                        if (m_isDebugLogEnabled) {
                            writeComLog("Next state "+m_DevicesStep+"\tWaiting "+lSleepTime+" ms", null, 0, 0, true);
                        }
                        // The schedule moves by whole periods, skipping the ones already missed.
                        // With a period of 100 ms and 250 ms elapsed, the sleep is -150, so it
                        // moves 200 ms and does not try to catch up.
                        lPreviousTimestamp += ((lTheoreticalSleepTime < 0) ?
                                (int)(Math.abs(lTheoreticalSleepTime)/m_lThreadLoopTime)+1 : 1 ) *
                                m_lThreadLoopTime;
                    }
                }
                //Sleep if required !
                Thread.sleep(lSleepTime);
            } catch (InterruptedException e) {
            }
        }
        //Close interface
        if (m_CommPort != null) {
            m_CommPort.close();
        }
        fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);
    }
}
