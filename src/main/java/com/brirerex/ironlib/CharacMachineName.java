/*
 * Holds the machine's user-defined name as a fixed 16-byte, zero-padded characteristic.
 * setMachineName encodes and writes the name, and keeps it locally only after a successful write.
 * updateValues decodes a 16-byte read back into the same field and sets m_readResponseReceived.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Machine Name : user defined name
 */
public class CharacMachineName extends AbstractCharacteristic
{
  /**
   * Sets both the size of the write buffer and the exact read length that updateValues accepts.
   */
  private int maxNameLength = 16;
  private String machineName = "";
  
  public CharacMachineName(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ,false,true,true);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public String getMachineName()
  {
    return machineName;
  }
  
  //------------------------------------------------------------------------------------------------------------------------
  public boolean setMachineName(String machineName)
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineName.setMachineName(): try to use a null characteristic");
      return false;
    }

    byte[] charVals = new byte[maxNameLength];

    // Each char is narrowed to its low 8 bits, and names longer than 16 chars are cut to 16 on the
    // wire. A null name throws NullPointerException here at machineName.length().
    for (int i = 0; i < machineName.length() && i < maxNameLength; i++)
    {
      charVals[i] = (byte) machineName.charAt(i);
    }
    // Starts at the name's length, so it does nothing for names of 16 or more chars; a new byte
    // array is already zero-filled anyway.
    for (int i = machineName.length(); i < maxNameLength; i++)
      charVals[i] = 0;
    
    m_gattCharacteristic.setValue(charVals);

    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineName.setMachineName(): could not write characteristic");
      return false;
    }
    
    // Stores the full argument, not the truncated bytes that were sent. A 20-char name stays 20
    // chars here until the next updateValues replaces it with the 16 that the machine holds.
    this.machineName = machineName;
    return true;
  }

  //------------------------------------------------------------------------------------------------------------------------
  @Override
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineName.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // A missing value or a wrong length is logged, and the stored name is kept.
    if ((rxBuffer == null) || (rxBuffer.length != maxNameLength))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineName.updateValues() : Received a GATT characteristic with bad len");
    }
    else
    {
      String name = "";
      // The name ends at the first zero of the padding. Each byte is the low 8 bits of a char, as
      // setMachineName writes it, so 0xE9 reads back as U+00E9.
      for (int i=0; i<rxBuffer.length && rxBuffer[i] != 0;i++)
        name = name + (char)(rxBuffer[i] & 0xFF);
      machineName = name;
      m_readResponseReceived = true;
    }
  }

  
}
