// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the answer
// to asking the EZVIZ platform about a device; it holds the error, if any, instead of throwing it.
package com.videogo.openapi.bean;

import com.videogo.exception.BaseException;

public class EZProbeDeviceInfoResult {
    private final BaseException mBaseException;

    public EZProbeDeviceInfoResult(BaseException baseException) {
        mBaseException = baseException;
    }

    /** Null when the platform knows the device. */
    public BaseException getBaseException() {
        return mBaseException;
    }
}
