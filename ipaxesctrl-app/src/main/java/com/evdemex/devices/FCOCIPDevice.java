/*
 * Drives a register-based device over a TCP or UDP port from a background thread. Each pass of run
 * connects the port if needed, then calls getNextPacket to pack queued read and write requests
 * into framed packets: a 2-byte command, 2-byte ID, 2-byte parameter length, the parameters and a
 * 2-byte checksum. It sends them, reads back the expected number of answer bytes and hands them to
 * handleAnswer. handleAnswer checks each packet and decodes read values into the registers that
 * getNextPacket moved to the answers queue in send order. fillBufferWithData and getDataFromBuffer
 * convert values big-endian by data type, and m_oDevicesStep with m_isStillWaitingNextPacket
 * carries pacing state between passes.
 */
package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;

import org.springframework.util.StopWatch;

/**
 * 5Col IP based devices communication 
 *
 */
public class FCOCIPDevice extends FCOCDevice {
    //Configuration
    public static int m_nUPGRADEPORT = 8004;
    /**
     * Default log path under the user's home Desktop, joined with literal backslashes;
     * setDebugLogEnabled replaces it.
     */
    protected String	m_szLogFilename = System.getProperty("user.home") + "\\Desktop\\FCOCIPDeviceLog.txt";
    protected final static boolean m_isTIMEDEBUGENABLED = false;
    //End Of Configuration
    
    //Com IP
    protected FCOIPort m_oCommPort;
    /**
     * Overrun counter used by run's pacing: it is raised on a pass that overruns its period,
     * lowered otherwise, forced to 10 after any overrun and reset to 0 on connect.
     */
    protected int m_nPeriodTooShortCount = 0;
    
    //Com 5Col Stack
    protected EDeviceSteps m_oDevicesStep = EDeviceSteps.IP_DIRECT; 
    /**
     * Set by getNextPacket when requests stay queued after a call; while it is true the next call
     * skips addAutoreadRegisterToQueue, so leftovers go out first.
     */
    private boolean m_isStillWaitingNextPacket = false;
    
    /**
     * The port type is checked before the thread starts, so a rejected port throws before run can
     * use m_oCommPort.
     */
    public FCOCIPDevice(FCOIPort oCommunicationPort, int nNumberOfRegisters, int nBufferSize, 
    				long lThreadSleep) {
    	super(nNumberOfRegisters, nBufferSize, lThreadSleep);
    	    	
    	//test if com port is TCP or UDP (or a subclass of either)
    	if (!(FCOCPortTCP.class.isAssignableFrom(oCommunicationPort.getClass()) || 
    			FCOCPortUDP.class.isAssignableFrom(oCommunicationPort.getClass()))) {
            throw new IllegalArgumentException("Communication port must be a FCOCTCPPort or FCOCPortUDP class!");
    	} else {
    		m_oCommPort = oCommunicationPort;
    	}
    	    	
    	m_oComThread.start();
    }
    
    /**
     * Passes 180 as the buffer size and 1000 as the thread sleep to the full constructor.
     */
    public FCOCIPDevice(FCOIPort oCommunicationPort, int nNumberOfRegisters) {
		this(oCommunicationPort, nNumberOfRegisters, 180, 1000L);
    }

	@Override
	public int getInterface() {
		return -1;
	}
		
    /** 
     * set debug logs on/off
     * @param szLogFilename if only a filename is given without its path name, the desktop path name will be added by default
     */
    public void setDebugLogEnabled(boolean isEnabled, String szLogFilename) { 
    	m_isDebugLogEnabled = isEnabled; 
    	// A name without the platform separator gets the Desktop prefix, so with a backslash
    	// separator "log.txt" becomes home\Desktop\log.txt; a name that contains the separator is
    	// used as is, and a null name throws at contains.
    	if(!szLogFilename.contains(File.separator)) {
    		szLogFilename = System.getProperty("user.home") + "\\Desktop\\" + szLogFilename;
    	}
    	m_szLogFilename = szLogFilename; 
    }
    
	/**
	 * add an unsigned short from raw buffer, manage endianness
	 * @param acBuffer raw buffer
	 * @param nOffset offset in buffer at which we have to start reading
	 * @return unsigned short
	 */
	protected static int 	getUShortFromBuffer(byte[] acBuffer, int nOffset) {
		// we are using the big endian network way
		return ((acBuffer[nOffset] << 8) & 0xFF00) + (acBuffer[nOffset + 1] & 0xFF);		 
	}
		
