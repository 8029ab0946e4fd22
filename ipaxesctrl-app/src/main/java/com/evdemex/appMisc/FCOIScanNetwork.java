/*
 * Callback through which a window asks its owner to connect to a scanned device, given protocol
 * flag, IP address, port and two address numbers.
 */
package com.evdemex.appMisc;

import com.evdemex.jComponents.FCOCFrame;

public interface FCOIScanNetwork {
    void connectToScannedDevice(final FCOCFrame Window, final boolean isFRAP, final String szIPAddress,
                                final int nPort, final int nLocalAddress, final int nRemoteAddress);
}
