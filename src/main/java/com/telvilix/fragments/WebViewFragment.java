/*
 * Shows one web page in a WebView with JavaScript enabled. The URL comes from setUrl, called
 * before the view is created. It is saved in instance state, so a recreated fragment loads the
 * same page.
 */
package com.telvilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.telvilix.R;

public class WebViewFragment extends Fragment
{
    private String mUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        state.putString("url", mUrl);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // A saved URL takes precedence over one set through setUrl.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mUrl = savedInstanceState.getString("url");
        }

        WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);
    }

    /**
     * Only stores the URL; a call made after the view exists does not reload the page.
     */
    public void setUrl(String url)
    {
        mUrl = url;
    }
}
