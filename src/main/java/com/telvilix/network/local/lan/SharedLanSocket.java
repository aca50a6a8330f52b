/*
 * Keeps one UDP link per device id to a LAN peer on a fixed port, logging in with the stored user
 * credentials and then exchanging protocol packets. getInstance hands out the shared instance.
 * connect checks its inputs and schedules authenticate on a background executor, which opens the
 * socket, connects it to the peer, starts a daemon reader and sends the login packet. Incoming
 * datagrams go from the reader to receive and on to the protocol handler on the main executor,
 * while outgoing buffers go through send. Unrecoverable errors end in shutdown, which closes the
 * socket, stops the reader and removes the instance from the registry.
 */
package com.telvilix.network.local.lan;

import android.os.SystemClock;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.Encryption;
import com.telvilix.network.local.protocols.HelixProtocol;
import com.telvilix.users.HelixUser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedLanSocket extends Connection
{
    /**
     * Authentication and all later packets go to this port on the peer, because authenticate
     * connects the socket to it.
     */
    private static final int COMM_PORT = 8280;
    /**
     * Live instances keyed by device id; entries leave only through shutdown, so the next
     * getInstance after a shutdown builds a fresh object.
     */
    private static final ConcurrentHashMap<String, SharedLanSocket> sLanConnections = new ConcurrentHashMap<>();
    /**
     * Volatile because the scheduled executor, the main executor and the reader thread all replace
     * or read it; null whenever no socket is open.
     */
    private volatile DatagramSocket mSocket;
    /**
     * Counts consecutive failed authentication attempts and is reset to zero once the login packet
     * has been sent.
     */
    private final AtomicInteger mRetryCount = new AtomicInteger();
    private String mIpAddr;
    private ReceiveThread mReceiveThread;

    /**
     * The lock makes the lookup and insert one step, so two callers with the same id get the same
     * instance.
     */
    public static SharedLanSocket getInstance(String deviceId)
    {
        synchronized (sLanConnections)
        {
            SharedLanSocket conn = sLanConnections.get(deviceId);
            if (conn == null)
            {
                conn = new SharedLanSocket();
                conn.setDeviceId(deviceId);
                sLanConnections.put(deviceId, conn);
            }
            return conn;
        }
    }

    /**
     * shutdown removes each entry while this loop walks the map, which the concurrent map's
     * iterator tolerates; the monitor is reentrant, so shutdown can lock it again on this thread.
     */
    public static void shutdownAll()
    {
        synchronized (sLanConnections)
        {
            for (SharedLanSocket conn : sLanConnections.values())
            {
                conn.shutdown();
            }
        }
    }

    private SharedLanSocket() { }

    /**
     * Marks the connection disconnected even when no socket was open.
     */
    private void closeSocket()
    {
        if (mSocket != null)
        {
            mSocket.close();
            mSocket = null;
        }
        setDisconnected();
    }

    public void connect(String ipAddress)
    {
        // Calls made while connecting or connected do nothing, so repeated calls don't start
        // parallel logins.
        if (!(isConnecting() || isConnected()))
        {
            // Demo mode or an empty address makes the call return without changing state.
            if (App.sDemoMode || TextUtils.isEmpty(ipAddress))
            {
                return;
            }
            HelixUser user = HelixUser.getUser(mDeviceId, true);
            // Missing credentials also return quietly, and nothing retries until connect is called
            // again.
            if ((user == null) || TextUtils.isEmpty(user.getUsername()) || TextUtils.isEmpty(user.getUserPassword()))
            {
                return;
            }
            mIpAddr = ipAddress;
            // The state becomes connecting before the work is scheduled, so a second connect in
            // the meantime is stopped by the guard above.
            setConnecting();
            App.sScheduledExecutor.execute(() -> authenticate(user.getUsername(), user.getUserPassword(), ipAddress));
        }
    }

    /**
     * Runs on the scheduled executor and retries through connect. getAndIncrement returns 0, 1, 2
     * and 3 on the first four failures, and each of these resets the state and schedules a new
     * attempt. The fifth failure sees 4 and shuts the instance down, so at most five attempts run.
     */
    private void authenticate(String userName, String userPass, String ipAddress)
    {
        try
        {
            // A half-second pause before each attempt, which also spaces out the retries.
            SystemClock.sleep(500);
            ensureSocket();
            // The login packet carries the current outgoing sequence number and the session key
            // held by the base connection.
            byte[] packet = HelixProtocol.assemblePrivateAuthenticationData(userName, userPass, mOutgoingSequenceNumber.get(), mSessionKey);
            DatagramPacket sendPacket = new DatagramPacket(packet, packet.length);
            InetAddress ipNumber = InetAddress.getByName(ipAddress);
            // Connecting the datagram socket fixes its peer, so later sends need no address and
            // the socket only takes datagrams from that address and port.
            mSocket.connect(ipNumber, COMM_PORT);
            // The reader starts before the login packet goes out and is created only once per
            // instance.
            startListening();
            mSocket.send(sendPacket);
            mRetryCount.set(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (mRetryCount.getAndIncrement() >= 4)
            {
                shutdown();
            }
            else
            {
                setDisconnected();
                connect(ipAddress);
            }
        }
    }

    /**
     * Creates the socket lazily on an ephemeral local port; retries reuse an existing socket.
     */
    private void ensureSocket() throws SocketException
    {
        if (mSocket == null)
        {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(false);
        }
    }

    /**
     * Protocol handling runs on the main executor so the reader thread can go straight back to
     * receiving. A processing error passes control to retryOrDeque, and success clears the base
     * class's retry counter.
     */
    @Override
    public void receive(final ByteBuffer buffer)
    {
        App.sMainExecutor.execute(() ->
        {
            try
            {
                HelixProtocol.processResponse(App.getInstance(), buffer, this);
                mRetryCounter.set(0);
            }
            catch (Exception protocolError)
            {
                protocolError.printStackTrace();
                retryOrDeque();
            }
        });
    }

    /**
     * Tears everything down first so the guard in connect lets a new attempt through, then
     * connects to the last address given to connect.
     */
    @Override
    protected void reconnect()
    {
        shutdown();
        connect(mIpAddr);
    }

    /**
     * Buffers sent while not connected, or in demo mode, are dropped without notice. The heartbeat
     * is stopped during a send and restarted afterwards, along with the timeout clock, and any
     * failure shuts the connection down.
     */
    @Override
    public void send(final ByteBuffer buffer)
    {
        if (isConnected() && (!App.sDemoMode))
        {
            App.sMainExecutor.execute(() ->
            {
                try
                {
                    cancelHeartbeat();
                    DatagramPacket packet;
                    // A second byte of 2 marks an encrypted body: the first two bytes stay plain
                    // and the rest is encrypted with the session key. For a buffer of capacity 10,
                    // bytes 2 to 9 (eight bytes) are encrypted, and the datagram is the two header
                    // bytes followed by the ciphertext.
                    if (buffer.get(1) == 2)
                    {
                        int len = buffer.capacity() - 2;
                        byte[] part = new byte[len];
                        buffer.position(2);
                        buffer.get(part, 0, len);
                        byte[] bytes = Encryption.encrypt3DES(part, mSessionKey);
                        part = new byte[bytes.length + 2];
                        ByteBuffer buff = ByteBuffer.allocate(part.length);
                        buff.put(buffer.get(0));
                        buff.put(buffer.get(1));
                        buff.put(bytes);
                        packet = new DatagramPacket(buff.array(), buff.capacity());
                    }
                    else
                    {
                        // Other packets go out as the whole backing array, with the buffer's
                        // capacity as the datagram length whatever its position or limit.
                        packet = new DatagramPacket(buffer.array(), buffer.capacity());
                    }
                    mSocket.send(packet);
                    startHeartbeat();
                    startTimeoutClock();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    shutdown();
                }
            });
        }
    }

    /**
     * Starting the heartbeat here means it runs as soon as the protocol reports a successful
     * login.
     */
    @Override
    public void setConnected()
    {
        super.setConnected();
        startHeartbeat();
    }

    /**
     * Each step tolerates running again: the socket and reader are null-checked, and removing an
     * absent key does nothing.
     */
    @Override
    public void shutdown()
    {
        super.shutdown();
        closeSocket();
        if (mReceiveThread != null)
        {
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }
        synchronized (sLanConnections)
        {
            sLanConnections.remove(mDeviceId);
        }
    }

    private void startListening()
    {
        if (mReceiveThread == null)
        {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        }
    }

    /**
     * Daemon thread that reads datagrams until the socket is no longer connected or an exception
     * occurs. Closing the socket from shutdown makes the blocking receive throw, which ends the
     * loop.
     */
    private class ReceiveThread extends Thread
    {
        private ReceiveThread()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            try
            {
                do
                {
                    // Datagrams longer than 512 bytes are cut short by the socket. Each one is
                    // copied into a buffer sized to the bytes received, so a 40-byte datagram
                    // gives a 40-byte buffer.
                    byte[] buffer = new byte[512];
                    DatagramPacket rcvPkt = new DatagramPacket(buffer, buffer.length);
                    mSocket.receive(rcvPkt);
                    ByteBuffer buff = ByteBuffer.allocate(rcvPkt.getLength());
                    buff.put(buffer, 0, rcvPkt.getLength());
                    receive(buff);
                }
                while (mSocket.isConnected());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Any exit, including a read error, tears the whole connection down.
                shutdown();
            }
        }
    }

}
