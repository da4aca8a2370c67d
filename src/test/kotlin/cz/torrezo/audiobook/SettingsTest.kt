package cz.torrezo.audiobook

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    private fun corner(scenario: ActivityScenario<MainActivity>): Int {
        compose.waitForIdle()
        var pixel = 0
        scenario.onActivity { screen(it).let { bitmap -> pixel = bitmap.getPixel(4, bitmap.height / 2) } }
        return pixel
    }

    @Test
    fun changesAreKeptAndTheThemeApplies() {
        val scenario = openApp(compose, books(tmp.root, "A/Book/1.wav"))
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        assertEquals(android.graphics.Color.WHITE, corner(scenario))
        compose.onNodeWithText("Dark").performClick()
        compose.onAllNodesWithText("15 s")[1].performClick()
        assertEquals(android.graphics.Color.BLACK, corner(scenario))
        val kept = SettingsStore(graph.app.getSharedPreferences("audiobook", Context.MODE_PRIVATE)).settings.value
        assertEquals(Theme.DARK, kept.theme)
        assertEquals(15, kept.skipForwardS)
        assertEquals(10, kept.skipBackS)
    }

    @Test
    fun speedSheetSetsThePlayerAndTheBook() {
        openApp(compose, books(tmp.root, "A/Book/1.wav"))
        compose.onNodeWithText("Book").performClick()
        compose.onNodeWithText("1.0×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        compose.waitForIdle()
        assertEquals(1.5f, graph.playback.player.value!!.playbackParameters.speed)
        assertEquals(1.5f, graph.stateStore.state.value.of("A/Book").speed)
    }
}
