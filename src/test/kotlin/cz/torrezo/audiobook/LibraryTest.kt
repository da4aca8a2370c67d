package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pickingAFolderListsItsBooks() {
        val dir = books(
            tmp.root, "Author/Book One/10.wav", "Author/Book One/2.wav", "Author/Book One/cover.jpg",
            "Author/Loose Story.m4b", "root.mp3", ".hidden/x.mp3", "Author/.dot.mp3",
        )
        openApp(compose, dir)
        val books = graph.library.books.value
        assertEquals(listOf("Author/Book One", "Author/Loose Story.m4b", "root.mp3"), books.map { it.key })
        assertEquals(listOf("Book One", "Loose Story", "root"), books.map { it.title })
        assertEquals(listOf("Author", "Author", ""), books.map { it.parent })
        assertEquals(listOf("2.wav", "10.wav"), books[0].files.map { it.name })
        assertEquals("books", graph.library.rootName)
    }
}
