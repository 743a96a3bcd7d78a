/*
 * Robolectric tests drive MainActivity through its screens and its handling of links and errors.
 * They cover launching with a saved or fallback URL, the setup form, notification intents, bottom
 * navigation, load errors, link routing and the back button. Most checks read what the WebView
 * loaded or evaluated through its shadow.
 */
package com.selvenix.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh launch happens per test instance. launch clears the cue memory first, so suppression
     * state from an earlier test cannot leak in.
     */
    private val controller = launch()
    private val a = controller.get()
    private val web = a.requireViewById<WebView>(R.id.web)
    private val client = shadowOf(web).webViewClient

    private fun <T : View> view(id: Int): T = a.requireViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Idles the main looper before reading, so scripts the activity posted instead of evaluating
     * directly are included. Only the latest script is returned.
     */
    private fun lastScript() = shadowOf(Looper.getMainLooper()).idle().let { shadowOf(web).lastEvaluatedJavascript }
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * A minimal request stub. mainFrame lets a test tell subresource errors apart from page
     * errors.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchOpensSavedUrlOrFallback() {
        // With no saved URL, the fallback address is loaded, saved, put in the field and reported
        // in the status line.
        assertEquals("https://engine-server.example", shadowOf(web).lastLoadedUrl)
        assertEquals("https://engine-server.example", ServerPrefs.engineUrl(app))
        assertEquals("https://engine-server.example", text(R.id.engine_url))
        assertEquals("Loaded https://engine-server.example", text(R.id.setup_status))
        assertTrue(shown(R.id.dashboard))
        assertTrue(web.settings.javaScriptEnabled)
        // The app marker is expected to be appended to the default user agent, not to replace it.
        assertTrue(web.settings.userAgentString.endsWith(" ArbxAndroid/1.4.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("ArbxNative") is AlertBridge)
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        ServerPrefs.setEngineUrl(app, "https://saved.example:8443")
        assertEquals("https://saved.example:8443", shadowOf(launch().get().requireViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test
    fun openTakesOnlyHttpUrls() {
        view<Button>(R.id.server_btn).performClick()
        assertTrue(shown(R.id.setup))
        assertFalse(shown(R.id.dashboard))

        // A value without an http or https scheme is refused, and the saved URL stays unchanged.
        view<TextView>(R.id.engine_url).text = "engine.test:8080"
        view<Button>(R.id.open_btn).performClick()
        assertEquals("Enter a full http(s) engine URL", text(R.id.setup_status))
        assertEquals("https://engine-server.example", ServerPrefs.engineUrl(app))

        view<TextView>(R.id.engine_url).text = " http://engine.test:8080/ "
        view<Button>(R.id.open_btn).performClick()
        assertEquals("http://engine.test:8080", ServerPrefs.engineUrl(app))
        assertEquals("http://engine.test:8080/", shadowOf(web).lastLoadedUrl)
        assertTrue(shown(R.id.dashboard))
    }

    @Test
    fun alertsButtonArmsAlerts() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Clears the activity starts made during launch, so the next one read is the
        // battery-optimization request from the alerts button.
        shadowOf(a).clearNextStartedActivities()
        view<TextView>(R.id.engine_url).text = "https://engine.test/"
        // With permission granted, one click saves the normalized URL, starts AlertService and
        // posts the welcome notification. It also asks to exempt this package from battery
        // optimization.
        view<Button>(R.id.alerts_btn).performClick()

        assertEquals("https://engine.test", ServerPrefs.engineUrl(app))
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("arbx alerts are on", posted().single().extras.getString(Notification.EXTRA_TITLE))
        val exempt = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exempt.action)
        assertEquals("package:com.selvenix.mobile", exempt.dataString)
        assertEquals("Alarms armed — every trade pops in front", text(R.id.setup_status))
    }

    @Test
    @Suppress("DEPRECATION")
    fun alertsNeedUrlAndPermission() {
        view<TextView>(R.id.engine_url).text = ""
        ServerPrefs.setEngineUrl(app, "")
        view<Button>(R.id.alerts_btn).performClick()
        assertEquals("Save an engine URL first", text(R.id.setup_status))

        val asked = shadowOf(a).lastRequestedPermission
        // With a URL but no permission, a new permission request is made, and neither the service
        // nor a notification appears yet.
        view<TextView>(R.id.engine_url).text = "https://engine.test"
        view<Button>(R.id.alerts_btn).performClick()
        val request = shadowOf(a).lastRequestedPermission
        assertNotSame(asked, request)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(posted().isEmpty())

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Delivering a grant for that request code finishes the arming: the service starts and
        // exactly one notification is posted.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, posted().size)
    }

    @Test
    fun launchWelcomesOnlyOnce() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launch()
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, posted().size)
        // A second launch posts nothing more, even though launch clears the cue memory beforehand.
        launch()
        assertEquals(1, posted().size)
    }

    @Test
    fun alertIntentOpensItsLink() {
        // While the dashboard is showing, a deep link is handed to the page as openFromAlertUrl
        // with the link JSON-quoted.
        controller.newIntent(Intent().putExtra("deep_link", "/?trade=42").putExtra("open_history", true))
        assertTrue(lastScript().contains("openFromAlertUrl(${JSONObject.quote("/?trade=42")})"))

        // From the setup screen, the link instead loads as engine URL plus path, and the script
        // runs only after the page finishes. A second finish of the same page must not repeat it.
        view<Button>(R.id.server_btn).performClick()
        controller.newIntent(Intent().putExtra("deep_link", "/?trade=7"))
        assertEquals("https://engine-server.example/?trade=7", shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, "https://engine-server.example/?trade=7")
        assertTrue(lastScript().contains("openFromAlertUrl(${JSONObject.quote("/?trade=7")})"))
        client.onPageFinished(web, "https://engine-server.example/?trade=7")
        assertFalse(lastScript().contains("openFromAlertUrl"))

        controller.newIntent(Intent().putExtra("open_history", true))
        assertTrue(lastScript().contains("switchTab('history')"))

        ServerPrefs.setEngineUrl(app, "")
        // Without a saved URL the link cannot be resolved, so setup is shown with a hint to tap
        // the notification again.
        controller.newIntent(Intent().putExtra("deep_link", "/?trade=8"))
        assertTrue(shown(R.id.setup))
        assertEquals("Save an engine URL, then tap the notification again", text(R.id.setup_status))
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        val accent = ContextCompat.getColor(a, R.color.accent)
        val muted = ContextCompat.getColor(a, R.color.muted)
        val nav = listOf(R.id.nav_wallets, R.id.nav_pnl, R.id.nav_kraken, R.id.nav_binance, R.id.nav_more)
        val calls = listOf("switchTab(\"wallets\")", "switchTab(\"pnl\")", "switchTab(\"kraken-balances\")",
            "switchTab(\"binance-balances\")", "toggleNavMenu()")
        // Each button is paired with the script it must run. After each click only that button
        // takes the accent color, and the other four turn muted.
        nav.zip(calls).forEach { (id, call) ->
            view<Button>(id).performClick()
            assertTrue(lastScript().contains(call))
            nav.forEach { assertEquals(if (it == id) accent else muted, view<Button>(it).currentTextColor) }
        }
    }

    @Test
    fun loadErrorsShowTheErrorPanel() {
        // Fifteen seconds of main-looper time without a finished page is expected to show the
        // load-failed message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(shown(R.id.error_panel))
        assertEquals(a.getString(R.string.load_failed), text(R.id.error_text))

        // Retry reloads once. A page start followed by a finish then hides the error panel and the
        // spinner and injects the __arbxNativeRing hook.
        view<Button>(R.id.retry_btn).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageStarted(web, "https://engine-server.example", null)
        client.onPageFinished(web, "https://engine-server.example")
        assertFalse(shown(R.id.error_panel))
        assertFalse(shown(R.id.progress))
        assertTrue(lastScript().contains("window.__arbxNativeRing = function"))

        val dns = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A DNS failure on a subresource leaves the panel hidden. The same failure on the main
        // frame shows the error's description.
        client.onReceivedError(web, request("https://cdn.example/app.js", mainFrame = false), dns)
        assertFalse(shown(R.id.error_panel))
        client.onReceivedError(web, request("https://engine-server.example"), dns)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", text(R.id.error_text))

        client.onPageStarted(web, "https://engine-server.example", null)
        // An HTTP 502 on the main frame between start and finish keeps the panel up after the
        // finish, with the status code in the message.
        client.onReceivedHttpError(web, request("https://engine-server.example"),
            WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        client.onPageFinished(web, "https://engine-server.example")
        assertTrue(shown(R.id.error_panel))
        assertEquals("The engine returned HTTP 502.", text(R.id.error_text))
    }

    @Test
    fun onlyEngineLinksStayInside() {
        // A link with the same scheme, host and port stays in the WebView. A different host, or
        // just a different port, goes to another app through ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://engine-server.example/trades")))
        shadowOf(a).clearNextStartedActivities()
        for (outside in listOf("https://other.example/", "https://engine-server.example:8443/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside)))
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(outside, view.dataString)
        }
        // With activity checking on, starting an intent that no app handles would throw. The
        // client is still expected to report the URL as handled.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("no-app-handles-this:trade/42")))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backWalksHistoryThenSetupThenCloses() {
        // Back first walks WebView history, then goes to the setup screen without finishing. Only
        // a third press finishes the activity.
        shadowOf(web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(shown(R.id.setup))
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
