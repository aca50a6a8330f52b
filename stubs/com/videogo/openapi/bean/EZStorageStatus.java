// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the state of
// one storage card of a device.
package com.videogo.openapi.bean;

public class EZStorageStatus {
    private int mStatus;
    private int mFormatRate;

    /** The card state; 3 while formatting. */
    public int getStatus() {
        return mStatus;
    }

    /** Formatting progress in percent. */
    public int getFormatRate() {
        return mFormatRate;
    }
}
