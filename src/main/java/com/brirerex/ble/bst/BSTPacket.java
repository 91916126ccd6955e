package com.brirerex.ble.bst;

/**
 * Represents a BSTPacket in Launch 600. As transmitting & receiving to/from Launch device is performed by packets of constant 20 bytes,
 * variable length stream of data requires addition of specific trailer/headers.
 *
 * This is performed by BSTPacket manager used in [GATT characteristic] business logic
 */
public class BSTPacket {

    //Command packet = 20 bytes(header + payload) transmitted by Application to Launch
    public static final int PACKET_SIZE = 20;

    // Loading data from mobile app (PC) to LCE (link control engine)
    //1st packet to indicate start of data loading.
    public static final int CMD_PAYLOAD_SIZE = 19;
    public static final byte TYPE_CMD_INIT = 0x01;
    //After the 1st, any next packet until the last one.
    public static final byte TYPE_CMD_NEXT = 0x02;
    //After the 1st, any next packet until the last one.
    public static final byte TYPE_CMD_GET = 0x04;
    // Any time after the 1st packet.
    // data packet indicating a problem on the original command sent by mobile app.
    // 1 byte data contain error code.
    public static final byte TYPE_CMD_ERR = 0x0F;

    //Command packets type definition for data response from LCE back to application
    public static final byte TYPE_RSP_PARAM = 0x11;
    public static final byte TYPE_RSP_INFO = 0x12;
    public static final byte TYPE_RSP_NONE = 0x13;

    //Response (=data from Launch to app) packet format < MTU size based
    public static final int RCV_PAYLOAD_SIZE = 18;
    public static final int SND_PAYLOAD_SIZE = 18;
    public static final byte TYPE_DSS_NEXT = 0x01;
    public static final byte TYPE_DSS_GET = 0x02;
    public static final byte TYPE_DSS_ERR = 0x0F;

    //c0
    //End of data stream. nothing to send back to LCE.
    // received from LCE as a response to a command.
    //No payload.
    public static final byte END_SN = 0x01;

    // c1
    //the command is directly interpreted by LCE.
    //the next packet of stream (LCE to mobile app) contain the response.
    //No payload.
    public static final byte ALT_FLAG = 0x02;

    //c2
    // the meaning of byte0 c1 bit is changed.
    //In fact its meaning is an end of stream indication like end_sn ;(.
    //1 byte data. data meaning  ="enum StreamStatusCode".
    public static final byte PAD_FLAG = 0x04;

    public static final byte TYPE_UNDEF = (byte)0xFF;

    //Max number of "get_snis" of stream due to the cache size limitation.
    public static final int MAX_GET_SNIS = 9;


    /**
     * Always builds a PACKET_SIZE array, or returns null for an unknown type or bad params. INIT
     * and NEXT carry only the type byte, ignore params and leave bytes 1..19 zero.
     */
    public static byte [] buildCMDPacket(byte cmdType, byte [] params){
        byte [] packet = new byte[PACKET_SIZE];

        if(cmdType == TYPE_CMD_INIT || cmdType == TYPE_CMD_NEXT) {
            packet[0] = cmdType;
        }
        else if( cmdType == TYPE_CMD_GET){
            // GET copies up to 18 param bytes starting at offset 1, and the unused tail stays
            // zero. For example, params {0x05,0x06} gives 04 05 06 followed by 17 zero bytes. A
            // null or longer array gives null.
            packet[0] = cmdType;
            if(params == null || params.length > 18){
                return null;
            }

            System.arraycopy(params, 0, packet, 1, params.length);

        }
        else if(cmdType == TYPE_CMD_ERR){
            // ERR needs exactly one param byte, the error code, stored at offset 1.
            packet[0] = cmdType;
            if(params == null || params.length != 1 ){
                return null;
            }
            packet[1] = (byte)(params[0] & 0xFF);
        }
        else{
            return null;
        }

        return packet;
    }
}
