/*
 * Decodes the machine's read-only status characteristic, which arrives as 6 or 8 bytes, into eight
 * short registers of one byte each. The nested mask classes name the bit positions inside those
 * registers, and their getString helpers render a register as pipe-separated text. The boolean and
 * enum getters test single bits of periferalsState through getBitValueShort, and getFanLevel
 * derives a speed from the HMI LED bits. The registers stay at 0 until updateValues succeeds,
 * which also sets m_readResponseReceived.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Represents the "Machine status" characteristic values and interactions
 */
public class CharacMachineStatus extends AbstractCharacteristic
{
  
  /**
   * getFanDirection returns only BLOWING or VACCUM; no method here produces UNKNOWN.
   */
  public enum FanRotationDirection 
  {
    UNKNOWN,
    BLOWING, 
    VACCUM
  }
  
  public static class ErrorRegisterMask
  {
    public static final short NO_WATER                = (short)0x01;      
    public static final short TBD                     = (short)0x02;
    
    /**
     * Appends a label for each set bit, then strips the trailing pipe. For example, 0x03 gives "No
     * water|TBD" and 0 gives an empty string. Bits other than 0x01 and 0x02 are ignored.
     */
    public static String getString(short value)
    {
      String str = "";
      if ((value & NO_WATER) == NO_WATER)                   str+="No water|";
      if ((value & TBD) == TBD)                             str+="TBD|";
      if (str.length() > 0) str = str.substring(0, str.length() -1);
      return str;
    }
  }   
  
  public static class AlarmRegisterMask
  {
    public static final short TBD1                		 = (short)0x0001;  
    public static final short TBD2                     	 = (short)0x0002;
    
    /**
     * Uses the same scheme as ErrorRegisterMask.getString: 0x02 gives "TBD2", 0x03 gives
     * "TBD1|TBD2", and 0 gives an empty string.
     */
    public static String getString(short value)
    {
      String str = "";
      if ((value & TBD1) == TBD1)                   str+="TBD1|";
      if ((value & TBD2) == TBD2)                   str+="TBD2|";
      if (str.length() > 0) str = str.substring(0, str.length() -1);
      return str;
    }
  }
  
  
  public static class PeriferalStatesMask
  {
    public static final short BOILER_HEATING                        = (short)0x0001;
    public static final short PUMP_ON                               = (short)0x0002;  // Activation de la pompe
    public static final short FAN_TURNING                           = (short)0x0004;  // Activation du ventilateur
    public static final short STEAM_ON                              = (short)0x0008;  // Mise sous vapeur
    public static final short TOUCH_SENSOR_ON                       = (short)0x0010;  // Etat du Touch sensor: 0 Pas de contact, 1 : en contact
    public static final short FAN_MODE_VACCUM                       = (short)0x0020;  // 0 = blowing, 1 -> vaccum 
    public static final short SONG_ACTIVATED                        = (short)0x0040;  // Active la jouerie de melodie

    /**
     * Unlike the other decoders, every bit adds either an on label or an off label, so the result
     * always has seven entries. For example, 0x0009 gives "Boiler heating|Pump OFF|Fan
     * stopped|Steam ON|Touch sensor OFF|Blowing mode enabled|Sound stopped".
     */
    public static String getString(short periferalState)
    {
      String str = "";
      if ((periferalState & BOILER_HEATING) == BOILER_HEATING)                       str+="Boiler heating|";
      else                                                                           str+="Boiler stop|";
      if ((periferalState & PUMP_ON) == PUMP_ON)                                     str+="Pump ON|";
      else                                                                           str+="Pump OFF|";
      if ((periferalState & FAN_TURNING) == FAN_TURNING)                             str+="Fan turning|";
      else                                                                           str+="Fan stopped|";
      if ((periferalState & STEAM_ON) == STEAM_ON)                                   str+="Steam ON|";
      else                                                                           str+="Steam OFF|";
      if ((periferalState & TOUCH_SENSOR_ON) == TOUCH_SENSOR_ON)                     str+="Touch sensor ON|";
      else                                                                           str+="Touch sensor OFF|";
      if ((periferalState & FAN_MODE_VACCUM) == FAN_MODE_VACCUM)                     str+="Vaccum mode enabled|";
      else                                                                           str+="Blowing mode enabled|";
      if ((periferalState & SONG_ACTIVATED) == SONG_ACTIVATED)                       str+="Sound activated|";
      else                                                                           str+="Sound stopped|";
      if (str.length() > 0) str = str.substring(0, str.length() -1);

      return str;
    }
  }


