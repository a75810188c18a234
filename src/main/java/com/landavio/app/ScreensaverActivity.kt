/*
 * Runs a full-screen, immersive video screensaver that keeps the screen on, loops one video with
 * ExoPlayer and closes on the first touch after a short grace period. onCreate builds the
 * PlayerView and calls setupPlayer. setupPlayer takes the URL from preferences, falls back once to
 * a built-in default on error and writes that choice back to preferences. onResume and onPause
 * start and pause playback, and onDestroy releases the player.
 */
package com.landavio.app

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Full-screen screensaver activity that loops a video with Media3 ExoPlayer.
 * A touch on the screen closes it.
 */
class ScreensaverActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private lateinit var prefs: KioskPreferences

    /**
     * Set in onCreate. dispatchTouchEvent compares against it to ignore touches in the first 600
     * ms.
     */
    private var launchTime = 0L
    // Fallback video, used when the configured URL is blank, outdated or fails to play.
    private val defaultVideoUrl =
            "https://cdn.kiosk-media.example/qid3567v1_h264_3918_1920.mp4"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchTime = System.currentTimeMillis()

        // Keep screen awake
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Setup immersive full screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges cutout mode lets the video draw into the display cutout area on Android
            // P and later.
            window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        prefs = KioskPreferences(this)

        // Create the simple PlayerView
        playerView =
                PlayerView(this).apply {
                    useController = false
                    // Zoom fills the screen by cropping the video instead of letterboxing it.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM // Zoom for full coverage
                    layoutParams =
                            ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    // Background colour shown until the first video frame renders.
                    setBackgroundColor(Color.parseColor("#0b0e14"))
                }
        setContentView(playerView)
        // After setContentView: the window's insets controller needs the decor view.
        hideSystemUI()

        setupPlayer()
    }

    override fun onResume() {
        super.onResume()
        // Hides the bars again because they may have been revealed while the activity was in the
        // background.
        hideSystemUI()
        player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        // Pausing instead of releasing keeps the prepared media, so onResume can continue at once.
        player?.playWhenReady = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Android R and later use WindowInsetsController; older versions fall back to the deprecated
     * systemUiVisibility flags, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe shows the bars only temporarily, after which they hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun setupPlayer() {
        // A var because the error listener below captures and reassigns it, which limits the
        // fallback to one attempt.
        var videoUrl = prefs.screensaverVideoUrl

        // Replace a blank or outdated URL with the default video
        if (videoUrl.isBlank() || videoUrl.contains("ForBiggerBlazes.mp4")) {
            videoUrl = defaultVideoUrl
            // Persisting the replacement means a blank or outdated URL is corrected once rather
            // than on every launch.
            prefs.screensaverVideoUrl = videoUrl
        }

        KioskLog.i("Screensaver", "Initializing Screensaver video: $videoUrl")

        player =
                ExoPlayer.Builder(this).build().apply {
                    // REPEAT_MODE_ONE restarts the same item when it ends, so the screensaver
                    // loops without a playlist.
                    repeatMode = Player.REPEAT_MODE_ONE // Loop seamlessly forever
                    setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
                    addListener(
                            object : Player.Listener {
                                override fun onPlayerError(error: PlaybackException) {
                                    KioskLog.e("Screensaver", "ExoPlayer playback error: ${error.message}", error)
                                    // If the custom video failed, fallback to the
                                    // default URL and restart
                                    if (videoUrl != defaultVideoUrl) {
                                        KioskLog.w(
                                                "Screensaver",
                                                "Retrying screensaver with verified default video: $defaultVideoUrl"
                                        )
                                        // After this assignment, a second error sees the default
                                        // URL and skips the retry. For example, if a custom URL
                                        // fails and then the default also fails, the second error
                                        // is only logged.
                                        videoUrl = defaultVideoUrl
                                        prefs.screensaverVideoUrl = videoUrl
                                        setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
                                        prepare()
                                        playWhenReady = true
                                    }
                                }

                                override fun onPlaybackStateChanged(playbackState: Int) {
                                    if (playbackState == Player.STATE_READY) {
                                        KioskLog.i("Screensaver", "✓ Screensaver video is playing smoothly")
                                    }
                                }
                            }
                    )
                    // prepare starts loading, and playWhenReady then begins playback as soon as
                    // enough is buffered.
                    prepare()
                    playWhenReady = true
                }
        playerView.player = player
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // Ignore touches immediately after launch (within 600ms) to avoid exiting on the
            // activation click/tap
            if (System.currentTimeMillis() - launchTime > 600L) {
                // For example, a touch 400 ms after launch is swallowed without exiting, while one
                // at 700 ms finishes the activity.
                KioskLog.i("Screensaver", "User touched screen - exiting screensaver")
                finish()
            }
            // Every ACTION_DOWN is consumed, including ignored ones, so it never reaches the
            // PlayerView; other actions go through normal dispatch.
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        KioskLog.i("Screensaver", "Screensaver destroyed")
        // Release frees the player's decoder and network resources; nulling the field turns later
        // onResume or onPause calls into no-ops.
        player?.release()
        player = null
    }
}
