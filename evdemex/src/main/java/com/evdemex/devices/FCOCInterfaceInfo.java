package com.evdemex.devices;

/**
 * Decodes a node's interface description bytes into a type, status flags, an address and a maximum
 * packet size.
 */
public class FCOCInterfaceInfo {

    public enum FCOEInterfaceType {
        NONE("No interface"),
        I2C("I2C"),
        IP("IP"),
        RS485("RS485"),
        BLE("BLE"),
        CAN("CAN"),
        UNKNOWN("Unknown");

        private final String m_szUsualName;

        FCOEInterfaceType(String szUsualName) {
            m_szUsualName = szUsualName;
        }

        public String getUsualName() {
            return m_szUsualName;
        }
    }

    // Interface properties ///////////////////////////////////////////////////////////////////////////////////////////
    /** The interface type of the link interface (I2C, IP, RS485, BLE or CAN). */
    public FCOEInterfaceType m_eInterfaceType;
    /** Flag to tell if this interface is that one to used to communicate with the destination node or not. */
    public boolean m_isTheInterfaceToCommunicate;
    /** Flag to tell if it's possible to have a FRAP router in the communication path. */
    public boolean m_isFrap;
    /** Flag to tell if it's possible to make a request to a device thank to this interface. */
    public boolean m_isRoutable;
    /** The address on the interface which can be used to communicate with the destination node. */
    public int m_unAdd;
    /** The maximum packet size for this interface. */
    public int m_nMaxPacketSize;

    /**
     * Any omitted status, address or size defaults to zero.
     */
    public FCOCInterfaceInfo(byte ucInterfaceType) {
        this(ucInterfaceType, (byte) 0x00, (byte) 0x00, 0);
    }

    public FCOCInterfaceInfo(byte ucInterfaceType, byte ucBitStatus) {
        this(ucInterfaceType, ucBitStatus, (byte) 0x00, 0);
    }

    public FCOCInterfaceInfo(byte ucInterfaceType, byte ucBitStatus, byte ucAdd) {
        this(ucInterfaceType, ucBitStatus, ucAdd, 0);
    }

    public FCOCInterfaceInfo(byte ucInterfaceType, byte ucBitStatus, byte ucAdd, int nMaxSize) {
        // The type sits in the high nibble, and the low nibble is ignored: 0x23 gives IP. NONE and
        // UNKNOWN return early, so their flags stay false and their address and size stay 0.
        switch ((ucInterfaceType >> 4) & 0x0F) {
            case 0:
                m_eInterfaceType = FCOEInterfaceType.NONE;
                return;
            case 1:
                m_eInterfaceType = FCOEInterfaceType.I2C;
                break;
            case 2:
                m_eInterfaceType = FCOEInterfaceType.IP;
                break;
            case 3:
                m_eInterfaceType = FCOEInterfaceType.RS485;
                break;
            case 4:
                m_eInterfaceType = FCOEInterfaceType.BLE;
                break;
            case 5:
                m_eInterfaceType = FCOEInterfaceType.CAN;
                break;
            default:
                m_eInterfaceType = FCOEInterfaceType.UNKNOWN;
                return;
        }
        // Status bits are 0x01 for the interface to communicate on, 0x02 for FRAP and 0x04 for
        // routable. For example, 0x05 sets the first and third.
        m_isTheInterfaceToCommunicate = (ucBitStatus & 0x01) == 0x01;
        m_isFrap = (ucBitStatus & 0x02) == 0x02;
        m_isRoutable = (ucBitStatus & 0x04) == 0x04;
        // The mask reads the byte as unsigned: (byte) 0xC8 gives 200, not -56.
        m_unAdd = ucAdd & 0xFF;
        m_nMaxPacketSize = nMaxSize;
    }
}