	/**
	 * set an unsigned short to raw buffer, manage endianness
	 * @param acBuffer raw buffer
	 * @param nOffset offset in buffer at which we have to start writing
	 * @param nValue value to write
	 */
	protected static void 	setUShortToBuffer(byte[] acBuffer, int nOffset, int nValue) {
		// we are using the big endian network way
		acBuffer[nOffset++] = (byte)((nValue & 0xFF00) >> 8);
		// The low byte follows the high byte, so writing 0x1234 at offset 4 stores 0x12 at 4 and
		// 0x34 at 5; bits above 16 are masked off.
		acBuffer[nOffset] = (byte)(nValue & 0xFF);
	}

	
	/**
	 *  calc checksum of a packet: sum of the ones' complemented 16 bit words, with carries folded back
	 * @param acBuffer raw buffer
	 * @param nFirstIndex index of the first byte to take into account
	 * @param nBufferLength number of bytes to take into account
	 * @return checksum
	 */
	protected static int calcChecksum(byte[] acBuffer, int nFirstIndex, int nBufferLength) {
		// The result is the folded sum of complemented words and is not complemented again; a zero
		// length gives 0. Both the sender (getNextPacket) and the checker (handleAnswer) use this
		// same routine.
		int nChecksum = 0;
		int nTemp = 0;
		int j = nFirstIndex;
		// i counts the bytes still to read, two at a time; for an odd length the final byte is
		// taken as the high half of a word with a zero low half.
		for (int i = nBufferLength; i > 0; i-=2) 
		{
			// Example: bytes 00 21 form word 0x0021, whose 16-bit complement 0xFFDE is added to
			// the sum.
			if (i > 1) {
				// take two bytes
				nTemp = ((acBuffer[j] << 8) & 0xFF00) + (acBuffer[j+1] & 0xFF);
				j+=2;
				//inverse the result, keep only 16 bits
				nChecksum += ~nTemp & 0xFFFF;
			} else {
				// we have only one byte to treat
				//it's supposed to be the last one !
				nChecksum += (~((acBuffer[j++] << 8) & 0xFF00) & 0xFFFF);
			}
		}
		//Now we have in nChecksum the sum of all words in complemented-1, we have to do the complemented-1 again
		nChecksum = ((nChecksum & (~0xFFFF)) >> 16) + (nChecksum & 0xFFFF);
		//we have to repeat the same procedure in case of the previous have created a carry
		nChecksum = ((nChecksum & (~0xFFFF)) >> 16) + (nChecksum & 0xFFFF);
		// Two folds are needed: a sum of 0x1FFFF folds to 0x0001 + 0xFFFF = 0x10000, and the
		// second fold turns that into 0x0001.
		return nChecksum;
	}
		    
