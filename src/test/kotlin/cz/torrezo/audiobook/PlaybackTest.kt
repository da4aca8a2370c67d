/*
 * Drives Playback through the player screen and through direct calls, mostly on a book of three
 * 20-minute WAV chapters. It covers transport and the seek bar, the sleep timer with its fade,
 * expiry and sensor gestures, undo after a jump, rewind on resume, history runs, finishing, errors
 * and speed limits. The fixed 400 by 840 dp screen keeps the layout stable for taps at computed
 * offsets.
 */
package cz.torrezo.audiobook

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    /**
     * These are getters, so each read sees the current player and ui value rather than one
     * captured when the test class was built.
     */
    private val player get() = graph.playback.player.value!!
    private val ui get() = graph.playback.ui.value

    /** A book of three 20-minute chapters, opened in the player from the library. */
    private fun openBook(state: String? = null): File {
        // 1 200 s per file gives chapters of 20 minutes, that is 1 200 000 ms.
        val dir = books(tmp.root, "A/Book/1.wav", "A/Book/2.wav", "A/Book/3.wav", seconds = 1200)
        state?.let { stateFile(dir, "A/Book", "A/Book" to it) }
        openApp(compose, dir)
        compose.onNodeWithText("Book").performClick()
        // Positions and durations are read only after the player reports it is ready.
        idleUntil { player.playbackState == Player.STATE_READY }
        return dir
    }

    @Test
    fun transportChaptersAndTheSeekBar() {
        openBook("""{"file":"2.wav","position":100000,"status":"started"}""")
        // The saved state restores chapter index 1 at 100 000 ms.
        assertEquals(1 to 100_000L, ui.index to player.currentPosition)
        // The buttons carry the default skip lengths: 100 000 + 30 000 = 130 000, then 130 000 −
        // 10 000 = 120 000.
        compose.onNodeWithContentDescription("Forward 30 seconds").performClick()
        assertEquals(130_000L, player.currentPosition)
        compose.onNodeWithContentDescription("Back 10 seconds").performClick()
        assertEquals(120_000L, player.currentPosition)
        // skip stops at the chapter's ends. −200 s from 120 s stops at 0, and +2 000 s stops at
        // the duration, within 1 ms.
        graph.playback.skip(-200_000)
        assertEquals(0L, player.currentPosition)
        graph.playback.skip(2_000_000)
        assertEquals(player.duration.toDouble(), player.currentPosition.toDouble(), 1.0)
        compose.onNodeWithContentDescription("Next chapter").performClick()
        compose.onNodeWithText("Chapter 3 of 3").assertExists()
        // On the last chapter there is no next one, so the button is disabled.
        compose.onNodeWithContentDescription("Next chapter").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Previous chapter").performClick()
        compose.onNodeWithText("Chapter 2 of 3").assertExists()
        // Back in chapter 2 at 0:00, the labels read "0:00" and "−20:00", and the bar's middle is
        // 10 minutes in, give or take 10 s.
        tapTheSeekBarsMiddle("0:00", "−20:00")
        assertEquals(600_000.0, player.currentPosition.toDouble(), 10_000.0)
        compose.onNodeWithContentDescription("Chapters").performClick()
        // Picking "1" in the chapter list goes to index 0 at position 0.
        compose.onNodeWithText("1").performClick()
        assertEquals(0 to 0L, player.currentMediaItemIndex to player.currentPosition)
        compose.onNodeWithContentDescription("Play").performClick()
        idlePlaying()
        compose.onNodeWithContentDescription("Pause").performClick()
        assertFalse(player.playWhenReady)
    }

    /** The seek bar sits right above the time labels; a tap in its middle seeks to the middle. */
    private fun tapTheSeekBarsMiddle(elapsed: String, left: String) {
        // x lies midway from the elapsed label's left edge to the remaining label's right edge,
        // taken as the bar's ends. y lies 16 dp above the labels' top.
        val start = compose.onNodeWithText(elapsed).getBoundsInRoot()
        val end = compose.onNodeWithText(left).getBoundsInRoot()
        compose.onRoot().performTouchInput {
            click(Offset(((start.left + end.right) / 2).toPx(), (start.top - 16.dp).toPx()))
        }
    }

    @Test
    fun theSeekBarSeeksInTheChapterShownAfterAChapterChange() {
        val dir = books(tmp.root, "A/Book/1.wav", seconds = 120)
        // Chapter 1 lasts 2 min and chapter 2 lasts 20 min, so a bar still scaled to chapter 1
        // would seek to 1 min instead of 10.
        wav(File(dir, "A/Book/2.wav"), 1200)
        openApp(compose, dir)
        compose.onNodeWithText("Book").performClick()
        idleUntil { player.playbackState == Player.STATE_READY }
        tapTheSeekBarsMiddle("0:00", "−2:00")
        // The middle of a 2-minute chapter is 60 000 ms, within 1 s.
        assertEquals(60_000.0, player.currentPosition.toDouble(), 1_000.0)
        compose.onNodeWithContentDescription("Next chapter").performClick()
        tapTheSeekBarsMiddle("0:00", "−20:00")
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(600_000.0, player.currentPosition.toDouble(), 10_000.0)
    }

    @Test
    fun aFinishedBookOpensAtItsStart() {
        openBook("""{"file":"3.wav","position":200000,"status":"finished"}""")
        // The state points at 3.wav, 200 000 ms, but a finished book opens at index 0, position 0.
        assertEquals(0 to 0L, ui.index to player.currentPosition)
    }

    /**
     * Finds the clickable sleep chip by its text: a countdown such as "29:59", the idle "Sleep" or
     * "Chapter end".
     */
    private val sleepChip = SemanticsMatcher("the sleep chip") { node ->
        node.config.contains(SemanticsActions.OnClick) &&
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d+:\\d\\d|Sleep|Chapter end").matches(it.text) }
    }

    @Test
    fun sleepTimerSheet() {
        openBook()
        compose.onNodeWithText("Sleep").performClick()
        compose.onNodeWithText("30 minutes").performClick()
        val timer = ui.sleep as Sleep.Minutes
        assertEquals(30, timer.minutes)
        // The end time is now + 30 × 60 000 = 1 800 000 ms, within 5 s.
        assertEquals(System.currentTimeMillis() + 1_800_000.0, timer.endAt.toDouble(), 5_000.0)
        compose.onNode(sleepChip).performClick()
        compose.onNodeWithText("Add 10 minutes").performClick()
        // Adding 10 minutes moves endAt 600 000 ms later and the minutes from 30 to 40.
        assertEquals(Sleep.Minutes(timer.endAt + 600_000, 40), ui.sleep)
        compose.onNode(sleepChip).performClick()
        compose.onNodeWithText("End of this chapter").performClick()
        // Tapping the chip that now reads "Chapter end" reopens the sheet, where "Off" clears the
        // timer.
        compose.onNodeWithText("Chapter end").performClick()
        compose.onNodeWithText("Off").performClick()
        assertNull(ui.sleep)
        compose.onNodeWithText("Sleep").assertExists()
    }

    @Test
    fun endOfChapterPausesAtTheStartOfTheNextFile() {
        // Chapter 1 starts 5 s before its end of 1 200 000 ms.
        openBook("""{"file":"1.wav","position":1195000,"status":"started"}""")
        graph.playback.setSleep(Sleep.EndOfChapter)
        player.play()
        idleUntil { !player.playWhenReady }
        // The player paused on index 1, the next file, and the timer was cleared.
        assertEquals(1, player.currentMediaItemIndex)
        assertNull(ui.sleep)
    }

    @Test
    fun timerFadesExpiresAndAPauseCancelsIt() {
        openBook()
        graph.playback.setSleep(Sleep.Minutes(System.currentTimeMillis() + 15_000, 1))
        idleUntil { ui.sleepRemaining > 0 }
        // With about 15 s left, the test expects half volume, within 0.05.
        assertEquals(0.5f, player.volume, 0.05f)
        player.play()
        idleUntil { player.isPlaying }
        player.pause()
        // A pause cancels the timer and restores full volume.
        assertNull(ui.sleep)
        assertEquals(1f, player.volume)
        player.play()
        idleUntil { player.isPlaying }
        // A 50 ms timer expires at once: play stops and the volume is back to 1.
        graph.playback.setSleep(Sleep.Minutes(System.currentTimeMillis() + 50, 1))
        idleUntil { ui.sleep == null }
        assertFalse(player.playWhenReady)
        assertEquals(1f, player.volume)
    }

    /**
     * Sends one accelerometer reading, with y at 0, to every listener on the shadowed sensor
     * manager.
     */
    private fun accelerometer(x: Float, z: Float) {
        val manager = graph.app.getSystemService(SensorManager::class.java)!!
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, 0f, z)).build())
    }

    @Test
    fun turningThePhoneFaceDownAfterExpiryRestartsTheTimerAndPlayback() {
        openBook()
        player.play()
        idleUntil { player.isPlaying }
        graph.playback.setSleep(Sleep.Minutes(System.currentTimeMillis() + 50, 2))
        idleUntil { ui.sleep == null }
        val rung = DeviceSpeaker.samples
        accelerometer(0f, 9.8f)
        // z goes from +9.8 to −9.8, a phone turned from face up to face down.
        accelerometer(0f, -9.8f)
        val timer = ui.sleep as Sleep.Minutes
        // The expired timer restarts for its 2 minutes, that is 120 000 ms from now, and playback
        // resumes.
        assertEquals(System.currentTimeMillis() + 120_000.0, timer.endAt.toDouble(), 2_000.0)
        assertTrue(player.playWhenReady)
        idleUntil { DeviceSpeaker.samples - rung == 26_460 } // the bell: 0.6 s at 44.1 kHz
    }

    @Test
    fun aShakeRestartsARunningTimer() {
        openBook()
        graph.playback.setSleep(Sleep.Minutes(System.currentTimeMillis() + 20_000, 2))
        // Three shakes 100 ms apart, each an x spike to 25 followed by a return to 0.
        repeat(3) {
            accelerometer(25f, 9.8f)
            accelerometer(0f, 9.8f)
            Thread.sleep(100)
        }
        // The running timer restarts at its full 2 minutes instead of keeping the 20 s it had.
        assertEquals(System.currentTimeMillis() + 120_000.0, (ui.sleep as Sleep.Minutes).endAt.toDouble(), 2_000.0)
    }

    @Test
    fun undoAfterAJump() {
        openBook()
        compose.onNodeWithContentDescription("Forward 30 seconds").performClick()
        // A 30 s skip is not a jump, so no undo is offered.
        assertNull(ui.undo)
        // A seek to 200 000 is a jump, and undo offers the spot before it, Ch 1 · 0:30.
        graph.playback.seekTo(200_000)
        compose.onNodeWithText("Jumped from Ch 1 · 0:30").assertExists()
        compose.onNodeWithText("Undo").performClick()
        assertEquals(0 to 30_000L, player.currentMediaItemIndex to player.currentPosition)
        compose.onNodeWithContentDescription("Next chapter").performClick()
        // After the undo, the chapter change is itself a jump from that same spot.
        compose.onNodeWithText("Jumped from Ch 1 · 0:30").assertExists()
        // 31 s of looper time later, the undo offer is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        compose.onNodeWithText("Undo").assertDoesNotExist()
    }

    @Test
    fun resumeRewindsByThePauseLengthWhileTheSettingIsOn() {
        val now = System.currentTimeMillis()
        // How long each book was left: 1 s, 30 s, 5 min and 2 h, with 2 h again for the fifth
        // book, which is opened with the setting off.
        val away = listOf(1_000L, 30_000L, 300_000L, 7_200_000L, 7_200_000L)
        val dir = books(tmp.root, *Array(5) { "R$it.wav" }, seconds = 300)
        stateFile(dir, null, *Array(5) { "R$it.wav" to """{"file":"R$it.wav","position":100000,"status":"started","updated":"${iso(now - away[it])}"}""" })
        openApp(compose, dir)
        // The rewind is the saved 100 000 ms minus where the player opened.
        val rewound = (0 until 5).map { i ->
            if (i == 4) graph.settings.update(graph.settings.settings.value.copy(autoRewind = false))
            graph.playback.openBook(graph.library.byKey("R$i.wav")!!, play = true)
            100_000L - player.currentPosition
        }
        // Expected: nothing for 1 s, 3 s for 30 s, 10 s for 5 min, 30 s for 2 h, and nothing once
        // the setting is off.
        assertEquals(listOf(0L, 3_000L, 10_000L, 30_000L, 0L), rewound)
    }

    @Test
    fun runsPositionsAndTheEnd() {
        openBook("""{"file":"1.wav","position":100000,"status":"started"}""")
        player.play()
        // Play then pause at once adds no history run, but it still saves the file and position.
        player.pause()
        var st = graph.stateStore.state.value.of("A/Book")
        assertEquals(emptyList<Segment>(), st.history)
        assertEquals("1.wav" to player.currentPosition, st.file to st.position)
        player.play()
        // Playing more than 5 s gives one run from 1.wav at 100 000 to the saved spot, tagged with
        // the device "robolectric".
        idleUntil { player.isPlaying && player.currentPosition > 105_000 }
        player.pause()
        st = graph.stateStore.state.value.of("A/Book")
        val run = st.history.single()
        assertEquals(listOf("1.wav", 100_000L, st.file, st.position, "robolectric"), listOf(run.startFile, run.startPos, run.endFile, run.endPos, run.device))
        // Opens chapter index 2, 5 s before its end.
        graph.playback.seekTo(2, 1_195_000)
        player.play()
        idleUntil { ui.ended }
        st = graph.stateStore.state.value.of("A/Book")
        // At the end the book is FINISHED, saved at 3.wav and its full 1 200 000 ms.
        assertEquals(Triple(Status.FINISHED, "3.wav", 1_200_000L), Triple(st.status, st.file, st.position))
        player.play()
        // Play after the end starts the book over at index 0, position 0.
        assertEquals(0 to 0L, player.currentMediaItemIndex to player.currentPosition)
    }

    @Test
    fun theLoadedBookMarkedFinishedStaysFinishedWhenThePlayerGoes() {
        openBook("""{"file":"2.wav","position":100000,"status":"started"}""")
        graph.playback.markFinished(graph.playback.book!!)
        graph.playback.releasePlayer()
        // Releasing the player does not overwrite the finished status with the position it held.
        assertEquals(Status.FINISHED, graph.stateStore.state.value.of("A/Book").status)
    }

    @Test
    fun aPlaybackErrorShowsUnderTheChapterTitle() {
        val dir = books(tmp.root, "A/Book/1.wav")
        // The file keeps its RIFF start, but the rest cannot be decoded.
        File(dir, "A/Book/1.wav").writeText("RIFF not really audio")
        openApp(compose, dir)
        compose.onNodeWithText("Book").performClick()
        compose.waitForText("Playback error: ", substring = true)
    }

    @Test
    fun speedIsClamped() {
        openBook()
        graph.playback.setSpeed(4f)
        // Speed is held to 0.5 to 3, in both the player and the saved state: 4 becomes 3 and 0.1
        // becomes 0.5.
        assertEquals(3f to 3f, player.playbackParameters.speed to graph.stateStore.state.value.of("A/Book").speed)
        graph.playback.setSpeed(0.1f)
        assertEquals(0.5f to 0.5f, player.playbackParameters.speed to graph.stateStore.state.value.of("A/Book").speed)
    }
}
