package com.brirerex.ble.bst;

/**
 * Plain holder for one BST response. Which fields matter depends on the type constant. The byte
 * array reference is kept and returned as given, not copied.
 */
public class BSTResponse {

    //BST response types:
    //action request for the mobile app to read Launch's conn state
    public static final int BST_RESP_CONN_STATE = 0;

    //adk_recv_data(resp_type, buf, buf_len);
    //action request for the mobile app to get bytes from Launch, in a given length/buffer
    public static final int BST_RESP_BYTES_RECEIVED = 1;

    //adk_sent_buf(char *data, int size);
    //action request for the mobile app to send bytes to Launch, in a given length/buffer
    public static final int BST_RESP_BYTES_SENT = 2;

    //adk_sent_progress(int bytes_transmitted, int total_size);
    public static final int BST_RESP_BYTES_SENT_PROGRESS= 3;


    private int m_type;
    private int m_connState;
    private int m_version;
    private byte [] m_bytes;
    private int m_size;
    private boolean m_result;


    /**
     * size is stored separately from bytes, so it need not equal bytes.length.
     */
    public BSTResponse(int type, boolean result,
                       int connState, int version,
                       byte [] bytes, int size){

        m_type = type;
        m_result = result;

        m_connState = connState;
        m_version = version;
        m_bytes = bytes;
        m_size  = size;
    }

    public int getType(){
        return m_type;
    }

    public boolean getResult(){
        return m_result;
    }

    public int getConnState(){
        return m_connState;
    }

    public int getVersion(){
        return  m_version;
    }
    public byte [] getBytes(){
        return m_bytes;
    }
    public int getSize(){
        return m_size;
    }

}
