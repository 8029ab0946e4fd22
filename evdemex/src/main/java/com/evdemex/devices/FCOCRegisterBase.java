/*
 * Models one device register: a fixed address, a size in bytes, an access type and a data type,
 * plus the last value read and a queue of values waiting to be written. The constructor checks the
 * size against the data type and seeds both the read slot and the last-written slot with a zero or
 * empty value of the matching Java type. setDataToWrite and setDataRead share one private setData,
 * which checks the value's class and stores a copy, either in the read slot or on the write queue.
 * getDataToWrite takes one queued value per call and keeps returning the last one once the queue
 * is empty.
 */
package com.evdemex.devices;

import java.util.BitSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FCOCRegisterBase
{
	/**
	 * Access type codes. Only nAT_FCT is checked in this class: it forces a size of 0 and skips
	 * value initialisation.
	 */
	public static final int nAT_FCT = 0;
	public static final int nAT_R = 1;
	public static final int nAT_W = 2;
	public static final int nAT_RW = 3;

	/**
	 * Data type codes, which fix the Java class a value must have: Long for INT and UINT, BitSet
	 * for BIN, Double for PERCENT and the FIXEDP types, String for TEXT, and Byte[] for ARRAY.
	 */
	public static final int nDT_INT = 0;
	public static final int nDT_UINT = 1;
	public static final int nDT_BIN = 2;
	public static final int nDT_PERCENT = 3;
	public static final int nDT_TEXT = 4;
	public static final int nDT_ARRAY = 5;
	public static final int nDT_FIXEDP_50_50 = 6;
	public static final int nDT_FIXEDP_25_75 = 7;
	public static final int nDT_FIXEDP_75_25 = 8;

	/**
	 * Size in bytes; a BIN register holds m_nSize * 8 bits.
	 */
	private final int m_nAddress;
	private final int m_nSize;
	private final int m_nAccesType;
	private final int m_nDataType;

	// Stocke la donnee read sous sa forme typee reelle
	private Object m_DataR;

	// Stocke la derniere donnee a ecrire sous sa forme typee reelle
	private Object m_LastDataW;

	/**
	 * Pending write values, added by setDataToWrite and removed one per call by getDataToWrite.
	 */
	protected final ConcurrentLinkedQueue<Object> m_DataWQueue = new ConcurrentLinkedQueue<Object>();

	private boolean m_isAutoReadEnabled = false;

	/**
	 * Opaque object handed back by getGeneralCallbackParameter; it is null when the five-argument
	 * constructor is used.
	 */
	private final Object m_GeneralCallbackParameter;

	public FCOCRegisterBase(final int nAddress, final int nSize, final int nAccessType, final int nDataType, final boolean isAutoReadEnabled, final Object GeneralCallbackParameter) throws IllegalArgumentException
	{
		if (nSize < 0)
			throw new IllegalArgumentException("Register size cannot be negative !");

		// A function register carries no data, so any size other than 0 is rejected.
		if (nAccessType == nAT_FCT && nSize > 0)
			throw new IllegalArgumentException("Function size must be 0 !");

		m_nAddress = nAddress;
		m_nSize = nSize;
		m_nAccesType = nAccessType;
		m_nDataType = nDataType;
		m_isAutoReadEnabled  = isAutoReadEnabled;

		Object Data = null;

		m_GeneralCallbackParameter = GeneralCallbackParameter;

		// Function registers skip this block, so their read and last-written slots stay null. The
		// same happens for an unknown data type code, which matches no case.
		if (nAccessType != nAT_FCT)
		{
			switch(nDataType)
			{
				// For example, INT accepts sizes up to 8 bytes (a full long) and rejects 9. UINT
				// stops at 7 bytes, because a 56-bit unsigned value always fits in a non-negative
				// long.
				case nDT_INT: {if (m_nSize <= 8) {Data = Long.valueOf(0); break;} else throw new IllegalArgumentException("Register INT type does not support a size bigger than 8 !");}
				case nDT_UINT: {if (m_nSize <= 7) {Data = Long.valueOf(0); break;} else throw new IllegalArgumentException("Register UINT types do not support a size bigger than 7 !");}
				// For example, a 2-byte register starts with a BitSet sized for 16 bits.
				case nDT_BIN: {Data = new BitSet(m_nSize * 8); break;}
				case nDT_PERCENT: {if (m_nSize <= 7) {Data = Double.valueOf(0); break;} else throw new IllegalArgumentException("Register PERCENT types do not support a size bigger than 7 !");}
				case nDT_TEXT: {Data = String.valueOf(""); break;}
				// Each element is set to 0 explicitly, because a new Byte[] array holds nulls.
				case nDT_ARRAY:	{Data = new Byte[m_nSize];
								for(int i = 0; i < m_nSize; i++) ((Byte[])Data)[i] = 0;
								break;
								}
				// The FIXEDP types need an even size: for example, 4 is accepted and 3 throws.
				case nDT_FIXEDP_50_50: {if (nSize % 2 == 0) {Data = Double.valueOf(0); break;} else throw new IllegalArgumentException("Register FIXEDP type size must be multiple of 2 !");}
				case nDT_FIXEDP_25_75: {if (nSize % 2 == 0) {Data = Double.valueOf(0); break;} else throw new IllegalArgumentException("Register FIXEDP type size must be multiple of 2 !");}
				case nDT_FIXEDP_75_25: {if (nSize % 2 == 0) {Data = Double.valueOf(0); break;} else throw new IllegalArgumentException("Register FIXEDP type size must be multiple of 2 !");}
			}

			// Both slots start out referring to the same initial object.
			m_DataR = Data;
			m_LastDataW = Data;
		}
	}

	public FCOCRegisterBase(final int nAddress, final int nSize, final int nAccessType, final int nDataType, final boolean isAutoReadEnabled) throws IllegalArgumentException
	{
		this(nAddress, nSize, nAccessType, nDataType, isAutoReadEnabled, null);
	}

	public int getAddress()
	{
		return m_nAddress;
	}

	public int getSize()
	{
		return m_nSize;
	}

	public int getAccesType()
	{
		return m_nAccesType;
	}

	public int getDataType()
	{
		return m_nDataType;
	}

	/*
	 * Return the correct data to write
	 * (take the queue first then the last value written)
	 * */
	public synchronized Object getDataToWrite()
	{
		// Takes one queued value per call and remembers it as the last written value. For example,
		// with 5 and 7 queued, successive calls return 5, 7, 7, 7. Before anything is queued, the
		// call returns the constructor's initial value.
		if (m_DataWQueue.isEmpty() == false)
			m_LastDataW = m_DataWQueue.poll();

		return m_LastDataW;
	}

	/*
	 * Return the last value written
	 * */
	public synchronized Object getDataLastWritten()
	{
		// Unlike getDataToWrite, this leaves the queue untouched.
		return m_LastDataW;
	}

	public synchronized Object getDataRead()
	{
		return m_DataR;
	}

	/**
	 * Only adds the value to the queue. m_LastDataW changes when getDataToWrite later takes the
	 * value off the queue.
	 */
	public synchronized void setDataToWrite(final Object Value) throws IllegalArgumentException
	{
		setData(Value, false);
	}

	public synchronized void setDataRead(final Object Value) throws IllegalArgumentException
	{
		setData(Value, true);
	}

	/**
	 * Compares the class's simple name, so only that exact class is accepted. A null Value throws
	 * NullPointerException at getClass.
	 */
	private void setData(final Object Value, final boolean isRead) throws IllegalArgumentException
	{
		Object Data;

		switch(m_nDataType)
		{
			case nDT_INT:
			case nDT_UINT:
				if (Value.getClass().getSimpleName().equals("Long"))
					{Data = Long.valueOf(((Long)Value).longValue());}
				else
					throw new IllegalArgumentException("Register value must be Long.");
				break;
			case nDT_BIN:
				if (Value.getClass().getSimpleName().equals("BitSet"))
				{
					// BitSet.size() is the allocated capacity in bits, not the highest set bit.
					// For example, a 2-byte register needs at least 16, so a default BitSet with a
					// capacity of 64 passes. The BitSet is cloned, so later changes by the caller
					// do not reach the register.
					if (((BitSet)Value).size() >= m_nSize * 8)
						Data = ((BitSet)Value).clone();
					else
						throw new IllegalArgumentException("Register BitSet size must be " + (m_nSize * 8) + ".");
				}
				else
					throw new IllegalArgumentException("Register value must be BitSet.");
				break;
			case nDT_FIXEDP_50_50:
			case nDT_FIXEDP_25_75:
			case nDT_FIXEDP_75_25:
				if (Value.getClass().getSimpleName().equals("Double"))
					Data = Double.valueOf(((Double)Value).doubleValue());
				else
					throw new IllegalArgumentException("Register value must be Double.");
				break;
			case nDT_PERCENT:
				if (Value.getClass().getSimpleName().equals("Double"))
				{
					final double dPercent = ((Double) Value).doubleValue();
					// Both bounds are inclusive: 100.0 is accepted and 100.5 throws. NaN fails
					// both comparisons, so it is rejected.
					if (dPercent >= 0 && dPercent <= 100.0)
						Data = Double.valueOf(((Double) Value).doubleValue());
					else
						throw new IllegalArgumentException("Register value must be between 0 and 100.");
				}
				else
					throw new IllegalArgumentException("Register value must be Double.");
				break;
			case nDT_TEXT:
				if (Value.getClass().getSimpleName().equals("String"))
					Data = String.valueOf(((String)Value).toString());
				else
					throw new IllegalArgumentException("Register value must be String.");
				break;
			case nDT_ARRAY:
				// The simple name must be "Byte[]", so a primitive byte[] is rejected. The first
				// m_nSize elements are copied, so the array needs at least that many non-null
				// elements.
				if (Value.getClass().getSimpleName().equals("Byte[]"))
				{
					final Byte[] aByteValue = (Byte [])Value;
					Data = new Byte[m_nSize];
					for(int i = m_nSize - 1; i >= 0; i--) ((Byte[])Data)[i] = aByteValue[i].byteValue();
				}
				else
					throw new IllegalArgumentException("Register value must be Byte[].");
				break;
			// A register with an unknown data type code rejects every value.
			default: throw new IllegalArgumentException("Register data type is unknown or not supported.");
		}

		// A read value replaces the current one at once, while a write value waits in the queue
		// for getDataToWrite.
		if (isRead == true)
			m_DataR = Data;
		else
			m_DataWQueue.add(Data);
	}

	public boolean isAutoReadEnabled()
	{
		return m_isAutoReadEnabled;
	}

	public Object getGeneralCallbackParameter()
	{
		return m_GeneralCallbackParameter;
	}

	public void setAutoReadEnabled(final boolean isAutoReadEnabled)
	{
		m_isAutoReadEnabled = isAutoReadEnabled;
	}
}
