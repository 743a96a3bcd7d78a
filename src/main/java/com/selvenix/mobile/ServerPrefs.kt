/*
 * Keeps app settings in the private SharedPreferences file "arbx": the engine URL, a generated
 * device id, an armed flag, a since-timestamp and the welcome flag. Getters return defaults when a
 * value is unset (empty string, false or 0), and setters write with apply, which updates memory at
 * once and saves to disk in the background.
 */
package com.selvenix.mobile

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Local settings: engine URL, device id, alert state and welcome flag. */
object ServerPrefs {
    private const val PREFS = "arbx"
    private const val KEY_URL = "engine_url"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_ARMED = "alerts_armed"
    private const val KEY_SINCE = "alert_since_ms"
    private const val KEY_WELCOME = "welcome_shown"

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun engineUrl(ctx: Context): String =
        p(ctx).getString(KEY_URL, "")?.trim() ?: ""

    fun setEngineUrl(ctx: Context, url: String) {
        // Trims whitespace and every trailing slash, so " host/api// " is stored as "host/api".
        p(ctx).edit().putString(KEY_URL, url.trim().trimEnd('/')).apply()
    }

    /**
     * Generated once and then persisted. A stored blank value counts as missing and is replaced.
     */
    fun deviceId(ctx: Context): String {
        val existing = p(ctx).getString(KEY_DEVICE, null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = "android-${UUID.randomUUID()}"
        p(ctx).edit().putString(KEY_DEVICE, fresh).apply()
        return fresh
    }

    fun alertsArmed(ctx: Context): Boolean =
        p(ctx).getBoolean(KEY_ARMED, false)

    fun setAlertsArmed(ctx: Context, armed: Boolean) {
        p(ctx).edit().putBoolean(KEY_ARMED, armed).apply()
    }

    /**
     * Returns 0 when no time has ever been stored.
     */
    fun sinceMs(ctx: Context): Long =
        p(ctx).getLong(KEY_SINCE, 0L)

    fun setSinceMs(ctx: Context, ms: Long) {
        p(ctx).edit().putLong(KEY_SINCE, ms).apply()
    }

    fun welcomeShown(ctx: Context): Boolean =
        p(ctx).getBoolean(KEY_WELCOME, false)

    fun setWelcomeShown(ctx: Context, shown: Boolean) {
        p(ctx).edit().putBoolean(KEY_WELCOME, shown).apply()
    }
}
