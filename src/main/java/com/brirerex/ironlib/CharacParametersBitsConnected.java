/*
 * Sends one-byte command flags to the machine and reads the same byte back. Callers combine
 * ParameterBitsConnectedMask values with bitwise OR and pass them to setParametersBitsConnected,
 * which checks the range and writes a single byte. updateValues is the only path that changes the
 * cached value, so the getter shows the last read, not the last write.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "Parameter bits" characteristic values and interactions
 */
public class CharacParametersBitsConnected extends AbstractCharacteristic
{
  /**
   * Flags are combined with bitwise OR; for example, RESET_DESCALING_CONSUMPTION |
   * DISCONNECTION_REQUEST is 0x09. Bits 0x10, 0x20 and 0x80 have no name here.
   */
  public class ParameterBitsConnectedMask 
  {
    public static final short RESET_DESCALING_CONSUMPTION        		 			= (short)0x01;
    public static final short FORCE_LEDS_BLINK_ENABLE                   			= (short)0x02;
    public static final short FORCE_LEDS_BLINK_DISABLE                   			= (short)0x04;
    public static final short DISCONNECTION_REQUEST                  	 			= (short)0x08;
    public static final short ACTIVATION_DONE_ACTIVATE_MACHINE         				= (short)0x40;
  }
  
  private short parametersBitsConnected;

  public CharacParametersBitsConnected(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ,false,false,true);
    parametersBitsConnected = 0;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public short getParametersBitsConnected()
  {
    return parametersBitsConnected;
  }
  
  
  //------------------------------------------------------------------------------------------------------------------------
  public boolean setParametersBitsConnected(short parametersBitsConnected)
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacParametersBitsConnected.setParametersBitsConnected(): try to use a null characteristic");
      return false;
    }
    
    // Values above 0xFF are refused without a log entry. Negative shorts pass this check and their
    // low byte is sent, so -1 goes out as 0xFF.
    if (parametersBitsConnected > 0xFF)
    	return false;

    byte[] charVals = new byte[1];
    charVals[0] = (byte) (parametersBitsConnected & 0xFF);
    m_gattCharacteristic.setValue(charVals);

    if (!writeToMachine())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacParametersBitsConnected.setParametersBitsConnected(): could not write to machine");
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
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsConnected.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // Anything other than exactly one byte is logged, and the cached flags are kept.
    if ((rxBuffer == null) || (rxBuffer.length != 1))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacParametersBitsConnected.updateValues() : Received a GATT characteristic with bad len");
    }
    else
    {
      // The cast sign-extends, so a byte with 0x80 set is cached as a negative short.
      parametersBitsConnected = (short)rxBuffer[0];
      m_readResponseReceived = true;
    }
  }
  
}
