/*
 * Hosts the engine's web dashboard in a WebView and wraps it with native setup, error, navigation
 * and alert controls. At startup it reads the saved engine URL, configures the WebView, wires the
 * buttons, opens the dashboard and arms the alert service when notification permission allows.
 * Page loads are tracked by a 15-second watchdog runnable together with the pageReady and
 * mainFrameFailed flags, which the WebViewClient callbacks, openDashboard and showLoadError update
 * in concert. A deep link arriving in an intent is either loaded as a URL joined to the engine
 * base or handed to the already visible page by injected JavaScript, and pendingDeepLink holds it
 * until the next onPageFinished. Native controls reach the page only through evaluateJavascript
 * calls that first check whether each page function exists.
 */
package com.selvenix.mobile

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.selvenix.mobile.databinding.ActivityMainBinding
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key read by handleOpenIntent; it is public, so other classes can set the
         * same key.
         */
        const val EXTRA_DEEP_LINK = "deep_link"
        /**
         * Runs after every finished page: it hides an element by id when present and adds a class
         * to the root element, wrapped in a function so its var stays out of page globals.
         */
        private const val PHONE_POLISH = """
            (function(){
              var banner = document.getElementById('pwa-banner');
              if (banner) banner.style.display = 'none';
              document.documentElement.classList.add('arbx-android');
            })();
        """
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * False while a load is in progress and set true by onPageFinished or showLoadError, so the
     * watchdog reports a timeout only when neither has run.
     */
    private var pageReady = false
    /**
     * Marks a failed main frame so that onPageFinished, which also fires for error pages, leaves
     * the error panel showing; onPageStarted resets it for each load.
     */
    private var mainFrameFailed = false
    private var pendingDeepLink: String? = null

    /**
     * Posted 15 seconds after each load start by armLoadWatch, and cancelled by onPageFinished,
     * showLoadError and showSetup.
     */
    private val loadWatch = Runnable {
        if (!pageReady) showLoadError(getString(R.string.load_failed))
    }

    /**
     * Registered as a field so the launcher exists before the activity starts. When permission is
     * granted, the welcome notification is sent only if the welcome flag was never set.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) armAlerts(firstRun = !ServerPrefs.welcomeShown(this))
            else Toast.makeText(this, "Notifications required for trade alarms", Toast.LENGTH_LONG).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fall back to the default engine URL when nothing is saved yet.
        val saved = ServerPrefs.engineUrl(this).ifBlank { "https://engine-server.example" }
        binding.engineUrl.setText(saved)

        configureWebView(binding.web)

        binding.refresh.setOnRefreshListener { reloadDashboard() }
        // Pull-to-refresh triggers only at the top of the page, because any positive scrollY means
        // the WebView can still scroll up.
        binding.refresh.setOnChildScrollUpCallback { _, _ -> binding.web.scrollY > 0 }
        binding.refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent))

        binding.retryBtn.setOnClickListener { reloadDashboard() }
        binding.serverBtn.setOnClickListener { showSetup() }

        binding.navWallets.setOnClickListener { goTab("wallets", it) }
        binding.navPnl.setOnClickListener { goTab("pnl", it) }
        binding.navKraken.setOnClickListener { goTab("kraken-balances", it) }
        binding.navBinance.setOnClickListener { goTab("binance-balances", it) }
        // More only highlights itself and asks the page to toggle its menu; the typeof check turns
        // the call into a no-op on pages without that function.
        binding.navMore.setOnClickListener {
            markNav(it)
            binding.web.evaluateJavascript(
                "try{if(typeof toggleNavMenu==='function')toggleNavMenu();}catch(e){}",
                null,
            )
        }

        binding.openBtn.setOnClickListener {
            val url = (binding.engineUrl.text?.toString() ?: "").trim()
            if (!url.startsWith("http")) {
                binding.setupStatus.text = "Enter a full http(s) engine URL"
                return@setOnClickListener
            }
            ServerPrefs.setEngineUrl(this, url)
            openDashboard(url)
        }

        binding.alertsBtn.setOnClickListener { requestArmAlerts() }

        // Persists the value shown in the field, including the fallback, before loading it.
        if (saved.isNotBlank()) {
            ServerPrefs.setEngineUrl(this, saved)
            openDashboard(saved)
        }
        // Arm the alert service at launch when notifications are allowed;
        // otherwise ask for POST_NOTIFICATIONS on Android 13+.
        if (notificationsAllowed()) {
            armAlerts(firstRun = !ServerPrefs.welcomeShown(this))
        } else if (Build.VERSION.SDK_INT >= 33) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs after the dashboard load has begun. Because the dashboard is visible by then, a
        // launch deep link goes straight to deliverDeepLink instead of waiting for onPageFinished.
        handleOpenIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest intent rather than the launch
        // intent.
        setIntent(intent)
        handleOpenIntent(intent)
    }

    /**
     * Handles two requests carried by an intent: a deep link string, which takes priority, or an
     * open_history flag that switches the page to its history tab.
     */
    private fun handleOpenIntent(intent: Intent?) {
        intent ?: return
        val deep = intent.getStringExtra(EXTRA_DEEP_LINK)?.trim().orEmpty()
        val openHistory = intent.getBooleanExtra("open_history", false)
        if (deep.isBlank() && !openHistory) return

        // Consumed extras are removed so that reprocessing the same intent does not replay the
        // link.
        intent.removeExtra(EXTRA_DEEP_LINK)
        intent.removeExtra("open_history")

        if (deep.isNotBlank()) {
            // Kept until the next onPageFinished, which clears it and hands it to the page once,
            // unless it is handed to the visible page at once below.
            pendingDeepLink = deep
            val base = ServerPrefs.engineUrl(this)
            if (base.isBlank()) {
                binding.setup.visibility = View.VISIBLE
                binding.web.visibility = View.GONE
                binding.setupStatus.text = "Save an engine URL, then tap the notification again"
                return
            }
            if (binding.dashboard.visibility != View.VISIBLE) {
                openDashboard(joinDeepLink(base, deep))
            } else {
                pendingDeepLink = null
                deliverDeepLink(deep)
            }
            return
        }

        // post defers the script until the WebView's queued work runs; when switchTab is absent,
        // it sets the hash instead.
        binding.web.post {
            binding.web.evaluateJavascript(
                "try{if(typeof switchTab==='function')switchTab('history');else location.hash='#history'}catch(e){}",
                null,
            )
        }
    }

    private fun joinDeepLink(base: String, deep: String): String {
        val clean = base.trimEnd('/')
        return when {
            deep.startsWith("http") -> if (isEngineUrl(deep, base)) deep else clean
            deep.startsWith("/") -> "$clean$deep"
            else -> "$clean/$deep"
        }
    }

    private fun isEngineUrl(url: String, base: String): Boolean {
        val u = Uri.parse(url)
        val b = Uri.parse(base)
        if (u.host.isNullOrBlank()) return false
        return u.scheme.equals(b.scheme, ignoreCase = true) &&
            u.host.equals(b.host, ignoreCase = true) &&
            u.port == b.port
    }

    private fun deliverDeepLink(deep: String) {
        // JSONObject.quote produces a quoted, escaped JavaScript string literal, so the link is
        // embedded in the script as data.
        val jurl = JSONObject.quote(deep)
        // Prefers the page's own alert handler. Otherwise it resolves the link against the page
        // origin, opens the live-order or trade modal from the matching query parameter, and falls
        // back to the history tab.
        val js = """
            (function(){
              try {
                if (typeof openFromAlertUrl === 'function') {
                  openFromAlertUrl($jurl);
                  return;
                }
                var raw = $jurl;
                var u = new URL(raw, location.origin);
                var live = u.searchParams.get('live-order');
                var trade = u.searchParams.get('trade');
                if (live && typeof openCmdtModal === 'function') {
                  openCmdtModal({ kind:'open', txid: live, rule_id:'', side:'' });
                } else if (trade && typeof openTradeModal === 'function') {
                  if (typeof switchTab === 'function') switchTab('history');
                  openTradeModal(trade);
                } else if (typeof switchTab === 'function') {
                  switchTab('history');
                }
              } catch (e) {}
            })();
        """.trimIndent()
        binding.web.post { binding.web.evaluateJavascript(js, null) }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun configureWebView(web: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a marker token to the WebView's default user agent string.
            userAgentString = "$userAgentString ArbxAndroid/1.4.0"
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        // Exposes AlertBridge as window.ArbxNative to every page loaded in this WebView; the hook
        // script injected in onPageFinished calls into it.
        web.addJavascriptInterface(AlertBridge(applicationContext), "ArbxNative")

        web.webChromeClient = WebChromeClient()

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mainFrameFailed = false
                armLoadWatch()
            }

            // Failures of sub-resources are ignored; only a failed main document shows the error
            // panel.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                mainFrameFailed = true
                showLoadError(error.description?.toString() ?: getString(R.string.load_failed))
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                if (!request.isForMainFrame) return
                // Only 4xx and 5xx statuses count as failures, and they keep the panel up through
                // onPageFinished.
                if (errorResponse.statusCode >= 400) {
                    mainFrameFailed = true
                    showLoadError("The engine returned HTTP ${errorResponse.statusCode}.")
                }
            }

            // Returning false lets the WebView load engine links itself. A null request also
            // returns false. Every other link, including one that shares the prefix but has a
            // different origin, is sent to an external app and returns true so the WebView does
            // not load it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val host = ServerPrefs.engineUrl(this@MainActivity)
                if (host.isNotBlank() && uri.toString().startsWith(host) &&
                    isEngineUrl(uri.toString(), host)
                ) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: ActivityNotFoundException) {
                    // Dropped when no installed app handles the link's scheme.
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageReady = true
                binding.progress.visibility = View.GONE
                binding.refresh.isRefreshing = false
                view?.removeCallbacks(loadWatch)
                if (!mainFrameFailed) binding.errorPanel.visibility = View.GONE
                // Both scripts run on every finished page because each new document starts with
                // fresh globals. The __arbxNativeHooked flag stops the hook from rebinding within
                // the same document, and the hook falls back from ringKindUrl to ringKind to ring,
                // depending on which bridge methods exist.
                view?.evaluateJavascript(PHONE_POLISH, null)
                // Expose __arbxNativeRing so the dashboard's alerts go through the ArbxNative bridge.
                view?.evaluateJavascript(
                    """(function(){
  if (window.__arbxNativeHooked) return;
  window.__arbxNativeHooked = true;
  window.__arbxNativeRing = function(title, body, tag, deepUrl){
    try {
      if (typeof ArbxNative.ringKindUrl === 'function') {
        ArbxNative.ringKindUrl(
          String(title||'arbx'),
          String(body||''),
          String(tag||'arbx-fill'),
          String(deepUrl||'')
        );
      } else if (typeof ArbxNative.ringKind === 'function') {
        ArbxNative.ringKind(String(title||'arbx'), String(body||''), String(tag||'arbx-fill'));
      } else {
        ArbxNative.ring(String(title||'arbx'), String(body||''));
      }
    } catch(e){}
  };
})();""",
                    null,
                )
                // A pending link is delivered once after a finished load and then cleared, so
                // later reloads do not repeat it.
                pendingDeepLink?.takeIf { it.isNotBlank() }?.let { dl ->
                    pendingDeepLink = null
                    deliverDeepLink(dl)
                }
            }
        }
    }

    /**
     * armLoadWatch runs before loadUrl so that pageReady is false and the watchdog is pending
     * before any callback for the new load can fire.
     */
    private fun openDashboard(url: String) {
        binding.setup.visibility = View.GONE
        binding.errorPanel.visibility = View.GONE
        binding.dashboard.visibility = View.VISIBLE
        armLoadWatch()
        binding.web.loadUrl(url)
        binding.setupStatus.text = "Loaded $url"
    }

    /**
     * Uses the saved URL first, then the typed one. reload() reuses the current page, but when no
     * page has been loaded yet the full openDashboard path runs.
     */
    private fun reloadDashboard() {
        val saved = ServerPrefs.engineUrl(this)
        val url = saved.ifBlank { (binding.engineUrl.text?.toString() ?: "").trim() }
        if (url.isBlank()) {
            showSetup()
            return
        }
        binding.errorPanel.visibility = View.GONE
        binding.dashboard.visibility = View.VISIBLE
        binding.refresh.isRefreshing = true
        if (binding.web.url.isNullOrBlank()) openDashboard(url) else binding.web.reload()
    }

    private fun showSetup() {
        binding.web.removeCallbacks(loadWatch)
        binding.dashboard.visibility = View.GONE
        binding.errorPanel.visibility = View.GONE
        binding.setup.visibility = View.VISIBLE
        binding.refresh.isRefreshing = false
    }

    /**
     * Removing the watchdog before posting keeps at most one pending, so each new load start
     * restarts the 15-second window instead of stacking timers.
     */
    private fun armLoadWatch() {
        pageReady = false
        binding.progress.visibility = View.VISIBLE
        binding.web.removeCallbacks(loadWatch)
        binding.web.postDelayed(loadWatch, 15_000)
    }

    /**
     * Marks the load as settled so a pending watchdog cannot post a second message; a blank
     * message falls back to the generic string.
     */
    private fun showLoadError(message: String) {
        pageReady = true
        binding.web.removeCallbacks(loadWatch)
        binding.progress.visibility = View.GONE
        binding.refresh.isRefreshing = false
        binding.errorText.text = message.ifBlank { getString(R.string.load_failed) }
        binding.errorPanel.visibility = View.VISIBLE
    }

    private fun goTab(tab: String, button: View) {
        markNav(button)
        // The tab name is quoted as a JSON string before it is placed in the script.
        val jtab = JSONObject.quote(tab)
        binding.web.evaluateJavascript(
            "try{if(typeof switchTab==='function')switchTab($jtab);}catch(e){}",
            null,
        )
    }

    /**
     * Resets all five nav buttons to the muted color, then gives the accent color to the pressed
     * view if it is a Button.
     */
    private fun markNav(button: View) {
        val off = ContextCompat.getColor(this, R.color.muted)
        val on = ContextCompat.getColor(this, R.color.accent)
        listOf(binding.navWallets, binding.navPnl, binding.navKraken, binding.navBinance, binding.navMore)
            .forEach { it.setTextColor(off) }
        (button as? Button)?.setTextColor(on)
    }

    /**
     * Saves a typed http URL before checking for one. On Android 13+ without permission, arming
     * continues in the notifPermission callback, which uses the welcome flag instead of forcing
     * firstRun.
     */
    private fun requestArmAlerts() {
        val typed = (binding.engineUrl.text?.toString() ?: "").trim()
        if (typed.isNotBlank() && typed.startsWith("http")) {
            ServerPrefs.setEngineUrl(this, typed)
        }
        if (ServerPrefs.engineUrl(this).isBlank()) {
            binding.setupStatus.text = "Save an engine URL first"
            return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // A button press always counts as a first run, so the welcome notification and the toast
        // appear on every press.
        armAlerts(firstRun = true)
    }

    private fun notificationsAllowed(): Boolean {
        // Below API 33 there is no runtime notification permission, so it is treated as granted.
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Starts the alert service on every call. A first run also records the welcome flag and sends
     * a notification that links to "/#history".
     */
    private fun armAlerts(firstRun: Boolean) {
        AlertService.start(this)
        if (firstRun) {
            ServerPrefs.setWelcomeShown(this, true)
            NotificationHelper.ring(
                this,
                "arbx alerts are on",
                "Every trade pops here, profit or not. Tap one to open its details.",
                "arbx-profit",
                "/#history",
            )
        }
        maybeRequestBatteryExempt()
        binding.setupStatus.text = "Alarms armed — every trade pops in front"
        if (firstRun) Toast.makeText(this, "Trade alerts are on", Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("BatteryLife")
    private fun maybeRequestBatteryExempt() {
        // Returns early when the power service is unavailable or the app is already exempt, so the
        // system prompt appears only while optimization still applies.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        try {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            )
        } catch (_: Exception) {
            // Ignored when no settings screen handles the request.
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the page history, then moves from the dashboard or error panel to the
        // setup screen, and leaves the activity only from setup.
        if (binding.dashboard.visibility == View.VISIBLE && binding.web.canGoBack()) {
            binding.web.goBack()
        } else if (binding.dashboard.visibility == View.VISIBLE ||
            binding.errorPanel.visibility == View.VISIBLE) {
            showSetup()
        } else {
            super.onBackPressed()
        }
    }
}
