/*
 * Sends the app's HTTPS requests through one lazily created shared client, which also holds the
 * access token. Each verb method opens an instrumented connection, sets its method and calls
 * sendRequest. sendRequest waits briefly for connectivity, applies headers and the TLS factory,
 * writes any body, connects and reads the status code. The connection comes back still open, so
 * the caller can read the response. A 401 reply, or a token that can't be refreshed in
 * maybeRefreshToken, is reported by a local broadcast asking for login rather than by an
 * exception.
 */
package com.telvilix.network.remote;

import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.telvilix.App;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Token;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SharedHttpClient
{
    private static final String TAG = "SharedHttpClient";

    /**
     * Created on first use under the class lock in getInstance.
     */
    private static SharedHttpClient sInstance;

    /**
     * Stays null if building the TLS factory fails, and requests then keep the connection's
     * default socket factory.
     */
    private TLSSocketFactory mSocketFactory;
    private final Token mToken = new Token();

    public static SharedHttpClient getInstance()
    {
        synchronized (SharedHttpClient.class)
        {
            if (sInstance == null)
            {
                sInstance = new SharedHttpClient();
            }
            return sInstance;
        }
    }

    private SharedHttpClient()
    {
        // Any cached token is loaded before the first request can ask for it.
        mToken.loadFromCache();
        try
        {
            mSocketFactory = new TLSSocketFactory();
        }
        catch (KeyManagementException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }

    public HttpsURLConnection delete(String url) throws IOException
    {
        return delete(url, null);
    }

    public HttpsURLConnection delete(String url, HashMap<String, String> headers) throws IOException
    {
        // The cast needs an https URL, since a plain http URL yields a connection that isn't an
        // HttpsURLConnection.
        HttpsURLConnection httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        httpConn.setRequestMethod("DELETE");
        return sendRequest(httpConn, headers, null, null);
    }

    public HttpsURLConnection get(String url) throws IOException
    {
        return get(url, null, null);
    }

    public HttpsURLConnection get(String url, HashMap<String, String> headers, QueryStringParams params) throws IOException
    {
        HttpsURLConnection httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(getUrlWithQueryString(url, params)).openConnection());
        return sendRequest(httpConn, headers, null, null);
    }

    public HttpsURLConnection get(String url, QueryStringParams params) throws IOException
    {
        return get(url, null, params);
    }

    public Token getToken()
    {
        return mToken;
    }

    public String getUrlWithQueryString(String url, QueryStringParams params)
    {
        // The query string is added only when params is non-null and non-empty; otherwise the url
        // comes back unchanged.
        return ((params != null) && (params.size() > 0)) ? url + "?" + params.getParamString() : url;
    }

    public HttpsURLConnection head(String url, HashMap<String, String> headers) throws IOException
    {
        HttpsURLConnection httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        httpConn.setRequestMethod("HEAD");
        return sendRequest(httpConn, headers, null, null);
    }

    /**
     * Synchronized so concurrent callers wait for one refresh instead of each starting their own.
     * An unexpired token only triggers a web socket connect. An expired token that can't be
     * refreshed, or whose refresh never succeeds, leads to a broadcast telling listeners a login
     * is needed.
     */
    public synchronized String maybeRefreshToken()
    {
        if (mToken.isExpired())
        {
            if (mToken.isRefreshable())
            {
                boolean received = false;
                int retryCount = 0;
                // The loop allows attempts while the count is 0 to 4, five in all. Every failure,
                // the fifth included, is followed by a 2-second sleep, about 10 seconds of waiting
                // before giving up.
                while ((retryCount++ < 5) && (!received))
                {
                    received = AlulaResponse.handleTokenRefresh(AlulaRequest.refreshAccessToken(mToken.getRefreshToken()));
                    if (!received)
                    {
                        SystemClock.sleep(2000);
                    }
                }
                if (!received)
                {
                    // subscribers will receive the error and route to login front end
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
                }
            }
            else
            {
                // subscribers will receive the error and route to login front end
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
            }
        }
        else
        {
            SharedWebSocket.getInstance().connect();
        }
        // The current access token is returned in every case, even after a failed refresh.
        return mToken.getAccessToken();
    }

    public HttpsURLConnection patch(String url, HashMap<String, String> headers, byte[] data, String contentType) throws IOException
    {
        // Sent as a POST with a method override header, so headers must not be null, and this
        // changes the caller's map.
        headers.put("X-HTTP-Method-Override", "PATCH");
        return post(url, headers, data, contentType);
    }

    public HttpsURLConnection post(String url) throws IOException
    {
        return post(url, null, null, null);
    }

    public HttpsURLConnection post(String url, byte[] data) throws IOException
    {
        return post(url, null, data, null);
    }

    public HttpsURLConnection post(String url, byte[] data, String contentType) throws IOException
    {
        return post(url, null, data, contentType);
    }

    public HttpsURLConnection post(String url, HashMap<String, String> headers, byte[] data, String contentType) throws IOException
    {
        HttpsURLConnection httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        // setDoOutput is what lets sendRequest write the body; DELETE, GET and HEAD never send
        // one.
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        return sendRequest(httpConn, headers, contentType, data);
    }

    public HttpsURLConnection put(String url, byte[] data) throws IOException
    {
        return put(url, null, data, null);
    }

    public HttpsURLConnection put(String url, HashMap<String, String> headers) throws IOException
    {
        return put(url, headers, null, null);
    }

    public HttpsURLConnection put(String url, HashMap<String, String> headers, byte[] data, String contentType) throws IOException
    {
        HttpsURLConnection httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("PUT");
        return sendRequest(httpConn, headers, contentType, data);
    }

    /**
     * Blocks the calling thread through the connectivity wait and the network round trip, so it
     * can't run on the Android main thread.
     */
    private HttpsURLConnection sendRequest(HttpsURLConnection httpConn, HashMap<String, String> headers, String contentType, byte[] data) throws IOException
    {
        // wait up to about ten seconds for network connectivity
        int retryCount = 0;
        // The loop breaks on the eleventh failed check, after ten one-second sleeps, and the
        // request then goes ahead whether or not the network is back.
        while (!App.isConnected())
        {
            if (retryCount++ >= 10)
            {
                break;
            }
            SystemClock.sleep(1000);
        }

        String reqMethod = httpConn.getRequestMethod();
        // Caller headers go first, so the User-Agent below, and a non-null contentType, replace
        // any value the caller gave for the same name.
        if (headers != null)
        {
            Set<String> keys = headers.keySet();
            for (String headerKey : keys)
            {
                httpConn.setRequestProperty(headerKey, headers.get(headerKey));
            }
        }

        if (mSocketFactory != null)
        {
            httpConn.setSSLSocketFactory(mSocketFactory);
        }
        httpConn.setRequestProperty("User-Agent", App.sUserAgent);
        if (contentType != null)
        {
            httpConn.setRequestProperty("Content-Type", contentType);
        }
        // addRequestProperty adds to any Cache-Control the caller set rather than replacing it;
        // max-age=0 asks caches to revalidate reads.
        if ("get".equalsIgnoreCase(reqMethod) || "head".equalsIgnoreCase(reqMethod))
        {
            httpConn.addRequestProperty("Cache-Control", "max-age=0");
        }
        // A body is written only for a non-empty array on a connection opened for output;
        // otherwise the request is sent without one. Fixed-length streaming has to be set before
        // connect, and it sends exactly data.length bytes without buffering the body.
        if ((data != null) && (data.length > 0) && (httpConn.getDoOutput()))
        {
            httpConn.setFixedLengthStreamingMode(data.length);
            httpConn.connect();
            DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
            try
            {
                wr.write(data);
                wr.flush();
            }
            finally
            {
                // Closing in finally releases the stream even when the write fails.
                wr.close();
            }
        }
        else
        {
            httpConn.connect();
        }

        // Blocks until the server answers, and network failures reach the caller as IOException.
        int code = httpConn.getResponseCode();

        // A 401 is broadcast together with the failing URL so listeners can route to login, but
        // the connection is still returned for the caller to handle.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            Intent msg = new Intent("ACTION_LOGIN_NEEDED");
            msg.putExtra("EXTRA_RECEIVED_401", true);
            msg.putExtra("EXTRA_URL", httpConn.getURL().toExternalForm());
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(msg);
        }
        return httpConn;
    }

    private static boolean allowAllHosts(String hostname, SSLSession sslSession)
    {
        return true;
    }

}
