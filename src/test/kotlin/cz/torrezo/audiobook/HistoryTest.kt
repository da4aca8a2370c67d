/*
 * Checks the history screen for one book. Runs are listed newest first under Today and Yesterday
 * headings, each as a clock span over a line of chapter positions. The device name shows only on
 * the run from "Pixel 7", not on runs from this device, "robolectric". The test ends by jumping to
 * where the oldest run stopped.
 */
package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    /**
     * Builds one history entry as JSON. from and end are "file@ms", and every run ends 60 000 ms
     * after its start.
     */
    private fun run(start: Long, from: String, end: String, device: String) =
        """{"start":"${iso(start)}","startFile":"${from.substringBefore('@')}","startPos":${from.substringAfter('@')},
            "end":"${iso(start + 60_000)}","endFile":"${end.substringBefore('@')}","endPos":${end.substringAfter('@')},"device":"$device"}"""

    @Test
    fun runsNewestFirstByDayAndJumpToWhereOneStopped() {
        val dir = books(tmp.root, "A/Book/1.wav", "A/Book/2.wav", seconds = 300)
        // Local midnight today, so offsets land on known days: minus 12 h is yesterday, plus one
        // or three minutes is today.
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        stateFile(
            dir, "A/Book",
            "A/Book" to """{"file":"1.wav","status":"started","history":[
                ${run(today - 43_200_000, "1.wav@0", "1.wav@60000", "Pixel 7")},
                ${run(today + 60_000, "1.wav@60000", "2.wav@30000", "robolectric")},
                ${run(today + 180_000, "2.wav@30000", "2.wav@90000", "robolectric")}]}""",
        )
        openApp(compose, dir)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("History of Book").performClick()
        // Keeps only the day headings and the two lines of each run, in screen order.
        val shown = compose.texts().filter { it.contains("→") || it == "Today" || it == "Yesterday" }
        assertEquals(
            listOf(
                "Today", "${clock(today + 180_000)} → ${clock(today + 240_000)}", "Ch 2 · 0:30  →  Ch 2 · 1:30",
                "${clock(today + 60_000)} → ${clock(today + 120_000)}", "Ch 1 · 1:00  →  Ch 2 · 0:30",
                "Yesterday", "${clock(today - 43_200_000)} → ${clock(today - 43_140_000)}", "Ch 1 · 0:00  →  Ch 1 · 1:00 · Pixel 7",
            ),
            shown,
        )
        compose.onNodeWithText("Ch 1 · 0:00  →  Ch 1 · 1:00 · Pixel 7").performClick()
        compose.onNodeWithText("Go to where it stopped").performClick()
        compose.onNodeWithText("Chapter 1 of 2").assertExists()
        // The oldest run ended in 1.wav at 60 000 ms, so the player sits at chapter index 0 at
        // that position.
        assertEquals(0 to 60_000L, graph.playback.ui.value.index to graph.playback.player.value!!.currentPosition)
    }
}
