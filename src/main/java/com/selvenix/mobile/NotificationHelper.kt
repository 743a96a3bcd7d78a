/*
 * Posts sound-and-vibration alerts for trade events and builds the ongoing status notification for
 * a watcher. Both ring and statusNotification first call ensureChannels, which deletes the older
 * unsuffixed channel ids and recreates the alarm channel, three cue channels and a low-importance
 * status channel. ring classifies a message by its tag, drops resting-order posts and repeats of
 * the same kind and body within four seconds, vibrates the device, then posts an auto-cancelling
 * notification on a channel chosen by kind that opens MainActivity. The object's shared state is
 * the last cue key with its time and a rolling alert id counter.
 */
package com.selvenix.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** Trade cue notifications (fill, profit, loss) and the watcher status notification. */
object NotificationHelper {

    /**
     * Channel ids carry a _v2 suffix because an app cannot change a channel's sound or vibration
     * once the channel exists, so new settings need new ids.
     */
    const val CHANNEL_ALARM = "arbx_trade_alarms_v2"
    const val CHANNEL_ORDER = "arbx_cue_order_v2"
    const val CHANNEL_PROFIT = "arbx_cue_profit_v2"
    const val CHANNEL_LOSS = "arbx_cue_loss_v2"
    const val CHANNEL_STATUS = "arbx_watcher_v2"
    /**
     * Lies outside the 72000–90000 range that ring uses for alert ids, so it cannot collide with a
     * posted cue.
     */
    const val STATUS_NOTIF_ID = 71002

    /**
     * Each ring takes a fresh id, so alerts stack rather than replace one another.
     */
    private val nextAlertId = AtomicInteger(72000)
    /**
     * Holds the "kind|body" key and elapsedRealtime of the last cue that passed the dedupe check,
     * or null before the first one.
     */
    private val lastCue = AtomicReference<Pair<String, Long>?>(null)

    // Off/on timings in ms, starting with the initial delay.
    val VIBRATE_PATTERN = longArrayOf(0, 400, 120, 400, 120, 700, 200, 900)

    /**
     * Runs on every ring and status call. Deleting absent channels has no effect, and re-creating
     * an existing id does not reset the user's channel settings. It returns early if no
     * NotificationManager is available.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        listOf(
            "arbx_trade_alarms",
            "arbx_cue_order",
            "arbx_cue_profit",
            "arbx_cue_loss",
            "arbx_watcher",
        ).forEach { nm.deleteNotificationChannel(it) }

        // Used for the "fill" kind. It plays the default alarm ringtone with alarm usage and
        // bypasses Do Not Disturb.
        val alarm = NotificationChannel(
            CHANNEL_ALARM,
            ctx.getString(R.string.alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = ctx.getString(R.string.alert_channel_desc)
            enableVibration(true)
            vibrationPattern = VIBRATE_PATTERN
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        nm.createNotificationChannel(alarm)

        // Each cue channel binds its own bundled raw sound instead of the system alarm tone.
        nm.createNotificationChannel(cueChannel(ctx, CHANNEL_ORDER, "Order posted", R.raw.cue_order))
        nm.createNotificationChannel(cueChannel(ctx, CHANNEL_PROFIT, "Profitable trade", R.raw.cue_profit))
        nm.createNotificationChannel(cueChannel(ctx, CHANNEL_LOSS, "Losing trade", R.raw.cue_loss))

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_STATUS,
                ctx.getString(R.string.status_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = ctx.getString(R.string.status_channel_desc)
                setShowBadge(false)
            },
        )
    }

    /**
     * The checks run in order, so a tag containing both words, such as "order_loss", gives "loss".
     * A tag like "arbx" falls through to "fill", and null marks an order post.
     */
    fun kindFromTag(tag: String): String? = when {
        tag.contains("profit") -> "profit"
        tag.contains("loss") -> "loss"
        tag.contains("order") || tag.contains("placed") -> null
        else -> "fill"
    }

    /**
     * Lowercasing with Locale.ROOT keeps the phrase match independent of the device language. It
     * returns true for every tag whose kind is null, even when the title and body do not contain
     * the phrases.
     */
    fun isPostOnBook(title: String, body: String, tag: String): Boolean {
        if (kindFromTag(tag) == null) return true
        return "order posted" in title.lowercase(Locale.ROOT) ||
            "resting on the book" in body.lowercase(Locale.ROOT)
    }

