/*
 * Holds typed references to the activity_main views. inflate builds the layout without a parent,
 * and the constructor then looks up every field by id in declaration order.
 */
package com.selvenix.mobile.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvenix.mobile.R

/** View binding for layout/activity_main.xml, written by hand as the Android build would make it. */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup goes through ViewCompat.requireViewById, which throws if the id is absent from
     * the inflated tree. A layout missing any of these ids therefore fails at construction instead
     * of leaving a null field.
     */
    val setup: LinearLayout = requireViewById(root, R.id.setup)
    val engineUrl: EditText = requireViewById(root, R.id.engine_url)
    val openBtn: Button = requireViewById(root, R.id.open_btn)
    val alertsBtn: Button = requireViewById(root, R.id.alerts_btn)
    val setupStatus: TextView = requireViewById(root, R.id.setup_status)
    val dashboard: LinearLayout = requireViewById(root, R.id.dashboard)
    val refresh: SwipeRefreshLayout = requireViewById(root, R.id.refresh)
    val web: WebView = requireViewById(root, R.id.web)
    val navWallets: Button = requireViewById(root, R.id.nav_wallets)
    val navPnl: Button = requireViewById(root, R.id.nav_pnl)
    val navKraken: Button = requireViewById(root, R.id.nav_kraken)
    val navBinance: Button = requireViewById(root, R.id.nav_binance)
    val navMore: Button = requireViewById(root, R.id.nav_more)
    val progress: ProgressBar = requireViewById(root, R.id.progress)
    val errorPanel: LinearLayout = requireViewById(root, R.id.error_panel)
    val errorText: TextView = requireViewById(root, R.id.error_text)
    val retryBtn: Button = requireViewById(root, R.id.retry_btn)
    val serverBtn: Button = requireViewById(root, R.id.server_btn)

    companion object {
        // Inflating with a null parent and attachToRoot false returns the layout's own root, not
        // yet attached to anything. The cast throws ClassCastException unless that root is a
        // FrameLayout.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
