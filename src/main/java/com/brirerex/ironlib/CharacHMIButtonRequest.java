/*
 * Sends button presses to the device as a single bitmask byte. Each method builds that byte from
 * the mask constants with setBitValueShort() and then blocks in writeToMachine() until the write
 * is acknowledged or times out. Reading is not enabled for this characteristic, and updateValues()
 * only logs.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

public class CharacHMIButtonRequest extends AbstractCharacteristic
{
	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 */
	public CharacHMIButtonRequest(GATTClient client, String serviceUUID, String characteristicUUID)
	{
		// Only the write listener is registered, so readFromMachine() returns false for this
		// characteristic.
		super(client, serviceUUID, characteristicUUID, false, false, true);
	}
	
	/**
	 * Seven single-bit masks, all within the low byte, so casting the combined value to a byte
	 * loses nothing.
	 */
	public class ButtonRequestMask
	{
		/**
		 * Bit masks of the button request byte
		 */
		public static final short BUTTON_ON = 1;
		public static final short BUTTON_AUTO = 2;
		public static final short BUTTON_PULSE = 4;
		public static final short BUTTON_FAN = 8;
		public static final short STEAM_OFF = 16;
		public static final short STEAM_ON = 32;
		public static final short BUTTON_HANDLE_FAN = 64;
	}
	
	/**
	 * Update values to iron
	 */
	public boolean setValues(boolean on, boolean auto, boolean pulse, boolean fan, boolean steamOff, boolean steamOn, boolean handleFan)
	{
		try
		{
			if (m_gattCharacteristic == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setValues(): try to use a null characteristic");
				return false;
			}
			
			// Note : only 1 byte !
			short val = 0;
			// Starting from zero, each call adds its mask when the flag is true: on and fan alone
			// give 1 + 8 = 9.
			val = setBitValueShort(val, ButtonRequestMask.BUTTON_ON, on);
			val = setBitValueShort(val, ButtonRequestMask.BUTTON_AUTO, auto);
			val = setBitValueShort(val, ButtonRequestMask.BUTTON_PULSE, pulse);
			val = setBitValueShort(val, ButtonRequestMask.BUTTON_FAN, fan);
			val = setBitValueShort(val, ButtonRequestMask.STEAM_OFF, steamOff);
			val = setBitValueShort(val, ButtonRequestMask.STEAM_ON, steamOn);
			val = setBitValueShort(val, ButtonRequestMask.BUTTON_HANDLE_FAN, handleFan);

			// The payload is a single byte, and the cast keeps only the low eight bits of the
			// short.
			byte bytes[] = new byte[1];
			bytes[0] = (byte) val;
			m_gattCharacteristic.setValue(bytes);
			
			// writeToMachine() polls until the write callback arrives or WRITE_TIMEOUT passes, so
			// this call blocks the calling thread.
			if (!writeToMachine())
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setValues(): could not write characteristic");
				return false;			
			}
			
			return true;
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setValues(): " + e.toString());
			return false;						
		}
	}

	/**
	 * Set steam
	 */
	public void setSteamState(boolean turnON)
	{
		try
		{
			if (m_gattCharacteristic == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setSteamState(): try to use a null characteristic");
				return;
			}
			
			// Note : only 1 byte !
			short val = 0;
			// Exactly one steam bit ends up set: 32 to turn steam on, 16 to turn it off.
			val = setBitValueShort(val, ButtonRequestMask.STEAM_ON, turnON);
			val = setBitValueShort(val, ButtonRequestMask.STEAM_OFF, !turnON);
			
			byte bytes[] = new byte[1];
			bytes[0] = (byte) val;
			m_gattCharacteristic.setValue(bytes);
			
			if (!writeToMachine())
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setSteamState(): could not write characteristic");
				return;			
			}
			
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setSteamState(): " + e.toString());
		}
	}

	
	/**
	 * Increment fan level : press then release the fan button
	 */
	public void setIncrementFanLevel()
	{
		// A null characteristic throws in setValue below and ends in the catch, which only logs
		// it.
		try
		{
			// Note : only 1 byte !
			short fanOn = setBitValueShort((short)0, ButtonRequestMask.BUTTON_FAN, true);
			
			// Fan on
			byte bytes[] = new byte[1];
			// The first write presses the fan button with the value 8.
			bytes[0] = (byte) fanOn;
			m_gattCharacteristic.setValue(bytes);
			boolean suc = writeToMachine();
			
			// Fan off : force 0 to be sure button is removed
			short fanOff = setBitValueShort(fanOn, ButtonRequestMask.BUTTON_FAN, false);
			// Clearing the fan bit from 8 leaves 0, so the second write releases every button.
			byte offBytes[] = new byte[1];
			offBytes[0] = (byte) fanOff;
			m_gattCharacteristic.setValue(offBytes);
			
			// The non-short-circuit & makes the release write run even when the press failed, and
			// the failure is logged if either write failed.
			if (!(suc & writeToMachine()))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setIncrementFanLevel(): could not write characteristic");
				return;			
			}
			
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.setIncrementFanLevel(): " + e.toString());
		}
	}

	
	/**
	 * Update values from raw bytebuffer
	 */
	@Override
	protected void updateValues()
	{
		// Values are never decoded from the device for this characteristic; a call only logs an
		// error.
		Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacHMIButtonRequest.updateValues(): updating not allowed");
	}
	
}
