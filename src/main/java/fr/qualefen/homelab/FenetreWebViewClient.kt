/*
 * Redirects each link navigation into the activity's main WebView and returns true, so the
 * original WebView does not load it itself.
 */
package fr.qualefen.homelab

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class FenetreWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        // Load the requested page in the main WebView
        activity.web.loadUrl(request.url.toString()); return true
    }
}
