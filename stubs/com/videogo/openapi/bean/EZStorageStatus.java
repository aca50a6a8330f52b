// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the state of
// one storage card of a device.
package com.videogo.openapi.bean;

public class EZStorageStatus {
    private final int mStatus;
    private final int mFormatRate;

    public EZStorageStatus(int status, int formatRate) {
        mStatus = status;
        mFormatRate = formatRate;
    }

    /** The card state; 3 while formatting, 4 without a card. */
    public int getStatus() {
        return mStatus;
    }

    /** Formatting progress in percent. */
    public int getFormatRate() {
        return mFormatRate;
    }
}
