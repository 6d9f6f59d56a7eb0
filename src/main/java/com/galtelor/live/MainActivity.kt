/*
 * Logs a user in against a remote JSON endpoint, then either plays one live stream or lists
 * on-demand videos as buttons that each start playback. The login request runs through OkHttp,
 * whose callbacks arrive off the main thread, so every view or state change is posted back with
 * runOnUiThread. The shared mediaItems list is filled by buildLiveMediaItem or buildMenu before
 * initializePlayer releases any previous ExoPlayer and builds a new one from that list. Three
 * screens (login, playlist, player) are switched by visibility, and the back handler, swipe
 * refresh and onResume read that visibility to decide what to do.
 */
package com.galtelor.live

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var buttonContainer: LinearLayout
    private lateinit var playerView: PlayerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loginLayout: LinearLayout
    private lateinit var playlistLayout: ScrollView
    private lateinit var offlineMessage: TextView

    /**
     * Null until the first initializePlayer call and again after onDestroy; every other start
     * releases the old instance and assigns a new one.
     */
    private var player: ExoPlayer? = null
    private val client = OkHttpClient()
    /**
     * Playlist shared by both account types; for on-demand accounts the list position equals the
     * button position made in buildMenu, so button i starts item i.
     */
    private val mediaItems = mutableListOf<MediaItem>()

    // Set from the account type returned at login
    private var isLiveAccount = false
    /**
     * Empty until a live login stores the server's stream_url; buildLiveMediaItem reads it on
     * every rebuild.
     */
    private var liveStreamUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on while the activity is shown
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_main)

        playerView = findViewById(R.id.playerView)
        loginLayout = findViewById(R.id.loginLayout)
        playlistLayout = findViewById(R.id.playlistLayout)
        buttonContainer = findViewById(R.id.buttonContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        offlineMessage = findViewById(R.id.offlineMessage)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        swipeRefresh.setColorSchemeColors(Color.parseColor("#C5A059"))
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#1A1A1A"))

        // Refresh acts only while the player is shown: a live account rebuilds the URL with a new
        // timestamp and restarts from item 0, while an on-demand account restarts the current item
        // from position 0. The spinner is cleared at once rather than waiting for playback.
        swipeRefresh.setOnRefreshListener {
            if (playerView.visibility == View.VISIBLE) {
                if (isLiveAccount) {
                    buildLiveMediaItem()
                    initializePlayer(0, isReconnecting = true)
                } else {
                    val currentIndex = player?.currentMediaItemIndex ?: 0
                    initializePlayer(currentIndex, isReconnecting = true)
                }
            }
            swipeRefresh.isRefreshing = false
        }

        // Both fields are trimmed, so input of only spaces is rejected; the button stays disabled
        // during the request until resetLoginButton runs on a network error, bad credentials or an
        // unknown account type.
        loginButton.setOnClickListener {
            val user = usernameInput.text.toString().trim()
            val pass = passwordInput.text.toString().trim()

            if (user.isNotEmpty() && pass.isNotEmpty()) {
                loginButton.text = "AUTHENTICATING..."
                loginButton.isEnabled = false
                authenticateUser(user, pass)
            } else {
                Toast.makeText(this, "Please enter both credentials", Toast.LENGTH_SHORT).show()
            }
        }

        // Back steps through the screens: player to playlist for on-demand accounts, playlist to a
        // cleared login form, and login to closing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (playerView.visibility == View.VISIBLE) {
                    if (isLiveAccount) {
                        // Live accounts close the activity instead of returning to a playlist
                        finish()
                    } else {
                        player?.pause()
                        showPlaylist()
                    }
                } else if (playlistLayout.visibility == View.VISIBLE) {
                    playlistLayout.visibility = View.GONE
                    loginLayout.visibility = View.VISIBLE
                    resetLoginButton()
                    usernameInput.text.clear()
                    passwordInput.text.clear()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Sends the credentials as a JSON object with username and password keys in a POST body, and
     * handles the reply asynchronously through enqueue.
     */
    private fun authenticateUser(user: String, pass: String) {
        val jsonPayload = JSONObject()
            .put("username", user)
            .put("password", pass)
            .toString()
        val requestBody = jsonPayload.toRequestBody("application/json; charset=utf-8".toMediaType())
        
        val request = Request.Builder()
            .url("https://streaming-portal.example/login.php")
            .post(requestBody)
            .build()

        // Both callbacks run on an OkHttp worker thread, which is why each UI change inside them
        // goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    resetLoginButton()
                    Toast.makeText(this@MainActivity, "Network Error", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.let { responseBody ->
                    val jsonObject = try {
                        JSONObject(responseBody.string())
                    } catch (e: JSONException) {
                        // A body that is not JSON, such as a gateway's error page, fails as the
                        // network does.
                        onFailure(call, IOException(e))
                        return
                    }

                    // optString gives an empty string for a missing key, so a reply without a
                    // status field takes the invalid-credentials branch.
                    if (jsonObject.optString("status") == "success") {
                        val type = jsonObject.optString("type")

                        runOnUiThread {
                            // Set on the main thread so that the refresh, back and player
                            // handlers, which also run there, see the account type.
                            isLiveAccount = (type == "live")
                            if (isLiveAccount) {
                                liveStreamUrl = jsonObject.optString("stream_url")
                                buildLiveMediaItem()
                                showPlayer()
                                // isReconnecting false makes a live start show the offline message
                                // until the player reaches STATE_READY.
                                initializePlayer(0, isReconnecting = false)
                            } else if (type == "vod") {
                                // An absent "videos" reads as an empty playlist, like the opt* reads
                                // above.
                                val videosArray: JSONArray = jsonObject.optJSONArray("videos") ?: JSONArray()
                                showPlaylist()
                                buildMenu(videosArray)
                            } else {
                                // A successful reply whose type is neither live nor vod leaves the
                                // login screen up with the button re-enabled and no message.
                                resetLoginButton()
                            }
                        }
                    } else {
                        runOnUiThread {
                            resetLoginButton()
                            Toast.makeText(this@MainActivity, "Invalid Credentials", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Appends a timestamp query parameter so each rebuild asks for a fresh URL; for example a
     * stream_url of a/s.m3u8 becomes a/s.m3u8?t=12345, and a/s.m3u8?k=1 becomes
     * a/s.m3u8?k=1&t=12345.
     */
    private fun buildLiveMediaItem() {
        mediaItems.clear()
        val separator = if (liveStreamUrl.contains("?")) "&" else "?"
        val cacheBusterUrl = "$liveStreamUrl${separator}t=${System.currentTimeMillis()}"
        
        mediaItems.add(MediaItem.fromUri(Uri.parse(cacheBusterUrl)))
    }

    /**
     * Clears both the buttons and mediaItems first, so logging in again replaces the previous menu
     * instead of adding to it.
     */
    private fun buildMenu(videosArray: JSONArray) {
        buttonContainer.removeAllViews()
        mediaItems.clear()

        for (i in 0 until videosArray.length()) {
            // getJSONObject throws if an entry is not an object, while missing title or URL fields
            // read as empty strings.
            val videoObj = videosArray.getJSONObject(i)
            val title = videoObj.optString("video_title")
            val streamUrl = videoObj.optString("stream_url")
            
            mediaItems.add(MediaItem.fromUri(Uri.parse(streamUrl)))

            val newButton = AppCompatButton(this)
            newButton.text = title
            newButton.textSize = 15f
            newButton.letterSpacing = 0.15f
            newButton.isFocusable = true
            newButton.setBackgroundResource(R.drawable.menu_button_bg)
            newButton.setTextColor(Color.WHITE)
            // Padding and margins are given in raw pixels, so their on-screen size varies with
            // screen density.
            newButton.setPadding(32, 50, 32, 50)

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, 0, 32)
            newButton.layoutParams = params

            // The listener captures this loop's i, so each button passes its own index to
            // initializePlayer.
            newButton.setOnClickListener {
                showPlayer()
                initializePlayer(i, isReconnecting = false)
            }

            buttonContainer.addView(newButton)
        }
    }

    private fun resetLoginButton() {
        loginButton.text = "ACCESS GALLERY"
        loginButton.isEnabled = true
    }

    private fun showPlaylist() {
        loginLayout.visibility = View.GONE
        playerView.visibility = View.GONE
        offlineMessage.visibility = View.GONE
        playlistLayout.visibility = View.VISIBLE
    }

    private fun showPlayer() {
        loginLayout.visibility = View.GONE
        playlistLayout.visibility = View.GONE
        playerView.visibility = View.VISIBLE
    }

    /**
     * Releases the existing player before building a new one, so at most one ExoPlayer is held by
     * the activity at a time.
     */
    private fun initializePlayer(startIndex: Int, isReconnecting: Boolean) {
        player?.release()

        // Live playback hides the on-screen controls; on a reconnect the offline message is hidden
        // straight away, and on a first start it stays visible until the stream is ready.
        if (isLiveAccount) {
            if (!isReconnecting) {
                offlineMessage.visibility = View.VISIBLE
            } else {
                offlineMessage.visibility = View.GONE
            }
            playerView.useController = false 
        } else {
            offlineMessage.visibility = View.GONE
            playerView.useController = true  
        }

        player = ExoPlayer.Builder(this).build()
        playerView.player = player

        // Show the offline message when a live stream ends or playback fails
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Reaching READY hides the offline message and, for on-demand accounts,
                    // restores controls that an earlier error had turned off.
                    Player.STATE_READY -> {
                        offlineMessage.visibility = View.GONE
                        if (!isLiveAccount) playerView.useController = true
                    }
                    // Only live accounts treat the end of the stream as going offline; an
                    // on-demand video that ends keeps its controls.
                    Player.STATE_ENDED -> {
                        if (isLiveAccount) {
                            offlineMessage.visibility = View.VISIBLE
                            playerView.useController = false
                        }
                    }
                }
            }

            // Any playback error shows the offline message for both account types and hides the
            // controls until the next READY state.
            override fun onPlayerError(error: PlaybackException) {
                offlineMessage.visibility = View.VISIBLE
                playerView.useController = false
            }
        })

        // The player gets the list as built by the latest buildLiveMediaItem or buildMenu call.
        player?.setMediaItems(mediaItems)

        if (isLiveAccount) {
            // Live starts at the default position of the window, which for a live stream is its
            // live edge; on-demand seeks to the chosen item at position 0.
            player?.seekToDefaultPosition()
        } else {
            player?.seekTo(startIndex, 0)
        }

        // prepare begins loading, and playWhenReady starts playback once enough media is buffered.
        player?.prepare()
        player?.playWhenReady = true
    }

    /**
     * Playback pauses with the activity and onResume restarts it while the player is shown; play()
     * is called even if the user had paused.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only when the player screen is showing, so returning to the playlist or login
        // screen does not restart audio.
        if (playerView.visibility == View.VISIBLE) player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player and clears the reference, so no later call reaches a released
        // instance.
        player?.release()
        player = null
    }
}