  public static class StateMachine
  {
	/**
	 * These are plain values compared against machineStatus as a whole, not bit masks.
	 */
	public static final short INIT               = (short)0;  
	public static final short STANDBY            = (short)1;  
	public static final short PREHEAT            = (short)2;  
	public static final short READY              = (short)3;  
	    
    /**
     * Any value outside 0 to 3, including bytes of 0x80 and above after sign extension, returns
     * "Unknown".
     */
    public static String getString(short state)
    {
      switch (state) 
      {
      case INIT:		return "Init";
      case STANDBY:		return "Standby";
      case PREHEAT:		return "Preheat";
      case READY:		return "Ready";
      }
      return "Unknown";
    }
  }
  
  /**
   * Bit positions in hmiLedOn; getFanLevel reads the four fan-speed bits.
   */
  public static class HMILedsMask
  {
    public static final short LED_ON              = (short)0x0001;  
    public static final short LED_AUTO            = (short)0x0002;
    public static final short LED_PULSED          = (short)0x0004;
    public static final short LED_FAN_SPEED_1     = (short)0x0008;
    public static final short LED_FAN_SPEED_2     = (short)0x0010;
    public static final short LED_FAN_SPEED_3     = (short)0x0020;
    public static final short LED_FAN_SPEED_4     = (short)0x0040;
    public static final short LED_NO_WATER        = (short)0x0080;
  }    

  /**
   * Uses the same bit positions as HMILedsMask.
   */
  public static class HMIBlinkMask
  {
    public static final short LED_ON              = (short)0x0001;  
    public static final short LED_AUTO            = (short)0x0002;
    public static final short LED_PULSED          = (short)0x0004;
    public static final short LED_FAN_SPEED_1     = (short)0x0008;
    public static final short LED_FAN_SPEED_2     = (short)0x0010;
    public static final short LED_FAN_SPEED_3     = (short)0x0020;
    public static final short LED_FAN_SPEED_4     = (short)0x0040;
    public static final short LED_NO_WATER        = (short)0x0080;
  }    
     
  /**
   * Bits of buttonState, which only an 8-byte status read fills.
   */
  public static class ButtonStateMask
  {
    public static final short BUTTON_POWER                          = (short)0x0001;  
    public static final short BUTTON_AUTO                           = (short)0x0002;
    public static final short BUTTON_PULSE                          = (short)0x0004;
    public static final short BUTTON_FAN                            = (short)0x0008;
    public static final short STEAM_LEFT                            = (short)0x0010;
    public static final short STEAM_RIGHT                           = (short)0x0020;
    public static final short BUTTON_HANDLE_FAN                     = (short)0x0040;
  }
  
  public static class ConfigurationInfoRegisterMask
  {
    public static final short AUTO_STEAM_SIDE_FUNCTION_ACTIVE       = (short)0x0001;
    public static final short AUTO_STEAM_SIDE_LEFT_CONFIGURED       = (short)0x0002;  // configured left or right?
    public static final short MACHINE_IN_TEST_MODE       			= (short)0x0004;

    /**
     * The left/right bit is reported only when the function-active bit is set. So 0x0002 alone
     * gives "Auto steam side function inactive", while 0x0003 gives "Auto steam side function
     * active|Auto steam function configured for left". MACHINE_IN_TEST_MODE is not rendered.
     */
    public static String getString(short register)
    {
      String str="";

      if ((register & AUTO_STEAM_SIDE_FUNCTION_ACTIVE) == AUTO_STEAM_SIDE_FUNCTION_ACTIVE)
      {
        str+="Auto steam side function active|";
    	if ((register & AUTO_STEAM_SIDE_LEFT_CONFIGURED) == AUTO_STEAM_SIDE_LEFT_CONFIGURED)
    	{
  	      str+="Auto steam function configured for left|";  		  
    	}
    	else
    	{
  	      str+="Auto steam function configured for right|";  		  
    	}
      }
      else
      {
        str+="Auto steam side function inactive|";
      }
      
      if (str.length() > 0) str = str.substring(0, str.length() -1);
      return str;
      
    }
  }
  
  /**
   * Each register is one byte of the received payload widened to short, taken in field order from
   * offset 0 through 7.
   */
  private short errorRegister;
  private short alarmRegister;
  private short machineStatus;
  private short periferalsState;
  private short hmiLedOn;
  private short hmiLedBlink;
  /**
   * buttonState and configurationInfoRegister change only on an 8-byte read; a 6-byte read leaves
   * them at their previous values.
   */
  private short buttonState;
  private short configurationInfoRegister;

