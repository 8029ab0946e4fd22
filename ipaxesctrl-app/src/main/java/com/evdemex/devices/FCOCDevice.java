package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.EventListenerList;

/**
 * Class used to manage a device. Can't be instanciated like that. Use a child class.
 */
public abstract class FCOCDevice implements Runnable 
{

	/**
	 * Order differs by direction. The request written to FlashPointer is menu, submenu, version.
	 * The answer in FlashData0 is version at byte 0, length at byte 1 and submenu at byte 2. The
	 * listener checks FlashPointer bytes 0 and 1 against the menu and submenu.
	 */
	private static final byte ucGETINTERFACEINFOVERSION = 0x00; //!< Version of the get interfaces information submenu
	private static final byte ucSUBMENUGETINTERFACEINFO = 0x02; //!< Submenu identifier of the get interface information submenu
	private static final byte ucGETINFO = 0x05; //!< Menu to get the interfaces information of the device

	protected boolean m_isDebugLogEnabled = false;
	protected FCOEComState m_oDeviceComState = FCOEComState.DISCONNECTED; //!< State of the com with the device
	protected long m_lThreadLoopTime = 1000; //!< Sleep time between two loops of the <i>run()</i> method
	protected boolean m_isInterfaceComSupended = false; //!< <b>True</b> if the communication with the interface is suspended. The <em>run()</em> method of the thread check it. 

	protected boolean m_isWaitingAnswer = false; //!< <b>True</b> if the communication layer is waiting an answer, blocking the sending of communication trame.

	protected boolean m_isAutoreadSuspended = false; //!< <b>True</b> if the auto-read is actually disabled.

	protected EventListenerList m_oListenerList = new EventListenerList(); //!< Listener list of the events.

	protected final Hashtable<String, FCOCRegisterBase> m_oRegistersList; //!< List of the register of the device 
	protected final Thread m_oComThread; //!< Communication layer execution thread
	protected boolean m_isThreadEnabled = true; //!< <b>False</b> to stop and kill the thread
	protected int m_nUniqueID = 0; //!< Unique identifier used to attribute an ID to each call to the <em>call()</em> method of undetermined registers.
	protected final ConcurrentLinkedQueue<CQueueElement> m_oRequestQueue = new ConcurrentLinkedQueue<CQueueElement>(); //!< Requests queue. Contains all write, read and call to be sent or executed.
	protected final ConcurrentLinkedQueue<CQueueElement> m_oAnswersQueue = new ConcurrentLinkedQueue<CQueueElement>(); //!< Answer queue. One element of this queue must be an answer to only one request. The event handler can be added to unlock the threads which sent a read request, and get the result with the <em>getResult()</em> method. <b>It is not automatically filled, you must fill it at each frame reception.</b>
	protected int m_nBufferSize; //!< Maximum size of the buffer sent to the interface.
	protected int m_nParentMaxBufferSize; //!< Maximum allowed buffer size. Can be reduced by the <em>addSubDevice()</em> method of the parent device.
	protected FCOIDeviceEvent m_oDevInfoDevEvt; //!< Listener of the device event, which create the <em>m_aoInterfacesInfo</em> variable content.
	/**
	 * Holds at most 16 interface descriptors from one answer.
	 */
	public FCOCInterfaceInfo[] m_aoInterfacesInfo = new FCOCInterfaceInfo[16]; //!< Information of each interface on the device
	

	/**
	 * Constructor of FCOCDevice object
	 * @param nNumberOfRegisters Number of entries in the register list.
	 * @param nBufferSize Maximum data size which can be sent at once to the interface.
	 * @param lThreadLoopTime Sleep time between two loops of the <em>run()</em> method
	 * @param nParentMaxBufferSize Maximum allowed buffer size. Can be reduced by the <em>addSubDevice()</em> method of the parent device.
	 */
	public FCOCDevice(int nNumberOfRegisters, int nBufferSize, long lThreadLoopTime, int nParentMaxBufferSize) 
	{
		// Every constructor enforces this 50-byte minimum. setBufferSize does not check it.
		if(nBufferSize < 50) throw new IllegalArgumentException("Buffer size must be at least 50 bytes !");
		
		m_oRegistersList = new Hashtable<String, FCOCRegisterBase> (nNumberOfRegisters);
		// The thread is created but not started here.
		m_oComThread = new Thread(this, "ComThread");
		m_nBufferSize = nBufferSize;
		m_lThreadLoopTime = lThreadLoopTime;
		m_nParentMaxBufferSize = nParentMaxBufferSize;
	}
	
	
	/**
	 * Constructor of FCOCDevice object, which set the nParentMaxBufferSize to the value of the nBufferSize argument.
	 * @param nNumberOfRegisters Number of entries in the register list.
	 * @param nBufferSize Maximum data size which can be sent at once to the interface.
	 * @param lThreadLoopTime Sleep time between two loops of the <em>run()</em> method
	 */
	public FCOCDevice(int nNumberOfRegisters, int nBufferSize, long lThreadLoopTime)
	{
		this(nNumberOfRegisters, nBufferSize, lThreadLoopTime, nBufferSize);
	}


	/**
	 * Constructor of FCOCDevice object, which set the nParentMaxBufferSize to the value of the nBufferSize argument and lThreadLoopTime to 1000.
	 * @param nNumberOfRegisters Number of entries in the register list.
	 * @param nBufferSize Maximum data size which can be sent at once to the interface.
	 */
	public FCOCDevice(int nNumberOfRegisters, int nBufferSize)
	{
		this(nNumberOfRegisters, nBufferSize, 1000, nBufferSize);
	}


	/**
	 * Set the maximum allowed buffer size. If this value is smaller that the one set at object construction, then the buffer size will be set at the value of this one.
	 * @param nParentMaxBufferSize Value to set.
	 */
	public void setMaxParentBufferSize(int nParentMaxBufferSize)
	{
		m_nParentMaxBufferSize = nParentMaxBufferSize;

		// The cap only lowers the buffer. For example, with buffer 256 and parent max 128, the
		// buffer becomes 128. Raising the parent max later leaves it at 128.
		if(m_nBufferSize > m_nParentMaxBufferSize) m_nBufferSize = m_nParentMaxBufferSize;
	}


