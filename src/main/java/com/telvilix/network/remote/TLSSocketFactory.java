/*
 * Wraps the socket factory of a TLS SSLContext and limits every SSL socket it hands out to
 * TLSv1.2. Each createSocket overload delegates to the wrapped factory and passes the result
 * through enableTLSOnSocket, and the cipher suite queries delegate unchanged.
 */
package com.telvilix.network.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TLSSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory internalSSLSocketFactory;

    TLSSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null trust managers makes SSLContext.init use the platform's default trust
        // managers, and the null key managers and random source fall back to defaults too.
        context.init(null, trustManagers, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    /**
     * Public constructor that relies on the default trust managers.
     */
    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        this(null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress remoteHost, int remotePort) throws IOException
    {
        // The wrapped factory treats the third and fourth arguments as the local address and port
        // to bind, whatever the parameter names say.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, remoteHost, remotePort));
    }

    @Override
    public Socket createSocket(InetAddress ipHost, int port) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(ipHost, port));
    }

    @Override
    public Socket createSocket(
        InetAddress ipHost,
        int port,
        InetAddress remoteIpHost,
        int remotePort) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket( ipHost, port,
                                                                                remoteIpHost, remotePort));
    }

    /**
     * Sockets that aren't SSLSockets come back untouched. setEnabledProtocols replaces the enabled
     * list, so a peer that offers only another version fails the handshake, and a platform without
     * TLSv1.2 throws IllegalArgumentException here.
     */
    private Socket enableTLSOnSocket(Socket socket)
    {
        if (socket instanceof SSLSocket)
        {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // Limiting the protocol doesn't change the cipher suites reported here.
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }
}
