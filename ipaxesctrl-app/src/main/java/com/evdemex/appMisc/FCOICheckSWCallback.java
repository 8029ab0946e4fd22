/*
 * Callback handed a Vector of FCOCCheckSWRelease entries through softwareUpdateEvent.
 */
package com.evdemex.appMisc;

import java.util.Vector;

public interface FCOICheckSWCallback {
    void softwareUpdateEvent(final Vector<FCOCCheckSWRelease> releaseList);
}
