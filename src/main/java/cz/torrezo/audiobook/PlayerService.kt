package cz.torrezo.audiobook

import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The media session around Playback's player: system controls, the notification with its skip
 * buttons, and playback resumption of the last book after the process died.
 */
class PlayerService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The wrapped player, so plays go through beforePlay() and seek back/forward through skip().
        val player = graph.playback.acquirePlayer()
        val back = CommandButton.Builder()
            .setDisplayName("Back")
            .setIconResId(R.drawable.ic_skip_back)
            .setPlayerCommand(Player.COMMAND_SEEK_BACK)
            .build()
        val forward = CommandButton.Builder()
            .setDisplayName("Forward")
            .setIconResId(R.drawable.ic_skip_forward)
            .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
            .build()
        session = MediaSession.Builder(this, player)
            .setCustomLayout(listOf(back, forward))
            .setCallback(object : MediaSession.Callback {
                // A system "play" after the process died: the last current book at its saved spot.
                override fun onPlaybackResumption(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
                    graph.playback.prepareResumption()?.let { Futures.immediateFuture(it) }
                        ?: Futures.immediateFailedFuture(IllegalStateException("no book to resume"))
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (session?.player?.playWhenReady != true) stopSelf()
    }

    override fun onDestroy() {
        session?.release()
        session = null
        graph.playback.releasePlayer()
        super.onDestroy()
    }
}
