// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: a device of
// the account as the EZVIZ cloud describes it. The stand-in cloud knows no device, so nothing
// fills one here.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo {
    private int mStatus;
    private String mDeviceVersion;
    private String mCategory;
    private boolean mSupportAudioOnOff;
    private boolean mSupportPTZ;
    private boolean mSupportMirrorCenter;
    private EZConstants.EZTalkbackCapability mSupportTalk = EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
    private boolean mSupportUpgrade;
    private boolean mSupportZoom;
    private int mIsEncrypt;
    private final List<EZCameraInfo> mCameraInfoList = new ArrayList<>();

    /** 1 when the device is online. */
    public int getStatus() {
        return mStatus;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getCategory() {
        return mCategory;
    }

    public boolean isSupportAudioOnOff() {
        return mSupportAudioOnOff;
    }

    public boolean isSupportPTZ() {
        return mSupportPTZ;
    }

    public boolean isSupportMirrorCenter() {
        return mSupportMirrorCenter;
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        return mSupportTalk;
    }

    public boolean isSupportUpgrade() {
        return mSupportUpgrade;
    }

    public boolean isSupportZoom() {
        return mSupportZoom;
    }

    /** 1 when the device encrypts its video. */
    public int getIsEncrypt() {
        return mIsEncrypt;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return mCameraInfoList;
    }
}
