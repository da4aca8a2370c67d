/*
 * Checks how Durations learns chapter lengths. It reads them in the background after a scan and
 * caches them in durations.json, keyed by each file's path inside the folder. It learns them from
 * the player for a file that was never read. progressOf and chapterLabel turn them into a book's
 * progress. The first two tests run the whole app through openApp, while the third builds Book and
 * AudioFile values by hand.
 */
package cz.torrezo.audiobook

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DurationsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    @Test
    fun readInTheBackgroundAndCachedByPathSizeAndTime() {
        openApp(compose, books(tmp.root, "A/Book/1.wav", "A/Book/2.wav", seconds = 3))
        val book = graph.library.books.value.single()
        // Two 3 s chapters make 6 000 ms, and that total appears only once both lengths are known.
        idleUntil { graph.durations.total(book) == 6_000L }
        val cache = File(graph.app.cacheDir, "durations.json")
        // Two entries, one per file, show that both reads reached the cache file.
        idleUntil { cache.exists() && JSONObject(cache.readText()).length() == 2 }
        val entry = JSONObject(cache.readText()).getJSONObject("A/Book/1.wav")
        assertEquals(listOf(book.files[0].size, book.files[0].lastModified, 3_000L), listOf(entry.getLong("size"), entry.getLong("mtime"), entry.getLong("ms")))
        // A fresh Durations over the same file answers from disk. A copy of the file with a
        // different size gets null, so a changed file is not given its old length.
        val again = Durations(graph.app, cache, graph.scope)
        assertEquals(3_000L, again.of(book.files[0]))
        assertNull(again.of(book.files[0].copy(size = 1)))
    }

    @Test
    fun learnedFromThePlayerAndShownAsProgress() {
        val dir = books(tmp.root, "A/Book/1.wav")
        openApp(compose, dir)
        wav(File(dir, "Story.wav"), 2) // no reading of it in the background
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rescan folder").performClick()
        compose.waitForText("Story")
        val story = graph.library.byKey("Story.wav")!!
        // After the rescan nothing knows this file's length, so the 2 000 ms awaited below can
        // only come from opening it in the player.
        assertNull(graph.durations.of(story.files[0]))
        compose.onNodeWithText("Story").performClick()
        idleUntil { graph.durations.of(story.files[0]) == 2_000L }
        compose.waitForText("0 s of 2 s · 0 % · 2 s left")
    }

    @Test
    fun progressOfAndChapterLabel() {
        val durations = Durations(graph.app, File(tmp.root, "d.json"), graph.scope)
        val files = (1..3).map { AudioFile(Uri.parse("content://x/$it"), "$it.mp3", "B/$it.mp3", 10, 1) }
        val book = Book("B", "B", "", files)
        // Before any length is known the total is null, not a partial sum.
        assertNull(progressOf(book, BookState(file = "3.mp3", position = 30_000), durations).total)
        files.forEachIndexed { i, f -> durations.learn(f, (i + 1) * 60_000L) }
        val p = progressOf(book, BookState(file = "3.mp3", position = 30_000), durations)
        // The chapters are 60, 120 and 180 s. At 30 s into the third one, elapsed is 60 000 + 120
        // 000 + 30 000 = 210 000 of 360 000, so percent is 58 and 150 000 ms are left.
        assertEquals(Progress(2, 3, 210_000, 360_000), p)
        assertEquals(58 to 150_000L, p.percent to p.left)
        // A file not in the book falls back to index 0. chapterLabel gives "Ch 2" for a known file
        // and the bare name for an unknown one.
        assertEquals(0, progressOf(book, BookState(file = "gone.mp3"), durations).index)
        assertEquals("Ch 2" to "gone", chapterLabel(book, "2.mp3") to chapterLabel(book, "gone.mp3"))
    }
}
