package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import org.springframework.util.StopWatch;

//TOTO: All subDevices removal: _test_

//TODO: If register not found while whiten to device: _test_

/**
 * Handle a device (TCP or UDP protocol) with registers. <br>
 * Create a class that derivated from this class to handle device with special command-codes or communication protocol.<br>
 */
public class FCOCIPDevice extends FCOCDevice {

    protected static final String m_szLOGFILENAME = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "FCOCIPDeviceLog.txt";	//log file
    protected static final boolean m_isTIMEDEBUGENABLED = false;
    public static int nUPGRADEPORT = 8004;

    protected FCOIPort m_CommPort;        //TCP or UDP port
    protected int m_nPeriodTooShortCount = 0;     //--, ++ or 0 

    protected EDeviceSteps m_DevicesStep = EDeviceSteps.IPRead;
    private boolean m_isStillWaitingRead = false; //true if there is still read in m_ReadQueue and if m_ReadQueue was not totally parse

    /**
     * Initialize device variables and start communication Thread.
     *
     * @param CommunicationPort The communication Port (TCP or UDP port).
     * @param nNumberOfRegisters The number of registers you will add to the device.
     * @param nBufferSize Size of tx/rx device buffer.
     * @param lThreadSleep Global time between two loop iteration. Use 0 to enable highest speed ! Warning: If you don't sleep Thread, CPU will be at 100%.
     */
    public FCOCIPDevice(FCOIPort CommunicationPort, int nNumberOfRegisters, int nBufferSize, long lThreadSleep) {
        super(nNumberOfRegisters, nBufferSize, lThreadSleep);
        // A port passes this check only if it is a FCOCPortTCP or a FCOCPortUDP, or a subclass of
        // either.
        if (FCOCPortTCP.class.isAssignableFrom(CommunicationPort.getClass())
                || FCOCPortUDP.class.isAssignableFrom(CommunicationPort.getClass())) {
            m_CommPort = CommunicationPort; //TODO: test tcpport or udp port
        } else {
            throw new IllegalArgumentException("Communication port must be a FCOCTCPPort or FCOCPortUDP class!");
        }

        // The thread is started last, so run() never sees m_CommPort unset.
        m_ComThread.start();    //start Communication Tread
    }

    public FCOCIPDevice(FCOIPort CommunicationPort, int nNumberOfRegisters) {
        // Defaults are a 180-byte buffer and a 1000 ms loop period.
        this(CommunicationPort, nNumberOfRegisters, 180, 1000);
    }

    /**
     * Try to wait that the write Queue is empty, then stop the communication thread.
     */
    //delete CommPort is done in tread
    @Override
    public synchronized void delete() {
        // Calling this again after the thread has ended does nothing.
        if (!m_ComThread.isAlive()) {
            return;
        }

        // 20 tries of 100 ms, about 2 s. After that the device stops even if writes are still
        // queued.
        int nTimeout = 20; //2s

        //wait that writeQueue is empty
        while ((m_WriteQueue.size() > 0) && (nTimeout-- > 0)) {
            try {
                wait(100);	//wait 100ms, letting the thread take the lock (isNextReadIP) meanwhile
            } catch (InterruptedException e) {
            }
        }

        // run() finishes its current loop, then closes the port and sends DISCONNECTED.
        m_isThreadEnabled = false;	//will stop all sub threads too 	
        //TODO: (use joining) in Thread
        //the port is closed by the thread itself, after its last loop
    }

    /**
     * Do nothing (client could must create Device with the same port). at the end, port is delete !.
     */
    @Override
    public void removeSubDevice(String szSubDevName) {
        //do nothing (client could must create Device with the same port). at the end, port is delete !
    }

    /**
     * Do nothing (client could must create Device with the same port). at the end, port is delete!.
     */
    @Override
    public FCOCDevice addSubDevice(String szSubDevName, int nAddress, int nNumberOfRegisters, int nInterface) throws IOException {
        //do nothing (client could must create Device with the same port). at the end, port is delete!
        return null;
    }

    /**
     * Always return -1.
     */
    @Override
    public int getInterface() {
        // Always -1 for IP devices.
        return -1;
    }

    /**
     * Read a two-bytes integer from Buffer as an unsigned INT
     */
    protected static int getUShortFromBuffer(byte[] acBuffer, int nOffset) {
        // The masks remove the sign extension of the bytes. Example: 01 F4 gives 500.
        return ((acBuffer[nOffset++] << 8) & 0xFF00) + (acBuffer[nOffset] & 0xFF);
    }

    /**
     * Put data to Buffer as integer
     */
    protected static void setUShortToBuffer(byte[] acBuffer, int nOffset, int nValue) {
        acBuffer[nOffset++] = (byte) ((nValue & 0xFF00) >> 8);
        acBuffer[nOffset] = (byte) (nValue & 0xFF);
    }

