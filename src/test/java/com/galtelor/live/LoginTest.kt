/*
 * Exercises the login request against Portal's MockWebServer. portalAnswers swaps in a dispatcher
 * that replaces only the login answer. The tests check the posted JSON, the button's waiting
 * state, the toasts for denied, non-JSON and dropped answers, and which screen opens for live and
 * vod accounts. The server is shared, so @Before puts Portal back as the dispatcher. Every pump
 * waits up to five seconds for a condition, because the answer only reaches the UI through
 * OkHttp's callback and the main looper.
 */
package com.galtelor.live

import android.widget.Button
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.Portal

/** Makes the portal answer a login with [answer], and hand on every other request to the stand-in. */
fun portalAnswers(answer: MockResponse, sent: MutableList<RecordedRequest> = mutableListOf()) {
    // This dispatcher stays on the shared server until something replaces it, which includes later
    // calls to this function and LoginTest's @Before.
    Portal.server.dispatcher = object : Dispatcher() {
        // Matches on path alone, whatever the method, and records the request so tests can wait on
        // it. Other paths still go to Portal, so media URLs keep resolving.
        override fun dispatch(request: RecordedRequest) =
            if (request.path == "/login.php") answer.also { sent += request } else Portal.dispatch(request)
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun standIn() {
        Portal.server.dispatcher = Portal
    }

    private fun MainActivity.button() = findViewById<Button>(R.id.loginButton)

    @Test
    fun loginPostsCredentialsAsJsonWhileButtonWaits() {
        val sent = mutableListOf<RecordedRequest>()
        portalAnswers(MockResponse().setBody("{}"), sent)
        val activity = login("ben", "vod2026")
        // Read right after the click, before the looper is pumped, so the waiting label and
        // disabled state show before any answer is handled.
        assertEquals("AUTHENTICATING...", activity.button().text.toString())
        assertFalse(activity.button().isEnabled)
        // Stops as soon as the login request has been recorded, not when its answer arrives.
        pump(5000) { sent.isNotEmpty() }
        assertEquals("POST", sent[0].method)
        val body = JSONObject(sent[0].body.readUtf8())
        assertEquals(listOf("ben", "vod2026"), listOf(body.getString("username"), body.getString("password")))
    }

    @Test
    fun refusedOrUnreachablePortalToastsAndResetsButton() {
        // A null answer leaves Portal's own reply for a wrong password, which has status denied.
        // The HTML body is not JSON. The socket policy drops the connection once the request has
        // been read.
        for ((answer, toast) in listOf(
            null to "Invalid Credentials",
            MockResponse().setBody("<html>502 Bad Gateway</html>") to "Network Error",
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) to "Network Error",
        )) {
            // An installed answer stays in place for the next pass until another one replaces it.
            answer?.let { portalAnswers(it) }
            val activity = login("anna", "wrong")
            // The button becomes enabled again once the answer has been handled, which ends the
            // wait.
            pump(5000) { activity.button().isEnabled }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals("ACCESS GALLERY", activity.button().text.toString())
        }
    }

    @Test
    fun liveAccountOpensPlayerOnItsStream() {
        val activity = login("anna", "live2026")
        pump(5000) { activity.shown(R.id.playerView) }
        val uri = activity.player()!!.currentMediaItem!!.localConfiguration!!.uri
        // The URI is passed as the failure message. Only the prefix is compared, because a t
        // parameter follows.
        assertTrue(uri.toString(), uri.toString().startsWith("https://streaming-portal.example/media/live.wav?t="))
    }

    @Test
    fun vodAccountListsOneButtonPerVideo() {
        // Each videos value is spliced into the JSON answer. Null keeps Portal's reply for this
        // account. An empty string leaves out the videos key entirely and expects no buttons. One
        // empty object expects one button with an empty title.
        for ((videos, titles) in listOf(null to listOf("Opening Night", "Encore"), "" to listOf(), ""","videos":[{}]""" to listOf(""))) {
            videos?.let { portalAnswers(MockResponse().setBody("""{"status":"success","type":"vod"$it}""")) }
            val activity = login("ben", "vod2026")
            pump(5000) { activity.shown(R.id.playlistLayout) }
            assertTrue(activity.shown(R.id.playlistLayout))
            assertEquals(titles, activity.titles())
        }
    }
}
