package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StateFileTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = AppProcess()

    private lateinit var file: File

    private fun open(vararg books: Pair<String, String>) = books(tmp.root, "A/Book/1.wav", "B/Other/1.wav").let { dir ->
        file = File(dir, StateStore.FILE_NAME)
        if (books.isNotEmpty()) stateFile(dir, "A/Book", *books)
        openApp(compose, dir)
    }

    private fun saved(key: String) = JSONObject(file.readText()).getJSONObject("books").getJSONObject(key)

    private fun markFinished(title: String) {
        compose.onNodeWithText(title).performTouchInput { longClick() }
        compose.onNodeWithText("Mark as finished").performClick()
    }

    /** Another device writes the file; entering the library again reads it. */
    private fun anotherDeviceWrites(text: String) {
        file.writeText(text)
        file.setLastModified(file.lastModified() + 5_000)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        Thread.sleep(200)
        idleUntil { true }
    }

    @Test
    fun savedOneAndAHalfSecondsAfterAChange() {
        open()
        markFinished("Book")
        val changed = System.currentTimeMillis()
        idleUntil { runCatching { JSONObject(file.readText()) }.isSuccess }
        assertTrue(System.currentTimeMillis() - changed >= 1_400)
        val json = JSONObject(file.readText())
        assertEquals(1, json.getInt("version"))
        assertEquals("finished", saved("A/Book").getString("status"))
        assertEquals(1.0, saved("A/Book").getDouble("speed"), 0.0)
    }

    @Test
    fun aChangeMadeWhileTheFileIsWrittenIsSavedToo() {
        open("A/Book" to """{"file":"1.wav","status":"started"}""")
        val uri = graph.library.library!!.findInRoot(StateStore.FILE_NAME)!!.first
        val writes = mutableListOf<String>()
        shadowOf(graph.app.contentResolver).registerOutputStreamSupplier(uri) {
            object : ByteArrayOutputStream() {
                override fun close() {
                    writes += toString()
                    if (writes.size == 1) graph.stateStore.updateBook("B/Other") { it.copy(status = Status.FINISHED) }
                }
            }
        }
        graph.stateStore.updateBook("A/Book") { it.copy(position = 5_000) }
        idleUntil { writes.size == 2 }
        assertEquals("finished", JSONObject(writes[1]).getJSONObject("books").getJSONObject("B/Other").getString("status"))
    }

    @Test
    fun savedWhenTheActivityStops() {
        val scenario = open()
        markFinished("Book")
        val changed = System.currentTimeMillis()
        scenario.moveToState(Lifecycle.State.CREATED)
        idleUntil { runCatching { JSONObject(file.readText()) }.isSuccess }
        assertTrue(System.currentTimeMillis() - changed < 1_400)
    }

    @Test
    fun rereadWhenAnotherDeviceChangedItButNotOverLocalChanges() {
        open("A/Book" to """{"file":"1.wav","status":"started"}""")
        anotherDeviceWrites("""{"current":"A/Book","books":{"A/Book":{"file":"1.wav","position":5000,"status":"started"}}}""")
        assertEquals(5_000L, graph.stateStore.state.value.of("A/Book").position)
        markFinished("Other")
        anotherDeviceWrites("""{"current":"A/Book","books":{"A/Book":{"file":"1.wav","position":9000,"status":"started"}}}""")
        assertEquals(5_000L, graph.stateStore.state.value.of("A/Book").position)
        assertEquals(Status.FINISHED, graph.stateStore.state.value.of("B/Other").status)
    }

    @Test
    fun anUnreadableFileLeavesTheStateAsItWas() {
        open("A/Book" to """{"file":"1.wav","position":7000,"status":"started"}""")
        anotherDeviceWrites("""{"books": [""")
        assertEquals(7_000L, graph.stateStore.state.value.of("A/Book").position)
    }

    @Test
    fun parseRules() {
        open(
            "A/Book" to """{"file":null,"position":1,"speed":4.0,"status":"paused","updated":null}""",
            "B/Other" to """{"file":"","speed":0.1,"status":"FINISHED","updated":"garbage"}""",
        )
        val a = graph.stateStore.state.value.of("A/Book")
        val b = graph.stateStore.state.value.of("B/Other")
        assertEquals(BookState(file = null, position = 1, speed = 3.0f, status = Status.NEW, updated = 0), a)
        assertEquals(BookState(file = null, speed = 0.5f, status = Status.FINISHED, updated = 0), b)
        assertEquals("A/Book", graph.stateStore.state.value.current)
    }
}
