package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.Player
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    private fun library(current: String?): File {
        val dir = books(tmp.root, "A/Book/1.wav", "A/Book/2.wav", seconds = 60)
        stateFile(dir, current, "A/Book" to """{"file":"2.wav","position":12000,"status":"started"}""")
        openApp(compose, dir)
        return dir
    }

    @Test
    fun controllerSeeksBackAndForwardBySettings() {
        library(current = null)
        graph.playback.openBook(graph.library.books.value.single(), play = false)
        val controller = connect()
        assertEquals(listOf(R.drawable.ic_skip_back, R.drawable.ic_skip_forward), controller.customLayout.map { it.iconResId })
        // The skip buttons work once the book is prepared, as the notification shows them then.
        idleUntil { controller.isCommandAvailable(Player.COMMAND_SEEK_FORWARD) }
        controller.seekForward()
        idleUntil { controller.currentPosition == 42_000L }
        graph.settings.update(graph.settings.settings.value.copy(skipBackS = 15))
        controller.seekBack()
        idleUntil { controller.currentPosition == 27_000L }
        assertEquals(27_000L, graph.playback.player.value!!.currentPosition)
    }

    @Test
    fun resumptionPlaysTheLastBookWhereItStopped() {
        library(current = "A/Book")
        val player = graph.playback.player.value!!
        var start: Pair<Int, Long>? = null
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
                if (start == null) start = player.currentMediaItemIndex to player.currentPosition
            }
        })
        connect().play()
        idleUntil { start != null }
        assertEquals(1 to 12_000L, start)
        assertEquals("A/Book", graph.playback.ui.value.book?.key)
    }

    @Test
    fun resumptionFailsWithoutACurrentBook() {
        library(current = null)
        val controller = connect()
        controller.play()
        compose.waitForIdle()
        assertEquals(0, graph.playback.player.value!!.mediaItemCount)
        assertEquals(null, graph.playback.ui.value.book)
    }
}
