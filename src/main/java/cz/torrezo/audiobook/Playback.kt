package cz.torrezo.audiobook

import android.content.Context
import android.os.PowerManager
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Playback coordinator: the player, sleep timers, the undo window, gestures, listening history
 * and position persistence. Background work runs in the graph's scope.
 */
class Playback(private val context: Context, private val graph: Graph) {

    companion object {
        private const val TAG = "Playback"

        /** While playing, the position is written at least this often. */
        private const val PERSIST_MS = 60_000L

        /** How long an undo of a jump stays offered. */
        private const val UNDO_MS = 30_000L

        /** After a timer expiry, gestures still reset it for this long. */
        private const val GRACE_MS = 120_000L

        /** Volume fades over this much remaining time. */
        private const val FADE_MS = 30_000L
    }

    private var exo: ExoPlayer? = null
    private val _player = MutableStateFlow<Player?>(null)

    /** The wrapped player, or null whenever there is no player. */
    val player: StateFlow<Player?> = _player

    private val _ui = MutableStateFlow(PlayerUi())
    val ui: StateFlow<PlayerUi> = _ui

    /** The book currently loaded (independent of the persisted `current`, which only moves on open). */
    var book: Book? = null
        private set

    /** The segment being listened to right now, for the history log. */
    private var open: OpenSegment? = null

    private class OpenSegment(val start: Long, val index: Int, val pos: Long)

    /** Set while we deliberately arrange the player (opening or restoring a book), so those
     *  steps do not appear as the user jumping around. */
    private var loading = false

    /** Set around seeks we make ourselves (rewind on resume, replay, start over), so they are
     *  not treated as user jumps. */
    private var internalSeek = false

    /** When the user paused — rewind on resume needs to know how long it was. */
    private var pausedAt: Long? = null

    private var ticker: Job? = null
    private var sleepJob: Job? = null
    private var graceJob: Job? = null
    private var undoJob: Job? = null
    private var lastPersist = 0L

    private var expiredTimer: Sleep.Minutes? = null
    private var expiredAt = 0L

    private val settings: Settings get() = graph.settings.settings.value

    /** Motion gestures reset the sleep timer; they run only while a timer is running or inside its grace window. */
    private val gestures = Gestures(
        context,
        ::resetSleep,
        ::resetSleep,
    )

