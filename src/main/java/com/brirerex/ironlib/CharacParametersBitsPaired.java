/*
 * Wraps a one-byte GATT characteristic of parameter bits. setParametersBitsPaired packs a short
 * into one byte on m_gattCharacteristic and sends it with writeToMachine. The overridden
 * updateValues reads the byte back into parametersBits, which getParametersBitsPaired returns.
 * Both paths log an error and stop while m_gattCharacteristic is null. ParameterBitsPairedMask
 * names the single-bit flags of that byte.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

public class CharacParametersBitsPaired extends AbstractCharacteristic
{
    /**
     * Cached value from the machine; stays 0 until a read of exactly one byte succeeds.
     */
    private short parametersBits = 0;

    public CharacParametersBitsPaired(GATTClient bleClient, String strService, String strCharacteristic)
    {
        super(bleClient, strService, strCharacteristic, false, false, true);
    }

    /**
     * Get parameters bits
     * @return short
     */
    public short getParametersBitsPaired()
    {
        return parametersBits;
    }

    /**
     * Set parameters bits (writing on GATT Characteristic)
     * @param newParametersBits value of new parameters bits
     * @return true if paramters bits were set
     */
    public boolean setParametersBitsPaired(short newParametersBits)
    {
        if(m_gattCharacteristic == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired.setParametersBitsPaired(): try to use a null characteristic");
            return false;
        }

        //Only a single unsigned byte can be written
        if(newParametersBits > 0xff)
        {
            return false;
        }

        byte[] byValue = new byte[1];
        // Masking keeps the low byte, so 0x28 (AUTO_STEAM_SIDE_ENABLE | AUTO_STEAM_ACTIVE_RIGHT)
        // goes out as the byte 0x28.
        byValue[0] = (byte) (newParametersBits & 0xff);
        m_gattCharacteristic.setValue(byValue);

        // The cached parametersBits is not changed by a write; it only follows the next successful
        // read.
        boolean bWriteOK = writeToMachine();
        if(!bWriteOK)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired.setParametersBitsPaired(): could not write to machine");
            return false;
        }

        return true;
    }

    @Override
    protected void updateValues()
    {
        if(m_gattCharacteristic == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] byValues = getCharacteristicValues(m_gattCharacteristic);
        // No data, or any length other than one, is logged and leaves both the cached value and
        // m_readResponseReceived untouched.
        if(byValues == null || byValues.length != 1)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsConnected.updateValues() : Received a GATT characteristic with bad len");
        }
        else
        {
            // The cast sign-extends, so the byte 0x80 is stored as -128, which still gives 0x80
            // when masked with ACTIVATE_DFU.
            this.parametersBits = (short) byValues[0];
            m_readResponseReceived = true;
        }
    }

    /**
     * Each flag is a distinct bit of the one byte: combine flags with OR and test them with AND.
     */
    public class ParameterBitsPairedMask
    {
        public static final short ENABLE_SOUNDS = 0x01;
        public static final short DISABLE_SOUNDS = 0x02;
        public static final short SET_TEST_MACHINE_IN_TEST_MODE = 0x04;
        public static final short AUTO_STEAM_ACTIVE_RIGHT = 0x08;
        public static final short AUTO_STEAM_ACTIVE_LEFT = 0x10;
        public static final short AUTO_STEAM_SIDE_ENABLE = 0x20;
        public static final short AUTO_STEAM_SIDE_DISABLE = 0x40;
        public static final short ACTIVATE_DFU = 0x80;
    }
}
