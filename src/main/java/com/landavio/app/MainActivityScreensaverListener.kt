/*
 * Media3 listener for the MainActivity screensaver player. It logs when playback becomes ready
 * and, on a playback error, switches once to the activity's default video and persists that
 * choice.
 */
package com.landavio.app

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class MainActivityScreensaverListener(
    private val videoUrl: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val player: ExoPlayer
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            KioskLog.i("MainActivity", "✓ Screensaver video is playing smoothly")
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        KioskLog.e("MainActivity", "Screensaver ExoPlayer error: ${error.message}", error)
        // If the shared Ref already holds the default URL, the fallback has already been tried,
        // and returning here stops an endless retry loop.
        if (videoUrl.element == activity.defaultScreensaverVideoUrl) return

        KioskLog.w("MainActivity", "Retrying screensaver with default video: ${activity.defaultScreensaverVideoUrl}")
        videoUrl.element = activity.defaultScreensaverVideoUrl
        // Saved to prefs so that later screensaver starts use the default instead of the failing
        // URL.
        activity.prefs.screensaverVideoUrl = activity.defaultScreensaverVideoUrl
        player.setMediaItem(MediaItem.fromUri(Uri.parse(activity.defaultScreensaverVideoUrl)))
        player.prepare()
        player.playWhenReady = true
    }
}
