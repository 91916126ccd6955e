/*
 * Reads a six-byte device address and formats it as colon-separated hex, last byte first.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * MAC address of the device
 */
public class CharacMacAddress extends AbstractCharacteristic
{
	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 */
	public CharacMacAddress(GATTClient client, String serviceUUID, String characteristicUUID)
	{
		super(client, serviceUUID, characteristicUUID, false, true, false);
	}
	
	/**
	 * Known fields
	 */
	private String macAddress = "";
	
	public String getMacAddress()
	{
		return macAddress;
	}
	
	/**
	 * Update values from raw bytebuffer
	 */
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMacAddress.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] valueBuffer = getCharacteristicValues(m_gattCharacteristic);
		// Exactly six bytes are required; any other length keeps the old address and leaves the
		// read flag unset.
		if (valueBuffer == null || valueBuffer.length != 6)
		{ 
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMacAddress.updateValues() : Received a GATT characteristic with bad len"); 
			return;
		}
		
		// Bytes are stored in reverse order
		int index = valueBuffer.length - 1;
		String address = "";
		while (index >= 0)
		{
			int val = valueBuffer[index] & 0xFF;
		
			// toHexString adds no leading zero, so bytes 01 02 03 04 05 AB give "ab:5:4:3:2:1".
			address += Integer.toHexString(val);
			// The byte at index 0 is written last, so no separator follows it.
			if (index > 0)
			{
				address += ":";
			}
			index--;
		}
		macAddress = address;
		
		// Signals readFromMachine() that the read has finished.
		m_readResponseReceived = true;
	}
	
}
