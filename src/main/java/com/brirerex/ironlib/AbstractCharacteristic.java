package com.brirerex.ironlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnNotificationListener;
import com.brirerex.ble.client.OnReadListener;
import com.brirerex.ble.client.OnWriteListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.UUID;

/**
 * Base for one GATT characteristic: the constructor resolves it through the client and registers
 * this object as the listener it asked for. The asynchronous read and write callbacks become
 * blocking calls that poll a flag.
 */
public abstract class AbstractCharacteristic implements OnNotificationListener, OnReadListener, OnWriteListener
{
	// Client
	protected GATTClient		m_client=null;

	// Parameters
	protected boolean 			m_useNotifications = false;
	protected boolean 			m_useReadListener = false;
	protected boolean 			m_useWriteListener = false;
	protected String			m_strServiceUUID = "";
	protected UUID				m_serviceUUID;
	protected String			m_strCharacteristicUUID = "";
	protected UUID				m_characteristicUUID;
	protected BluetoothGattCharacteristic m_gattCharacteristic = null;
	
	// Internal variables
	protected boolean			m_initialized = false;
	/**
	 * Only a subclass's updateValues() sets this, after a payload parses. readFromMachine() polls
	 * it, so a rejected payload makes the read time out.
	 */
	protected volatile boolean	m_readResponseReceived = false;
	/**
	 * Only onWriteCompleted() sets this, for a successful write on this exact characteristic.
	 * writeToMachine() polls it.
	 */
	protected volatile boolean	m_writeResponseReceived = false;
	protected long				m_lastReadUpdate = 0;
	protected long				m_lastWriteUpdate = 0;
	
	// Time out 
	public static int READ_TIMEOUT = 2000;
	public static int WRITE_TIMEOUT = 2000;

	/**
	 * Constructor
	 * @param client
	 * @param serviceUUID
	 * @param characteristicUUID
	 * @param enableNotifications
	 * @param enableReadListener
	 * @param enableWriteListener
	 */
	public AbstractCharacteristic(
			GATTClient client,
			String serviceUUID,
			String characteristicUUID,
			boolean enableNotifications, 
			boolean enableReadListener, 
			boolean enableWriteListener)
	{
		m_client = client;
		m_strServiceUUID = serviceUUID;
		m_strCharacteristicUUID = characteristicUUID;
		m_useNotifications = enableNotifications;
		m_useReadListener = enableReadListener;
		m_useWriteListener = enableWriteListener;
		// This runs inside the superclass constructor, before subclass field initializers.
		// initialize() must not rely on subclass state.
		initialize();
	}
	
	/**
	 * Characteristic initialization
	 */
	private void initialize()
	{
		// A malformed UUID string makes fromString throw, and the exception leaves the
		// constructor.
		m_serviceUUID = UUID.fromString(m_strServiceUUID);
		m_characteristicUUID = UUID.fromString(m_strCharacteristicUUID);
		// A null result is kept. The read and write paths refuse to run while it is null.
		m_gattCharacteristic = m_client.getCharacteristics(m_serviceUUID, m_characteristicUUID);
		boolean initSucc = true;
		// Only notification registration decides m_initialized. Read and write listener
		// registration results are not checked.
		if (m_useNotifications)
			initSucc &= m_client.registerNotificationListener(m_gattCharacteristic, m_useNotifications, this);
		if (m_useReadListener)
			m_client.registerReadListener(m_gattCharacteristic, null, this);
		if (m_useWriteListener)
			m_client.registerWriteListener(m_gattCharacteristic, null, this);
		if (!initSucc)
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.Initialize() : Error registering notification " + m_strCharacteristicUUID);
		m_initialized = initSucc;
	}

	abstract protected void updateValues();

	/**
	 * Get GATT characteristics value stored by Android BLE 
	 * @param characteristic
	 * @return
	 */
	protected byte[] getCharacteristicValues(BluetoothGattCharacteristic characteristic)
	{
		return characteristic.getValue();
	}
	
	/**
	 * Retrieve the last update datetime when characteristic values have been updated after read 
	 * @return timestap 
	 */
	public long getLastReadUpdate()
	{
		return m_lastReadUpdate;		
	}
	
