package com.selvenix.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/** The foreground watcher that keeps the app running, so dashboard alerts ring in the background. */
class AlertService : Service() {

    companion object {
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, AlertService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NotificationHelper.STATUS_NOTIF_ID, NotificationHelper.statusNotification(this))
        ServerPrefs.setAlertsArmed(this, true)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
