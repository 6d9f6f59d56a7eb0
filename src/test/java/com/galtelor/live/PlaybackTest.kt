/*
 * Covers MainActivity's player side: live and vod playback, controls, the offline message,
 * playback errors, swipe-to-refresh, back navigation and the lifecycle. Helpers log in, then pump
 * until a player exists or playlist buttons appear. state waits for a given playbackState. Portal
 * serves a half-second WAV for known media paths, so ExoPlayer reaches READY and ENDED within the
 * wait. Tests that change the dispatcher rely on @Before to restore it.
 */
package com.galtelor.live

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Before
    fun standIn() {
        Portal.server.dispatcher = Portal
    }

    private fun MainActivity.playerView() = findViewById<PlayerView>(R.id.playerView)
    /**
     * Throws if there is no player, media item or configuration, which fails the test right there.
     */
    private fun MainActivity.uri() = player()!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Returns when the state is reached or after five seconds; callers assert afterwards.
     */
    private fun MainActivity.state(state: Int) = pump(5000) { player()?.playbackState == state }

    /**
     * Waits only until a player exists, not until it plays.
     */
    private fun live(user: String) = login(user, "live2026").apply { pump(5000) { player() != null } }

    /**
     * index is zero-based. Passing an activity reuses an existing login instead of starting a new
     * one.
     */
    private fun video(index: Int, activity: MainActivity = login("ben", "vod2026")) = activity.apply {
        val buttons = findViewById<LinearLayout>(R.id.buttonContainer)
        pump(5000) { buttons.childCount > 0 }
        buttons.getChildAt(index).performClick()
    }

    private fun MainActivity.refresh() {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Setting this to true first lets the assertion below show that the activity's listener
        // switches it off.
        swipe.isRefreshing = true
        // Reads SwipeRefreshLayout's private listener field by reflection and calls it the way a
        // real swipe would. This breaks if the library renames the field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun liveHidesControlsAndShowsOfflineMessageUntilReadyAndAgainAtEnd() {
        // The stream answers late, so that the player is still buffering when the test looks.
        Portal.server.dispatcher = object : Dispatcher() {
            // Every response, the login included, waits one second before its headers.
            override fun dispatch(request: RecordedRequest) = Portal.dispatch(request).setHeadersDelay(1, TimeUnit.SECONDS)
        }
        val activity = live("cleo")
        assertFalse(activity.playerView().useController)
        // For this account the URI carries a quality parameter before t.
        assertTrue(activity.uri(), activity.uri().startsWith("https://streaming-portal.example/media/live.wav?quality=hd&t="))
        assertTrue(activity.shown(R.id.offlineMessage))
        // Records, for each state change, whether the offline message was showing at that moment;
        // a later change to the same state overwrites it.
        val offlineAt = mutableMapOf<Int, Boolean>()
        activity.player()!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                offlineAt[state] = activity.shown(R.id.offlineMessage)
            }
        })
        activity.state(Player.STATE_ENDED)
        // The message is hidden once the player is READY and shown again at ENDED.
        assertEquals(listOf(false, true), listOf(offlineAt[Player.STATE_READY], offlineAt[Player.STATE_ENDED]))
    }

    @Test
    fun vodButtonPlaysItsVideoWithControls() {
        val activity = video(1)
        assertTrue(activity.shown(R.id.playerView) && activity.playerView().useController)
        // Index 1 after tapping the second button means the player holds more than the tapped
        // item.
        assertEquals(1, activity.player()!!.currentMediaItemIndex)
        // Unlike live, the vod URI has no t parameter.
        assertEquals("https://streaming-portal.example/media/encore.wav", activity.uri())
    }

    @Test
    fun playbackErrorShowsOfflineMessageAndHidesControls() {
        // The only video points at a path the test expects Portal to answer with 404, so the
        // player reports an error.
        portalAnswers(MockResponse().setBody("""{"status":"success","type":"vod","videos":[{"video_title":"Gone","stream_url":"https://streaming-portal.example/media/gone.wav"}]}"""))
        val activity = video(0)
        pump(5000) { activity.player()?.playerError != null }
        assertTrue(activity.shown(R.id.offlineMessage))
        assertFalse(activity.playerView().useController)
    }

    @Test
    fun swipeRefreshRebuildsPlaybackOnlyWithPlayerShown() {
        val vod = login("ben", "vod2026")
        pump(5000) { vod.shown(R.id.playlistLayout) }
        // Refreshing the playlist screen creates no player.
        vod.refresh()
        assertNull(vod.player())
        video(1, vod)
        val vodPlayer = vod.player()
        vod.refresh()
        // Refresh builds a new player instance but keeps the current item index.
        assertNotSame(vodPlayer, vod.player())
        assertEquals(1, vod.player()!!.currentMediaItemIndex)

        val live = live("anna")
        live.state(Player.STATE_ENDED)
        val uri = live.uri()
        // The short pause lets the t value, which the assertion below expects to change, differ
        // between the two builds.
        Thread.sleep(2)
        live.refresh()
        assertNotEquals(uri, live.uri())
        // After refresh the message is hidden, even though the earlier player had ended.
        assertFalse(live.shown(R.id.offlineMessage))
    }

    @Test
    fun backStepsFromVodPlayerToPlaylistToLoginAndFinishesFromLiveAndLogin() {
        val vod = video(0)
        val player = vod.player()!!
        vod.onBackPressedDispatcher.onBackPressed()
        // Back from the vod player pauses it and returns to the playlist.
        assertFalse(player.playWhenReady)
        assertTrue(vod.shown(R.id.playlistLayout) && !vod.shown(R.id.playerView))
        vod.onBackPressedDispatcher.onBackPressed()
        assertTrue(vod.shown(R.id.loginLayout))
        // Joining both texts checks that both fields were cleared.
        assertEquals("", vod.findViewById<EditText>(R.id.usernameInput).text.toString() + vod.findViewById<EditText>(R.id.passwordInput).text)
        assertTrue(vod.findViewById<View>(R.id.loginButton).isEnabled)
        vod.onBackPressedDispatcher.onBackPressed()
        // A third back, on the login screen, finishes the activity; from live playback a single
        // back does.
        assertTrue(vod.isFinishing)

        val live = live("anna")
        live.onBackPressedDispatcher.onBackPressed()
        assertTrue(live.isFinishing)
    }

    @Test
    fun lifecyclePausesResumesAndReleasesPlayer() {
        // A controller lets the test drive pause, resume and destroy; login reuses the
        // controller's activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val player = video(0, login("ben", "vod2026", controller.get())).player()!!
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        controller.get().onBackPressedDispatcher.onBackPressed()
        // Once back on the playlist, resuming no longer restarts the player.
        controller.pause().resume()
        assertFalse(player.playWhenReady)
        controller.destroy()
        // Destroying the activity leaves the player IDLE.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
