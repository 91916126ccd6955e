/*
 * Mirrors a 12-byte characteristic that holds three maintenance times: rinse, filter change and
 * protective-cover change, each as a 4-byte slot. updateValues parses a read into the three fields
 * and sets m_readResponseReceived. Each public reset stores -1L in one field and then calls
 * writeToMachine. writeToMachine always re-sends all three fields together, so the other two go
 * out with whatever was last read or reset. A failed write is logged through Tracer and reported
 * as false.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "Maintenance times" characteristic values and interactions
 */
public class CharacMachineMaintenanceTimes extends AbstractCharacteristic
{
  /**
   * Each field owns one 4-byte slot of the buffer: rinse at offset 0, filter at 4 and protective
   * cover at 8. Only updateValues or the private setters change them.
   */
  private long lastTimeRinse;
  private long lastTimeFilterChanged;
  private long lastTimeProtectiveCoverChanged;

  public CharacMachineMaintenanceTimes(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ, false,true,true);
    lastTimeRinse = 0;
    lastTimeFilterChanged = 0;
    lastTimeProtectiveCoverChanged = 0;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public long getLastTimeRinse()
  {
    return lastTimeRinse;
  }

  public long getLastTimeFilterChanged()
  {
    return lastTimeFilterChanged;
  }

  public long getLastTimeProtectiveCoverChanged()
  {
    return lastTimeProtectiveCoverChanged;
  }


  //------------------------------------------------------------------------------------------------------------------------
  private boolean setLastTimeRinse(long lastTimeRinse)
  {
    // The field is assigned before the write and is not restored if writeToMachine fails, so the
    // getter can then return a value the machine never received.
    this.lastTimeRinse = lastTimeRinse;
    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimes.setLastTimeRinse(): could not write to machine");
      return false;
    }
    return true;
  }


  //------------------------------------------------------------------------------------------------------------------------
  private boolean setLastTimeFilterChanged(long lastTimeFilterChanged)
  {
    // Same order as setLastTimeRinse: store the new value first, then push the whole 12-byte
    // buffer, which includes the other two fields.
    this.lastTimeFilterChanged = lastTimeFilterChanged;
    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimes.setLastTimeFilterChanged(): could not write to machine");
      return false;
    }
    return true;
  }

  //------------------------------------------------------------------------------------------------------------------------
  private boolean setLastTimeProtectiveCoverChanged(long lastTimeProtectiveCoverChanged)
  {
    this.lastTimeProtectiveCoverChanged = lastTimeProtectiveCoverChanged;
    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimes.setLastTimeProtectiveCoverChanged(): could not write to machine");
      return false;
    }
    return true;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Reset is written as 0xFFFFFFFF on the machine side
  //------------------------------------------------------------------------------------------------------------------------
  public boolean resetLastTimeRinse()
  {
    // 0xFFFFFFFF is an int literal equal to -1, so the cast yields -1L and the field holds -1. Its
    // low four bytes, which are all that writeToMachine sends, are each 0xFF.
    return setLastTimeRinse((long) 0xFFFFFFFF);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public boolean resetLastTimeFilterChanged()
  {
    return setLastTimeFilterChanged((long) 0xFFFFFFFF);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public boolean resetLastTimeProtectiveCoverChanged()
  {
    return setLastTimeProtectiveCoverChanged((long) 0xFFFFFFFF);
  }

  //------------------------------------------------------------------------------------------------------------------------
  @Override
  protected boolean writeToMachine()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimers.writeToMachine(): try to use a null characteristic");
      return false;
    }

    // Build buffer
    byte[] charVals = new byte[12];
    // Each value is written little-endian in four bytes, and only its low 32 bits survive. For
    // example, 0x01020304 becomes 04 03 02 01, and -1L becomes FF FF FF FF. The byte cast keeps
    // just the 8 bits left at the bottom after each shift.
    long val = lastTimeRinse;
    charVals[0] = (byte) (val & 0xFF);
    charVals[1] = (byte) (val >> 8);
    charVals[2] = (byte) (val >> 16);
    charVals[3] = (byte) (val >> 24);
    val = lastTimeFilterChanged;
    charVals[4] = (byte) (val & 0xFF);
    charVals[5] = (byte) (val >> 8);
    charVals[6] = (byte) (val >> 16);
    charVals[7] = (byte) (val >> 24);
    val = lastTimeProtectiveCoverChanged;
    charVals[8] = (byte) (val & 0xFF);
    charVals[9] = (byte) (val >> 8);
    charVals[10] = (byte) (val >> 16);
    charVals[11] = (byte) (val >> 24);

    // The buffer has to be on the characteristic before delegating to super.writeToMachine, whose
    // result becomes this method's result.
    m_gattCharacteristic.setValue(charVals);
    return super.writeToMachine();
  }

  //------------------------------------------------------------------------------------------------------------------------
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimers.updateValues(): try to use a null characteristic");
      return;
    }

    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // A missing value, or any length other than exactly 12, is logged and leaves all three fields
    // and m_readResponseReceived untouched.
    if ((rxBuffer == null) || (rxBuffer.length != 12))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineMaintenanceTimes.updateValues() : Received a GATT characteristic with bad len");
    }
    else
    {
      // Offsets 0, 4 and 8 match the layout that writeToMachine builds, so a read after a write
      // maps back onto the same fields.
      lastTimeRinse = get4BytesUnsigned(rxBuffer, 0);
      lastTimeFilterChanged = get4BytesUnsigned(rxBuffer, 4);
      lastTimeProtectiveCoverChanged = get4BytesUnsigned(rxBuffer, 8);
      m_readResponseReceived = true;
    }
  }

}
