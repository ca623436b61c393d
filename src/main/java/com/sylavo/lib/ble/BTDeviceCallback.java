/*
 * Receives BTDevice disconnect events; the default does nothing.
 */
package com.sylavo.lib.ble;

public abstract class BTDeviceCallback
{
    public void onDisconnected( BTDevice device )
    {
    }
}
