// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: one stream
// quality a camera channel offers.
package com.videogo.openapi.bean;

public class EZVideoQualityInfo {
    private int mVideoLevel;

    public int getVideoLevel() {
        return mVideoLevel;
    }
}
