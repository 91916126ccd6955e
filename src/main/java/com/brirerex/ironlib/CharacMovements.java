/*
 * Decodes a 20-byte motion characteristic into ten signed 16-bit readings: three accelerometer
 * axes, three gyroscope axes, yaw, pitch and roll orientation, and an approximate longitudinal
 * speed. The class has no write path. updateValues replaces all ten readings together when a read
 * of the correct length arrives and sets m_readResponseReceived. The getters return the decoded
 * values as they are.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "Movement" characteristic values and interactions
 */
public class CharacMovements extends AbstractCharacteristic
{
  /**
   * Raw readings as decoded by get2BytesSigned; this class applies no scaling or offset.
   */
  private short accelerometerX;
  private short accelerometerY;
  private short accelerometerZ;
  private short gyroscopeX;
  private short gyroscopeY;
  private short gyroscopeZ;
  /**
   * Orientation arrives in the same payload as the sensor axes rather than being computed here.
   */
  private short orientationYaw;
  private short orientationPitch;
  private short orientationRoll;
  private short speedLongitudinalApprox;

  //------------------------------------------------------------------------------------------------------------------------
  public CharacMovements(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    // All ten readings start at 0, which looks the same as a real zero reading until a successful
    // read sets m_readResponseReceived.
    super(gattClient, uuidServ, uuidSubServ,false,true,false);
    accelerometerX =0x0;
    accelerometerY =0x0;
    accelerometerZ =0x0;
    gyroscopeX =0x0;
    gyroscopeY =0x0;
    gyroscopeZ =0x0;
    orientationYaw =0x0;
    orientationPitch =0x0;
    orientationRoll =0x0;
    speedLongitudinalApprox =0x0;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getAccelerometerX()
  {
    return accelerometerX;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getAccelerometerY()
  {
    return accelerometerY;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getAccelerometerZ()
  {
    return accelerometerZ;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getGyroscopeX()
  {
    return gyroscopeX;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getGyroscopeY()
  {
    return gyroscopeY;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getGyroscopeZ()
  {
    return gyroscopeZ;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getOrientationYaw()
  {
    return orientationYaw;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getOrientationPitch()
  {
    return orientationPitch;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getOrientationRoll()
  {
    return orientationRoll;
  }
  //------------------------------------------------------------------------------------------------------------------------
  public short getSpeedLongitudinalApprox()
  {
    // The approximate speed is decoded like the other readings; nothing here integrates the
    // acceleration.
    return speedLongitudinalApprox;
  }
  //------------------------------------------------------------------------------------------------------------------------
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMovements.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // Exactly 20 bytes are required, two per reading. Any other length, or no value, is logged and
    // every reading keeps its previous value.
    if ((rxBuffer == null) || (rxBuffer.length != 20))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMovements.onNotificationReceived() : Received a GATT characteristic with bad len");
    }
    else
    {
      // Offsets advance by two in field order, from 0 through 18, and each pair is read as one
      // signed short, giving a range of -32768 to 32767.
      accelerometerX = get2BytesSigned(rxBuffer,0);
      accelerometerY = get2BytesSigned(rxBuffer,2);
      accelerometerZ = get2BytesSigned(rxBuffer,4);
      gyroscopeX = get2BytesSigned(rxBuffer,6);
      gyroscopeY = get2BytesSigned(rxBuffer,8);
      gyroscopeZ = get2BytesSigned(rxBuffer,10);
      orientationYaw = get2BytesSigned(rxBuffer,12);
      orientationPitch = get2BytesSigned(rxBuffer,14);
      orientationRoll = get2BytesSigned(rxBuffer,16);
      speedLongitudinalApprox = get2BytesSigned(rxBuffer,18);
      m_readResponseReceived = true;
    }
  }
}