	/**
	 * Retrieve the last update datetime when characteristic values have been updated after write
	 * @return timestamp 
	 */
	public long getLastWriteUpdate()
	{
		return m_lastWriteUpdate;
	}
	
	/**
	 * Read bytes in array
	 * @param bytes
	 * @param index
	 * @return
	 */
	protected short get2BytesSigned(byte bytes[], int index)
	{
		short val;
		try
		{
			// If fewer than 2 bytes remain from index, wrap() throws and 0 is returned. Example:
			// {0xFE, 0xFF} gives -2.
			ByteBuffer bb = ByteBuffer.wrap(bytes, index, 2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			val = bb.getShort();
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.get2BytesSigned():" + e.toString());
			val = 0;
		}
		return val;			
	}
	
	/**
	 * Little-endian with no bounds check, so an index past the end throws. The mask removes the
	 * sign extension of the shifted byte. Example: {0x34, 0x12} gives 4660.
	 */
	protected int get2BytesUnsigned(byte bytes[], int index)
	{
		int val;
		
		val = (bytes[index] & 0xFF);
		val |= ((bytes[index+1] << 8) & 0xFF00);
		
		return val;
	}
	
	/**
	 * Returns a long so values up to 4294967295 stay positive. The L on the last mask clears the
	 * sign bits from the shift by 24. Example: {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295.
	 */
	protected long get4BytesUnsigned(byte bytes[], int index)
	{
		long val;
		
		val = (bytes[index] & 0xFF);
		val |= ((bytes[index+1] << 8) & 0xFF00);
		val |= ((bytes[index+2] << 16) & 0xFF0000);
		val |= ((bytes[index+3] << 24) & 0xFF000000L);
		
		return val;
	}


	/**
	 * Ask to read the characteristic from the machine 
	 * @return
	 */
	public boolean readFromMachine()
	{
		try
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "TEST CON : readFromMachine() " + m_strCharacteristicUUID);		
			if (m_gattCharacteristic == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Trying to readFromMachine() a null characteristic. Please check your initialization results.");
				return false;
			}
			if (!m_useReadListener)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Trying to readFromMachine() a non readable characteristic");
				return false;
			}
			
			// Init variables
			m_readResponseReceived = false;
			
			// Ask refresh to manager
			m_client.refreshGATTCharacteristic(m_gattCharacteristic);
			// Blocks the caller for up to READ_TIMEOUT ms, checking every 100 ms. If the callback
			// that sets the flag runs on this same thread, only the timeout can end the loop.
			long t0 = Calendar.getInstance().getTime().getTime();
			