    //Stack 5Col
	@Override
	protected int 	fillBufferWithData(FCOCRegisterBase oRegister, Object oValue, byte[] acBuffer,
							int nOffset) {
		// The address byte always comes first, followed by the value in getSize bytes, most
		// significant first.
		acBuffer[nOffset++] = (byte)oRegister.getAddress();
		// With a null value only the address byte is written, and the returned offset points just
		// past it.
		if (oValue != null) {
			//Note : we suppose that the value checking as already been done... So it is for less than 4 bytes data that bugs can occur
			switch(oRegister.getDataType()) {
			case nDT_FIXEDP_75_25:
			{
				double dValue = (Double)oValue;
				// The scale is 2^(2*size) with integer division, so a 4-byte register keeps 8
				// fractional bits: 1.5 becomes 384 and is sent as 00 00 01 80. The cast to long
				// truncates toward zero.
				long lValue = (long)(dValue * Math.pow(2, (8*oRegister.getSize())/4));
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = (byte)((lValue >> (i*8))&0xFF);
				}
			} break;
			case nDT_FIXEDP_25_75:
			{
				double dValue = (Double)oValue;
				// The scale is 2^(6*size), so a 4-byte register keeps 24 fractional bits: 0.5
				// becomes 0x00800000.
				long lValue = (long)(dValue * Math.pow(2, (24*oRegister.getSize())/4));
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = (byte)((lValue >> (i*8))&0xFF);
				}
			} break;
			case nDT_FIXEDP_50_50:
			{
				double dValue = (Double)oValue;
				// The scale is 2^(4*size), so a 4-byte register keeps 16 fractional bits: 2.25
				// becomes 0x00024000.
				long lValue = (long)(dValue * Math.pow(2, (8*oRegister.getSize())/2));
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = (byte)((lValue >> (i*8))&0xFF);
				}
			} break;
			case nDT_ARRAY:
			{
				// The loop writes the last array element first, so the array goes out reversed;
				// getDataFromBuffer reverses it back.
				Byte[] aByte = (Byte[])oValue;
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = aByte[i];
				}
			} break;
			case nDT_TEXT:
			{
				String szText = (String)oValue;
				// Text is cut to the register size and padded with zero bytes, so "AB" in a 4-byte
				// register becomes 'A','B',0,0; getBytes uses the platform default charset.
				if (szText.length() > oRegister.getSize()) {
					szText = szText.substring(0, oRegister.getSize());
				}
				byte[] acText = szText.getBytes();
				for (int i = 0; i < oRegister.getSize(); i++) {
					if (i < szText.length()) {
						acBuffer[nOffset++] = acText[i];
					} else {
						acBuffer[nOffset++] = 0;
					}
				}
			} break;
			case nDT_PERCENT:
			{
				double dPercent = (Double)oValue;

				// The percent is scaled to the full unsigned range of the register: 50.0 in one
				// byte gives 256*50/100 = 128, and 100.0 gives 256, which the next line clamps to
				// 255.
				long lPercent =  (long)((Math.pow(2.0, oRegister.getSize() * 8)*dPercent)/100);
				if (lPercent > Math.pow(2.0, oRegister.getSize() * 8)-1) { lPercent = (long)(Math.pow(2.0, oRegister.getSize() * 8)-1); }

				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = (byte)((lPercent>>(i*8))&0xFF);
				}
			} break;
			case nDT_BIN:
			{
				// Byte i carries bits 8i to 8i+7 with bit j at mask 1<<j, and the highest byte
				// goes first: in a 2-byte register, bit 9 alone gives 02 00.
				BitSet Data = (BitSet)oValue;
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					byte cTemp = 0;
					for (int j = 0; j < 8; j++) 
					{
						if (Data.get((8*i)+j)) { cTemp = (byte)(cTemp | (1 << j)); }
					}
					acBuffer[nOffset++] = cTemp;
				}
			} break;
			case nDT_UINT:
			case nDT_INT:
			{
				// Both integer types take a Long and keep only the low size bytes, so -1 in a
				// 2-byte register is sent as FF FF.
				long lValue = (Long)oValue;
				
				for (int i = oRegister.getSize()-1; i >= 0; i--) {
					acBuffer[nOffset++] = (byte)((lValue>>(i*8))&0xFF);
				}
			} break;
			default:
				// An unhandled type leaves its value bytes unwritten but still steps over them,
				// keeping the offsets of later registers right.
				nOffset += oRegister.getSize();
			}	
		}
		return nOffset;
	}

	
	@Override
	protected int getDataFromBuffer(FCOCRegisterBase oRegister, byte[] acBuffer, int nOffset) {
		// Bytes are read most significant first and ORed in at their shifted position; the
		// fixed-point and percent types are rebuilt as integers before scaling.
		switch(oRegister.getDataType()) {
		case nDT_FIXEDP_75_25:
		case nDT_FIXEDP_25_75:
		case nDT_FIXEDP_50_50:
		case nDT_PERCENT:
		case nDT_UINT:
		case nDT_INT:
		{
			long lValue = 0;
			for (int i = oRegister.getSize()-1; i >= 0; i--) 
			{   
				long lMask;
				// For signed types the first byte keeps its sign extension, so FF FE in a 2-byte
				// INT gives 0x...FF00 | 0xFE = -2, while as UINT it gives 65534.
				if (i == (oRegister.getSize()-1) && (
						oRegister.getDataType() == FCOERegisterDataType.nDT_INT
						|| oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_50_50
						|| oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_25_75
						|| oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_75_25
						)) {
					lMask = 0xFFFFFFFFFFFFFFFFl;
				} else {
					lMask = 0xFFl;
				}
				lValue |= (lMask & acBuffer[nOffset++]) << (i*8);
			}
			if (oRegister.getDataType() == FCOERegisterDataType.nDT_PERCENT) {
				// This inverts the encoding: 128 in a one-byte register reads back as 50.0.
				oRegister.setDataRead((100*lValue)/Math.pow(2.0, oRegister.getSize() * 8));
			} else if (oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_50_50) {
				// Each fixed-point type divides by the same power of two that fillBufferWithData
				// multiplied by, so 0x00024000 in a 4-byte 50_50 register reads back as 2.25.
				oRegister.setDataRead(lValue / Math.pow(2, (8*oRegister.getSize())/2));
			} else if (oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_25_75) {
				oRegister.setDataRead(lValue / Math.pow(2, (24*oRegister.getSize())/4));
			} else if (oRegister.getDataType() == FCOERegisterDataType.nDT_FIXEDP_75_25) {
				oRegister.setDataRead(lValue / Math.pow(2, (8*oRegister.getSize())/4));
			} else {
				// UINT and INT are stored as the raw long without scaling.
				oRegister.setDataRead(lValue);		
			}
		} break;
		case nDT_ARRAY:
		{
			// The first byte received becomes the last element, matching the reversed order used
			// when writing.
			Byte[] aData = new Byte[oRegister.getSize()];
			for (int i = oRegister.getSize()-1; i >= 0; i--) {
				aData[i] = acBuffer[nOffset++];
			}
			oRegister.setDataRead(aData);
		} break;
		case nDT_TEXT:
		{
			oRegister.setDataRead(FCOCUtils.byteArrayToString(acBuffer, nOffset, oRegister.getSize()));
			// The offset advances by the full register size whatever the text length.
			nOffset += oRegister.getSize();
		} break;
		case nDT_BIN:
		{
			// Mirrors the encoding: the first byte received sets bits 8(size-1) upward, with bit j
			// of each byte at position 8i+j.
			BitSet Data = new BitSet(oRegister.getSize()*8);
		
			for (int i = oRegister.getSize()-1; i >= 0; i--) 
			{
				byte cTemp = acBuffer[nOffset++];
				for (int j = 0; j < 8; j++) {
					if ((cTemp & (1 << j)) == (1 << j)) { Data.set((8*i)+j); }	
				}
			}
			oRegister.setDataRead(Data);
		} break;
		default:
			// An unknown type is skipped so that the following register still decodes at the right
			// offset.
			nOffset += oRegister.getSize();
		}

		// Returns the offset just past the value; handleAnswer subtracts one to get the last byte
		// consumed.
		return nOffset;
	}
	
	
	/**
	 * Appends a record to m_szLogFilename: a timestamp, the description, the packet ID and length
	 * from bytes 2–5 after nFirstIndex, the checksum, then the parameter bytes in hex. Exceptions
	 * raised inside the try are dropped.
	 */
	protected void writeComLog(String szDesc, byte[] acBuffer, int nFirstIndex, int nLastIndex, boolean addExtraReturn) 	{
		SimpleDateFormat oDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS ");
		String szCurrentTime = oDF.format(Calendar.getInstance().getTime());
		String szLeftSpace = "                         ";

		try {							
			try (FileWriter oWriter = new FileWriter(m_szLogFilename, true))
			{
				// The labels come from the logged packet, which need not be the first in the
				// buffer. A timeout or error logs no packet (last index 0), so no checksum.
				oWriter.write(System.getProperty("line.separator") + szCurrentTime + " " + szDesc +
								FCOCUtils.byteArrayBEToUnsignedInt(acBuffer, nFirstIndex + 2, 2) +
							", length=" + FCOCUtils.byteArrayBEToUnsignedInt(acBuffer, nFirstIndex + 4, 2) + 
							", Checksum=" + ((nLastIndex >= nFirstIndex + 8) ? FCOCUtils.toHexString(FCOCUtils.byteArrayBEToUnsignedInt(acBuffer, nLastIndex - 2,
			        		2), 4) + "h" : "none") +
					")" + ((nFirstIndex + 8 < nLastIndex) ? ":" : ""));
				// Only the parameters are dumped, from the byte after the 6-byte header up to the
				// checksum, 16 per row, each row labelled with its parameter offset: the 17th byte
				// starts row "I10h". With a last index of 0 nothing is dumped.
				for (int i = nFirstIndex+6; i < nLastIndex - 2; i++) 
				{
					if (((i-nFirstIndex-6) % 16) == 0)
					{
						oWriter.write(System.getProperty("line.separator") + szLeftSpace + "I" + FCOCUtils.toHexString(i-nFirstIndex-6) + "h ");
					}
					oWriter.write(FCOCUtils.toHexString(acBuffer[i] & 255) + " ");
				}
				if (addExtraReturn) {
					oWriter.write(System.getProperty("line.separator"));
				}
			}
	    }
	    catch (Exception e)
	    {
	    }
	}
	
	
	/**
	 * Consumes whole packets from the start of acBuffer for as long as at least 8 bytes remain. It
	 * returns 0 on the first bad checksum, unexpected address or surplus data, and 1 otherwise,
	 * including when an incomplete packet is left over.
	 */
	protected int handleAnswer(int nBytesReceived, byte[] acBuffer) {
		int nLengthOfParameters;
		// packet layout: command (2), ID (2), length (2), parameters, checksum (2)
		while (nBytesReceived >= 8) {
			// Parameter length sits in bytes 4–5. With 3 parameter bytes the checksum is at 9–10
			// and the packet spans 11 bytes.
			nLengthOfParameters = getUShortFromBuffer(acBuffer, 4);
			if (nBytesReceived >= nLengthOfParameters+8) {
		    	int nChecksumReceived = getUShortFromBuffer(acBuffer, nLengthOfParameters+6);
		    	int nChecksum = calcChecksum(acBuffer, 0, nLengthOfParameters+6);

		    	// The checksum covers the header and parameters. The command's high byte must be
		    	// zero, so together with the switch only commands 35 and 36 are accepted.
		    	if(acBuffer[0] != 0 || (nChecksumReceived != nChecksum)) {
		    		System.out.println("FCOCIPDevice Error: received a bad packet from device.");
		    		fireComDevEvtOccured(this, FCOEComState.CHECKSUMERROR);
		    		return 0;
		    	}
				
		    	switch (acBuffer[1]) { 
		    	case 35:	// read answer
		    	{
		    		// Parameters start after the 6-byte header and hold repeated address byte and
		    		// value pairs.
		    		int i = 6;

		    		if (m_isDebugLogEnabled) {
		    			writeComLog("Receive read packet answer (ID=", acBuffer, 0, nLengthOfParameters+8, true);
		    		}
		    		
		    		while (i < nLengthOfParameters+6) {
		    			int y = i;
		    			// getNextPacket filled the answers queue in send order, so each address in
		    			// the answer is matched against the oldest pending read.
		    			FCOCDevice.CQueueElement oQueuEl = m_oAnswersQueue.poll();
		        	
		    			if (oQueuEl != null) {
		    				FCOCRegisterBase RegisterItem = oQueuEl.m_oRegister;
		                
		    				// The address byte is read unsigned, and the data after it must lie within
		    				// the parameters.
		    				if (RegisterItem.getAddress() == (acBuffer[i] & 0xFF) && 
		    						(i + RegisterItem.getSize() < nLengthOfParameters+6)) {
		    					y = getDataFromBuffer(RegisterItem, acBuffer, i+1)-1;
		    					// The event carries the register's key in m_oRegistersList and its
		    					// new value, plus the caller's parameter stored with the request.
		    					fireDataDevEvtOccured(this, getKeyFromValue(RegisterItem, m_oRegistersList), 
				    			RegisterItem.getDataRead(), FCOEDataEventType.VALIDDATAEVENT, oQueuEl.m_oCallbackParameter);
		    				} else {
		    					System.out.println("FCOCIPDevice error: Register address in answer is not the one expected or value size is too low	 !");
		    					fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
		            		return 0;
		    				}
		    			} else {
		    				System.out.println("FCOCIPDevice error: Unexpected data in answer packet !");
		    				fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
		    				return 0;
		    			}
		    			i=y+1;
		    		}
		    	} break;
		       case 36:	// write answer
		    	   if (m_isDebugLogEnabled) {
		    		   writeComLog("Receive write packet answer (ID=", acBuffer, 0, nLengthOfParameters+8, true);
		    	   }
		    	   break;
		       // An unknown command raises an error event but does not return; the packet is still
		       // dropped by the shift below. The log gets last index 0, so no payload is dumped.
		       default:
		    	   System.out.println("FCOCIPDevice Error: received a bad command code from device.");
		    	   fireComDevEvtOccured(this, FCOEComState.UNKNOWNERROR);
		    	   if (m_isDebugLogEnabled) {
		    		   writeComLog("Error: received a bad command code from device: 0x" + 
		    				   FCOCUtils.toHexString(acBuffer[1] & 0xFF), 
		    		       acBuffer, 0, 0, true);
		    	   }
		       }
		       // move the remaining bytes to the start of the buffer
		       int j = 0;
	    	   // Remaining bytes move to the start of the buffer so the next loop pass reads the
	    	   // following packet at offset 0.
	    	   for (int i = nLengthOfParameters+8; i < nBytesReceived; i++) {
	    		   acBuffer[j++] = acBuffer[i];
	    	   }
	    	   nBytesReceived -= nLengthOfParameters+8;
	    	} else {
	    		break;
	    	}
		}
		return 1;
	}

	
	/**
	 * Synchronized read of the step: it returns true only in IP_DIRECT, and run paces its loop
	 * only when it does.
	 */
	protected synchronized boolean isNextReadIP() {
		if (m_oDevicesStep == EDeviceSteps.IP_DIRECT) {
			return true;
		}
		return false;
	}

	
	/**
	 * Packs runs of consecutive read requests into one read packet (command 33) and runs of write
	 * requests into one write packet (command 34), alternating as the queue order changes. It
	 * stops when the queue empties or a request does not fit. The result gives the bytes written,
	 * the expected answer size and whether requests remain.
	 */
	protected FCOCDevice.CGetNextPacketResult getNextPacket(byte[] acBuffer, int nBufferOffset, 
				int nAvailableTxBufSpace, int nAvailableRxBufSpace) {
		boolean isBufferFull;
		FCOCDevice.CGetNextPacketResult oReturn = new FCOCDevice.CGetNextPacketResult();
		// Each packet's answer has its own 8 bytes of header and checksum. Each read register
		// then adds 1+size for its address and value.
		int nReturnBufSize = 0;
		
		switch (m_oDevicesStep) {
		case IP_DIRECT:
		default:
			int nInitialPacketOffset;
			FCOCDevice.CQueueElement oQueueEl = null;
			
			// addAutoreadRegisterToQueue is called only when the previous call left nothing
			// queued.
			if (!m_isStillWaitingNextPacket) {
				addAutoreadRegisterToQueue();
			}
			do 
			{        	
				isBufferFull = false;	
				
				if (m_oRequestQueue.size() > 0) 
				{
					nInitialPacketOffset = nBufferOffset;
					// room for the header: command, ID and length
					nBufferOffset += 6;
					// Every packet's answer is expected to bring its own 8 bytes of header and
					// checksum.
					nReturnBufSize += 8;
					oQueueEl = m_oRequestQueue.peek();
					if (oQueueEl.m_isReadRequest)	//we have a read in IO
					{
						//we have to take all in input registers
						do 	
						{
							FCOCRegisterBase oRegister = oQueueEl.m_oRegister;
							// The send check keeps 2 bytes for the checksum. The answer check
							// stops before the expected answer, plus this register's 1+size,
							// reaches rx space minus 8: with 180 bytes that is 172.
							if (nBufferOffset >= nAvailableTxBufSpace - 2 || 
									(nReturnBufSize + oRegister.getSize() + 1 >= nAvailableRxBufSpace - 8)) {
								if (m_isDebugLogEnabled) {
									fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
								}
								isBufferFull = true;
								break;
							} else {
								// Moving the request to the answers queue in send order is what
								// lets handleAnswer pair each answer value with its register.
								m_oAnswersQueue.add(m_oRequestQueue.poll());
								acBuffer[nBufferOffset++] = (byte)(oRegister.getAddress());
								nReturnBufSize += 1+oRegister.getSize();
							}
							oQueueEl = m_oRequestQueue.peek();
						}
						while (oQueueEl != null && oQueueEl.m_isReadRequest);
						// Nothing fitted: the header is taken back, so no empty packet is sent and
						// nothing is written past the buffer end.
						if (nBufferOffset == nInitialPacketOffset + 6) {
							nBufferOffset = nInitialPacketOffset;
							nReturnBufSize -= 8;
							break;
						}
						// For two reads the length field is 2, the checksum covering bytes 0–7
						// lands at 8–9, and the packet is 10 bytes long; the expected answer grows
						// by 8 + (1+s1) + (1+s2).
						setUShortToBuffer(acBuffer, nInitialPacketOffset, 33);
						setUShortToBuffer(acBuffer, 2+nInitialPacketOffset, m_nUniqueID++);
						setUShortToBuffer(acBuffer, 4+nInitialPacketOffset, nBufferOffset - nInitialPacketOffset - 6);
						setUShortToBuffer(acBuffer, nBufferOffset, calcChecksum(acBuffer, nInitialPacketOffset,
								nBufferOffset-nInitialPacketOffset));
						nBufferOffset += 2;
						if (m_isDebugLogEnabled) {
		        			writeComLog("Send read packet (ID=", acBuffer, nInitialPacketOffset, nBufferOffset, false);
		        		}
					}
					else
					{
						//We have to take all write requests
						do	
						{
							// A write needs its address byte plus its value bytes, and room for
							// the 2 checksum bytes must remain.
							if (nBufferOffset + 1 + oQueueEl.m_oRegister.getSize() >= nAvailableTxBufSpace - 2) {
								if (m_isDebugLogEnabled) {
									fireComDevEvtOccured(this, FCOEComState.FRAGMENTED);
								}
								isBufferFull = true;
								break;
							} else {
								// Writes are not put on the answers queue, so a write answer adds
								// only its 8 header and checksum bytes to the expected size.
								m_oRequestQueue.poll();
								nBufferOffset = fillBufferWithData(oQueueEl.m_oRegister, oQueueEl.m_oValue, acBuffer, nBufferOffset);
							}
							oQueueEl = m_oRequestQueue.peek();
						}
						while (oQueueEl != null && !oQueueEl.m_isReadRequest);
						if (nBufferOffset == nInitialPacketOffset + 6) {
							nBufferOffset = nInitialPacketOffset;
							nReturnBufSize -= 8;
							break;
						}
						setUShortToBuffer(acBuffer, nInitialPacketOffset, 34);
						setUShortToBuffer(acBuffer, 2+nInitialPacketOffset, m_nUniqueID++);
						setUShortToBuffer(acBuffer, 4+nInitialPacketOffset, nBufferOffset - nInitialPacketOffset - 6);
						setUShortToBuffer(acBuffer, nBufferOffset, calcChecksum(acBuffer, nInitialPacketOffset,
								nBufferOffset-nInitialPacketOffset));
						nBufferOffset += 2;
						if (m_isDebugLogEnabled) {
		        			writeComLog("Send write packet (ID=", acBuffer, nInitialPacketOffset, nBufferOffset, false);
		        		}
					}
				} 

			}
			while (!isBufferFull && oQueueEl != null);
			// Remaining requests make the result unfinished, and this flag makes the next call
			// skip the autoread step.
			m_isStillWaitingNextPacket = m_oRequestQueue.size() > 0;
			oReturn.m_nBufferOffset = nBufferOffset;
			oReturn.m_nExpectedReturnBufSize = nReturnBufSize;
			oReturn.m_isNotFinished = m_isStillWaitingNextPacket;
			if (!m_isStillWaitingNextPacket) {
				// The exact class check keeps this class in IP_DIRECT, while subclasses switch to
				// IP_SUB once the queue is drained. IP_SUB falls to the default label, so packing
				// is the same in both steps; only isNextReadIP changes.
				if (this.getClass() == FCOCIPDevice.class) {
					m_oDevicesStep = EDeviceSteps.IP_DIRECT; 
				} else {
					m_oDevicesStep = EDeviceSteps.IP_SUB; 				
				}
			}
		}
			
		return oReturn;
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// thread's start
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Thread function
	 * 
	 */
	@Override
	public void run() {
		int nBytesReceivedLastLoop;	
		int nBytesReceived;
		int nOutBufferOffset = 0;
		int nReturnBufSize = 0;
		boolean isStillWaitingRead = false;
		boolean isConnected = false;
		boolean isDisconnectEventSent = false;
		int nRxTryTimeout;
		byte[] acBuffer;
		int nTimeoutCount = 0;
		long lPreviousTimestamp = Calendar.getInstance().getTime().getTime();
    	boolean isPeriodTooShort = false;

		while (m_isThreadEnabled) 
		{
			// A fresh buffer each pass means no answer bytes survive into the next pass.
			acBuffer = new byte[m_nBufferSize];
			if (!isConnected) {
				// Until connected, each pass inspects the port: Open resets the counters and
				// queues, Opening reports progress, and any other state tries to open the port
				// again.
				switch(m_oCommPort.getState()) {
				case Open:
					lPreviousTimestamp = Calendar.getInstance().getTime().getTime();
					nTimeoutCount	= 0;
					m_nPeriodTooShortCount = 0;
					fireComDevEvtOccured(this, FCOEComState.CONNECTED);
					// Answers left from before a reconnect would be matched to the wrong
					// registers, so the queue is emptied.
					m_oAnswersQueue.clear();
					m_isWaitingAnswer	= false;
					isConnected = true;
					isDisconnectEventSent = false;
				break;
				case Opening:
					if (m_oDeviceComState != FCOEComState.CONNECTING) {
						fireComDevEvtOccured(this, FCOEComState.CONNECTING);					
					}
				break;
				default:
					if (!isDisconnectEventSent) {
						fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);
						isDisconnectEventSent = true;
					}
					try {
						fireComDevEvtOccured(this, FCOEComState.CONNECTING);					
						m_oCommPort.open();
					} catch (IOException e1) {
						System.out.println("FCOCIPDevice: Unable to open TCP port: "+e1.getMessage());
						fireComDevEvtOccured(this, FCOEComState.FAILED);
					} 
				}
			}

			if (!m_isInterfaceComSupended && isConnected) 
			{	
				// Clearing here means the answers queue holds only the reads packed in this pass.
				m_oAnswersQueue.clear();

		        FCOCDevice.CGetNextPacketResult oRequest = getNextPacket(acBuffer, 0, 
		        											m_nBufferSize, m_nBufferSize);
		        nOutBufferOffset = oRequest.m_nBufferOffset;
		        nReturnBufSize = oRequest.m_nExpectedReturnBufSize;
		        isStillWaitingRead = oRequest.m_isNotFinished;
		        
		        if (nOutBufferOffset > 0) {
		        	try { 	
		        		//Clean up! (we send requests, previous answer aren't appropriated)
		        		m_oCommPort.discardInputBuffer();
		        		m_oCommPort.putData(acBuffer, 0, nOutBufferOffset);				
		        		// Any sent packet adds at least 8 expected bytes, so sending always leads
		        		// to waiting for an answer.
		        		m_isWaitingAnswer = nReturnBufSize > 0;
		        	} catch (Exception e) 
		        	{
		        		System.out.println("Can't write to m_CommPort ! "+e.getMessage());
		        		m_oCommPort.close();
		        		isConnected = false;
		        		fireComDevEvtOccured(this, FCOEComState.LOST);
		        	}
		        } else {
		        	m_isWaitingAnswer = false;
		        }
		        if (m_isWaitingAnswer) 
		        {
		        	nBytesReceived = 0;
		        	nBytesReceivedLastLoop = 0;
		        	// The receive budget is 200 ms, reduced on each iteration by that iteration's
		        	// measured time.
		        	nRxTryTimeout = 200;
		        	while ((nRxTryTimeout > 0) && isConnected)
		        	{
		        		StopWatch oStopWatch0 = new StopWatch();
		        		oStopWatch0.start();
		        		try {
		        			// Reads at most the bytes still missing, with the remaining budget as
		        			// the timeout.
		        			if ((nReturnBufSize == 0) || (nBytesReceived < nReturnBufSize)) 
		        			{
		        				nBytesReceivedLastLoop = m_oCommPort.getData(acBuffer, 
		        						nBytesReceived, (nReturnBufSize-nBytesReceived), nRxTryTimeout);
		        				nBytesReceived += nBytesReceivedLastLoop;
		        			}
		        		} catch (ArrayIndexOutOfBoundsException ArrayIndexOutOfBoundsEx) {
		        			System.out.println("FCOCIPDevice error: ArrayIndexOutOfBoundsException ! "+ArrayIndexOutOfBoundsEx.getMessage());
		        			fireComDevEvtOccured(this, FCOEComState.LOST);
		        			isConnected = false;
		        		} catch (IOException IOExc) {
		        			System.out.println("FCOCIPDevice error: IOException ! "+IOExc.getMessage());
		        			fireComDevEvtOccured(this, FCOEComState.LOST);
		        			isConnected = false;
		        		} 

		        		//if we have a full answer we handle it
		        		if ((nReturnBufSize > 0) && (nBytesReceived >= nReturnBufSize)) 
		        		{
		        			// On a failed packet both counts are zeroed while the budget keeps
		        			// running, so the read loop goes on until the budget runs out.
		        			if (handleAnswer(nBytesReceived, acBuffer) == 0) {
		        				nReturnBufSize = 0;
		        				nBytesReceived = 0;
		        			} else {
		        				oStopWatch0.stop();
		        				break;
		        			}
		        		}
		        		oStopWatch0.stop();
		        		nRxTryTimeout -= oStopWatch0.getLastTaskTimeMillis();
		        	}
		        	if (nBytesReceived == 0)
		        	{
		        		fireComDevEvtOccured(this, FCOEComState.TIMEOUT);
		        		if (m_isDebugLogEnabled) {
		        			writeComLog("Timeout occured", acBuffer, 0, 0, false);
		        		}
		        		// After a timeout the counter is set to the number of passes in about one
		        		// second: with a 250 ms loop time it is 4, so CONNECTED is fired again
		        		// after 4 passes with data.
		        		nTimeoutCount	= Math.max(1, (int)(1000/Math.max(1, m_lThreadLoopTime)));
		        	} else {
		        		try {
		        			//if the answer is not complete, we handle what we received
		        			if ((nReturnBufSize == 0) || (nBytesReceived < nReturnBufSize)) 
		        			{
		        				if (handleAnswer(nBytesReceived, acBuffer) == 0) {
		        					fireComDevEvtOccured(this, FCOEComState.TIMEOUT);
		        					if (m_isDebugLogEnabled) {
		        						writeComLog("Timeout occured", acBuffer, 0, 0, false);
		        					}
		        				}
		        			} 
		        			nTimeoutCount--;
		        			if (nTimeoutCount == 0) {
		        				fireComDevEvtOccured(this, FCOEComState.CONNECTED);	
		        				isPeriodTooShort = false;
		        			} else if (nTimeoutCount < -1000) {
		        				// Below -1000 the counter is set to -1, which keeps it from
		        				// overflowing and from reaching zero again.
		        				nTimeoutCount	= -1;
		        			}
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        			isConnected = false;
		        			fireComDevEvtOccured(this, FCOEComState.LOST);
		        		}
		        	}
		        }
		        try {
		        	long lSleepTime = 2;
		        	if (!isStillWaitingRead && isNextReadIP()) {
		        		long lCurrentTimestamp = Calendar.getInstance().getTime().getTime();
		        		long lDelta = (lCurrentTimestamp - lPreviousTimestamp);
		        		// Sleep equals the loop time minus the time since the scheduled start of
		        		// the pass. On an overrun the schedule skips whole periods: with a 100 ms
		        		// loop time and -250, it advances by (2+1)*100 = 300 ms.
		        		long lTheoreticalSleepTime = (lSleepTime = m_lThreadLoopTime - lDelta);
		        		if (lSleepTime < 0) {
		        			lSleepTime = 2;
		        			++m_nPeriodTooShortCount;
		        			if (m_nPeriodTooShortCount > 10) {
		        				fireComDevEvtOccured(this, FCOEComState.PERIODTOOSHORT);
		        				isPeriodTooShort = true;
		        			}
		        			// A first overrun moves the counter from 0 to 1 and then to 10; an
		        			// overrun right after that reaches 11 and fires PERIODTOOSHORT.
		        			m_nPeriodTooShortCount = 10;
		        		} else {
		        			--m_nPeriodTooShortCount;
		        		}
		        		// Recovery from 10 takes 16 passes on time before the counter drops below
		        		// -5 and CONNECTED is fired.
		        		if (isPeriodTooShort && m_nPeriodTooShortCount < -5) {
		        			isPeriodTooShort = false;
		        			m_nPeriodTooShortCount = -6;
		        			fireComDevEvtOccured(this, FCOEComState.CONNECTED);
		        		}
		        		//update lPreviousTimestamp value with a multiple of m_lThreadLoopTime
		        		lPreviousTimestamp += ((lTheoreticalSleepTime < 0)? ((int)(Math.abs(lTheoreticalSleepTime) / Math.max(1, m_lThreadLoopTime))+1) : 1)*m_lThreadLoopTime;
		        	}
		        	// With requests still queued or outside IP_DIRECT the pass sleeps only 2 ms,
		        	// so leftover packets go out quickly.
		        	Thread.sleep(lSleepTime);
		        }
		        catch (InterruptedException e){}
			} else {
				try {
					// While suspended or not yet connected, the port state is polled every 500 ms.
					Thread.sleep(500);
				}
				catch (InterruptedException e){}
			}
		}	
		
		// Once m_isThreadEnabled turns false the loop ends, the port is closed and a final
		// DISCONNECTED event is fired.
		if(m_oCommPort != null) {
			m_oCommPort.close();
		}
		
		fireComDevEvtOccured(this, FCOEComState.DISCONNECTED);

	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// thread's end
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	protected enum EDeviceSteps {
		/**
		 * IP_DIRECT is the only step this class ever sets; IP_SUB is set by getNextPacket only for
		 * subclasses.
		 */
		IP_DIRECT,
		IP_SUB;		
	}
	
	/**
	 * Always returns null and adds nothing.
	 */
	@Override
	public FCOCDevice addSubDevice(String szSubDevName, int nAddress, int nNumberOfRegisters,
				int nInterface) throws IOException {
		//can't have any subdevice as it is the lowest possible level
		return null;
	}

	/**
	 * Does nothing, since addSubDevice never registers a sub-device.
	 */
	@Override
	public void removeSubDevice(String szSubDevName) {
	}
}
