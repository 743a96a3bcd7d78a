package com.selvenix.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Android's part, played by Robolectric: starts the manifest's launcher activity in a fresh process,
 * as the launcher does. Robolectric keeps classes loaded between starts, so the cue memory that a
 * new process would not have is cleared first.
 */
@Suppress("UNCHECKED_CAST")
fun launch(): ActivityController<MainActivity> {
    NotificationHelper::class.java.getDeclaredField("lastCue").apply { isAccessible = true }
        .let { (it.get(null) as AtomicReference<*>).set(null) }
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent).setup() as ActivityController<MainActivity>
}

/**
 * The app's start (see README): `mvn -q test -Dtest=Start [-Dengine.url=URL] [-Dnotifications=allowed]`
 * starts MainActivity, with that URL saved and notifications allowed beforehand as by an earlier
 * use, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("engine.url")?.let { ServerPrefs.setEngineUrl(app, it) }
        if (System.getProperty("notifications") == "allowed") shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val a = launch().get()
        val shown = mapOf(R.id.setup to "setup", R.id.dashboard to "dashboard", R.id.error_panel to "error panel")
            .filterKeys { a.requireViewById<View>(it).visibility == View.VISIBLE }.values
        println("panel shown: ${shown.joinToString()}")
        println("engine URL field: ${a.requireViewById<TextView>(R.id.engine_url).text}")
        println("status line: ${a.requireViewById<TextView>(R.id.setup_status).text}")
        println("WebView loaded: ${shadowOf(a.requireViewById<WebView>(R.id.web)).lastLoadedUrl}")
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.forEach {
            println("notification on ${it.channelId}: ${it.extras.getString(Notification.EXTRA_TITLE)}")
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("service started: ${it.component?.className}") }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("screen asked for: ${it.action} ${it.dataString.orEmpty()}") }
    }
}
