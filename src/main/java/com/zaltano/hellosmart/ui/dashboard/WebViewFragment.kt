package com.zaltano.hellosmart.ui.dashboard

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zaltano.hellosmart.R

/**
 * Shows the page named by the "Url" argument inside the dashboard.
 */
class WebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webViewFragment)
        // Links open in this view rather than in a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(arguments?.getString("Url"))
    }
}
