/*
 * Reads the device's firmware version, building a string from the raw characteristic bytes when a
 * read completes.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * This characteristic returns the firmware version of the device
 */
public class CharacDeviceInformations extends AbstractCharacteristic
{
	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 */
	public CharacDeviceInformations(GATTClient client, String serviceUUID, String characteristicUUID)
	{
		// Only the read listener is registered, so the version changes only after
		// readFromMachine().
		super(client, serviceUUID, characteristicUUID, false, true, false);
	}

	/**
	 * Known fields
	 */
	private String firmwareVersion = "";					// Firmware release
	
	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}
	
	/**
	 * Update values from raw bytebuffer
	 */
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDeviceInformations.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] valueBuffer = getCharacteristicValues(m_gattCharacteristic);
		// A missing or empty value keeps the previous version and leaves the read flag unset.
		if (valueBuffer == null || valueBuffer.length <= 0)
		{ 
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDeviceInformations.updateValues() : Received a GATT characteristic with bad len"); 
			return;
		}
		
		int index = 0;
		String version = "";
		
		while (index < valueBuffer.length)
		{
			// Each byte becomes one char with sign extension, so bytes up to 0x7F map as ASCII
			// while bytes from 0x80 become chars from U+FF80 up.
			version += (char)(valueBuffer[index]);
			index++;
		}
		firmwareVersion = version;
		
		m_readResponseReceived = true;
	}
	
}
