/*
 * Checks LibraryModel's scan of a picked folder. It covers which entries become books and how they
 * are named and ordered, rescans, the cached list shown on a new start, and switching folders
 * while idle or in mid-scan. It also covers forgetting a folder whose permission was released.
 * Several tests call setRoot directly instead of going through the picker.
 */
package cz.torrezo.audiobook

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    @Test
    fun pickingAFolderListsItsBooks() {
        // A folder holding audio is one book and a loose audio file is a book of its own.
        // cover.jpg, README and any name starting with a dot are left out.
        val dir = books(
            tmp.root, "Author/Book One/10.wav", "Author/Book One/2.wav", "Author/Book One/cover.jpg",
            "Author/Loose Story.m4b", "root.mp3", ".hidden/x.mp3", "Author/.dot.mp3", "README",
        )
        openApp(compose, dir)
        val books = graph.library.books.value
        assertEquals(listOf("Author/Book One", "Author/Loose Story.m4b", "root.mp3"), books.map { it.key })
        // Titles drop the audio extension, and a book at the top level has an empty parent.
        assertEquals(listOf("Book One", "Loose Story", "root"), books.map { it.title })
        assertEquals(listOf("Author", "Author", ""), books.map { it.parent })
        // Chapters sort by number, so "2.wav" comes before "10.wav" rather than after it as plain
        // text would.
        assertEquals(listOf("2.wav", "10.wav"), books[0].files.map { it.name })
        assertEquals("books", graph.library.rootName)
    }

    @Test
    fun rescanFromTheMenuShowsAnAddedFile() {
        val dir = books(tmp.root, "A/Book/1.wav")
        openApp(compose, dir)
        wav(File(dir, "A/Book/2.wav"), 1)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rescan folder").performClick()
        idleUntil { graph.library.books.value.single().files.size == 2 }
    }

    @Test
    fun aNewStartShowsTheCachedListBeforeItsScanEnds() {
        val dir = books(tmp.root, "A/Book/1.wav")
        graph.library.setRoot(Host.serve(dir))
        // The scan counts as done only when books exist and the scanning flag has dropped.
        idleUntil { graph.library.books.value.isNotEmpty() && !graph.library.scanning.value }
        wav(File(dir, "B.wav"), 1)
        // Built off the main thread, its rescan waits for the main looper; on it, a fast scan could end
        // inside the constructor.
        lateinit var restarted: LibraryModel
        thread { restarted = LibraryModel(graph.app, graph) }.join()
        // Right after construction only the cached list is there, without B.wav, and the rescan
        // adds it later.
        assertEquals(listOf("A/Book"), restarted.books.value.map { it.key })
        idleUntil { restarted.books.value.size == 2 }
    }

    /** A second folder beside "books", with one book in it. */
    private fun otherFolder() = File(tmp.root, "other").also {
        // One empty file is enough, as these tests check only the book's key.
        File(it, "B/Other").mkdirs()
        File(it, "B/Other/1.mp3").writeText("")
    }

    @Test
    fun anotherFolderShowsNoneOfTheFormerFoldersBooks() {
        graph.library.setRoot(Host.serve(books(tmp.root, "A/Book/1.wav")))
        idleUntil { graph.library.books.value.isNotEmpty() && !graph.library.scanning.value }
        val other = Host.serve(otherFolder())
        thread { graph.library.setRoot(other) }.join() // off the main thread, as above
        // The former folder's books are cleared at once, before the new scan yields any.
        assertEquals(emptyList<Book>(), graph.library.books.value)
        idleUntil { graph.library.books.value.isNotEmpty() && !graph.library.scanning.value }
        assertEquals(listOf("B/Other"), graph.library.books.value.map { it.key })
    }

    @Test
    fun anotherFolderPickedDuringAScanIsTheOneScanned() {
        // 300 books keep the scan running long enough for the second setRoot to arrive during it.
        graph.library.setRoot(Host.serve(books(tmp.root, *Array(300) { "A$it/1.mp3" })))
        idleUntil { graph.library.scanning.value }
        val tree = Host.serve(otherFolder())
        graph.library.setRoot(tree)
        idleUntil { !graph.library.scanning.value }
        // The last pick wins both as the root and as the source of the books.
        assertEquals(tree, graph.library.root.value)
        assertEquals(listOf("B/Other"), graph.library.books.value.map { it.key })
    }

    @Test
    fun aFolderWhoseAccessIsLostIsForgotten() {
        openApp(compose, books(tmp.root, "A/Book/1.wav"))
        val tree = graph.library.root.value!!
        // Releases the read and write grant on the tree. The next rescan then cannot read it, and
        // the root is cleared back to the folder picker.
        graph.app.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rescan folder").performClick()
        idleUntil { graph.library.root.value == null }
        compose.onNodeWithText("Choose audiobook folder").assertExists()
    }
}
