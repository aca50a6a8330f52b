/*
 * Keeps a P2P control session to one device. One background task connects by device ID, reads
 * control packets from channel 0x00 and hands them to a BaseCmdProcessor, and connects again after
 * the session drops. Login packets reach the processor as received, and others are first decrypted
 * with the session key set at login. Processor callbacks forward commands and login results to the
 * IP2PTunnel listener. They also queue outgoing commands on a SendCmdThread with the current
 * session ID and key.
 */
package com.norromex.threads;

import com.norromex.beans.IPCCmdBean;
import com.norromex.globol.JSWException;
import com.norromex.ipcProtocol.BaseIO;
import com.norromex.ipcProtocol.ProtocolCoder;
import com.norromex.processor.BaseCmdProcessor;
import com.norromex.provider.IP2PTunnel;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class P2PTunnelThread {
    private static final String TAG = "P2PTunnelThread";

    private static final byte CHANNEL_IOCTRL = 0x00;

    private static final int MAX_SIZE_IOCTRL_BUF = 500 * 1024;

    private final BaseCmdProcessor mCmdProcessor;
    private final IP2PTunnel mTunnelListener;

    private final AtomicBoolean mShutdown = new AtomicBoolean();
    private final AtomicBoolean mAutoReconnect = new AtomicBoolean(true);

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final SendCmdThread mSendThread = new SendCmdThread();

    /**
     * This array is filled in place at login. The same array goes to the listener and to every
     * queued command.
     */
    private final byte[] mSessionKey = new byte[32];

    /**
     * This is volatile because the connect thread writes it while callbacks and shutdown read it
     * from other threads.
     */
    private volatile int mSessionId;

    public P2PTunnelThread(String did, String key, IP2PTunnel listener) {
        final BaseCmdProcessor.BaseCmdListener mBaseCmdListener = new BaseCmdProcessor.BaseCmdListener() {
            @Override
            public void onCommand(int commandType, JSONObject commandJSON, byte[] commandJSONData) {
                // Types 43, 44 and 45 stop here and never reach the listener.
                switch (commandType) {
                    case 43:
                    case 44:
                    case 45:
                        break;

                    default:
                        try {
                            if (mTunnelListener != null) {
                                mTunnelListener.onCommand(commandType, commandJSON, commandJSONData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onLoginFail() {
                if (mTunnelListener != null) {
                    mTunnelListener.loginFail();
                }
            }

            @Override
            public void onLoginSuccess(byte[] sessionKey) {
                // A key longer than 32 bytes makes arraycopy throw. A shorter key leaves the later
                // bytes as they were.
                System.arraycopy(sessionKey, 0, mSessionKey, 0, sessionKey.length);
                if (mTunnelListener != null) {
                    mTunnelListener.loginSuccess(mSessionId, mSessionKey);
                }
            }

            @Override
            public void onSendCommand(IPCCmdBean ipcCmdBean) {
                mSendThread.sendCommand(mSessionId, mSessionKey, ipcCmdBean);
            }
        };

        this.mCmdProcessor = new BaseCmdProcessor(mBaseCmdListener, key);
        this.mTunnelListener = listener;
        this.mExecutor.execute(() -> {
            int sessionId;
            IP2PTunnel mTunnelListener;

            while (!mShutdown.get()) {
                // Connect challenge
                sessionId = PPCS_APIs.PPCS_Connect(did, (byte) 0x01, 0);
                this.mSessionId = sessionId;
                // shutdown may have run while PPCS_Connect was blocking, and it closed only the
                // previous ID, so the new session is closed here.
                if (sessionId >= 0 && mShutdown.get()) {
                    PPCS_APIs.PPCS_Close(sessionId);
                    return;
                }
                // -4 and -8 call onConnectWrongDid and -6 calls onConnectNotOnline, each ending
                // the task. -3 calls onConnectTimeout and ends the task only when auto-reconnect
                // is off. Otherwise -3, like every other negative code, calls onConnectFail and
                // retries at once.
                if (sessionId < 0) {
                    if (sessionId == -4) {
                        mTunnelListener = this.mTunnelListener;
                        if (mTunnelListener != null) {
                            mTunnelListener.onConnectWrongDid();
                        }
                        return;
                    } else if (sessionId == -8) {
                        mTunnelListener = this.mTunnelListener;
                        if (mTunnelListener != null) {
                            mTunnelListener.onConnectWrongDid();
                        }
                        return;
                    } else if (sessionId == -6) {
                        mTunnelListener = this.mTunnelListener;
                        if (mTunnelListener != null) {
                            mTunnelListener.onConnectNotOnline();
                        }
                        return;
                    } else if (sessionId == -3) {
                        mTunnelListener = this.mTunnelListener;
                        if (mTunnelListener != null) {
                            mTunnelListener.onConnectTimeout();
                        }
                        if (!this.mAutoReconnect.get()) {
                            return;
                        }
                    }
                    mTunnelListener = this.mTunnelListener;
                    if (mTunnelListener != null) {
                        mTunnelListener.onConnectFail(sessionId);
                    }
                    continue;
                }

                mTunnelListener = this.mTunnelListener;
                if (mTunnelListener != null) {
                    mTunnelListener.onConnectSuccess();
                }

                byte[] ioctrlData = new byte[MAX_SIZE_IOCTRL_BUF];
                // The loop also ends when PPCS_Check stops returning 0 or a read throws. Both
                // cases close the session and connect again, whatever mAutoReconnect holds.
                while (!this.mExecutor.isShutdown()) {
                    if (!this.isConnected()) {
                        break;
                    }

                    try {
                        int[] ioData = this.getIOData(ioctrlData);
                        // Type 0x01 is the login exchange, which runs before a session key exists,
                        // so it is not decrypted.
                        if (ioData[0] == 0x01) {
                            this.mCmdProcessor.loginProcess(this.mSessionId, ioctrlData);
                        } else {
                            // A packet whose decryption result is negative is dropped, and reading
                            // goes on.
                            if (ProtocolCoder.DecryptPacket(ioData[0], ioctrlData, ioData[1], this.mSessionKey) >= 0) {
                                this.mCmdProcessor.baseProcess(this.mSessionId, ioctrlData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        mTunnelListener = this.mTunnelListener;
                        if (mTunnelListener != null) {
                            mTunnelListener.onException(e.getMessage(), true);
                        }
                        break;
                    }
                }
                // Skipped after shutdown, which has already closed the current ID.
                if (!mShutdown.get()) {
                    PPCS_APIs.PPCS_Close(sessionId);
                }
            }
        });
    }

    /**
     * Reads a 4-byte head, checks the payload size, then reads the payload. A size above 500 KiB
     * or above the buffer throws code 7, and zero or less throws code 4. Either error ends the
     * caller's read loop.
     */
    private int[] getIOData(byte[] cmdData) throws JSWException {
        AVStreamIOHead totalIOHead = new AVStreamIOHead();
        BaseIO.readIOData(this.mSessionId, CHANNEL_IOCTRL, cmdData, 0x04, 500);

        totalIOHead.setData(cmdData);
        int streamIOType = totalIOHead.getStreamIOType();
        int dataSize = totalIOHead.getDataSize();

        if (dataSize > MAX_SIZE_IOCTRL_BUF || dataSize > cmdData.length) {
            throw new JSWException(7, "over MAX_SIZE_IOCTRL_BUF");
        } else if (dataSize <= 0) {
            throw new JSWException(4, "unknown error");
        }
        BaseIO.readIOData(this.mSessionId, CHANNEL_IOCTRL, cmdData, dataSize, 500);
        return new int[]{streamIOType, dataSize};
    }

    /**
     * A session counts as connected only while PPCS_Check returns 0.
     */
    private st_PPPP_Session getPPPPSession() {
        st_PPPP_Session session = new st_PPPP_Session();
        if (PPCS_APIs.PPCS_Check(this.mSessionId, session) == 0) {
            return session;
        }
        return null;
    }

    public SendCmdThread getSendThread() {
        return this.mSendThread;
    }

    private boolean isConnected() {
        return null != this.getPPPPSession();
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.mAutoReconnect.set(autoReconnect);
    }

    public void shutdown() {
        this.mShutdown.set(true);
        // mShutdown is set before the close, so the connect thread skips its own close of this ID.
        // shutdownNow also interrupts that thread.
        this.mExecutor.shutdownNow();
        PPCS_APIs.PPCS_Close(this.mSessionId);
    }
}
