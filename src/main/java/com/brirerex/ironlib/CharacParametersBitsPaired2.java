/*
 * Wraps a second one-byte parameter-bits characteristic with the same write and read paths as the
 * first. setParametersBitsPaired2 sends one byte through writeToMachine. updateValues stores a
 * one-byte read in parametersBits2. Both paths stop with a logged error while m_gattCharacteristic
 * is null.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

public class CharacParametersBitsPaired2 extends AbstractCharacteristic
{
    /**
     * Holds 0 until a read of exactly one byte arrives.
     */
    private short parametersBits2 = 0;

    public CharacParametersBitsPaired2(GATTClient bleClient, String strService, String strCharacteristic)
    {
        super(bleClient, strService, strCharacteristic, false, false, true);
    }

    /**
     * Set parameters bits2 (writing on GATT Characteristic)
     * @param newParametersBits2 value of new parameters bits2
     * @return true if paramters bits were set
     */
    public boolean setParametersBitsPaired2(short newParametersBits2)
    {
        if(m_gattCharacteristic == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired2.setParametersBitsPaired2(): try to use a null characteristic");
            return false;
        }

        //Only a single unsigned byte can be written
        if(newParametersBits2 > 0xff)
        {
            return false;
        }

        byte[] byValue = new byte[1];
        // Only the low eight bits are sent, e.g. CALIBRATE_ACCELEROMETERS becomes the byte 0x01.
        byValue[0] = (byte) (newParametersBits2 & 0xff);
        m_gattCharacteristic.setValue(byValue);

        boolean bWriteOK = writeToMachine();
        if(!bWriteOK)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired2.setParametersBitsPaired(): could not write to machine");
            return false;
        }

        return true;
    }

    @Override
    protected void updateValues()
    {
        if(m_gattCharacteristic == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsPaired2.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] byValues = getCharacteristicValues(m_gattCharacteristic);
        // A missing or wrongly sized value is only logged, so m_readResponseReceived stays as it
        // was.
        if(byValues == null || byValues.length != 1)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacParametersBitsConnected2.updateValues() : Received a GATT characteristic with bad len");
        }
        else
        {
            // The cast sign-extends bytes of 0x80 and above into negative shorts.
            this.parametersBits2 = (short) byValues[0];
            m_readResponseReceived = true;
        }
    }

    public class ParameterBitsPairedMask2
    {
        public static final short CALIBRATE_ACCELEROMETERS = 0x01;
    }
}
