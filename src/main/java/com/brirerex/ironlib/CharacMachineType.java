/*
 * Reads and writes a one-byte machine type code. setMachineType only sends the byte; the cached
 * machineType changes solely through updateValues, which also sets m_readResponseReceived.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "machine type" characteristic values and interactions
 */
public class CharacMachineType extends AbstractCharacteristic
{
  private short machineType;
  
  /**
   * Code values for the type byte; 0 is also the cached value before any read.
   */
  public class MachineTypeEnum
  {
    public static final short TYPE_UNDEFINED         = 0;
    public static final short TYPE_A                 = 1;
    public static final short TYPE_B                 = 2;
    public static final short TYPE_C                 = 3;
    
  }


  public CharacMachineType(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ,false,true,true);
    machineType = 0;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public int getMachineType()
  {
    // Returns the cached short widened to int; it reflects the last successful read, not the last
    // write.
    return machineType;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public boolean setMachineType(short machineType)
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineType.setMachineType(): try to use a null characteristic");
      return false;
    }

    byte[] charVals = new byte[1];
    // Only the low byte is sent, so 0x0102 goes out as 0x02.
    charVals[0] = ((byte)(machineType & 0xFF));
    m_gattCharacteristic.setValue(charVals);

    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineType.setMachineType(): could not write to machine");
      return false;
    }
    return true;
  }

  //------------------------------------------------------------------------------------------------------------------------
  @Override
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineType.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // Anything other than exactly one byte is logged, and the cached type is kept.
    if ((rxBuffer == null) || (rxBuffer.length != 1))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineType.updateValues() : Received a GATT characteristic with bad len");
    }
    else
    {
      // The cast sign-extends, so bytes 0x80 to 0xFF come out negative; for example, 0xFF becomes
      // -1.
      machineType = (short)rxBuffer[0];
      m_readResponseReceived = true;
    }
  }
}
