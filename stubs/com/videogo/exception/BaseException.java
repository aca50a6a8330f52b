// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the error
// the SDK's cloud calls throw, with the SDK's numeric error code.
package com.videogo.exception;

public class BaseException extends Exception {
    private final int mErrorCode;

    public BaseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
