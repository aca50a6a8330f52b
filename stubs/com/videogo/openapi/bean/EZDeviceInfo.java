// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: a device of
// the account as the EZVIZ platform describes it.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device description handed to the constructor and returns each value as given; the
 * camera list is copied into a new list when the object is built, while the entries in it are
 * shared.
 */
public class EZDeviceInfo {
    private final int mStatus;
    private final String mDeviceVersion;
    private final String mCategory;
    private final boolean mSupportAudioOnOff;
    private final boolean mSupportPTZ;
    private final boolean mSupportMirrorCenter;
    private final EZConstants.EZTalkbackCapability mSupportTalk;
    private final boolean mSupportUpgrade;
    private final boolean mSupportZoom;
    private final int mIsEncrypt;
    private final List<EZCameraInfo> mCameraInfoList;

    public EZDeviceInfo(int status, String deviceVersion, String category, boolean supportAudioOnOff,
                        boolean supportPTZ, boolean supportMirrorCenter, EZConstants.EZTalkbackCapability supportTalk,
                        boolean supportUpgrade, boolean supportZoom, int isEncrypt, List<EZCameraInfo> cameraInfoList) {
        mStatus = status;
        mDeviceVersion = deviceVersion;
        mCategory = category;
        mSupportAudioOnOff = supportAudioOnOff;
        mSupportPTZ = supportPTZ;
        mSupportMirrorCenter = supportMirrorCenter;
        mSupportTalk = supportTalk;
        mSupportUpgrade = supportUpgrade;
        mSupportZoom = supportZoom;
        mIsEncrypt = isEncrypt;
        mCameraInfoList = new ArrayList<>(cameraInfoList);
    }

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