  //------------------------------------------------------------------------------------------------------------------------
  public CharacMachineStatus(GATTClient gattClient, String uuidServ, String uuidSubServ)
  {
    super(gattClient, uuidServ, uuidSubServ,false,true,false);
    errorRegister =0x0;
    alarmRegister =0x0;
    machineStatus =0x0;
    periferalsState =0x0;
    hmiLedOn =0x0;
    hmiLedBlink =0x0;
    buttonState =0x0;
    configurationInfoRegister =0x0;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public short getErrorRegister()
  {
    return errorRegister;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public short getAlarmRegister()
  {
    return alarmRegister;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public short getMachineStatus()
  {
    return machineStatus;
  }
  
  //------------------------------------------------------------------------------------------------------------------------
  public short getPeriferalsState()
  {
    return periferalsState;
  }
  
  //------------------------------------------------------------------------------------------------------------------------
  public short getConfigurationInfoRegister()
  {
    return configurationInfoRegister;
  }
  
  //------------------------------------------------------------------------------------------------------------------------
  public short getHmiLedOn()
  {
    return hmiLedOn;
  }
  
  public short getHmiLedBlink()
  {
    return hmiLedBlink;
  } 
  public short getButtonState()
  {
    return buttonState;
  } 
    
   
  //------------------------------------------------------------------------------------------------------------------------
  public boolean getSteamState()
  {
    // Reads the STEAM_ON bit (0x0008) of periferalsState through getBitValueShort.
    // getFanActivation and getSoundEnabled do the same with FAN_TURNING and SONG_ACTIVATED.
    return getBitValueShort(periferalsState, PeriferalStatesMask.STEAM_ON);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public boolean getFanActivation()
  {
    return getBitValueShort(periferalsState, PeriferalStatesMask.FAN_TURNING);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public FanRotationDirection getFanDirection()
  {
    // Direction comes from the FAN_MODE_VACCUM bit (0x0020) alone: set means VACCUM, otherwise
    // BLOWING, whether or not FAN_TURNING is set.
    if (getBitValueShort(periferalsState, PeriferalStatesMask.FAN_MODE_VACCUM))
      return FanRotationDirection.VACCUM;
    return FanRotationDirection.BLOWING;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public boolean getSoundEnabled()
  {
    return getBitValueShort(periferalsState, PeriferalStatesMask.SONG_ACTIVATED);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public int getFanLevel()
  {
	  // Checks from speed 4 downward, so the highest lit speed LED wins. For example, hmiLedOn
	  // 0x0018 (speeds 1 and 2) gives 2, and no speed bit gives 0.
	  if (getBitValueShort(hmiLedOn, HMILedsMask.LED_FAN_SPEED_4))
      {
        return 4;
      }
      else if (getBitValueShort(hmiLedOn, HMILedsMask.LED_FAN_SPEED_3))
      {
        return 3;
      }
      else if (getBitValueShort(hmiLedOn, HMILedsMask.LED_FAN_SPEED_2))
      {
        return 2;
      }
      else if (getBitValueShort(hmiLedOn, HMILedsMask.LED_FAN_SPEED_1))
      {
        return 1;
      }
      return 0;    
  }
  
  //------------------------------------------------------------------------------------------------------------------------
  protected void updateValues()
  {
    if (m_gattCharacteristic == null)
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacMachineStatus.updateValues(): try to use a null characteristic");
      return;
    }
    byte[] rxBuffer = getCharacteristicValues(m_gattCharacteristic);
    // An 8-byte payload fills all eight registers, and a 6-byte payload, handled in the nested
    // branch, fills only the first six. Any other length, or no value, is logged and changes
    // nothing.
    if ((rxBuffer == null) || (rxBuffer.length != 8))
    {
      if ((rxBuffer == null) || (rxBuffer.length != 6))
      {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "CharacMachineStatus.updateValues() : Received a GATT characteristic with bad len");
      }
      else
      {
        // The cast sign-extends, so a byte of 0x80 becomes -128 (0xFF80). Mask tests on bits up to
        // 0x0080 still give the same result.
        errorRegister = (short) rxBuffer[0];
        alarmRegister = (short) rxBuffer[1];
        machineStatus = (short) rxBuffer[2];
        periferalsState = (short) rxBuffer[3];
        hmiLedOn = (short) rxBuffer[4];
        hmiLedBlink = (short) rxBuffer[5];
        m_readResponseReceived = true;
      }
    }
    else
    {
      errorRegister = (short) rxBuffer[0];
      alarmRegister = (short) rxBuffer[1];
      machineStatus = (short) rxBuffer[2];
      periferalsState = (short) rxBuffer[3];
      hmiLedOn = (short) rxBuffer[4];
      hmiLedBlink = (short) rxBuffer[5];
      buttonState = (short) rxBuffer[6];
      configurationInfoRegister = (short) rxBuffer[7];
      m_readResponseReceived = true;
    }
  }
}
