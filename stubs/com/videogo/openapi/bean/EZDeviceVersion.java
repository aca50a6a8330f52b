// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: a device's
// firmware state as the EZVIZ cloud reports it.
package com.videogo.openapi.bean;

public class EZDeviceVersion {
    private final String mCurrentVersion;
    private final String mUpgradeDesc;
    private final int mIsNeedUpgrade;
    private final int mIsUpgrading;

    public EZDeviceVersion(String currentVersion, String upgradeDesc, int isNeedUpgrade, int isUpgrading) {
        mCurrentVersion = currentVersion;
        mUpgradeDesc = upgradeDesc;
        mIsNeedUpgrade = isNeedUpgrade;
        mIsUpgrading = isUpgrading;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public String getUpgradeDesc() {
        return mUpgradeDesc;
    }

    /** 1 when newer firmware is available. */
    public int getIsNeedUpgrade() {
        return mIsNeedUpgrade;
    }

    /** 1 while the device is upgrading. */
    public int getIsUpgrading() {
        return mIsUpgrading;
    }
}