			try
			{
				// Block until timeout or server response
				while (!m_readResponseReceived && (Calendar.getInstance().getTime().getTime() - t0) < READ_TIMEOUT)
				{
					Thread.sleep(100);
				}
			}
			catch (Exception e)
			{
				// An interrupt ends the wait early, and the flag is returned as it stands then.
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "readFromMachine aborded. " + e.toString());				
			}
			if (m_readResponseReceived)
			{
				// Overwrites the stamp that onReadCompleted already set.
				m_lastReadUpdate = Calendar.getInstance().getTime().getTime();
			}
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "TEST CON : readFromMachine " + m_strCharacteristicUUID + " " + m_readResponseReceived);
			return m_readResponseReceived;
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.readFromMachine():" + e.toString());
			return false;
		}
	}
		
	/**
	 * Ask to write the characteristic to the server
	 * @return
	 */
	protected boolean writeToMachine()
	{
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "TEST CON : writeToMachine() " + m_strCharacteristicUUID);		
		if (m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Trying to writeToMachine() a null characteristic. Please check your initialization results.");
			return false;
		}
		if (!m_useWriteListener)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Trying to writeToMachine() a non writable characteristic");			
			return false;
		}

		// Init variables
		m_writeResponseReceived = false;		

		// Ask server update
		if (m_gattCharacteristic.getValue() != null)
		{ 
			// With a null value nothing is sent. The method still waits the full WRITE_TIMEOUT and
			// then returns false.
			m_client.saveGATTCharacteristic(m_gattCharacteristic);
		}
		
		// Wait for server response or timeout
		try
		{
			long t0 = Calendar.getInstance().getTime().getTime();
			while (!m_writeResponseReceived && (Calendar.getInstance().getTime().getTime() - t0) < (WRITE_TIMEOUT))
			{
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "writeToMachine aborded. " + e.toString());
		}
		if (m_writeResponseReceived)
		{
			m_lastWriteUpdate = Calendar.getInstance().getTime().getTime();
		}
		
		return m_writeResponseReceived;
	}
	
	public boolean isInitialized()
	{
		return m_initialized;
	}

	/**
	 * Read response callback
	 * Retrieve characteristic from Android BLE system and update local characteristic fields & flags
	 */
	@Override
	public void onReadCompleted(
			BluetoothGattCharacteristic gattCharacteristic, 
			BluetoothGattDescriptor gattDescriptor, 
			int status) 
	{
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "TEST CON : ReadComplete()");		
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "GATT read failed with status : " + status);		
			return;
		}
		// Compared by identity, so the callback must pass the same object that getCharacteristics
		// returned.
		if (gattCharacteristic == m_gattCharacteristic)
		{
			// Set before parsing, so the stamp moves even if updateValues() rejects the payload.
			m_lastReadUpdate = Calendar.getInstance().getTime().getTime();
			updateValues();
		}
		else 
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.onReadCompleted() : Received a bad GATT characteristic"); 
		}			
	}

	/**
	 * Write response callback
	 * Flags the write as acknowledged when the expected characteristic is received
	 */
	@Override
	public void onWriteCompleted(
			BluetoothGattCharacteristic gattCharacteristic, 
			BluetoothGattDescriptor gattDescriptor, 
			int status)
	{
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "TEST CON : WriteComplete()");		
		if (status != BluetoothGatt.GATT_SUCCESS)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.onWriteCompleted(): GATT write failed"); 
			return;
		}
		// Identity check, as in onReadCompleted. An error status or a different object leaves the
		// flag false, and the write times out.
		if (gattCharacteristic == m_gattCharacteristic)
		{
			m_writeResponseReceived = true;
		}
		else 
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.onReadCompleted() : Received a bad GATT characteristic");			
		}			
	}

	/**
	 * Notification callback
	 * Retrieve characteristic from Android BLE system and update local characteristic fields
	 */
	@Override
	public void onNotificationReceived(BluetoothGattCharacteristic characteristic) 
	{
		// Retrieve characteristic values from GATT and update local values
		if (characteristic == m_gattCharacteristic)
		{
			updateValues();
		}
		else 
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristic.onNotificationReceived() : Received a bad GATT characteristic"); 
		}			
	}
	
	/**
	 * Util to extract boolean value from a mask of bits
	 * @param val
	 * @param mask
	 * @return
	 */
	protected static boolean getBitValueInt(int val, int mask)
	{
		// True only when every bit of mask is set. Example: val 6 with mask 2 gives true, with
		// mask 3 gives false. Mask 0 always gives true.
		return ((val & mask) == mask);
	}

	/**
	 * Util to extract boolean value from a mask of bits
	 * @param val
	 * @param mask
	 * @return
	 */	
	protected static boolean getBitValueLong(long val, long mask)
	{
		return ((val & mask) == mask);
	}

	/**
	 * Util to extract boolean value from a mask of bits
	 * @param val
	 * @param mask
	 * @return
	 */	
	protected static boolean getBitValueShort(short val, short mask)
	{
		return ((val & mask) == mask);
	}
	
	/**
	 * Util to set boolean value from a mask of bits
	 * @param val
	 * @param mask
	 * @param value
	 * @return
	 */	
	protected static short setBitValueShort(short val, short mask, boolean value)
	{
		// Adding or subtracting works as set or clear only when the mask's bits are all clear or
		// all set. A partly set multi-bit mask is returned unchanged. Example: val 0, mask 4, true
		// gives 4.
		if ((val & mask) == 0 && value) return (short)(val + mask); 
		if ((val & mask) == mask && !value) return (short)(val - mask); 
		return val;
	}
}