	/**
	 * Set the maximum data size which can be sent at once to the interface.
	 * @param nBufferSize Size of the buffer.
	 */
	public void setBufferSize(int nBufferSize)
	{
		// Neither the parent maximum nor the 50-byte minimum is checked here.
		m_nBufferSize = nBufferSize;
	}


	/**
	 * Get the size of the buffer sent to the interface.
	 * @return Buffer size.
	 */
	public int getBufferSize()
	{
		return this.m_nBufferSize;
	}


	/**
	 * Set the thread flag <em>m_isThreadEnabled</em> to <b>False</b> to stop and kill the thread. The <em>run()</em> method execute all the requests waiting in the request queue and <b>must be called regularly to get the read value and send the written one.</b>
	 */
	public void delete()
	{
		// If the thread was never started or has already ended, nothing is waited for.
		if(!m_oComThread.isAlive()) return;

		int nTimeout = 20;

		// Waits at most 20 x 100 ms, about 2 s, for the request queue to drain. An interrupt is
		// swallowed, but the countdown still advances.
		while((m_oRequestQueue.size() > 0) && (nTimeout-- > 0))
		{
			try 
			{
				Thread.sleep(100);
			}

			catch (InterruptedException e) {}
		}

		// This only clears the flag. The run() implementation must check it to end, and no join is
		// done here.
		m_isThreadEnabled = false;
	}

	//IDeviceEvent stuff
	/**
	 * Add a custom listener to the events generated by this object.
	 * @param oDevListener Event listener.
	 */
	public void addDeviceListener(FCOIDeviceEvent oDevListener)
	{
		m_oListenerList.add(FCOIDeviceEvent.class,oDevListener);
	}


	/**
	 * Remove a custom listener to the events generated by this object.
	 * @param oDevListener Event listener to remove.
	 */
	public void removeDeviceListener(FCOIDeviceEvent oDevListener)
	{
		m_oListenerList.remove(FCOIDeviceEvent.class, oDevListener);
	}

	/**
	 * Get all the custom listeners to the events generated by this object.
	 * @return Array of all the event listeners.
	 */
	public FCOIDeviceEvent[] getDeviceListeners()
	{
		return m_oListenerList.getListeners(FCOIDeviceEvent.class);
	}

	/**
	 * Set the <em>m_isInterfaceComSupended<em> flag to the wanted state.
	 * @param isInterfaceComSupended <b>True</b> if the communication with the interface is suspended. The <em>run()</em> method of the thread check it. 
	 */
	public void setInterfaceComSupendedState(boolean isInterfaceComSupended)
	{
		m_isInterfaceComSupended = isInterfaceComSupended;
	}


	/**
	 * If this flag is enabled, the thread in the <em>run()</em> method will print some informations in the sdt-output.
	 * @param isEnabled <b>True</b> to enable log.
	 */
	public void setDebugLogEnabled(boolean isEnabled)
	{
		this.m_isDebugLogEnabled = isEnabled;
	}


	/**
	 * Set auto-read suspended state to the specified value. If auto-read is suspended, {@link #addAutoreadRegisterToQueue()} will evacuate immediatelly.
	 * @param isSuspended <b>True</b> to suspend it.
	 */
	public void setAutoreadSupended(boolean isSuspended)
	{
		m_isAutoreadSuspended = isSuspended;
	}


	/**
	 * Set the thread loop time to the given value, which is the time in wait between two <em>run()</em> method.
	 * @param lThreadLoopTime Thread loop time.
	 */
	public void setThreadLoopTime(long lThreadLoopTime)
	{
		m_lThreadLoopTime = lThreadLoopTime;
		
		System.out.println("Com thread sleep time changed to " + lThreadLoopTime + " ms.");
	}


	/**
	 * Return the value of this class attriute <em>m_lThreadLoopTime</em>.
	 * @return Thread loop time.
	 */
	public long getThreadLoopTime()
	{
		return m_lThreadLoopTime;
	}


	/**
	 * Add an register to the devices list. A register with the same name is replaced.
	 * @param szRegisterName Name of the register in the register list.
	 * @param nRegisterAddress Address of the register on the device. For CAN, it is a frame ID for read, for TCP, an adress from first register is defined.
	 * @param nRegisterSize Size of the data in the register, or length of fct parameters.
	 * @param nRegisterAccessType Access type of the register.
	 * @param nDataType Type of data in the register.
	 * @param isAutoReadEnabled True if the register must be read regularly.
	 * @param oGeneralCallbackParameter General paramater for the communication event.
	 * @param szAutoReadPreWriteRegisterName Name of the register to use for autoread of this element to use pre-write.
	 * @throws IllegalArgumentException If the pre-write register is not found.
	 */
	public void addRegister(String szRegisterName, int nRegisterAddress, int nRegisterSize, FCOERegisterAccessType nRegisterAccessType, FCOERegisterDataType nDataType, boolean isAutoReadEnabled, Object oGeneralCallbackParameter, String szAutoReadPreWriteRegisterName) throws IllegalArgumentException
	{
		FCOCRegisterBase oPreReg = null;

		if(szAutoReadPreWriteRegisterName != null)
		{
			// Throws IllegalArgumentException before anything is added if the pre-write register
			// is not registered yet. The pre-write register must therefore be added first.
			oPreReg = getRegisterObject(szAutoReadPreWriteRegisterName);
		}

		FCOCRegisterBase oNewRegister = new FCOCRegisterBase(nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled, oGeneralCallbackParameter, oPreReg);

		synchronized(m_oRegistersList)
		{
			// Replacing a name stores a new object. Queued requests still reference the old one
			// and will not match it in the duplicate checks.
			m_oRegistersList.put(szRegisterName, oNewRegister);
		}
	}


