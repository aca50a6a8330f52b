/*
 * Writes byte chunks from other threads into a file on a background thread, and stops when the
 * count written equals the expected total. putData queues a chunk, and run drains the queue in
 * order and appends each chunk. After every chunk, run sends the listener a 12-byte status message
 * with the running count. An exact total closes the file and calls onDownloadDone. Overshooting
 * the total, or an I/O failure, deletes the file and calls onWriteError.
 */
package com.norromex.threads;

import android.util.Log;

import com.p2p.extend.Packet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public class DownloadThread extends Thread
{
    private static final String TAG = "DownloadThread";
    private DownloadListener listener;
    /**
     * Only exact equality with wroteSize completes the download. With 0 or a negative value, the
     * first non-empty chunk already overshoots and fails.
     */
    private long TotalDownloadSize;
    private long wroteSize = 0;
    /**
     * With capacity 50, putData blocks the producer whenever the writer is 50 chunks behind.
     */
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(50);
    private boolean downloadState = false;
    private String filename = "unknown";
    private String path;

    /**
     * Creates a thread that writes queued data to a file.
     *
     * @param TotalDownloadSize File size which to be download.
     * @param fileName          File name used in log messages.
     * @param filePath          Path of the file the data is written to.
     */
    public DownloadThread(long TotalDownloadSize, String fileName, String filePath)
    {
        this.TotalDownloadSize = TotalDownloadSize;
        filename = fileName;
        path = filePath;
    }

    public void run()
    {
        super.run();
        downloadState = true;

        RandomAccessFile accessFile = null;
        File mFile = null;
        try {
            // An existing file at path is deleted first, so nothing of it remains.
            mFile = new File(path);
            if (mFile.exists()) {
                mFile.delete();
            }
            // getParentFile is null for a bare file name, and the resulting exception takes the
            // setup-failure path below.
            mFile.getParentFile().mkdirs();
            mFile.createNewFile();

            // Mode "rws" makes each write reach storage, content and metadata, before write
            // returns.
            accessFile = new RandomAccessFile(mFile, "rws");
            if (TotalDownloadSize > 0) {
                // Preallocates the full size when it is known. Writes then fill the file from
                // offset 0 forward.
                accessFile.setLength(TotalDownloadSize);
            }
            accessFile.seek(0);
        } catch (Exception e) {
            e.printStackTrace();
            downloadState = false;
            if (null != accessFile) {
                try {
                    accessFile.close();
                } catch (IOException ignored) {
                }
            }
            if (null != listener) {
                listener.onWriteError();
            }
            return;
        }

        while (downloadState) {
            try {
                byte[] bytes = queue.poll();
                if (bytes != null) {
                    accessFile.write(bytes, 0, bytes.length);
                    wroteSize += bytes.length;
                    // Byte 0 is 0x16 and bytes 1 to 7 stay zero. The bytes
                    // Packet.intToByteArray_Little gives for the total start at offset 8. The
                    // total is cast to int, so it is exact only up to Integer.MAX_VALUE.
                    byte[] msg = new byte[12];
                    Arrays.fill(msg, (byte) 0);
                    msg[0] = (byte) 0x16;
                    byte[] size = Packet.intToByteArray_Little((int) wroteSize);
                    System.arraycopy(size, 0, msg, 8, size.length);
                    if (null != listener) {
                        listener.onDownloadWriteStatus(msg);
                    }

                    // Example: with a total of 1000, chunks of 600 and 400 finish here. Chunks of
                    // 600 and 500 reach 1100, and the branch below then deletes the partial file.
                    if (wroteSize == TotalDownloadSize) {
                        downloadState = false;
                        break;
                    } else if (wroteSize > TotalDownloadSize) {
                        downloadState = false;

                        accessFile.close();
                        if (null != mFile)
                            mFile.delete();
                        if (null != listener) {
                            listener.onWriteError();
                        }
                        return;
                    }
                } else {
                    // An empty queue waits 50 ms before the next poll.
                    Thread.sleep(50);
                }
            } catch (IOException e) {
                e.printStackTrace();
                downloadState = false;
                try {
                    accessFile.close();
                } catch (IOException ignored) {
                }
                if (null != mFile)
                    mFile.delete();
                if (null != listener) {
                    listener.onWriteError();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This is reached by an exact total or by stopThread. After stopThread, onDownloadDone is
        // still called even if fewer bytes than the total were written.
        try {
            accessFile.close();
            Log.d(TAG, "Download complete FIFO Wrote:" + wroteSize);
        } catch (IOException e) {
            Log.e(TAG, "ThreadDownload, close file " + filename + " IOException:" + e.toString());
        }

        if (null != listener)
            listener.onDownloadDone();
    }

    public void stopThread()
    {
        // The loop ends only at its next check, and chunks still queued are not written.
        downloadState = false;
    }

    public void putData(byte[] data)
    {
        try {
            queue.put(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This takes an int, so a total above Integer.MAX_VALUE can only come from the constructor.
     */
    public void setTotalDownloadSize(int size)
    {
        TotalDownloadSize = size;
    }

    /**
     * Every callback runs on the download thread.
     */
    public interface DownloadListener {
        void onDownloadWriteStatus(byte[] status);

        void onWriteError();

        void onDownloadDone();
    }

    public void setDownloadListener(DownloadListener Listener)
    {
        listener = Listener;
    }
}
