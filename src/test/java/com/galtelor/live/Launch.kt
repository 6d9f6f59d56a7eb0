package com.galtelor.live

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Portal

/**
 * The start command (see README): runs the app under Robolectric against the portal stand-in, types
 * -Duser and -Dpass, taps the login button, taps playlist button -Dvideo=N if given, and prints the
 * screen. -Dportal=off leaves the stand-in stopped.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        if (System.getProperty("portal") != "off") Portal.server
        // A missing -Duser or -Dpass becomes an empty field, which only toasts and sends nothing
        // (see LoginScreenTest).
        val activity = login(System.getProperty("user", ""), System.getProperty("pass", ""))
        pump(3000)
        System.getProperty("video")?.let {
            // -Dvideo counts from 1. A non-number throws on toInt, and an index past the last
            // button gives no child, so the click fails.
            activity.findViewById<LinearLayout>(R.id.buttonContainer).getChildAt(it.toInt() - 1).performClick()
            pump(3000)
        }
        println(screen(activity))
    }
}

/** Types the credentials into [activity] and taps the login button. */
fun login(user: String, pass: String, activity: MainActivity = Robolectric.setupActivity(MainActivity::class.java)): MainActivity {
    activity.findViewById<EditText>(R.id.usernameInput).setText(user)
    activity.findViewById<EditText>(R.id.passwordInput).setText(pass)
    activity.findViewById<View>(R.id.loginButton).performClick()
    return activity
}

/** Lets the main looper, the OkHttp callback and ExoPlayer run for [millis], or until [done]. */
fun pump(millis: Long, done: () -> Boolean = { false }) {
    // The deadline is wall-clock time, because OkHttp and ExoPlayer work on real threads. done is
    // checked first, so an already-true condition returns at once.
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        // Runs main-looper tasks due in the next 20 ms of looper time. The sleep then gives
        // background threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/**
 * Null until the app has put a player on the view.
 */
fun MainActivity.player() = findViewById<PlayerView>(R.id.playerView).player

/** The playlist buttons' titles, in order. */
fun MainActivity.titles() = findViewById<LinearLayout>(R.id.buttonContainer).let { buttons ->
    (0 until buttons.childCount).map { (buttons.getChildAt(it) as TextView).text.toString() }
}

fun screen(activity: MainActivity): String = with(activity) {
    val player = player()
    return """
        login: ${shown(R.id.loginLayout)}, playlist: ${shown(R.id.playlistLayout)}, player: ${shown(R.id.playerView)}, offline message: ${shown(R.id.offlineMessage)}
        login button: ${findViewById<TextView>(R.id.loginButton).text}
        latest toast: ${ShadowToast.getTextOfLatestToast()}
        playlist: ${titles()}
        media: ${player?.currentMediaItem?.localConfiguration?.uri}, state: ${player?.playbackState?.let { listOf("IDLE", "BUFFERING", "READY", "ENDED")[it - 1] }}
    """.trimIndent()
}