	/**
	 * Add an register to the devices list, without pre-write register.
	 * @param szRegisterName Name of the register in the register list.
	 * @param nRegisterAddress Address of the register on the device. For CAN, it is a frame ID for read, for TCP, an adress from first register is defined.
	 * @param nRegisterSize Size of the data in the register, or length of fct parameters.
	 * @param nRegisterAccessType Access type of the register.
	 * @param nDataType Type of data in the register.
	 * @param isAutoReadEnabled True if the register must be readed by the auto-read system.
	 * @param oGeneralCallbackParameter General paramater for the communication event.
	 * @throws IllegalArgumentException If the register can't be created.
	 */
	public void addRegister(String szRegisterName, int nRegisterAddress, int nRegisterSize, FCOERegisterAccessType nRegisterAccessType, FCOERegisterDataType nDataType, boolean isAutoReadEnabled, Object oGeneralCallbackParameter) throws IllegalArgumentException
	{
		addRegister(szRegisterName, nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled, oGeneralCallbackParameter, null);
	}


	/**
	 * Add an register to the devices list, with null callback parameter.
	 * @param szRegisterName Name of the register in the register list.
	 * @param nRegisterAddress Address of the register on the device.
	 * @param nRegisterSize Size of the data in the register, or length of fct parameters.
	 * @param nRegisterAccessType Access type of the register.
	 * @param nDataType Type of data in the register.
	 * @param isAutoReadEnabled True if the register must be readed by the auto-read system.
	 * @throws IllegalArgumentException If the register can't be created.
	 */
	public void addRegister(String szRegisterName, int nRegisterAddress, int nRegisterSize, FCOERegisterAccessType nRegisterAccessType, FCOERegisterDataType nDataType, boolean isAutoReadEnabled) throws IllegalArgumentException
	{
		addRegister(szRegisterName, nRegisterAddress, nRegisterSize, nRegisterAccessType, nDataType, isAutoReadEnabled, null, null);
	}


	/**
	 * Return the register address from the device register list, with its name.
	 * @param szRegisterName Register name 
	 * @param nRegisterAddress Receives the address of the register
	 * @return True if the register was found, false if not, putting the address at 0.
	 */
	public boolean getRegisterAddress(String szRegisterName, AtomicInteger nRegisterAddress)
	{
		FCOCRegisterBase Register = m_oRegistersList.get(szRegisterName);

		if(Register != null)
		{
			nRegisterAddress.set(Register.getAddress());
			return true;
		}

		else
		{
			nRegisterAddress.set(0);
			return false;
		}
	}

	/**
	 * Remove the specified register from the list of registers.
	 * @param szRegisterName Name of the register to suppress.
	 * @return The removed register object, or <em>null</em> if not found.
	 */
	public FCOCRegisterBase removeRegister(String szRegisterName)
	{
		synchronized(m_oRegistersList)
		{
			return m_oRegistersList.remove(szRegisterName);
		}
	}


	/**
	 * Call the specified function of the device.
	 * @param szRegisterName Name of the register corresponding to the wanted function.
	 * @throws IllegalArgumentException If the register is not a function.
	 */
	public void call(String szRegisterName) throws IllegalArgumentException
	{
		FCOCRegisterBase oRegister = getRegisterObject(szRegisterName);

		if(oRegister.getAccesType() == FCOERegisterAccessType.nAT_FCT) 
		{
			// A call is queued as a non-read element with no value and no callback parameter.
			addElementToRequestQueue(CQueueElement.callRequestFactory(oRegister));
		}

		else throw new IllegalArgumentException("Register " + szRegisterName + " is not a function.");
	}


	/**
	 * Write the specified value to the device. Can be ignored if one write to the specified register is already present in the buffer and the <em>isMandatory</em> parameter is set to <b>false</b>.
	 * @param szRegisterName Name of the register corresponding to the wanted function.
	 * @param oValue Value to set to the register. Use only the correct data type object,  see <em>getObjectDataType()</em>.
	 * @param isMandatory If <b>true</b>, the write will be done even if one write to the specified register is already present in the buffer.
	 * @throws IllegalArgumentException If the value type is not correcte or the register is forbiden be writen.
	 */
	public void setValue(String szRegisterName, Object oValue, boolean isMandatory) throws IllegalArgumentException
	{
		Object oValueClone;
		FCOCRegisterBase oRegister = getRegisterObject(szRegisterName);

		if(oRegister.getAccesType() == FCOERegisterAccessType.nAT_W || oRegister.getAccesType() == FCOERegisterAccessType.nAT_RW)
		{
			// Pending call requests are also non-read elements, so they count as writes for this
			// check. The last data to write is updated only when the write is queued.
			if(isQueueRequestContainsWrite(oRegister) && (isMandatory == false)) return;

			//Get a clone of the value for the queue.
			oValueClone = oRegister.setLastDataToWrite(oValue);
			addElementToRequestQueue(CQueueElement.writeRequestFactory(oRegister, oValueClone));
		}

		else throw new IllegalArgumentException("Register " + szRegisterName + " is not writable.");
	}

	/**
	 * Write the specified value to the device.
	 * @param szRegisterName Name of the register corresponding to the wanted function.
	 * @param Value Value to set to the register. Use only the correct data type object,  see <em>getObjectDataType()</em>.
	 * @throws IllegalArgumentException If the value type is not correcte or the register is forbiden be writen.
	 */
	public void setValue(String szRegisterName, Object Value) throws IllegalArgumentException
	{
		setValue(szRegisterName, Value, true);
	}

	/**
	 * Get the value of the specified register. If the register is already present in the read queue, this read will be ignored.
	 * @param szRegisterName Name of the register to read.
	 * @throws IllegalArgumentException If the register is anavailable for reading.
	 */
	public void getValue(String szRegisterName) throws IllegalArgumentException
	{
		getValue(szRegisterName, false, null);
	}


