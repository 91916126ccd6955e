package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Read-only block of device counters, decoded little-endian.
 */
public class CharacCounters extends AbstractCharacteristic
{
	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 */
	public CharacCounters(GATTClient client, String serviceUUID, String characteristicUUID)
	{
		super(client, serviceUUID, characteristicUUID, false, true, false);
	}
	
	/**
	 * Known fields
	 */
	private int		totalMachinePumpTimeMinutes = 0;			// 0 – 65535 : total pump time (expressed in minutes)
	private int		machineMlConsumedAfterDescalling = 0;		// 0 – 65535 : water consumed since descaling (expressed in millilitre ml)
	private long	steamStartFromLeftButton = 0;				// 0 – 4294967295 : how many times the user start the steam from the left button
	private long	steamStartFromRightButton = 0;				// 0 – 4294967295 : how many times the user start the steam from the right button
	private int		fanStartSpeed1 = 0;							// 0 – 65535 : how many times the fan started with speed 1
	private int		fanStartSpeed2 = 0;							// 0 – 65535 : how many times the fan started with speed 2
	private int		fanStartSpeed3 = 0;							// 0 – 65535 : how many times the fan started with speed 3
	private int		fanStartSpeed4 = 0;							// 0 – 65535 : how many times the fan started with speed 4
	private int		fanStartsBlowingMode = 0;					// 0 – 65535 : how many times the fan started in blowing mode
	
	/**
	 * Update values from raw bytebuffer
	 */
	@Override
	protected void updateValues() 
	{
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCounters.updateValues(): try to use a null characteristic");
			return;
		}
		byte[] valueBuffer = getCharacteristicValues(m_gattCharacteristic);
		// 22 bytes = 2 + 2 + 4 + 4 + 5 × 2 for the fields below. Any other length leaves every
		// counter unchanged.
		if (valueBuffer == null || valueBuffer.length != 22) 
		{ 
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCounters.updateValues() : Received a GATT characteristic with bad len"); 
			return;
		}

		// Byte offsets: pump 0, millilitres 2, left steam 4, right steam 8, fan speeds 12, 14, 16,
		// 18, blowing 20.
		int index = 0;
		totalMachinePumpTimeMinutes = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		machineMlConsumedAfterDescalling = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		steamStartFromLeftButton = get4BytesUnsigned(valueBuffer, index);
		// Two more increments after each 4-byte field, so the index moves by 4.
		index++; index++;
		index++; index++;
		steamStartFromRightButton = get4BytesUnsigned(valueBuffer, index);
		index++; index++;
		index++; index++;
		fanStartSpeed1 = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		fanStartSpeed2 = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		fanStartSpeed3 = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		fanStartSpeed4 = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		fanStartsBlowingMode = get2BytesUnsigned(valueBuffer, index);
		index++; index++;
		
		// Set only after the whole payload is decoded. This is the flag readFromMachine() waits
		// on.
		m_readResponseReceived = true;
	}

	/**
	 * Binding getters & setters
	 * @return
	 */
	public int getTotalMachinePumpTimeMinutes()
	{
		return totalMachinePumpTimeMinutes;
	}

	public int getMachineMlConsumedAfterDescalling()
	{
		return machineMlConsumedAfterDescalling;
	}

	public long getSteamStartFromLeftButton()
	{
		return steamStartFromLeftButton;
	}

	public long getSteamStartFromRightButton() 
	{
		return steamStartFromRightButton;
	}

	public int getFanStartSpeed1() 
	{
		return fanStartSpeed1;
	}

	public int getFanStartSpeed2() 
	{
		return fanStartSpeed2;
	}

	public int getFanStartSpeed3() 
	{
		return fanStartSpeed3;
	}

	public int getFanStartSpeed4()
	{
		return fanStartSpeed4;
	}

	public int getFanStartsBlowingMode() 
	{
		return fanStartsBlowingMode;
	}
	
}
