/*
 * Sends queued commands over the P2P session at a fixed pace. sendCommand wraps each command in a
 * task. A scheduler hands at most one task every 100 ms to a cached pool, so a slow send does not
 * hold up the next dispatch.
 */
package com.norromex.threads;

import com.norromex.beans.IPCCmdBean;
import com.norromex.ipcProtocol.BaseIO;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SendCmdThread {
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    private final ExecutorService mSender = Executors.newCachedThreadPool();
    private final ConcurrentLinkedQueue<Runnable> mCommandQueue = new ConcurrentLinkedQueue<>();

    public SendCmdThread() {
        this.mScheduler.scheduleAtFixedRate(() -> {
            Runnable command = mCommandQueue.poll();
            if (null == command) {
                return;
            }
            this.mSender.execute(command);
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * The task captures the session ID value and the key array as passed. After either executor is
     * shut down, commands are dropped without notice, and send failures are only printed.
     */
    public void sendCommand(int sessionId, byte[] sessionKey, IPCCmdBean ipcCmdBean) {
        if (!mSender.isShutdown() && !this.mScheduler.isShutdown()) {
            this.mCommandQueue.add(() -> {
                try {
                    BaseIO.sendIOData(sessionId, ipcCmdBean.getCommandType(), ipcCmdBean.getData(), ipcCmdBean.getDataLength(),
                            ipcCmdBean.getStreamIOType(), ipcCmdBean.isEncrypt(), sessionKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public void shutdown() {
        // Interrupts sends in progress and discards commands not yet dispatched.
        this.mScheduler.shutdownNow();
        this.mSender.shutdownNow();
        this.mCommandQueue.clear();
    }
}
