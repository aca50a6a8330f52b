// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: one camera
// channel of a device, with its current and offered stream qualities.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;

public class EZCameraInfo {
    private EZConstants.EZVideoLevel mVideoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED;
    private final ArrayList<EZVideoQualityInfo> mVideoQualityInfos = new ArrayList<>();

    public EZConstants.EZVideoLevel getVideoLevel() {
        return mVideoLevel;
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        return mVideoQualityInfos;
    }
}
