/*
 * Robolectric tests check the alert path end to end. Bridge calls become notifications on per-kind
 * channels, and their tap intent reopens MainActivity. Tags decide whether a cue rings at all, and
 * repeated cues are briefly suppressed. Old channel ids give way to the current set, and the
 * foreground watcher starts with its status notification.
 */
package com.selvenix.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Notification.EXTRA_TEXT
import android.app.Service
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private fun count() = shadowOf(nm).allNotifications.size
    /**
     * Maps each posted notification's body text to its channel id. Two notifications with the same
     * text would collapse into one entry, so the tests use distinct bodies.
     */
    private fun channels() = shadowOf(nm).allNotifications.associate { it.extras.getString(EXTRA_TEXT) to it.channelId }

    @Test
    fun dashboardAlertBecomesNotification() {
        val web = launch().get().requireViewById<WebView>(R.id.web)
        val bridge = shadowOf(web).getJavascriptInterface("ArbxNative") as AlertBridge
        bridge.ringKindUrl("Trade closed", "BTC +12.40", "arbx-profit", "/?trade=42")
        bridge.ringKind("Trade closed", "ETH -3.10", "arbx-loss")
        bridge.ring("Filled", "SOL 10 @ 140")
        // Expected routing: the profit tag lands on CHANNEL_PROFIT, the loss tag on CHANNEL_LOSS,
        // and a call with no tag on CHANNEL_ALARM.
        assertEquals(mapOf("BTC +12.40" to NotificationHelper.CHANNEL_PROFIT, "ETH -3.10" to NotificationHelper.CHANNEL_LOSS,
            "SOL 10 @ 140" to NotificationHelper.CHANNEL_ALARM), channels())

        val profit = shadowOf(nm).allNotifications.single { it.channelId == NotificationHelper.CHANNEL_PROFIT }
        // The profit notification's tap intent must carry the deep link and the open_history flag
        // as extras for MainActivity.
        val open = shadowOf(profit.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("/?trade=42", open.getStringExtra("deep_link"))
        assertTrue(open.getBooleanExtra("open_history", false))
    }

    @Test
    fun cueRules() {
        // A tag containing both words is expected to count as profit, while order and placed tags
        // map to no kind at all.
        assertEquals("profit", NotificationHelper.kindFromTag("arbx-profit-loss"))
        assertEquals("loss", NotificationHelper.kindFromTag("arbx-loss"))
        assertNull(NotificationHelper.kindFromTag("arbx-order"))
        assertNull(NotificationHelper.kindFromTag("arbx-placed"))
        assertEquals("fill", NotificationHelper.kindFromTag("arbx-fill"))

        NotificationHelper.ring(app, "Order posted", "BTC buy 0.1", "arbx-fill")
        NotificationHelper.ring(app, "Fill", "BTC buy 0.1 resting on the book", "arbx-fill")
        NotificationHelper.ring(app, "Placed", "BTC buy 0.1", "arbx-placed")
        // Fill and placed cues are expected to post nothing, so the count stays at zero after all
        // three calls.
        assertEquals(0, count())

        NotificationHelper.ring(app, "Trade closed", "XRP +1.00", "arbx-profit")
        NotificationHelper.ring(app, "Trade closed", "XRP +1.00", "arbx-profit")
        NotificationHelper.ring(app, "Trade closed", "XRP +2.00", "arbx-profit")
        // Of three profit cues, the exact repeat is dropped and the one with a different body
        // posts, giving two.
        assertEquals(2, count())
        // Advancing the main looper by four seconds lets the same cue ring again, which raises the
        // count to three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        NotificationHelper.ring(app, "Trade closed", "XRP +1.00", "arbx-profit")
        assertEquals(3, count())
    }

    @Test
    fun channelsReplaceTheOldIds() {
        // A channel left under an old id must be gone after ensureChannels, leaving exactly the
        // five current channels.
        nm.createNotificationChannel(NotificationChannel("arbx_cue_profit", "old", NotificationManager.IMPORTANCE_HIGH))
        NotificationHelper.ensureChannels(app)
        assertEquals(setOf(NotificationHelper.CHANNEL_ALARM, NotificationHelper.CHANNEL_ORDER,
            NotificationHelper.CHANNEL_PROFIT, NotificationHelper.CHANNEL_LOSS, NotificationHelper.CHANNEL_STATUS),
            nm.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun watcherRunsInForeground() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launch()
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AlertService::class.java, started).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        assertEquals(NotificationHelper.STATUS_NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(NotificationHelper.CHANNEL_STATUS, shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(ServerPrefs.alertsArmed(app))
    }
}
