package com.brirerex.ble.bst;

/**
 * Receives the results of a ByteSequenceTransfer.
 */
public interface ByteSequenceTransferListener
{
    void handleBSTResponse(BSTResponse response);
}
