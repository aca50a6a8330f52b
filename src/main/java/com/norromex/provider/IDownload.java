/*
 * Callbacks tracing a download from its start sizes, through data chunks, to finish, cancel or
 * error.
 */
package com.norromex.provider;

public interface IDownload {
    void onStartDownload(int totalByte, int optionSize);

    void onRevDownloadData(byte[] buffer);

    void onFinishDownload();

    void onCancelDownload();

    void onErrDownload();
}