    /** Sound cue for a fill and/or P&L update. */
    fun ring(
        ctx: Context,
        title: String,
        body: String,
        tag: String = "arbx",
        deepLink: String? = null,
    ) {
        ensureChannels(ctx)
        // Orders resting on the book produce no cue at all, so kind below is never null.
        if (isPostOnBook(title, body, tag)) return
        val kind = kindFromTag(tag) ?: return

        // Avoid duplicate pings for the same fill.
        val dedupeKey = kind + "|" + body
        // elapsedRealtime is monotonic, so changing the wall clock cannot open or close the
        // window.
        val nowMs = SystemClock.elapsedRealtime()
        val prev = lastCue.get()
        // Example: "profit|+3.10" rung at 10,000 ms and again at 13,500 ms gives 3,500 < 4,000, so
        // the second one is skipped. At 14,000 ms it would ring again.
        if (prev != null && prev.first == dedupeKey && nowMs - prev.second < 4_000L) return
        // Only cues that pass are recorded, so the window counts from the last emitted cue.
        lastCue.set(dedupeKey to nowMs)

        // Vibrates directly, in addition to any vibration the channel applies.
        vibrateHard(ctx)

        // A blank or whitespace-only link becomes null, so no deep-link extra is added.
        val dl = deepLink?.trim()?.takeIf { it.isNotBlank() }
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_history", true)
            if (dl != null) putExtra(MainActivity.EXTRA_DEEP_LINK, dl)
        }
        // The request code comes from the link or tag hash, so distinct links get distinct
        // PendingIntents. Alerts with the same code share one, and FLAG_UPDATE_CURRENT gives it
        // the latest extras.
        val pi = PendingIntent.getActivity(
            ctx,
            (dl ?: tag).hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val channel = when (kind) {
            "order" -> CHANNEL_ORDER
            "profit" -> CHANNEL_PROFIT
            "loss" -> CHANNEL_LOSS
            else -> CHANNEL_ALARM
        }
        // Example: when the counter hands out 90001, it is reset and 72000 is used, leaving the
        // counter at 72001.
        val alertId = nextAlertId.getAndIncrement().let {
            if (it > 90000) { nextAlertId.set(72000); nextAlertId.getAndIncrement() } else it
        }
        // The sound, vibration and priority set here matter on devices before Android 8. From
        // Android 8 on, the channel decides. The alert removes itself after 60 seconds.
        val notif = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setTicker(title)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setVibrate(VIBRATE_PATTERN)
            .setOnlyAlertOnce(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setTimeoutAfter(60_000)
            .also { b -> soundFor(ctx, kind)?.let { b.setSound(it) } }
            .build()
        // If posting is refused, the cue is lost after the vibration has already fired and the
        // dedupe key has been recorded.
        try {
            NotificationManagerCompat.from(ctx).notify(alertId, notif)
        } catch (_: SecurityException) {
            // Posting not permitted; skip silently
        }
    }

    /**
     * Builds the notification but does not post it. It uses a fixed request code of 1 and a plain
     * launch intent with no extras.
     */
    fun statusNotification(ctx: Context): Notification {
        ensureChannels(ctx)
        val pi = PendingIntent.getActivity(
            ctx,
            1,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(ctx, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(ctx.getString(R.string.watching))
            .setContentText("Listening for every trade — profit or not")
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Matches the alarm channel's settings but takes a literal name and a raw sound with alarm
     * usage.
     */
    private fun cueChannel(ctx: Context, id: String, name: String, rawId: Int): NotificationChannel {
        return NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.alert_channel_desc)
            enableVibration(true)
            vibrationPattern = VIBRATE_PATTERN
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(rawUri(ctx, rawId), alarmAttrs())
        }
    }

    /**
     * Mirrors the channel sound mapping, so older Android versions play the same cue.
     */
    private fun soundFor(ctx: Context, kind: String): Uri? = when (kind) {
        "order" -> rawUri(ctx, R.raw.cue_order)
        "profit" -> rawUri(ctx, R.raw.cue_profit)
        "loss" -> rawUri(ctx, R.raw.cue_loss)
        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }

    private fun rawUri(ctx: Context, rawId: Int): Uri =
        Uri.parse("android.resource://${ctx.packageName}/$rawId")

    private fun alarmAttrs(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * On Android 12 and later it uses the default vibrator from VibratorManager, and on older
     * versions the Vibrator service. It returns quietly when neither exists. A repeat index of -1
     * plays the pattern once, and any exception is swallowed.
     */
    fun vibrateHard(ctx: Context) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
            } ?: return
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1))
        } catch (_: Exception) { /* vibration is best-effort */ }
    }
}
