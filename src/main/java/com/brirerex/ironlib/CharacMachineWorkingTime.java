/*
 * Decodes a read-only 20-byte usage characteristic into five counters held as longs, each read
 * with get4BytesUnsigned. updateValues is the only place the counters change. Each counter starts
 * at 0, and all five are replaced together only when a read of the right length arrives, which
 * also sets m_readResponseReceived.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "Machine working time" characteristic values and interactions
 */
public class CharacMachineWorkingTime extends AbstractCharacteristic
{
    /**
     * Each field takes one 4-byte slot: working time at offset 0, then the continuous, horizontal,
     * vertical and auto-button counts at offsets 4, 8, 12 and 16.
     */
    private long machineWorkingTime;			// Time the machine was power on
    private long steamStartInContinuousMode;   // Number of steam start in continuous mode
    private long horizontalSteamStarts;		   // Number of horizontal steam starts
    private long verticalSteamStarts;		   // Number of vertical steam starts
    private long steamStartWithButtonInAutoMode;  // Number of start using front button steam in mode AUTO

  public CharacMachineWorkingTime(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ,false,true,false);
    machineWorkingTime = 0;
    steamStartInContinuousMode = 0;
    horizontalSteamStarts = 0;
    verticalSteamStarts = 0;
    steamStartWithButtonInAutoMode = 0;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public long getMachineWorkingTime()
  {
    return machineWorkingTime;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public long getSteamStartInContinuousMode()
  {
    return steamStartInContinuousMode;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public long getHorizontalSteamStarts()
  {
    return horizontalSteamStarts;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public long getVerticalSteamStarts()
  {
    return verticalSteamStarts;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public long getSteamStartWithButtonInAutoMode()
  {
    return steamStartWithButtonInAutoMode;
  }
  //------------------------------------------------------------------------------------------------------------------------
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineWorkingTime.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // A payload of any other length, or none, is logged and all five counters keep their previous
    // values; there is no partial update.
    if ((rxBuffer == null) || (rxBuffer.length != 20))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineWorkingTime.updateValues() : Received a GATT characteristic with bad len");
    }
    else
    {
      // Offsets step by four in field declaration order, so five fields consume the 20-byte buffer
      // exactly.
      machineWorkingTime = get4BytesUnsigned(rxBuffer, 0);
      steamStartInContinuousMode = get4BytesUnsigned(rxBuffer, 4);
      horizontalSteamStarts = get4BytesUnsigned(rxBuffer, 8);
      verticalSteamStarts = get4BytesUnsigned(rxBuffer, 12);
      steamStartWithButtonInAutoMode = get4BytesUnsigned(rxBuffer, 16);
      m_readResponseReceived = true;
    }
  }
}
