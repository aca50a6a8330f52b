// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: one stream
// quality a camera channel offers.
package com.videogo.openapi.bean;

public class EZVideoQualityInfo {
    private final int mVideoLevel;

    public EZVideoQualityInfo(int videoLevel) {
        mVideoLevel = videoLevel;
    }

    public int getVideoLevel() {
        return mVideoLevel;
    }
}
