/*
 * Represents an I2C device behind an IP link that does no transfers of its own: run is empty and
 * the buffer methods return 0. Reads and writes requested through the base class land in a single
 * queue. A caller drains that queue with getRequestQueue and answers through fireDataEvent, and
 * delete waits a bounded time for the queue to empty.
 */
package com.evdemex.devices;

import com.evdemex.utils.FCOCUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FCOCIPI2CSubDevice extends FCOCDevice {

    // Common Attributes
    protected final byte m_cI2CAddress;

    /**
     * Not a separate queue: the constructor points it at the inherited m_ReadQueue, so read and
     * write requests sit in one FIFO, told apart by m_isReadRequest.
     */
    protected final ConcurrentLinkedQueue<CQueueElement> m_RequestQueue;

    public FCOCIPI2CSubDevice(int nNumberOfRegisters, byte cI2CAddress) {
        // The defaults pass a buffer size of 180 and a thread sleep of 1000 to the base
        // constructor.
        this(nNumberOfRegisters, cI2CAddress, 180, 1000);
    }

    public FCOCIPI2CSubDevice(int nNumberOfRegisters, byte cI2CAddress, int nBufferSize, long lThreadSleep) {
        // Buffers
        super(nNumberOfRegisters, nBufferSize, lThreadSleep);

        m_cI2CAddress = cI2CAddress;

        // Read and write requests share the same queue
        m_RequestQueue = m_ReadQueue;
    }

    @Override
    public FCOCDevice addSubDevice(String szSubDevName, int nAddress, int nNumberOfRegisters, int nInterface) throws IOException {
        // Nested sub-devices are not supported; callers get null, not an exception.
        return null;
    }

    @Override
    public void removeSubDevice(String szSubDevName) {
    }

    @Override
    public void delete() {

        int nTimeout = 20;

        // Waits until the owner has taken the queued requests, bounded to 20 rounds of 100 ms,
        // about 2 seconds. After that, delete returns even if requests are still queued.
        while ((m_RequestQueue.size() > 0) && (nTimeout-- > 0)) {
            try {
                // An interrupt is caught and only logged, so the wait goes on for the remaining
                // rounds.
                Thread.sleep(100);
            } catch (Exception e) {
                System.err.println("FCOCI2CIPSubDevice:delete: Unable to sleep. " + e.getMessage());
            }
        }
    }

    public CQueueElement[] getRequestQueue(boolean isAutoreadRegAdded) {
        if(isAutoreadRegAdded) {
            addAutoreadRegisterToQueue();
        }

        // toArray gives the queued requests in FIFO order; an empty queue yields a zero-length
        // array, not null.
        CQueueElement[] aRegBaseToRead = m_RequestQueue.toArray(new CQueueElement[0]);
        // Only the returned requests are removed: one queued meanwhile stays for the next call.
        m_RequestQueue.removeAll(Arrays.asList(aRegBaseToRead));
        return aRegBaseToRead;
    }

    public void fireDataEvent(FCOCRegisterBase Register, Object data, FCOEDataEventType eState, Object CallbackParameter) {
        // The register is mapped back to its key in m_aRegistersList, and the event names this
        // sub-device as its source.
        fireDataDevEvtOccured(this, getKeyFromValue(Register, m_aRegistersList), data, eState, CallbackParameter);
    }

    public static String getStringAddress(int nAddress) {
        return "0x" + FCOCUtils.toHexString(nAddress, 2);
    }

    public byte getAddress() {
        return m_cI2CAddress;
    }

    @Override
    public int getInterface() {
        return 0x00;
    }

    @Override
    public void run() {

    }

    @Override
    protected void addElementToReadQueue(CQueueElement Element) {
        m_RequestQueue.add(Element);
    }

    @Override
    protected void addElementToWriteQueue(FCOCRegisterBase Register) {
        // A write request carries no data element and the read flag false, which
        // isWriteQueueContains relies on.
        m_RequestQueue.add(new CQueueElement(Register, null, false));
    }

    @Override
    protected boolean isReadQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        synchronized (m_RequestQueue) {
            for (CQueueElement QueueElementItem : m_RequestQueue) {
                // Matches by reference and stops at the first read request for this register; a
                // queued write for the same register does not count.
                if (QueueElementItem.m_Register == Register) {
                    if (QueueElementItem.m_isReadRequest) {
                        isPresent = true;
                        break;
                    }
                }
            }
            return isPresent;
        }
    }

    @Override
    protected boolean isWriteQueueContains(FCOCRegisterBase Register) {
        boolean isPresent = false;
        synchronized (m_RequestQueue) {
            for (CQueueElement QueueElementItem : m_RequestQueue) {
                if (QueueElementItem.m_Register == Register) {
                    if (!QueueElementItem.m_isReadRequest) {
                        isPresent = true;
                        break;
                    }
                }
            }
            return isPresent;
        }
    }

    @Override
    protected int fillBufferWithData(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        // Returns 0 without touching the buffer, so no register data is packed here.
        return 0;
    }

    @Override
    protected int getDataFromBuffer(FCOCRegisterBase Register, byte[] acBuffer, int nOffset) {
        return 0;
    }



}
