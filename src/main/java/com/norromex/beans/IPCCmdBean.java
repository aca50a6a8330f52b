/*
 * Mutable holder for one IPC command: a type code, a payload array, a separately stored length, a
 * stream IO type and an encryption flag. Nothing ties mDataLength to mData.length, and the array
 * is kept by reference.
 */
package com.norromex.beans;

public class IPCCmdBean {
    private int mCommandType;
    private int mDataLength;
    private int mStreamIOType;
    private byte[] mData;
    private boolean mEncrypt;

    public IPCCmdBean(int commandType, byte[] data, int dataLength, int streamIOType, boolean enc) {
        mCommandType = commandType;
        mDataLength = dataLength;
        mStreamIOType = streamIOType;
        mData = data;
        mEncrypt = enc;
    }

    public int getCommandType() {
        return mCommandType;
    }

    public byte[] getData() {
        return mData;
    }

    public int getDataLength() {
        return mDataLength;
    }

    public int getStreamIOType() {
        return mStreamIOType;
    }

    public boolean isEncrypt() { return mEncrypt; }

    public void setCommandType(int commandType) {
        mCommandType = commandType;
    }

    /**
     * Replacing the payload leaves mDataLength as it was, so call setDataLength too when the size
     * changes.
     */
    public void setData(byte[] data) {
        mData = data;
    }

    public void setDataLength(int dataLength) {
        mDataLength = dataLength;
    }

    public void setEncrypt(boolean enc) { mEncrypt = enc;}

    public void setStreamIOType(int streamIOType) {
        mStreamIOType = streamIOType;
    }
}