    /** Keeps the CPU awake for the grace window, so a gesture still works with the screen off. */
    private val graceLock = context.getSystemService(PowerManager::class.java)
        ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "audiobook:sleep-grace")

    // --- player ----------------------------------------------------------------------------

    fun acquirePlayer(): Player {
        _player.value?.let { return it }
        val s = settings
        val p = ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setSeekBackIncrementMs(s.skipBackS * 1000L)
            .setSeekForwardIncrementMs(s.skipForwardS * 1000L)
            .build()
        p.addListener(listener)
        exo = p
        // Every play command goes through beforePlay(), and relative seeks through skip().
        val wrapped = object : ForwardingPlayer(p) {
            // Both play paths, play() and setPlayWhenReady(true), run beforePlay() first, so the
            // restart and rewind happen before any audio is heard.
            override fun play() { beforePlay(); super.play() }
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                if (playWhenReady) beforePlay()
                super.setPlayWhenReady(playWhenReady)
            }
            // The skip sizes are read from settings at call time, so changed settings apply here
            // even though the builder used the values from build time.
            override fun seekBack() = skip(-settings.skipBackS * 1000L)
            override fun seekForward() = skip(settings.skipForwardS * 1000L)
        }
        _player.value = wrapped
        return wrapped
    }

    fun releasePlayer() {
        val p = exo ?: return
        if (p.isPlaying) closeSegment(p.currentMediaItemIndex, p.currentPosition)
        // closeSegment() clears `open`, so force is true here only when a segment stayed open
        // without the player playing, such as a buffering stall.
        persistPosition(force = open != null)
        open = null
        stopTicker()
        setSleep(null)
        gestures.stop()
        p.removeListener(listener)
        p.release()
        exo = null
        _player.value = null
        _ui.value = PlayerUi(book = book, speed = _ui.value.speed)
        // The state is flushed after release, so the final position and history reach storage even
        // if the service goes away.
        graph.scope.launch { graph.stateStore.flush() }
    }

    // --- opening ---------------------------------------------------------------------------

    private fun items(book: Book): List<MediaItem> = book.files.map { file ->
        MediaItem.Builder()
            .setUri(file.uri)
            .setMediaId(file.relPath)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(file.title)
                    .setArtist(book.title)
                    .setAlbumTitle(book.displayParent.ifEmpty { null })
                    .build(),
            )
            .build()
    }

    private fun startOf(book: Book): Pair<Int, Long> {
        val p = graph.stateStore.state.value.of(book.key)
        val idx = book.indexOfFile(p.file)
        // A finished book, or a saved file that is no longer in the book, starts at the first
        // file, position 0.
        return if (idx < 0 || p.status == Status.FINISHED) 0 to 0L else idx to p.position
    }

    /** Opening a different book closes the old one's segment, saves it and rebuilds the queue. */
    fun openBook(book: Book, play: Boolean) {
        val p = _player.value ?: return
        if (this.book?.key != book.key) {
            if (p.isPlaying) closeSegment(p.currentMediaItemIndex, p.currentPosition)
            persistPosition(force = open != null)
            open = null
            setSleep(null)
            clearUndo()
            this.book = book

            val saved = graph.stateStore.state.value.of(book.key)
            val (idx, pos) = startOf(book)
            // Position discontinuities raised by setMediaItems/prepare are ignored while this is
            // set, and persistPosition() writes nothing.
            loading = true
            p.setMediaItems(items(book), idx, pos)
            p.setPlaybackSpeed(saved.speed)
            p.prepare()
            loading = false
            // The last saved update counts as the pause, so the first play rewinds accordingly.
            pausedAt = saved.updated.takeIf { it > 0 }

            graph.stateStore.update { it.copy(current = book.key) }
            graph.durations.ensure(listOf(book))
            updateUi()
        }
        // This plays even when the same book was already loaded.
        if (play) p.play()
    }

    /** Puts the last opened book back on the player for session resumption. */
    fun prepareResumption(): MediaSession.MediaItemsWithStartPosition? {
        val key = graph.stateStore.state.value.current ?: return null
        val book = graph.library.byKey(key) ?: return null
        this.book = book
        val (idx, pos) = startOf(book)
        // This stays true after the return. onMediaItemTransition clears it when the session
        // applies these items with reason PLAYLIST_CHANGED.
        loading = true
        // Without this, the first play after a process death forgets the rewind: pausedAt starts
        // null and beforePlay() has nothing to measure.
        pausedAt = graph.stateStore.state.value.of(key).updated.takeIf { it > 0 }
        updateUi()
        return MediaSession.MediaItemsWithStartPosition(items(book), idx, pos)
    }

    /**
     * Play or pause; with no book loaded, opens the last one and plays it.
     */
    fun toggle() {
        val p = _player.value ?: return
        if (book == null) {
            val last = graph.library.byKey(graph.stateStore.state.value.current) ?: return
            openBook(last, play = true)
        } else if (p.isPlaying) p.pause() else p.play()
    }

    /**
     * Runs on every resume. Rewinds a little — by how long you were away — and restarts a book
     * that was played to the end.
     */
    private fun beforePlay() {
        val p = exo ?: return
        // A finished book replays from the start.
        if (p.playbackState == Player.STATE_ENDED) {
            internalSeek = true
            p.seekTo(0, 0)
            internalSeek = false
        }

        val away = pausedAt
        pausedAt = null
        // pausedAt has already been cleared, so a pause rewinds at most once. An unprepared (IDLE)
        // player is never rewound.
        if (away == null || !settings.autoRewind || p.playbackState == Player.STATE_IDLE) return
        val ago = now() - away
        // The longer the pause, the further back.
        val rewind = when {
            ago < 3_000 -> 0L
            ago < 60_000 -> 3_000L
            ago < 10 * 60_000 -> 10_000L
            ago < 60 * 60_000 -> 20_000L
            else -> 30_000L
        }
        // This seek stays within the current file, so a rewind never goes back into the previous
        // file.
        if (rewind > 0 && p.currentPosition > 0) {
            internalSeek = true
            p.seekTo(maxOf(0L, p.currentPosition - rewind))
            internalSeek = false
        }
    }

    // --- transport -------------------------------------------------------------------------

    /** Relative skip, clamped to the current file. */
    fun skip(deltaMs: Long) {
        val p = exo ?: return
        // With an unknown duration only the lower bound applies.
        val max = p.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        p.seekTo((p.currentPosition + deltaMs).coerceIn(0, max))
    }

    fun seekTo(pos: Long) {
        exo?.seekTo(pos)
    }

    fun seekTo(index: Int, pos: Long) {
        exo?.seekTo(index, pos)
    }

    fun nextChapter() {
        exo?.seekToNextMediaItem()
    }

    fun previousChapter() {
        exo?.seekToPrevious()
    }

    fun setSpeed(speed: Float) {
        // The stored speed is the clamped value, so a request of 4.0 is saved as 3.0.
        val s = speed.coerceIn(0.5f, 3f)
        exo?.setPlaybackSpeed(s)
        book?.let { graph.stateStore.updateBook(it.key) { p -> p.copy(speed = s) } }
        updateUi()
    }

    // --- sleep -----------------------------------------------------------------------------

    fun setSleep(sleep: Sleep?) {
        // Every call, including setSleep(null), cancels the countdown and restores full volume.
        sleepJob?.cancel()
        sleepJob = null
        exo?.volume = 1f
        _ui.value = _ui.value.copy(sleep = sleep, sleepRemaining = 0L)

        if (sleep is Sleep.Minutes) {
            expiredTimer = null
            gestures.start()
            sleepJob = graph.scope.launch {
                while (isActive) {
                    val left = sleep.endAt - now()
                    if (left <= 0) { expire(sleep); break }
                    // The volume is linear over the last 30 s, for example 15 s left gives 0.5.
                    // The 0.05 floor keeps it audible until expiry.
                    if (left < FADE_MS) exo?.volume = (left / FADE_MS.toFloat()).coerceIn(0.05f, 1f)
                    _ui.value = _ui.value.copy(sleepRemaining = left)
                    delay(1_000)
                }
            }
        } else if (expiredTimer == null) {
            // Gestures stay on while an expired timer is still in its grace window.
            gestures.stop()
        }
    }

    private fun expire(timer: Sleep.Minutes) {
        // sleep is cleared before pausing, so the resulting stop in onIsPlayingChanged does not
        // call setSleep(null).
        _ui.value = _ui.value.copy(sleep = null, sleepRemaining = 0L)
        exo?.pause()
        exo?.volume = 1f
        expiredTimer = timer
        expiredAt = now()
        // CPU stays available only for the grace window.
        runCatching { graceLock?.acquire(GRACE_MS) }
        graceJob?.cancel()
        graceJob = graph.scope.launch {
            delay(GRACE_MS)
            expiredTimer = null
            // If a new timer has started in the meantime, gestures keep running for it.
            if (_ui.value.sleep !is Sleep.Minutes) gestures.stop()
        }
    }

    /**
     * Restarts the running timer, or one that expired within the grace window, with its
     * original length.
     */
    fun resetSleep() {
        // This is read before setSleep() replaces the state. It tells a running timer apart from
        // an expired one.
        val live = _ui.value.sleep is Sleep.Minutes
        val timer = (_ui.value.sleep as? Sleep.Minutes)
            ?: expiredTimer?.takeIf { now() - expiredAt < GRACE_MS }
            ?: return

        expiredTimer = null
        graceJob?.cancel()
        runCatching { if (graceLock?.isHeld == true) graceLock.release() }

        // The new end is counted from now, so a 15-minute timer gets endAt = now + 900 000.
        setSleep(Sleep.Minutes(now() + timer.minutes * 60_000L, timer.minutes))

        // Inside grace the player is paused: resetting the timer resumes playback.
        if (!live) _player.value?.play()
        // Audible confirmation of the reset.
        graph.scope.launch(Dispatchers.IO) { Bell.ring() }
    }

    // --- undo ------------------------------------------------------------------------------

    fun undo() {
        val jump = _ui.value.undo ?: return
        // This seek is not marked internal, so the undo is itself a jump and may offer an undo
        // back.
        exo?.seekTo(jump.fromIndex, jump.fromPos)
    }

    private fun clearUndo() {
        undoJob?.cancel()
        _ui.value = _ui.value.copy(undo = null)
    }

    // --- history navigation ----------------------------------------------------------------

    /** Opens the book at a history row. */
    fun jumpTo(book: Book, file: String, pos: Long) {
        // A file that is not in the book opens nothing.
        val idx = book.indexOfFile(file).takeIf { it >= 0 } ?: return
        openBook(book, play = false)
        exo?.seekTo(idx, pos)
    }

    fun markFinished(book: Book) {
        val p = exo
        if (this.book?.key == book.key && p != null) {
            if (p.isPlaying) p.pause()
            finish()
        } else {
            graph.stateStore.updateBook(book.key) {
                it.copy(status = Status.FINISHED, updated = now())
            }
        }
    }

    fun startOver(book: Book) {
        val p = exo
        graph.stateStore.updateBook(book.key) {
            // The first file's name and position 0 are saved even when this book is not loaded.
            it.copy(status = Status.NEW, file = book.files.firstOrNull()?.name, position = 0L, updated = now())
        }
        if (this.book?.key == book.key && p != null) {
            if (p.isPlaying) p.pause()
            internalSeek = true
            p.seekTo(0, 0)
            internalSeek = false
            clearUndo()
            updateUi()
        }
    }

    // --- listener --------------------------------------------------------------------------

    private val listener = object : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val p = exo ?: return
            if (isPlaying) {
                pausedAt = null
                if (open == null) open = OpenSegment(now(), p.currentMediaItemIndex, p.currentPosition)
                startTicker()
                // With no book this returns from the whole callback, so updateUi() below is
                // skipped.
                graph.stateStore.updateBook(book?.key ?: return) {
                    if (it.status != Status.STARTED) it.copy(status = Status.STARTED) else it
                }
            } else if (!p.playWhenReady || p.playbackState != Player.STATE_BUFFERING) {
                // A real stop, not a stall while buffering.
                closeSegment(p.currentMediaItemIndex, p.currentPosition)
                // A book played to the end gets no pausedAt, because beforePlay() restarts it from
                // the beginning anyway.
                if (p.playbackState != Player.STATE_ENDED) pausedAt = now()
                stopTicker()
                // Any real stop, including a user pause, cancels the sleep timer.
                if (_ui.value.sleep != null) setSleep(null)
                persistPosition(force = true)
            }
            updateUi()
        }

        override fun onPlaybackStateChanged(state: Int) {
            val p = exo ?: return
            if (state == Player.STATE_READY) {
                val f = book?.files?.getOrNull(p.currentMediaItemIndex)
                if (f != null && p.duration != C.TIME_UNSET) graph.durations.learn(f, p.duration)
            }
            if (state == Player.STATE_ENDED) finish()
            updateUi()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) loading = false
            else persistPosition(force = false)
            updateUi()
        }

        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            if (loading || internalSeek) return
            val p = exo ?: return
            // Natural rollover between files ends an end-of-chapter timer.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                // The pause takes effect after the rollover, at the start of the next file.
                if (_ui.value.sleep == Sleep.EndOfChapter) {
                    p.pause()
                    setSleep(null)
                }
                return
            }
            if (reason != Player.DISCONTINUITY_REASON_SEEK &&
                reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
            ) return
            // Plain skips within a file are not jumps worth an undo.
            val longestSkipS = maxOf(settings.skipBackS, settings.skipForwardS)
            if (old.mediaItemIndex == new.mediaItemIndex &&
                abs(new.positionMs - old.positionMs) <= longestSkipS * 1000L + 1500
            ) return
            val b = book ?: return
            // History is split at the jump only while a segment is open, that is, while playing.
            if (open != null) {
                closeSegment(old.mediaItemIndex, old.positionMs)
                open = OpenSegment(now(), new.mediaItemIndex, new.positionMs)
            }
            val name = b.files.getOrNull(old.mediaItemIndex)?.name ?: return
            _ui.value = _ui.value.copy(undo = Jump(old.mediaItemIndex, name, old.positionMs, now()))
            // A newer jump replaces the offer and gets the full UNDO_MS.
            undoJob?.cancel()
            undoJob = graph.scope.launch {
                delay(UNDO_MS)
                _ui.value = _ui.value.copy(undo = null)
            }
            persistPosition(force = false)
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "playback error", error)
            _ui.value = _ui.value.copy(
                error = error.errorCodeName.removePrefix("ERROR_CODE_").lowercase().replace('_', ' '),
            )
        }

        override fun onPlaybackParametersChanged(params: PlaybackParameters) = updateUi()
    }

    // --- history ---------------------------------------------------------------------------

    private fun closeSegment(endIndex: Int, endPos: Long) {
        val seg = open ?: return
        // `open` is cleared before the early returns, so a segment whose files cannot be resolved
        // is dropped.
        open = null
        val b = book ?: return
        val from = b.files.getOrNull(seg.index)?.name ?: return
        val to = b.files.getOrNull(endIndex)?.name ?: return
        val now = now()
        // Noise: sub-second segments (they happen when pause toggles quickly).
        if (now - seg.start < 1_000 && from == to && abs(endPos - seg.pos) < 1_000) return
        val segment = Segment(
            start = seg.start, startFile = from, startPos = seg.pos,
            end = now, endFile = to, endPos = endPos, device = graph.stateStore.device,
        )
        graph.stateStore.updateBook(b.key) {
            val log = it.history + segment
            // Only the newest 500 segments are kept.
            it.copy(history = log.takeLast(StateStore.MAX_HISTORY))
        }
    }

    // --- position --------------------------------------------------------------------------

    private fun finish() {
        val p = exo ?: return
        val b = book ?: return
        closeSegment(p.currentMediaItemIndex, p.currentPosition)
        stopTicker()
        setSleep(null)
        val end = b.files.lastOrNull()
        graph.stateStore.updateBook(b.key) {
            // A book with no files keeps its state unchanged.
            if (end == null) return@updateBook it
            it.copy(status = Status.FINISHED, file = end.name,
                position = graph.durations.of(end) ?: it.position, updated = now())
        }
    }

    private fun persistPosition(force: Boolean) {
        val p = exo ?: return
        val b = book ?: return
        // Once a book has ended, nothing overwrites the FINISHED state written by finish().
        if (loading || p.playbackState == Player.STATE_ENDED) return
        val item = b.files.getOrNull(p.currentMediaItemIndex) ?: return
        val pos = p.currentPosition
        // Every save restarts the ticker's 60 s interval, including saves that are not forced.
        lastPersist = now()
        graph.stateStore.updateBook(b.key) {
            // A finished book keeps its FINISHED state until it plays again, which makes it STARTED.
            if (it.status == Status.FINISHED) it else it.copy(
                file = item.name, position = pos,
                updated = if (force) now() else it.updated,
            )
        }
    }

    private fun startTicker() {
        // At most one ticker runs.
        if (ticker?.isActive == true) return
        ticker = graph.scope.launch {
            while (isActive) {
                delay(500)
                updateUi()
                if (now() - lastPersist > PERSIST_MS) persistPosition(force = true)
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    private fun updateUi() {
        val p = exo
        val prev = _ui.value
        // Without a player the last position, file and duration stay on screen.
        _ui.value = if (p == null) prev.copy(book = book, playing = false, buffering = false) else prev.copy(
            book = book,
            index = p.currentMediaItemIndex,
            position = p.currentPosition.coerceAtLeast(0),
            duration = p.duration.takeIf { it != C.TIME_UNSET } ?: 0,
            playing = p.isPlaying,
            buffering = p.playbackState == Player.STATE_BUFFERING && p.playWhenReady,
            ended = p.playbackState == Player.STATE_ENDED,
            speed = p.playbackParameters.speed,
            error = if (p.playerError != null) prev.error else null,
        )
    }

    private fun now() = System.currentTimeMillis()
}
