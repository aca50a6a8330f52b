// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: one camera
// channel of a device, with its current and offered stream qualities.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;

public class EZCameraInfo {
    private final EZConstants.EZVideoLevel mVideoLevel;
    private final ArrayList<EZVideoQualityInfo> mVideoQualityInfos;

    public EZCameraInfo(EZConstants.EZVideoLevel videoLevel, ArrayList<EZVideoQualityInfo> videoQualityInfos) {
        mVideoLevel = videoLevel;
        mVideoQualityInfos = videoQualityInfos;
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return mVideoLevel;
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        return mVideoQualityInfos;
    }
}
