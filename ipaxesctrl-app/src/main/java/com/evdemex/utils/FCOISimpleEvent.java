package com.evdemex.utils;

/**
 * General purpose simple, does something, event interface.
 */
public interface FCOISimpleEvent
{
    //**************************************************************************
    /**
     * Fired when an event occurs.
     *
     * @param oSource Source of the event
     */
    public void simpleEventPerformed(Object oSource);

}