    /**
     * Calculate the full checksum of buffer
     */
    protected static int calcChecksum(byte[] acBuffer, int nBufferLength) {
        int nChecksum = 0;		//CAN be negative
        int nTemp = 0;
        int j = 0;
        // Adds the bitwise inverse of each big-endian 16-bit word. It does not invert the sum. An
        // odd trailing byte counts as the high byte of a word whose low byte is zero. Example:
        // bytes 00 21 give 0xFFDE.
        for (int i = nBufferLength; i > 0; i -= 2) {	//recovery the checksum of full packet 
            if (i > 1) {
                nTemp = ((acBuffer[j] << 8) & 0xFF00) + (acBuffer[j + 1] & 0xFF);		//Fill nTemp witch 16 bits of 2 successive bytes (bit 31 to bit 16 = 0)
                j += 2;
                nChecksum += (~nTemp) & 0xFFFF;										//Summarize of nTemp bits inversion with 16 bits length limit
            } else {
                nChecksum += (~((acBuffer[j++] << 8) & 0xFF00)) & 0xFFFF;				//If there is only one byte to summarize, we take it instead nTemp value and do the same operations
            }
        }
        //end: add bit 32 to bit 16 to bit 0
        nChecksum = ((nChecksum & 0xFFFF0000) >> 16) + (nChecksum & 0xFFFF);		//add bit 32 to bit 16
        // The first fold can leave a carry again: 0xFFFF + 0xFFFF = 0x1FFFE folds to 0xFFFF, so
        // the result always ends up within 16 bits. Example: 0x1FFDD becomes 0x1 + 0xFFDD =
        // 0xFFDE.
        nChecksum = ((nChecksum & 0xFFFF0000) >> 16) + (nChecksum & 0xFFFF);		//We must doing that second time because first time, bit 32 to bit 16 is not included in the limited addition

        return nChecksum;
    }

    /**
     * Adds without checking for duplicates. Callers use isReadQueueContains first.
     */
    @Override
    protected void addElementToReadQueue(FCOCDevice.CQueueElement Element) {
        m_ReadQueue.add(Element);
    }

    @Override
    protected void addElementToWriteQueue(FCOCRegisterBase Register) {
        m_WriteQueue.add(Register);
    }

    @Override
    protected boolean isReadQueueContains(FCOCRegisterBase Register) {
        return readQueueContains(Register);
    }

