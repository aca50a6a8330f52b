/*
 * Delivers a snapshot as raw bytes on success, or a failure without data.
 */
package com.norromex.provider;

public interface ISnapShot {
    void onSuccess(byte[] arrayOfByte);

    void onFail();
}
