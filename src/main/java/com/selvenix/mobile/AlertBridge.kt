/*
 * Exposes three JavaScript-callable methods that pass a page's alert title and body, plus an
 * optional tag and deep link, straight to NotificationHelper.ring with the Context held here.
 */
package com.selvenix.mobile

import android.content.Context
import android.webkit.JavascriptInterface

/** The ArbxNative JavaScript interface: the dashboard's alerts become native trade cues. */
class AlertBridge(private val ctx: Context) {

    @JavascriptInterface
    fun ring(title: String, body: String) = NotificationHelper.ring(ctx, title, body)

    @JavascriptInterface
    fun ringKind(title: String, body: String, tag: String) = NotificationHelper.ring(ctx, title, body, tag)

    @JavascriptInterface
    fun ringKindUrl(title: String, body: String, tag: String, deepUrl: String) =
        NotificationHelper.ring(ctx, title, body, tag, deepUrl)
}
