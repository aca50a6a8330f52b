package com.telvilix.network.remote;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered query string parameters, URL-encoded when joined.
 */
public class QueryStringParams
{
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    public QueryStringParams put(String name, String value)
    {
        mParams.put(name, value);
        return this;
    }

    public int size()
    {
        return mParams.size();
    }

    /**
     * The part after '?': name=value pairs joined with '&'. A null value gives the bare name.
     */
    public String getParamString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(Uri.encode(entry.getKey()));
            if (entry.getValue() != null)
            {
                sb.append('=').append(Uri.encode(entry.getValue()));
            }
        }
        return sb.toString();
    }
}