    @Override
    protected boolean isWriteQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        synchronized (m_WriteQueue) {
            for (FCOCRegisterBase QueueElementItem : m_WriteQueue) {
                // Compares by reference, not by equals.
                if (QueueElementItem == Register) {
                    isPresent = true;
                }
            }
            return isPresent;
        }
    }

    /**
     * Private function that test if there are already an element in ReadQueue.
     *
     * @param Register The register whom we want to know if it is already in the queue.
     * @return True if Register is already in m_ReadQueue.
     */
    protected boolean readQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        synchronized (m_ReadQueue) {
            for (FCOCDevice.CQueueElement QueueElementItem : m_ReadQueue) {
                if (QueueElementItem.m_Register == Register) {
                    isPresent = true;
                }
            }
            return isPresent;
        }
    }

    /**
     * Convert data property "DataToWrite" (change type into bytes) to buffer, by a buffer offset (bytes position in this buffer + return). <br>
     * For read, onlyRegisters address is added to acBuffer (see getData).
     *
     * @return The next offset position in buffer.
     */
    @Override
    protected int fillBufferWithData(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        long lValue;

        // The address byte always comes first. If DataToWrite is null, only the address is
        // written.
        acBuffer[nOffset++] = (byte) Register.getAddress();
        Object DataToWrite = Register.getDataToWrite();
        if (DataToWrite != null) {
            switch (Register.getDataType()) {
                case FCOCRegisterBase.nDT_INT:
                case FCOCRegisterBase.nDT_UINT: //integers
                    lValue = (Long) DataToWrite;
                    for (int i = Register.getSize() - 1; i >= 0; i--) {
                        acBuffer[nOffset++] = (byte) ((lValue >> (i * 8)) & 0xFF);
                    }
                    break;
                case FCOCRegisterBase.nDT_BIN: { //BitSet
                    BitSet Data = (BitSet) DataToWrite;
                    byte cTemp;
                    // The highest byte index is sent first, and bit j of that byte holds BitSet
                    // bit 8*i+j. With size 2, bits 8..15 go in the first byte and bits 0..7 in the
                    // second.
                    for (int i = Register.getSize() - 1; i >= 0; i--) {			//Must be processed at inverse
                        cTemp = 0;
                        for (int j = 0; j < 8; j++) {
                            if (Data.get(8 * i + j)) {
                                cTemp = (byte) (cTemp | (1 << j));
                            }
                        }
                        acBuffer[nOffset++] = cTemp;
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_PERCENT: {			//Percent will be between 0 and 2^(nSize*8)-1
                    double dPercent = (Double) DataToWrite;
                    // The value is scaled to the full unsigned range of the register and clamped
                    // at the top. Example with size 1: 50% gives 128, and 100% gives 256, which is
                    // clamped to 255.
                    lValue = (long) ((Math.pow(2, Register.getSize() * 8) * dPercent) / 100);
                    if (lValue > Math.pow(2, Register.getSize() * 8) - 1) {
                        lValue = (long) (Math.pow(2, Register.getSize() * 8) - 1);
                    }
                    for (int i = Register.getSize() - 1; i >= 0; i--) { //Not sure: Must be processed at inverse
                        acBuffer[nOffset++] = (byte) ((lValue >> (i * 8)) & 0xFF);
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_TEXT: { //String
                    String szText = (String) DataToWrite;
                    if (szText.length() > Register.getSize()) {
                        szText = szText.substring(0, Register.getSize());
                    }
                    byte[] acText = szText.getBytes();
                    // The string is cut to the register size and padded with zero bytes up to it.
                    for (int i = 0; i < Register.getSize(); i++) {			//Got until Register.getSize() if szText is larger than (fill with 0 if it's smaller)
                        if (i < szText.length()) {
                            acBuffer[nOffset++] = acText[i];
                        } else {
                            acBuffer[nOffset++] = 0;
                        }
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_ARRAY: { //byte array
                    Byte[] aByte = (Byte[]) DataToWrite;
                    // Byte arrays go out in reverse element order. getDataFromBuffer also fills
                    // from the last element, so a round trip keeps the order.
                    for (int i = Register.getSize() - 1; i >= 0; i--) {
                        acBuffer[nOffset++] = aByte[i];
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_FIXEDP_50_50: { //fixed point, half of the bytes are fractional
                    double dValue = (Double) DataToWrite;
                    // Fixed point with 8*size/2 fractional bits. Example with size 2: 1.5 * 2^8 =
                    // 384 is sent as 01 80.
                    lValue = (long) (dValue * Math.pow(2, (8 * Register.getSize() / 2)));
                    for (int i = Register.getSize() - 1; i >= 0; i--) {
                        acBuffer[nOffset++] = (byte) ((lValue >> (i * 8)) & 0xFF);
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_FIXEDP_25_75: { //fixed point
                    double dValue = (Double) DataToWrite;
                    // The scale is 2^(6*size). Size 4 gives 24 fractional bits (three bytes) and
                    // size 2 gives 12.
                    lValue = (long) (dValue * Math.pow(2, (24 * Register.getSize() / 4))); //fractional from 1 to 3
                    for (int i = Register.getSize() - 1; i >= 0; i--) {
                        acBuffer[nOffset++] = (byte) ((lValue >> (i * 8)) & 0xFF);
                    }
                    break;
                }
                case FCOCRegisterBase.nDT_FIXEDP_75_25: { //fixed point, a quarter of the bytes are fractional
                    double dValue = (Double) DataToWrite;
                    // The scale is 2^(8*size/4) with integer division. Size 4 gives 8 fractional
                    // bits and size 1 gives 2.
                    lValue = (long) (dValue * Math.pow(2, (8 * Register.getSize() / 4)));
                    for (int i = Register.getSize() - 1; i >= 0; i--) {
                        acBuffer[nOffset++] = (byte) ((lValue >> (i * 8)) & 0xFF);
                    }
                    break;
                }
                default://unknown type: skip the register size    //TODO: Check Register.getSize() > 0 in constructor
                {
                    // The bytes of an unknown type are skipped without being written, so later
                    // registers keep their offsets.
                    nOffset += Register.getSize();
                }
            }
        }
        return nOffset;
    }

    @Override
    protected int getDataFromBuffer(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        long lValue;
        switch (Register.getDataType()) {
            case FCOCRegisterBase.nDT_INT:
            case FCOCRegisterBase.nDT_UINT:
            case FCOCRegisterBase.nDT_FIXEDP_50_50:
            case FCOCRegisterBase.nDT_FIXEDP_25_75:
            case FCOCRegisterBase.nDT_FIXEDP_75_25:
            case FCOCRegisterBase.nDT_PERCENT:
                lValue = 0;
                for (int i = Register.getSize() - 1; i >= 0; i--) {
                    long lMask;
                    // Only the most significant byte of the signed types INT and FIXEDP keeps its
                    // sign extension. UINT and PERCENT are unsigned. Example with size 2: FF FE
                    // reads as -2 for INT and as 65534 for UINT.
                    if ((i == (Register.getSize() - 1)) && ((Register.getDataType() == FCOCRegisterBase.nDT_INT) || (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_50_50) || (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_25_75) || (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_75_25))) {
                        lMask = -1L; //keep the sign of the most significant byte
                    } else {
                        lMask = 0xFF; //avoid -1 if negative when with be transform in long
                    }
                    lValue |= (acBuffer[nOffset++] & lMask) << (i * 8);
                }
                if (Register.getDataType() == FCOCRegisterBase.nDT_PERCENT) {
                    // Inverse of the percent scaling on write. Example with size 1: 128 reads back
                    // as 50.0.
                    Register.setDataRead((100 * lValue) / Math.pow(2, Register.getSize() * 8));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_50_50) {
                    Register.setDataRead((lValue / Math.pow(2, (8 * Register.getSize() / 2))));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_25_75) {
                    Register.setDataRead((lValue / Math.pow(2, (24 * Register.getSize() / 4))));
                } else if (Register.getDataType() == FCOCRegisterBase.nDT_FIXEDP_75_25) {
                    Register.setDataRead((lValue / Math.pow(2, (8 * Register.getSize() / 4))));
                } else {
                    Register.setDataRead(lValue);
                }
                break;
            case FCOCRegisterBase.nDT_BIN: {
                BitSet Data = new BitSet(Register.getSize() * 8);
                byte cTemp;
                for (int i = Register.getSize() - 1; i >= 0; i--) {			//Must be processed at inverse
                    cTemp = acBuffer[nOffset++];
                    for (int j = 0; j < 8; j++) {
                        if ((cTemp & (1 << j)) == (1 << j)) {
                            Data.set(8 * i + j);
                        }
                    }
                }
                Register.setDataRead(Data);
                break;
            }
            case FCOCRegisterBase.nDT_TEXT:
                Register.setDataRead(FCOCUtils.byteArrayToString(acBuffer, nOffset, Register.getSize()));	//TODO: check
                nOffset += Register.getSize();
                break;
            case FCOCRegisterBase.nDT_ARRAY: {
                Byte[] aData = new Byte[Register.getSize()];
                for (int i = Register.getSize() - 1; i >= 0; i--) {
                    aData[i] = acBuffer[nOffset++];
                }
                Register.setDataRead(aData);
                break;
            }
            default:
			//DataType is unknown, skip it
                nOffset += Register.getSize();
        }
        return nOffset;
    }

    /**
     * Append a dump of the packet to the log file.
     */
    protected void writeComLog(String szDesc, byte[] acBuffer, int nFirstIndex, int nLastIndex, boolean addExtraReturn) {
        Date now;
        String currentTime;

        try {
            now = new Date();

            // create the formatter with desired layout 
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss:SSS ");
            currentTime = df.format(now);
            new File(m_szLOGFILENAME).getParentFile().mkdirs();
            try (FileWriter aWriter = new FileWriter(m_szLOGFILENAME, true)) {

                // ID and length are always read from bytes 2-5 of the buffer, whatever nFirstIndex
                // is. szDesc opens the parenthesis that this line closes.
                aWriter.write(System.getProperty("line.separator") + currentTime + " " + szDesc + FCOCUtils.byteArrayBEToUnsignedInt(acBuffer, 2, 2) + ", " + "length=" + FCOCUtils.byteArrayBEToUnsignedInt(acBuffer, 4, 2) + ")" + ((nFirstIndex + 6 < nLastIndex) ? ":" : ""));
                for (int i = nFirstIndex + 6; i < nLastIndex; i++) {
                    // A new row with the parameter index starts every 16 bytes.
                    if ((i - 6) % 16 == 0) {
                        aWriter.write(System.getProperty("line.separator") + "\tI" + FCOCUtils.toHexString(i - 6) + "h ");	//display index
                    }
                    aWriter.write(FCOCUtils.toHexString(acBuffer[i] & 0xFF) + " ");
                }
                if (addExtraReturn) {
                    aWriter.write(System.getProperty("line.separator"));
                }
                aWriter.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handle answer and add items to ReadQueue and call callback method 
     */
    protected int handleAnswer(int nBytesReceived, byte[] acBuffer) {
        int nChecksum, nChecksumReceived, nLengthOfParameters, y, i;
        FCOCRegisterBase RegisterItem; 	//Declared here is just a optimization (must create here just one time)
        FCOCDevice.CQueueElement QueueEl; 	//same optimization
        // A packet is 6 header bytes, the parameters, then a 2-byte checksum, so 8 bytes is the
        // smallest possible packet. Several packets in one receive are handled one after another.
        while (nBytesReceived >= 8) {
            nLengthOfParameters = getUShortFromBuffer(acBuffer, 4);
            // An incomplete packet still returns 1, and its bytes stay at the front of the buffer.
            if (nBytesReceived < 8 + nLengthOfParameters) { //wait for other bytes
                break; //end while
            }

            nChecksumReceived = getUShortFromBuffer(acBuffer, 6 + nLengthOfParameters);
            nChecksum = calcChecksum(acBuffer, 6 + nLengthOfParameters);

            //new command is received
            //checksum(recovery of 2 length byte to see bit) is wrong (TODO: too many round work around)
            if ((acBuffer[0] != 0) || (nChecksumReceived != nChecksum)) {
                System.err.println("FCOCIPDevice Error: received a bad packet from device.");
                fireComDevEvtOccured(this, FCOEComState.CHECKSUMERROR);
                return 0;
            } else {

                //Handle answer and synchronous acknowledge
                switch (acBuffer[1]) {
                    case 0x23: //anwser packet after read packet (answer of getDataam)
                        if (m_isDebugLogEnabled) {
                            writeComLog("Receive read packet answer (ID=", acBuffer, 0, 8 + nLengthOfParameters, true);
                        }

                        //catch also error codes ??

                        //in the read packet, parameters length is the total size of all address byte orders + all registers data 
                        //=> read data from Buffer... and raise callback
                        i = 6;
                        // Parameters are a series of address byte plus register data. They must
                        // come in the same order in which getNextPacket moved the registers into
                        // m_ReadCallbackQueue.
                        while (i < 6 + nLengthOfParameters) {
                            y = i;

                            if ((QueueEl = m_ReadCallbackQueue.poll()) == null) {
                                System.err.println("FCOCIPDevice error: Unexpected data in answer packet !");
                                fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
                                return 0;
                            }
                            RegisterItem = QueueEl.m_Register;
                            // Any error here returns 0. The rest of the packet is left unparsed.
                            // The data follows the address byte and must end within the parameters.
                            if ((RegisterItem.getAddress() != (acBuffer[i] & 0xFF)) || (i + RegisterItem.getSize() >= 6 + nLengthOfParameters)) {
                                System.err.println("FCOCIPDevice error: Register address in answer is not the one expected or value size is too low\t !");
                                fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
                                return 0;
                            } else {
                                y = getDataFromBuffer(RegisterItem, acBuffer, i + 1) - 1; //get data and next y of address
                                fireDataDevEvtOccured(this, getKeyFromValue(RegisterItem, m_aRegistersList), RegisterItem.getDataRead(), FCOEDataEventType.VALIDDATAEVENT, QueueEl.m_CallbackParameter);
                            }

                            i = y + 1;  //i = next address
                        }
                        break;

                    case 0x24:  //anwser for a write packet 
                        if (m_isDebugLogEnabled) {
                            writeComLog("Receive write packet answer (ID=", acBuffer, 0, 8 + nLengthOfParameters, true);
                        }
                        break;

                    // An unknown command code is reported, but the packet is still removed and
                    // parsing goes on with the rest.
                    default:	//couldn't handle this types of packet
                        System.err.println("FCOCIPDevice Error: received a bad command code from device.");
                        fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
                        if (m_isDebugLogEnabled) {
                            writeComLog("Error: received a bad command code from device: 0x" + FCOCUtils.toHexString(acBuffer[1] & 0xFF), acBuffer, 0, 0, true);
                        }
                }
            }

            //delete packet that was readed
            y = 0;
            // Shifts the unread bytes to the front, so the next packet again starts at index 0.
            for (i = 8 + nLengthOfParameters; i < nBytesReceived; i++) {
                acBuffer[y++] = acBuffer[i];
            }
            nBytesReceived = y;
        }
        return 1;
    }

    /**
     * True when the next packet will be a read, that is, at the start of a cycle.
     */
    protected synchronized boolean isNextReadIP() {
        if (m_DevicesStep == EDeviceSteps.IPRead) {
            return true;
        }
        return false;
    }

    //TODO: add modbuserror code to fireDevEvtOccured (to indicate a error on a register)
    protected CGetNextPacketResult getNextPacket(byte[] acBuffer, int nBufferOffset, int nAvailableTxBufSpace, int nAvailableRxBufSpace) {
        CGetNextPacketResult Return = new CGetNextPacketResult();

        int nInitialBufferOffset, nReturnBufSize = 8;
        nInitialBufferOffset = nBufferOffset;
        FCOCDevice.CQueueElement QueueElement;
        FCOCRegisterBase Register;

        switch (m_DevicesStep) {
            case IPWrite: { //note that step 2 may not always appens
                if (m_WriteQueue.size() > 0) {
                    nBufferOffset += 6;
                    //fill the Buffer with donne in 
                    do {
                        Register = m_WriteQueue.peek();

                        // The address byte, the data and the 2 checksum bytes must fit in the
                        // transmit space. If they don't, the rest waits for the next packet.
                        if ((nBufferOffset + Register.getSize() + 1) >= nAvailableTxBufSpace - 2) { //just to be like read after condition...
                            //packet is fragmented (don't send more items) !                        
                            if (m_isDebugLogEnabled) {
                                fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
                            }
                            break;
                        } else { //we can add that item in buffer...
                            m_WriteQueue.poll(); //remove from write queue the current register
                            nBufferOffset = fillBufferWithData(Register, acBuffer, nBufferOffset);
                        }
                    } while (m_WriteQueue.size() > 0);

                    setUShortToBuffer(acBuffer, nInitialBufferOffset, 0x22);
                    // The ID is written as 16 bits, so in the packet it wraps around after 65535.
                    setUShortToBuffer(acBuffer, 2 + nInitialBufferOffset, m_nUniqueID++);
                    // The length counts only the parameters, without the 6 header bytes or the
                    // checksum.
                    setUShortToBuffer(acBuffer, 4 + nInitialBufferOffset, nBufferOffset - nInitialBufferOffset - 6);	//length of parameters
                    setUShortToBuffer(acBuffer, nBufferOffset, calcChecksum(acBuffer, nBufferOffset - nInitialBufferOffset));
                    nBufferOffset += 2;

                    if (m_isDebugLogEnabled) {
                        writeComLog("Send write packet (ID=", acBuffer, nInitialBufferOffset, nBufferOffset, false);
                    }
                }

                Return.m_nBufferOffset = nBufferOffset;
                Return.m_nExpectedReturnBufSize = nReturnBufSize;
                Return.m_isNotFinished = (m_WriteQueue.size() > 0);
                //step 3 is done (write...) and jump directly to 1 if exactly class is not inherited to do other things too
                if (!Return.m_isNotFinished) {
                    // Only this exact class goes back to reading. Subclasses move to IPSub, which
                    // this switch treats like IPRead, so a subclass that does not handle IPSub
                    // reads next.
                    if (this.getClass() == FCOCIPDevice.class) {
                        m_DevicesStep = EDeviceSteps.IPRead;
                    } else {
                        m_DevicesStep = EDeviceSteps.IPSub;
                    }
                }
                break;
            }
            default: //case IPRead:		//case Read
            {
                //Add unknown/watched/invalid data to read queue
                if (!m_isStillWaitingRead) {
                    addAutoreadRegisterToQueue();
                }

                if (m_ReadQueue.size() > 0) {
                    nBufferOffset += 6;

                    //fill the Buffer with addresses
                    do {
                        QueueElement = m_ReadQueue.peek();
                        Register = QueueElement.m_Register;

                        // Room is kept for the 2 checksum bytes in the transmit buffer. The
                        // expected answer, which starts at 8 bytes for header and checksum, must
                        // fit in the receive buffer.
                        if ((nBufferOffset >= nAvailableTxBufSpace - 2)
                                || ((nReturnBufSize + Register.getSize() + 1) >= nAvailableRxBufSpace - 8)) { //whatever Buffer offset is, RxBuffer doesn't have space: end packet and continue in next transmission
                            //packet is fragmented (don't send more items) !
                            if (m_isDebugLogEnabled) {
                                fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
                            }
                            break;
                        } else { //we can add that item in buffer...
                            // Each register moves to the callback queue in send order, so
                            // handleAnswer can match the answer items to it.
                            m_ReadCallbackQueue.add(m_ReadQueue.poll()); //move the current register from read queue to callback queue

                            acBuffer[nBufferOffset++] = (byte) Register.getAddress();
                            nReturnBufSize += 1 + Register.getSize(); 	//address + data
                        }
                    } while (m_ReadQueue.size() > 0);

                    setUShortToBuffer(acBuffer, nInitialBufferOffset, 0x21);
                    setUShortToBuffer(acBuffer, 2 + nInitialBufferOffset, m_nUniqueID++);
                    setUShortToBuffer(acBuffer, 4 + nInitialBufferOffset, nBufferOffset - nInitialBufferOffset - 6);	//length of parameters
                    setUShortToBuffer(acBuffer, nBufferOffset, calcChecksum(acBuffer, nBufferOffset - nInitialBufferOffset));
                    nBufferOffset += 2;

                    if (m_isDebugLogEnabled) {
                        writeComLog("Send read packet (ID=", acBuffer, nInitialBufferOffset, nBufferOffset, false);
                    }
                } //read queue is empty...

                m_isStillWaitingRead = (m_ReadQueue.size() > 0);

                Return.m_nBufferOffset = nBufferOffset;
                Return.m_nExpectedReturnBufSize = nReturnBufSize;
                Return.m_isNotFinished = m_isStillWaitingRead;
                // The step only moves to writing when the read queue is empty and communication
                // isn't suspended.
                if (!m_isInterfaceComSupended && !m_isStillWaitingRead) {
                    m_DevicesStep = EDeviceSteps.IPWrite;
                }
                break;
            }
        }

        return Return;
    }

    /**
     * Main Thread loop that handle TCP or UDP port and manage time between packet and connect/disconnect methods. <br>
     * In this loop, there is a Thread.sleep to avoid CPU overhead. Please note that sleep has variable time to always get a thread that is called each (approx) m_lThreadLoopTime.
     * Also timeouts are handled to generate events to client class. <br>
     * Warning: by reason of real time consumption of this thread, do not execute in this thread any additional operations except if those that are give by this class attributes.
     */
    @Override
    public void run() {
        boolean isConnected = false;
        boolean isDisconnectEventSent = false;
        int nTimeoutCount = 0;
        long lCurrentTimestamp, lPreviousTimestamp = Calendar.getInstance().getTime().getTime();

        int nOutBufferOffset, nReturnBufSize, nBytesReceivedLastLoop;
        boolean isStillWaitingRead;
        boolean isPeriodTooShort = false;

        while (m_isThreadEnabled) {
            byte[] acBuffer = new byte[m_nBufferSize];

            //Check if we can do some operation...
            if (!isConnected) //if Port is disconnected, state will change 
            {
                switch (m_CommPort.getState()) {
                    // A new connection resets timing and counters and discards any callbacks from
                    // before.
                    case Open: {
                        lCurrentTimestamp = lPreviousTimestamp = Calendar.getInstance().getTime().getTime();	//In open state, set time stamp to now
                        nTimeoutCount = 0;
                        m_nPeriodTooShortCount = 0;

                        fireComDevEvtOccured(this, FCOEComState.CONNECTED);
                        m_ReadCallbackQueue.clear();
                        m_isWaitingAnswer = false;
                        isConnected = true;
                        isDisconnectEventSent = false;
                        break;
                    }
                    case Opening: { //wait port is connected
                        // CONNECTING is only sent when the state changes, not on every loop while
                        // opening.
                        if (m_DeviceComState != FCOEComState.CONNECTING) {
                            fireComDevEvtOccured(this, FCOEComState.CONNECTING);
                        }
                        break;
                    }
                    default: { //state is closed: try to open port
                        // DISCONNECTED is sent once per disconnection. The open attempt repeats
                        // every 500 ms, and each failure sends FAILED.
                        if (!isDisconnectEventSent) {
                            fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);
                            isDisconnectEventSent = true;
                        }
                        try {
                            m_CommPort.open();
                        } catch (IOException e) {
                            System.out.println("FCOCIPDevice: Unable to open TCP port: " + e.getMessage());
                            fireComDevEvtOccured(this, FCOEComState.FAILED);
                        }
                    }
                }
            }
            //Do read/write only if first is connected (isOpen) and while communication is not to supended.
            if (!m_isInterfaceComSupended && isConnected) { //while connected
                // Clearing here drops any entries from a read whose answer never came, so they
                // cannot be matched against the next answer. Those registers get no data event
                // from that request.
                m_ReadCallbackQueue.clear(); //If previous transmission isn't finished... flush read callback... TODO: analyze consequence

                CGetNextPacketResult Request = getNextPacket(acBuffer, 0, m_nBufferSize, m_nBufferSize);
                nOutBufferOffset = Request.m_nBufferOffset;
                nReturnBufSize = Request.m_nExpectedReturnBufSize;
                isStillWaitingRead = Request.m_isNotFinished;

                //Write data to port
                if (nOutBufferOffset > 0) { //if a packet was created
                    try {
                        // Drops late bytes from an earlier exchange, so they are not parsed as the
                        // answer to this packet.
                        m_CommPort.discardInputBuffer();
                        m_CommPort.putData(acBuffer, 0, nOutBufferOffset);

                        //wait answer only if an answer size is expected
                        m_isWaitingAnswer = nReturnBufSize > 0;
                    } catch (Exception e) {
                        System.err.println("Can't write to m_CommPort ! " + e.getMessage());
                        m_CommPort.close();
                        isConnected = false;
                        fireComDevEvtOccured(this, FCOEComState.LOST);
                    }
                } else {
                    m_isWaitingAnswer = false;
                }

                //Attempt to read port while "Timeout"
                if (m_isWaitingAnswer) {
                    //send packet, wait for an answer (from the device)
                    int nBytesReceived = 0;
                    nBytesReceivedLastLoop = 0;
                    // The 200 ms budget is shared by all getData calls for one answer and shrinks
                    // by the time each pass takes.
                    int nRxTryTimeout = 200; 	//ms, decreased by the time spent in getData
                    while ((nRxTryTimeout > 0) && isConnected) {
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        try {
                            if ((nReturnBufSize == 0) || (nBytesReceived < nReturnBufSize)) {
                                nBytesReceivedLastLoop = m_CommPort.getData(acBuffer, nBytesReceived, nReturnBufSize - nBytesReceived, nRxTryTimeout);
                                nBytesReceived += nBytesReceivedLastLoop;
                            }
                        } catch (ArrayIndexOutOfBoundsException ArrayIndexOutOfBoundsEx) { //TODO: Error when acbuffer->buffersize of comport!!!
                            System.out.println("FCOCRAPDevice error: ArrayIndexOutOfBoundsException ! " + ArrayIndexOutOfBoundsEx.getMessage());
                            fireComDevEvtOccured(this, FCOEComState.LOST);
                            isConnected = false;
                        } catch (IOException IOExc) {
                            System.out.println("FCOCRAPDevice error: ArrayIndexOutOfBoundsException ! " + IOExc.getMessage());
                            IOExc.printStackTrace();
                        }
                        if (!((nReturnBufSize > 0) && (nBytesReceived >= nReturnBufSize))) { //the whole answer is not received yet
                            stopWatch.stop();
                            nRxTryTimeout -= stopWatch.getLastTaskTimeMillis();
                            continue;
                        }
                        if (0 == handleAnswer(nBytesReceived, acBuffer)) {
                            //not handle an answer
                            nReturnBufSize = nBytesReceived = 0;
                            stopWatch.stop();
                            nRxTryTimeout -= stopWatch.getLastTaskTimeMillis();
                            continue;
                        }
                        stopWatch.stop();
                        break;
                    }

                    //if nBytesReceived is 0 there is no synchronous data received during timeout...
                    if (nBytesReceived == 0) {
                        fireComDevEvtOccured(this, FCOEComState.TIMEOUT);
                        if (m_isDebugLogEnabled) {
                            writeComLog("Timeout occured", acBuffer, 0, 0, false);
                        }

                        // Number of loops in about one second, at least 1. With a 1000 ms period
                        // this is 1, with 100 ms it is 10. Each answered exchange counts it down,
                        // and CONNECTED is sent again when it reaches 0.
                        nTimeoutCount = Math.max(1, (int) (1000 / Math.max(1, m_lThreadLoopTime))); //number of loops (about 1s) before CONNECTED is sent again
                    } else {
                        try {
                            // Only short or size-less answers are parsed here. A full answer was
                            // already handled inside the receive loop and must not be handled
                            // twice.
                            if (((nReturnBufSize == 0) || //there is no data in arrived packet, looks like ack packet (not synchronous)
                                    (nBytesReceived < nReturnBufSize)) && //there is less data in arrived packet
                                    (0 == handleAnswer(nBytesReceived, acBuffer))) {

                                fireComDevEvtOccured(this, FCOEComState.TIMEOUT);

                                if (m_isDebugLogEnabled) {
                                    writeComLog("Timeout occured", acBuffer, 0, 0, false);
                                }
                            }
                            if (--nTimeoutCount == 0) {
                                fireComDevEvtOccured(this, FCOEComState.CONNECTED); //connect again
                                isPeriodTooShort = false;
                            } else if (nTimeoutCount < -1000) { //keep the counter from overflowing
                                nTimeoutCount = -1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            isConnected = false;
                            fireComDevEvtOccured(this, FCOEComState.LOST);
                        }
                    }
                }

                //Sleep thread and wait until we can send next packet
                try {
                    long lSleepTime = 2;
                    // Pacing only applies once a whole read batch has been sent and the next step
                    // is a read. While the queues are still being drained, the loop only sleeps 2
                    // ms between packets.
                    if (!isStillWaitingRead && this.isNextReadIP()) {
                        lCurrentTimestamp = Calendar.getInstance().getTime().getTime();
                        long lDelta = lCurrentTimestamp - lPreviousTimestamp;
                        long lTheoreticalSleepTime = lSleepTime = m_lThreadLoopTime - lDelta; //look time diff between time set in "while" and the time of the end of this loop
                        if (lSleepTime < 0) {
                            lSleepTime = 2; //lSleepTime cannot be negative

                            // The counter is set to 10 after every overrun. So PERIODTOOSHORT
                            // fires on an overrun that directly follows another one, and on each
                            // overrun after that. A single on-time pass drops the counter to 9,
                            // and the next overrun only brings it back to 10.
                            if (++m_nPeriodTooShortCount > 10) {
                                fireComDevEvtOccured(this, FCOEComState.PERIODTOOSHORT);
                                isPeriodTooShort = true;
                            }
                            m_nPeriodTooShortCount = 10;
                        } else {
                            m_nPeriodTooShortCount--;
                        }
                        // After the last overrun it takes 16 on-time passes in a row (10 down to
                        // -6) to send CONNECTED again. The counter is then held at -6, so the next
                        // overrun starts counting from there.
                        if (isPeriodTooShort && m_nPeriodTooShortCount < -5) {
                            isPeriodTooShort = false;
                            m_nPeriodTooShortCount = -6;
                            fireComDevEvtOccured(this, FCOEComState.CONNECTED);
                        }
                        // Moves the reference time forward by whole periods, so the loop stays on
                        // the m_lThreadLoopTime grid instead of firing back-to-back to catch up.
                        // Example with a 1000 ms period and a 2500 ms pass: the sleep time is
                        // -1500, so 1500/1000 + 1 = 2 periods and the reference moves 2000 ms. A
                        // pass on time moves it one period.
                        lPreviousTimestamp += m_lThreadLoopTime * ((lTheoreticalSleepTime < 0) ? ((int) (Math.abs(lTheoreticalSleepTime) / Math.max(1, m_lThreadLoopTime)) + 1) : 1); //skip the missed periods
                    }
                    Thread.sleep(lSleepTime);
                } catch (InterruptedException e) {
                }
            } else { //port isn't open or communication is suspended...  
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        // The port is closed here by the communication thread after its last loop, not in
        // delete().
        if (m_CommPort != null) {
            m_CommPort.close();
        }
        fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);
    }

    //order of operation
    protected enum EDeviceSteps {
        IPRead,
        IPWrite,
        /**
         * Step for subclasses that handle extra work after writing. This class reads in this step.
         */
        IPSub
    }
}