	/**
	 * Get the value of the specified register.
	 * @param szRegisterName Name of the register to read.
	 * @param isForced If false and register already present in the read queue, this request will be ignored.
	 * @param oCallbackParameter If not null, this parameter override the general callback parameter of the register.
	 * @throws IllegalArgumentException If the register is anavailable for reading.
	 */
	public void getValue(String szRegisterName, boolean isForced, Object oCallbackParameter) throws IllegalArgumentException
	{
		FCOCRegisterBase oRegister = getRegisterObject(szRegisterName);

		if(oRegister.getAccesType() == FCOERegisterAccessType.nAT_R || oRegister.getAccesType() == FCOERegisterAccessType.nAT_RW)
		{
			// A duplicate read only prints a warning. No exception is thrown and no event is
			// fired.
			if(isForced || (!isRequestQueueContainsRead(oRegister)))
			{
				addElementToRequestQueue(CQueueElement.readRequestFactory(oRegister, oCallbackParameter));
			}

			else
			{
				System.out.println("Warning : Register " + szRegisterName + " already in read queue. Skipping.");
			}
		}

		else throw new IllegalArgumentException("Register " + szRegisterName + " is not readable.");
	}


	/**
	 * Returns the last value read from the device for the specified register.
	 * @param szRegisterName Name of the register to read.
	 * @return Last value read.
	 * @throws IllegalArgumentException If the register is anavailable for reading.
	 */
	public Object getLastValueRead(String szRegisterName) throws IllegalArgumentException
	{
		FCOCRegisterBase Register = getRegisterObject(szRegisterName);

		// This works for R, W and RW registers. Only function registers are rejected.
		if(Register.getAccesType() != FCOERegisterAccessType.nAT_FCT)
		{
			return Register.getDataRead();
		}

		else throw new IllegalArgumentException("Register " + szRegisterName + " is a function.");
	}


	/**
	 * Returns the last value written to the device for each register.
	 * @param szRegisterName Name of the register to read.
	 * @return Last value written.
	 * @throws IllegalArgumentException If register not found.
	 */
	public Object getLastValueWritten(String szRegisterName) throws IllegalArgumentException
	{
		FCOCRegisterBase Register = getRegisterObject(szRegisterName);

		if(Register.getAccesType() != FCOERegisterAccessType.nAT_FCT)
		{
			return Register.getDataLastWritten();
		}

		else throw new IllegalArgumentException("Register " + szRegisterName + " is a function.");
	}


