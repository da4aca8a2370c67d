/*
 * Drives the library screen over three books by two authors. Alpha is current and started at
 * chapter 2, Gamma is finished and Beta has no saved state. The tests cover section headings, the
 * book count and search, the empty-folder state, the menu sheet's links to the current book and
 * its history, the long-press sheet's actions by status, and the dock's play and pause on the
 * current book.
 */
package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    /**
     * One day in milliseconds, for the timestamps in the state file.
     */
    private val day = 86_400_000L

    private fun library(): File {
        // Each chapter is 1 200 s, that is 20 minutes, so Alpha runs 40 minutes and Beta and Gamma
        // 20 each.
        val dir = books(tmp.root, "Smith/Alpha/1.wav", "Smith/Alpha/2.wav", "Jones/Beta/1.wav", "Jones/Gamma/1.wav", seconds = 1200)
        val now = System.currentTimeMillis()
        // Alpha's updated time is 40 days back while its two runs are one and two days back, so
        // the date test below can tell them apart. Beta gets no entry at all.
        stateFile(
            dir, "Smith/Alpha",
            "Smith/Alpha" to """{"file":"2.wav","position":0,"status":"started","updated":"${iso(now - 40 * day)}",
                "history":[{"start":"${iso(now - 2 * day)}","startFile":"1.wav","startPos":0,"end":"${iso(now - 2 * day + 60_000)}","endFile":"1.wav","endPos":60000,"device":"x"},
                           {"start":"${iso(now - day)}","startFile":"1.wav","startPos":60000,"end":"${iso(now - day + 60_000)}","endFile":"2.wav","endPos":0,"device":"x"}]}""",
            "Jones/Gamma" to """{"file":"1.wav","position":0,"status":"finished","updated":"${iso(now - day)}"}""",
        )
        openApp(compose, dir)
        return dir
    }

    @Test
    fun sectionsCountSearchAndProgress() {
        library()
        // Waits because the lengths arrive after the scan. Alpha at the start of chapter 2 of 2 is
        // at 20 of 40 minutes, so 50 % with 20 min left.
        compose.waitForText("Ch 2/2 · 50 % · 20 min left")
        // The expected date is Alpha's updated field, 40 days back, and not the time of either
        // run.
        for (text in listOf("Listening", "New", "Finished", "3 books", "Ch 2/2 · 50 % · 20 min left", "1 chapter · 20 min", shortDate(System.currentTimeMillis() - 40 * day))) {
            compose.onNodeWithText(text).assertExists()
        }
        // Lowercase "jones" finds both Jones books, and the "Search" placeholder disappears once
        // text is typed.
        compose.onNodeWithText("Search").performTextInput("jones")
        compose.onNodeWithText("2 books").assertExists()
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        compose.onNodeWithText("Search").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear search").performClick()
        // "gam" narrows the list to Gamma alone, matched by part of its title.
        compose.onNodeWithText("Search").performTextInput("gam")
        compose.onNodeWithText("1 book").assertExists()
    }

    @Test
    fun emptyLibraryRescans() {
        // The folder is empty, so the app is opened by hand: openApp would wait for a non-empty
        // library that never comes.
        val dir = File(tmp.root, "books").apply { mkdirs() }
        Host.bindPlayerService()
        val scenario = androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Choose audiobook folder").performClick()
        scenario.onActivity { Host.answerFolderPicker(it, Host.serve(dir)) }
        compose.waitForText("No audiobooks in books yet.", substring = true)
        wav(File(dir, "Tale.wav"), 1)
        // Rescan on the empty-library screen picks up the file written after the first scan.
        compose.onNodeWithText("Rescan").performClick()
        compose.waitForText("Tale")
    }

    @Test
    fun menuSheetOpensTheCurrentBookAndItsHistory() {
        library()
        compose.onNodeWithContentDescription("Menu").performClick()
        // The sheet shows the picked folder's name, "books".
        compose.onNodeWithText("books").assertExists()
        compose.onNodeWithText("History of Alpha").performClick()
        compose.onNodeWithText("History · Alpha").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Now: Alpha").performClick()
        compose.onNodeWithText("Chapter 2 of 2").assertExists()
    }

    @Test
    fun longPressSheetMarksFinishedAndStartsOver() {
        library()
        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        // The sheet counts Alpha's two history runs.
        compose.onNodeWithText("2 entries").assertExists()
        compose.onNodeWithText("Mark as finished").performClick()
        assertEquals(Status.FINISHED, graph.stateStore.state.value.of("Smith/Alpha").status)
        compose.onNodeWithText("Beta").performTouchInput { longClick() }
        // Beta is new, so its sheet offers Mark as finished but no Start over.
        compose.onNodeWithText("Start over").assertDoesNotExist()
        compose.onNodeWithText("Mark as finished").assertExists()
        compose.onNodeWithText("Open").performClick()
        compose.onNodeWithText("Chapter 1 of 1").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Gamma").performTouchInput { longClick() }
        // Gamma is finished, so its sheet offers Start over instead, which sets its status back to
        // NEW.
        compose.onNodeWithText("Mark as finished").assertDoesNotExist()
        compose.onNodeWithText("Start over").performClick()
        assertEquals(Status.NEW, graph.stateStore.state.value.of("Jones/Gamma").status)
    }

    @Test
    fun dockPlayResumesTheCurrentBookAndPauses() {
        library()
        // With no book open, the dock's Play resumes Alpha, the current book in the state file, at
        // its saved chapter index 1.
        compose.onNodeWithContentDescription("Play").performClick()
        idlePlaying()
        assertEquals("Smith/Alpha", graph.playback.book?.key)
        assertEquals(1, graph.playback.ui.value.index)
        compose.onNodeWithContentDescription("Pause").performClick()
        // idleUntil runs the looper until the ui state shows the pause.
        idleUntil { !graph.playback.ui.value.playing }
    }
}
