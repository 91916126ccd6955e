/*
 * Keeps the calibration timestamp as an unsigned 32-bit value, writing it to the device as four
 * little-endian bytes and decoding it back when a read completes.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/*
 * This class is for the time stamp of the calibration
 */
public class CharacCalibrationTimestamp extends AbstractCharacteristic
{
	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 */
	public CharacCalibrationTimestamp(GATTClient client, String serviceUUID, String characteristicUUID)
	{
		// Read and write listeners are registered but notifications are not, so the local value is
		// refreshed only by an explicit read.
		super(client, serviceUUID, characteristicUUID, false, true, true);
	}
	
	/**
	 * Known fields
	 */
	private long				calibrationTimestamp = 0;			// 0 – 4294967295 : timestamp of the last calibration

	/**
	 * Binding getters & setters
	 * @return
	 */
	public long getCalibrationTimestamp() 
	{
		return calibrationTimestamp;
	}
	
	public boolean setCalibrationTimestamp(long timestamp)
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCalibrationTimestamp.setCalibrationTimestamp(): try to use a null characteristic");
			return false;
		}
		// The local field is updated before the write, so it keeps the new value even when
		// writeToMachine() fails.
		calibrationTimestamp = timestamp;
		byte bytes[] = new byte[4];
		// Low byte first: 0x12345678 gives 0x78, 0x56, 0x34, 0x12, and any bits above the 32nd are
		// dropped.
		bytes[0] = (byte) (                    (calibrationTimestamp & 0x00FF));
		bytes[1] = (byte) ((calibrationTimestamp & 0x00FF00)>> 8 );
		bytes[2] = (byte) ((calibrationTimestamp & 0x00FF0000)>> 16);
		bytes[3] = (byte) ((calibrationTimestamp & 0xFF000000L)>> 24);
		m_gattCharacteristic.setValue(bytes);
		if (!writeToMachine())
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCalibrationTimestamp.setCalibrationTimestamp(): could not write characteristic");
			return false;			
		}
		return true;
		
	}

	/**
	 * Update values from raw bytebuffer
	 */
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCalibrationTimestamp.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] valueBuffer = getCharacteristicValues(m_gattCharacteristic);
		// Any length other than exactly four bytes keeps the previous timestamp and leaves the
		// read flag unset, so readFromMachine() waits until its timeout.
		if (valueBuffer == null || valueBuffer.length != 4) 
		{ 
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCalibrationTimestamp.updateValues() : Received a GATT characteristic with bad len"); 
			return;
		}
		calibrationTimestamp = get4BytesUnsigned(valueBuffer, 0);
		// Setting this flag ends the polling loop in readFromMachine(), which waits for it after
		// asking for a refresh.
		m_readResponseReceived = true;
	}
}