	/**
	 * Get the informations of the interfaces connected to this device. If <em>isCreateRegisters</em> is <b>True</b>, the method create the registers used for the transfert of the infos. In normal case, it needs the registers named <em>FlashPointer, ForceDataFlash, FlashData0, FlashData1, FlashData2, FlashData3</em>. If you changed the name or sizes of those, you must not use <em>isCreateRegisters = True</em> !
	 * @param isCreateRegisters If True, create the registers automatically.
	 * @param oAsker Object to pass to the callback when the interface respond to the request. You can use this to know for which interface you made the request in the response to this request.
	 * @return False If a register is not present.
	 */
	public boolean askGetInterfaceInfo(boolean isCreateRegisters, Object oAsker)
	{
		//Step 1 : check and create registers if necessary
		AtomicInteger nAddress = new AtomicInteger();
		// m_isAutoCreated stays false unless FlashPointer itself is created below. Registers
		// created later in this method while FlashPointer already existed are therefore kept after
		// the answer.
		CGetIntInfoPara oCallbackPara = new CGetIntInfoPara(oAsker, false);

		if(getRegisterAddress("FlashPointer", nAddress) == false)
		{
			// With isCreateRegisters false, the method returns false at the first missing
			// register, and nothing is queued.
			if(isCreateRegisters == true)
			{
				addRegister("FlashPointer", 0x1C, 6, FCOERegisterAccessType.nAT_RW, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
				oCallbackPara = new CGetIntInfoPara(oAsker, true);
			}

			else
			{
				System.out.println("Could not reach the <FlashPointer> register in the register list of the device");
				return false;
			}
		}

		if(getRegisterAddress("ForceDataFlash", nAddress) == false)
		{
			if(isCreateRegisters == true)
			{
				addRegister("ForceDataFlash", 0x1D, 0, FCOERegisterAccessType.nAT_FCT, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
			}

			else
			{
				System.out.println("Could not reach the <ForceDataFlash> register in the register list of the device");
				return false;
			}
		}

		if(getRegisterAddress("FlashData0", nAddress) == false)
		{
			if(isCreateRegisters == true)
			{
				addRegister("FlashData0", 0x18, 16, FCOERegisterAccessType.nAT_RW, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
			}

			else
			{
				System.out.println("Could not reach the <FlashData0> register in the register list of the device");
				return false;
			}
		}

		if(getRegisterAddress("FlashData1", nAddress) == false)
		{
			if(isCreateRegisters == true)
			{
				addRegister("FlashData1", 0x19, 16, FCOERegisterAccessType.nAT_RW, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
			}

			else
			{
				System.out.println("Could not reach the <FlashData1> register in the register list of the device");
				return false;
			}
		}

		if(getRegisterAddress("FlashData2", nAddress) == false)
		{
			if(isCreateRegisters == true)
			{
				addRegister("FlashData2", 0x1A, 16, FCOERegisterAccessType.nAT_RW, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
			}

			else
			{
				System.out.println("Could not reach the <FlashData2> register in the register list of the device");
				return false;
			}
		}

		if(getRegisterAddress("FlashData3", nAddress) == false)
		{
			if(isCreateRegisters == true)
			{
				addRegister("FlashData3", 0x1B, 16, FCOERegisterAccessType.nAT_RW, FCOERegisterDataType.nDT_ARRAY, false, new Boolean(true));
			}

			else
			{
				System.out.println("Could not reach the <FlashData3> register in the register list of the device");
				return false;
			}
		}

		//Step 2 : clear old list
		for(int i = 0; i < m_aoInterfacesInfo.length; i++)
		{
			// The array is cleared before the request is queued. Until the answer is parsed,
			// getThisInterfaceInfo returns -1.
			m_aoInterfacesInfo[i] = null;
		}

		//Step 3 : add listener waiting for the answer, in place of the one of an earlier request
		removeDeviceListener(m_oDevInfoDevEvt);
		m_oDevInfoDevEvt = new FCOIDeviceEvent()
		{
			public void comDevEvtOccured(FCOCDevice Source, FCOEComState ComState) { }
			public void dataDevEvtOccured(FCOCDevice Source, String szRegisterName, Object Data, FCOEDataEventType EvtType, Object CallbackParameter)
			{
				if(EvtType == FCOEDataEventType.VALIDDATAEVENT)
				{
					switch(szRegisterName)
					{
						case "FlashPointer":
							//Assume that version and submenu are already good
							//Check request type
							Byte[] aucFlashPointer = (Byte[]) Data;

							// Parsing starts only when the answered FlashPointer still holds the
							// get-info menu and submenu. Any other FlashPointer content is
							// ignored, and the listener stays registered.
							if((aucFlashPointer[0] == ucGETINFO) && (aucFlashPointer[1] == ucSUBMENUGETINTERFACEINFO))
							{
								receivedGetInterfacesInfo(CallbackParameter);
							}

							break;
					}
				}
			}

			public void autoreadRegAddedToQueue(FCOCDevice Source, String szRegisterName, Object CallbackParameter) { }
		};

		// The listener is registered before the requests are queued, so the FlashPointer answer
		// cannot be missed.
		addDeviceListener(m_oDevInfoDevEvt);

		//Create content of FlashPointer
		Byte[] aucSendBytes = {ucGETINFO, ucSUBMENUGETINTERFACEINFO, ucGETINTERFACEINFOVERSION, (byte) 0, (byte) 0, (byte) 0};

		//Send to the device
		setValue("FlashPointer", aucSendBytes, true);
		// The write to FlashPointer, this call and the five reads are queued in this order. A true
		// return means only that they were queued. The result arrives through
		// interfaceInfoReceived.
		call("ForceDataFlash");

		getValue("FlashData0", true, null);
		getValue("FlashData1", true, null);
		getValue("FlashData2", true, null);
		getValue("FlashData3", true, null);
		// This read is queued last of the five and is the only one carrying oCallbackPara. Its
		// VALIDDATAEVENT triggers parsing of FlashData0 to FlashData3, so those reads must be
		// queued before it. Its callback parameter is cast to CGetIntInfoPara in
		// receivedGetInterfacesInfo.
		getValue("FlashPointer", true, oCallbackPara);

		return true;
	}


	/**
	 * Method the be called when the device respond to the get interface info request. The interface list is then saved in the <b>FCOCDevice#m_aoInterfacesInfo array</b>. 
	 * @param oCallbackParameter Callback parameter of the request, telling if it is the request which created automatically the registers for the transfert.
	 * @return False if a register is not present or the answer is not correct.
	 */
	public boolean receivedGetInterfacesInfo(Object oCallbackParameter)
	{
		//Step 1 : check registers
		AtomicInteger nAddress = new AtomicInteger();
		CGetIntInfoPara CallbackPara = (CGetIntInfoPara)oCallbackParameter;

		// The listener is dropped before any check can fail. This way one request yields at most
		// one parse, and later FlashPointer reads do not trigger it again.
		removeDeviceListener(m_oDevInfoDevEvt);
		m_oDevInfoDevEvt = null;

		if(getRegisterAddress("FlashData0", nAddress) == false)
		{
			System.out.println("Could not reach the <FlashData0> register in the register list of the device");
			return false;
		}

		if(getRegisterAddress("FlashData1", nAddress) == false)
		{
			System.out.println("Could not reach the <FlashData1> register in the register list of the device");
			return false;
		}

		if(getRegisterAddress("FlashData2", nAddress) == false)
		{
			System.out.println("Could not reach the <FlashData2> register in the register list of the device");
			return false;
		}

		if(getRegisterAddress("FlashData3", nAddress) == false)
		{
			System.out.println("Could not reach the <FlashData3> register in the register list of the device");
			return false;
		}

		//Step 2 : cast received data and check content
		byte[] aucFlashData = new byte[0x4*0x10];
		// The buffer is 4 registers of 16 bytes, 64 bytes in all. FlashData0 fills bytes 0 to 15,
		// FlashData1 bytes 16 to 31, and so on. Each register's last read must hold at most 16
		// elements.
		int j = 0;

		for(Byte b : (Byte[])getLastValueRead("FlashData0"))
		{
			aucFlashData[j++] = b;
		}

		for(Byte b : (Byte[])getLastValueRead("FlashData1"))
		{
			aucFlashData[j++] = b;
		}

		for(Byte b : (Byte[])getLastValueRead("FlashData2"))
		{
			aucFlashData[j++] = b;
		}

		for(Byte b : (Byte[])getLastValueRead("FlashData3"))
		{
			aucFlashData[j++] = b;
		}

		//Check received trame
		if((aucFlashData[0] != ucGETINTERFACEINFOVERSION) || (aucFlashData[2] != ucSUBMENUGETINTERFACEINFO))
		{
			System.out.println("The get interfaces info answer is not correct. Version : " + aucFlashData[0] + " instead of " + ucGETINTERFACEINFOVERSION + ", Submenu: " + aucFlashData[2] + " instead of " + ucSUBMENUGETINTERFACEINFO + ".");
			return false;
		}

		//Check length
		byte ucLength = aucFlashData[1];
		byte ucSubLength;
		int nInterfaceNumber = 0;

		// ucLength is the exclusive end index of the descriptors in the 64-byte buffer. For
		// example, 7 means bytes 3 to 6 are parsed. Since it is a signed byte, a value of 0x80 or
		// more is negative and the loop parses nothing.
		if(ucLength > (0x4 * 0x10)) //64 bytes
		{
			System.out.println("The get interfaces info answer length is not correct. " + ucLength + " is bigger than " + 0x4*0x10 + ".");
			return false;
		}

		//Start at byte 3
		for(int i = 3; i < ucLength; i++)
		{
			//Get the four low bits : number of parameters (bytes) following this byte
			ucSubLength = (byte) (aucFlashData[i] & 0x0F);

			// The low four bits of a descriptor byte give how many parameter bytes follow it. For
			// 0 to 3, those bytes are passed to FCOCInterfaceInfo as they are.
			switch(ucSubLength)
			{
				case 0:
					// Each descriptor fills the next slot of the 16-entry m_aoInterfacesInfo, in
					// the order received.
					m_aoInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(aucFlashData[i]);
					break;

				case 1:
					m_aoInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(aucFlashData[i], aucFlashData[i+1]);
					break;

				case 2:
					m_aoInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(aucFlashData[i], aucFlashData[i+1], aucFlashData[i+2]);
					break;

				case 3:
					m_aoInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(aucFlashData[i], aucFlashData[i+1], aucFlashData[i+2], aucFlashData[i+3]);
					break;

				default:	//More than 3 parameter
					// For 4 or more parameters, bytes i+1 and i+2 are passed as they are. Bytes
					// i+3 and i+4 are read as a little-endian unsigned 16-bit value. Any further
					// parameter bytes are skipped.
					int nMaxSize = (int) FCOCUtils.byteArrayLEToUnsignedInt(aucFlashData, i+3, 2);

					//Just load it, we just ignore it for now
					m_aoInterfacesInfo[nInterfaceNumber++] = new FCOCInterfaceInfo(aucFlashData[i], aucFlashData[i+1], aucFlashData[i+2], nMaxSize);
					break;
			}

			// This skips the parameter bytes, and the loop's i++ then moves to the next
			// descriptor. For example, a descriptor at byte 3 with low nibble 2 uses bytes 4 and
			// 5, and the next descriptor is at byte 6.
			i += ucSubLength;
		}

		//Send the event
		Object[] listeners = getDeviceListeners();

		// Listeners get the caller's own parameter, not the CGetIntInfoPara wrapper.
		for (int i = listeners.length-1; i>=0; i--)
		{
			((FCOIDeviceEvent)listeners[i]).interfaceInfoReceived(this, m_aoInterfacesInfo, CallbackPara.m_oCallerCallBackPara);
		}

		//Step 3 : delete registers if necessary
		if(CallbackPara.m_isAutoCreated == true)
		{
			// This runs only when FlashPointer had to be created. It then removes all six
			// registers, including any of the others that existed before the request.
			removeRegister("FlashPointer");
			removeRegister("ForceDataFlash");
			removeRegister("FlashData0");
			removeRegister("FlashData1");
			removeRegister("FlashData2");
			removeRegister("FlashData3");
		}

		return true;
	}


	/**
	 * Returns the index of the interface used to communicate in the interfaces information array.
	 * @return Index of the interface, or -1 if not found.
	 */
	public int getThisInterfaceInfo()
	{
		// Returns the first flagged slot, or -1 while the array is empty or no slot is flagged.
		for(int i = 0; i < m_aoInterfacesInfo.length; i++)
		{
			FCOCInterfaceInfo IntInfo = m_aoInterfacesInfo[i];

			if(IntInfo != null && IntInfo.m_isTheInterfaceToCommunicate) return i;
		}

		return -1;
	}


	/**
	 * Enable or disable the auto-read of the specified register.
	 * @param szRegisterName Name of the register.
	 * @param isAutoReadEnabled <b>True</b> to enable the auto-read.
	 * @throws IllegalArgumentException If register not found.
	 */
	public void setAutoreadState(String szRegisterName, boolean isAutoReadEnabled) throws IllegalArgumentException
	{
		getRegisterObject(szRegisterName).setAutoReadEnabled(isAutoReadEnabled);
	}


	/**
	 * Returns the number of the interface of the device on which this parent device is linked.
	 * @return Number of the interface 
	 */
	public abstract int getInterface();


	/**
	 * Add a sub device to this device.
	 * @param szSubDeviceName Sub device name. Used as a unique identifier.
	 * @param nFirstValue Value given by the user, can be anything. For example, the ID on the parent of the sub device.
	 * @param nSecondValue One more value given by user, for example a speed.
	 * @param nThirdValue One more value given by user, for example a speed.
	 * @return Correct sub device if getted. null if not possible
	 * @throws IOException In case of an error.
	 */
	public abstract FCOCDevice addSubDevice(String szSubDeviceName, int nFirstValue, int nSecondValue, int nThirdValue) throws IOException;


	/**
	 * Remove the specified sub-device from the sub devices list.
	 * @param szSubDeviceName Sub device name. Used as a unique identifier.
	 */
	public abstract void removeSubDevice(String szSubDeviceName);


	/**
	 * Add an element to the request queue.
	 * @param oRequestEl Request element to add.
	 */
	protected void addElementToRequestQueue(CQueueElement oRequestEl)
	{
		m_oRequestQueue.add(oRequestEl);
	}


	/**
	 * Check if the request queue contains a read for the specified register. If yes, this is because one getValue was called before the last answer to this request was received.
	 * @param oRegister Register object.
	 * @return <b>True</> if the queue contains a read for the given register object.
	 */
	protected boolean isRequestQueueContainsRead(FCOCRegisterBase oRegister)
	{
		boolean isPresent = false;

		// The lock only serializes these scans with one another. addElementToRequestQueue adds
		// without it, so the result is a snapshot.
		synchronized(m_oRequestQueue)
		{
			for(CQueueElement oQueueElementItem : m_oRequestQueue)
			{
				// Registers are matched by identity, not by name.
				if((oQueueElementItem.m_oRegister == oRegister) && (oQueueElementItem.m_isReadRequest == true)) 
				{
					isPresent = true;
					break;
				}
			}	

			return isPresent;
		}
	}


	/**
	 * Check if the request queue contains a write for the specified register. If yes, this is because one setValue was called before the last answer to this request was received.
	 * @param oRegister Register object.
	 * @return <b>True</> if the queue contains a write for the given register object.
	 */
	protected boolean isQueueRequestContainsWrite(FCOCRegisterBase oRegister)
	{
		boolean isPresent = false;

		synchronized(m_oRequestQueue)
		{
			for(CQueueElement oQueueElementItem : m_oRequestQueue)
			{
				if((oQueueElementItem.m_oRegister == oRegister) && (oQueueElementItem.m_isReadRequest == false)) 
				{
					isPresent = true;
					break;
				}
			}	
		}

		return isPresent;
	}


	/**
	 * Fire the event corresponding to a call to the listeners.
	 * @param oSource Source of the event.
	 * @param oComState Updated value of the com state.
	 */
	protected void fireComDevEvtOccured(FCOCDevice oSource, FCOEComState oComState)
	{
		 // The state is stored before notifying, so listeners that read m_oDeviceComState see the
		 // new value.
		 m_oDeviceComState = oComState;
		 
		 Object[] aoListeners = getDeviceListeners();

		 // Listeners are called from last added to first added.
		 for (int i = aoListeners.length-1; i>=0; i--)
		 {
			 ((FCOIDeviceEvent)aoListeners[i]).comDevEvtOccured(oSource, oComState);
		 }
	}


	/**
	 * Fire the event corresponding to a call to the listeners.
	 * @param oSource Source of the event.
	 * @param szRegisterName Name of the register concerned by the event.
	 * @param oData Read data if the operation has success, else null.
	 * @param oEvtType Event type: write success, read success, read/write failed.
	 * @param oCallbackParameter Always the same as the one sent in the request.
	 */
	protected void fireDataDevEvtOccured(FCOCDevice oSource, String szRegisterName, Object oData, FCOEDataEventType oEvtType, Object oCallbackParameter)
	{
		Object[] aoListeners = getDeviceListeners();

		for (int i = aoListeners.length-1; i>=0; i--)
		{
			((FCOIDeviceEvent)aoListeners[i]).dataDevEvtOccured(oSource, szRegisterName, oData, oEvtType, oCallbackParameter);
		}	
	}


	/** 
	 * Add all the auto-read registers to the request queue, unless they are already present there. The callback parameter is the callback paramater of the register.
	 */
	protected void addAutoreadRegisterToQueue()
	{
		// While suspended, nothing is queued and no autoreadRegAddedToQueue event is sent.
		if(m_isAutoreadSuspended == true) return;

		synchronized(m_oRegistersList)
		{
			for(Map.Entry<String, FCOCRegisterBase> oRegEntry : m_oRegistersList.entrySet())
			{
				FCOCRegisterBase oRegisterItem = oRegEntry.getValue();

				// Write-only and function registers are never auto-read, even with auto-read
				// enabled. A register with a pending read is skipped for this round.
				if(oRegisterItem.isAutoReadEnabled() && ((oRegisterItem.getAccesType() == FCOERegisterAccessType.nAT_R) || (oRegisterItem.getAccesType() == FCOERegisterAccessType.nAT_RW) ) && (!isRequestQueueContainsRead(oRegisterItem)))
				{
					//Check if the register need the register to write before the read
					FCOCRegisterBase oAutoReadPreRegister = oRegisterItem.getAutoReadPreWrite();

					// The pre-write is queued right before its read, so the device receives the
					// write first. It resends the pre-write register's last written value.
					if(oAutoReadPreRegister != null)
					{
						//Send last written value again
						addElementToRequestQueue(CQueueElement.writeRequestFactory(oAutoReadPreRegister, oAutoReadPreRegister.getDataLastWritten()));
					}

					Object oCallbackPara = oRegisterItem.getGeneralCallbackParameter();
					addElementToRequestQueue(CQueueElement.readRequestFactory(oRegisterItem, oCallbackPara));

					//Send the autoreadRegAddedToQueue event
					Object[] aoListeners = getDeviceListeners();

					// Listeners run on the calling thread while the register list lock is held.
					// They can still reach the list from this thread because the lock is
					// reentrant.
					for (int i = aoListeners.length-1; i>=0; i--)
					{
						((FCOIDeviceEvent)aoListeners[i]).autoreadRegAddedToQueue(this, oRegEntry.getKey(), oCallbackPara);
					}
				}
			}
		}
	}


	/**
	 * Get the register of the specified name in the register list.
	 * @param szRegisterName Register name.
	 * @return Register corresponding to the name.
	 * @throws IllegalArgumentException If register not found.
	 */
	protected FCOCRegisterBase getRegisterObject(String szRegisterName) throws IllegalArgumentException
	{
		//Find register
		synchronized(m_oRegistersList)
		{
			// The check and the get share one lock with addRegister and removeRegister, so a found
			// register cannot vanish in between. A null name throws NullPointerException from
			// Hashtable.
			if(m_oRegistersList.containsKey(szRegisterName)) return m_oRegistersList.get(szRegisterName);
		}

		throw new IllegalArgumentException("Register " + szRegisterName + " not found.");
	}


	/**
	 * Get the key from the given value for a Hashtable, by checking that the values are equal.
	 * @param oValue Value to find in the Hashtable.
	 * @param aList Hashtable list.
	 * @return Key found from the value, or null if not found. 
	 */
	protected String getKeyFromValue(Object oValue, Hashtable<String, ?> aList)
	{
		synchronized(aList)
		{
			Enumeration<String> oEKeys = aList.keys();

			String szKey = "";
			Object oValueItem;

			while(oEKeys.hasMoreElements())
			{
				szKey = oEKeys.nextElement();
				oValueItem = aList.get(szKey);

				if(oValueItem != null)
				{
					// Returns the first match in Hashtable enumeration order, which is not
					// insertion order. Returns null for an empty table or no match.
					if(oValueItem.equals(oValue)) return szKey;
				}
			}
		}

		return null;
	}


	/**
	 * Method called regularly by the ComThread. Must do the following steps:
	 * <ul>
	 *  <li> Verify that an answer to a previous request is received, and then build the corresponding element to add to the answer queue.  </li>
	 *  <li> Evacuate one element from the request queue and translate it to real communication trames.  <b>For performance, sending multiple requests in the same trame is nice to have.</b> </li>
	 *  <li> Send the trame(s) to the device if an element from the request queue was evacuated in the previous step. </li>
	 *  <li> Read all available answer trames from the interface, and fill the result buffer with it. Then send them to the real device object <em>getDataFromBuffer()</em> method.</li>
	 *  <li> Unlock all condition variables (SynchronizeEvent or EventTrigger) based on the received data queue, and fill the answer queue (this one is also regularly read by the setValue and getValue to know if the data they asked is inside, so it must be regularly filled).</li>
	 *  </ul>
	 */
	public abstract void run();


	/**
	 * Write the data of a register in a buffer ready to be sent. Must be called within the thread.
	 * @param oRegister Register to write.
	 * @param oValue Value to write.
	 * @param aucBuffer Buffer in which to write.
	 * @param nBufferOffset Offset in the buffer where to start writing.
	 * @return Result of the fill, defined by the implementation.
	 */
	protected abstract int fillBufferWithData(FCOCRegisterBase oRegister, Object oValue, byte[] aucBuffer, int nBufferOffset);


	/**
	 * Get the data of a register from a received trame. Must be called within the thread when a trame is received on the interface.
	 * @param oRegister Register to which the received data is dedicated.
	 * @param aucSource Source buffer (received trame).
	 * @param nSourceOffset Offset in the source buffer where to start reading.
	 * @return Result of the read, defined by the implementation.
	 */
	protected abstract int getDataFromBuffer(FCOCRegisterBase oRegister, byte[] aucSource, int nSourceOffset);


	/**
	 * Internal class used to put in the request queue.
	 */
	protected static class CQueueElement
	{
		public FCOCRegisterBase m_oRegister;
		public Object m_oCallbackParameter;
		/**
		 * -1 is the initial frame ID. Nothing in this class assigns another value.
		 */
		public int m_nFrameID = -1;
		public boolean m_isReadRequest = true;
		public Object m_oValue;

		/**
		 * Internal constructor, not usable by inheritance. 
		 * @param Register The register to send to device
		 * @param oCallbackParameter Callback parameter
		 * @param isReadRequest <b>True</b> if read, <b>false</b> if write
		 * @param oValue Value to write, null if read
		 */
		private CQueueElement(FCOCRegisterBase Register, Object oCallbackParameter, boolean isReadRequest, Object oValue)
		{
			m_oRegister = Register;
			m_oCallbackParameter = oCallbackParameter;
			m_isReadRequest = isReadRequest;
			m_oValue = oValue;
		}

		/**
		 * The copy does not take m_nFrameID, so it starts again at -1.
		 */
		protected CQueueElement(CQueueElement oQueueEl)
		{
			this(oQueueEl.m_oRegister, oQueueEl.m_oCallbackParameter, oQueueEl.m_isReadRequest, oQueueEl.m_oValue);
		}

		public static CQueueElement callRequestFactory(FCOCRegisterBase oRegister)
		{
			// Calls and writes both set m_isReadRequest to false. The only difference is the null
			// value of a call.
			CQueueElement QueueEl = new CQueueElement(oRegister, null, false, null);
			return QueueEl;
		}


		public static CQueueElement writeRequestFactory(FCOCRegisterBase oRegister, Object oValue)
		{
			CQueueElement QueueEl = new CQueueElement(oRegister, null, false, oValue);
			return QueueEl;
		}


		public static CQueueElement readRequestFactory(FCOCRegisterBase oRegister, Object oCallbackParameter)
		{
			CQueueElement QueueEl = new CQueueElement(oRegister, oCallbackParameter, true, null);
			return QueueEl;
		}
	}


	/**
	 * Class used to store data used in the asking/receiving answer for the interface information.
	 */
	private class CGetIntInfoPara 
	{
		public Object m_oCallerCallBackPara; //!< Callback parameter given by the application.
		public boolean m_isAutoCreated; //!< <b>True</b> if registers are auto-created.
		
		/**
		 * The wrapper is the callback parameter of the final FlashPointer read. It holds the
		 * caller's object and whether the transfer registers must be removed afterwards.
		 */
		public CGetIntInfoPara(Object oCallerCallBackPara, boolean isAutoCreated)
		{
			m_oCallerCallBackPara = oCallerCallBackPara;
			m_isAutoCreated = isAutoCreated;
		}
	}

	/**
	 * Internal class used to pass parameters to the <em>getDataFromBuffer()</em> method
	 */
	protected class CGetNextPacketResult
	{
		public int m_nBufferOffset = 0; //!< Next offset of the buffer to read
		public int m_nExpectedReturnBufSize = 0; //!< Expected return buffer size in the answer trame 
		public boolean m_isNotFinished = false; //!<<b>True</b> if the buffer is not propertly filled
		public Object m_oSource = null; //!<Source device object, can be usefull for event handler.

		public CGetNextPacketResult()
		{

		}

		public CGetNextPacketResult(int nBufferOffset, int nExpectedReturnBufSize, boolean isNotFinished, FCOCDevice oSourceDevice)
		{
			m_nBufferOffset = nBufferOffset;
			m_nExpectedReturnBufSize = nExpectedReturnBufSize;
			m_isNotFinished = isNotFinished;
			m_oSource = oSourceDevice;
		}
	}
}
