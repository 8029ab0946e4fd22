/*
 * Defines the register map of the device as enum constants, each holding a register address, a
 * size in bytes, an access type and a data type taken from FCOCRegisterBase constants, and whether
 * the register is auto-read. The constant names double as the register names, so getFromString
 * turns a name back into its definition by exact, case-sensitive match on the constant name. The
 * fields are public and final, so callers read a register's address, size and types straight from
 * the constant. Lookups run in declaration order.
 */
package com.synedex.ipaxesctrlApp;

import com.evdemex.devices.FCOCRegisterBase;

/**
 * @brief Registers of the FMod-IPAXESCTRL. The constant names are the register names given to
 * the device (getValue, setValue, call, setAutoreadState).
 * The axis ratios are 4-byte unsigned registers that carry the bits of a float.
 */
public enum FCOEIPAxesCtrlRegisters
{
	//                 Address, Size, Access type,            Data type,                          Autoread
	Type              (0x00,  4, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_UINT,          false),
	/**
	 * Addresses are not contiguous here: 0x02 and 0x04 have no constant, so a lookup by address
	 * cannot assume one entry per number.
	 */
	Version           (0x01,  4, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         false),
	/**
	 * These two have size 0 and the FCOCRegisterBase.nAT_FCT access type, unlike every other
	 * register, which has a non-zero size.
	 */
	SaveUser          (0x03,  0, FCOCRegisterBase.nAT_FCT, FCOCRegisterBase.nDT_INT,           false),
	RestoreFactory    (0x05,  0, FCOCRegisterBase.nAT_FCT, FCOCRegisterBase.nDT_INT,           false),
	MACAddress        (0x11,  6, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         false),
	IPAddress         (0x12,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	SubnetMask        (0x13,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	TCPTimeout        (0x14,  1, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Name              (0x15, 16, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_TEXT,          false),

	/**
	 * Voltage, Mode and LCDContrast are the only three constants whose last argument is true, so
	 * only they have m_isAutoReadEnabled set.
	 */
	Voltage           (0x20,  2, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_FIXEDP_50_50,  true),
	Mode              (0x21,  1, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         true),
	LCDContrast       (0x22,  1, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_PERCENT,       true),
	LCDMode1Text      (0x23, 80, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	LCDMode2Text      (0x24, 80, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	LCDMode3Text      (0x25, 80, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	KeyboardFunction  (0x26, 16, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	DisplayOptions    (0x27,  2, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	TrackballOptions  (0x28,  2, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	KeyboardOptions   (0x29,  2, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),

	/**
	 * Each axis has a block of nine registers at the same offsets: for axis 1 the base is 0x30,
	 * with MAC at +0, IP at +1, the Display/HID pairs for modes 1 to 3 at +2 to +7 and PosOffset
	 * at +8.
	 */
	Axis1MACaddress   (0x30,  6, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         false),
	Axis1IPaddress    (0x31,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	Axis1Mode1Display (0x32,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1Mode1HID     (0x33,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1Mode2Display (0x34,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1Mode2HID     (0x35,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1Mode3Display (0x36,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1Mode3HID     (0x37,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis1PosOffset    (0x38,  4, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_INT,           false),

	/**
	 * Axis 2 repeats the axis 1 layout with base 0x40, so for example Axis2Mode2HID is 0x40 + 5 =
	 * 0x45.
	 */
	Axis2MACaddress   (0x40,  6, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         false),
	Axis2IPaddress    (0x41,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	Axis2Mode1Display (0x42,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2Mode1HID     (0x43,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2Mode2Display (0x44,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2Mode2HID     (0x45,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2Mode3Display (0x46,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2Mode3HID     (0x47,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis2PosOffset    (0x48,  4, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_INT,           false),

	/**
	 * Axis 3 uses base 0x50; its PosOffset is 0x50 + 8 = 0x58, the highest address in the map.
	 */
	Axis3MACaddress   (0x50,  6, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_ARRAY,         false),
	Axis3IPaddress    (0x51,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_ARRAY,         false),
	Axis3Mode1Display (0x52,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis3Mode1HID     (0x53,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis3Mode2Display (0x54,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis3Mode2HID     (0x55,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis3Mode3Display (0x56,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	Axis3Mode3HID     (0x57,  4, FCOCRegisterBase.nAT_RW,  FCOCRegisterBase.nDT_UINT,          false),
	/**
	 * The semicolon after the last constant ends the constant list; new registers go before it.
	 */
	Axis3PosOffset    (0x58,  4, FCOCRegisterBase.nAT_R,   FCOCRegisterBase.nDT_INT,           false);

	/**
	 * Register address as passed to the constructor; two constants never share one here.
	 */
	public final int m_nRegAdd;
	/**
	 * Size in bytes: 0 for the two function registers, up to 80 for the LCD mode texts.
	 */
	public final int m_nRegSize;
	/**
	 * Holds one of the FCOCRegisterBase access-type constants (nAT_R, nAT_RW or nAT_FCT in this
	 * map).
	 */
	public final int m_oAT;
	/**
	 * Holds one of the FCOCRegisterBase data-type constants, such as nDT_UINT or nDT_ARRAY.
	 */
	public final int m_oDT;
	public final boolean m_isAutoReadEnabled;

	/**
	 * Enum constructors are implicitly private, so the constants above are the only instances.
	 */
	FCOEIPAxesCtrlRegisters(int nRegAdd, int nRegSize, int oAT, int oDT, boolean isAutoReadEnabled)
	{
		m_nRegAdd = nRegAdd;
		m_nRegSize = nRegSize;
		m_oAT = oAT;
		m_oDT = oDT;
		m_isAutoReadEnabled = isAutoReadEnabled;
	}

	/**
	 * @param szRegisterName A register name.
	 * @return The register of that name, or null if there is none.
	 */
	public static FCOEIPAxesCtrlRegisters getFromString(String szRegisterName)
	{
		// toString is not overridden, so it yields the constant name; "Axis1IPaddress" matches,
		// while "axis1ipaddress" does not.
		for (FCOEIPAxesCtrlRegisters RegDef : values())
			if (RegDef.toString().equals(szRegisterName))
				return RegDef;

		// Reached for an unknown name or for a null argument, since equals(null) is false; callers
		// must check for null.
		return null;
	}
}
