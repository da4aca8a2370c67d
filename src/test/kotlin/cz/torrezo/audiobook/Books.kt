package cz.torrezo.audiobook

import android.content.ComponentName
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.time.Duration
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A test's folder for books, and the end of the app's process when the test ends. */
class AppProcess : TemporaryFolder() {
    override fun after() {
        Host.end()
        Thread.sleep(200) // file work already under way finishes before the folder goes
        super.after()
    }
}

val graph: Graph get() = ApplicationProvider.getApplicationContext<App>().graph

/** Makes [paths] under a new folder "books" in [parent]: .wav files as real audio of [seconds], others empty. */
fun books(parent: File, vararg paths: String, seconds: Int = 2): File {
    val root = File(parent, "books")
    for (p in paths) {
        val f = File(root, p).also { it.parentFile.mkdirs() }
        if (p.endsWith(".wav")) wav(f, seconds) else f.writeText("")
    }
    return root
}

/** A mono 8-bit PCM WAV file of a quiet tone, at a rate low enough to keep long files small. */
fun wav(f: File, seconds: Int, rate: Int = 4000) {
    val n = rate * seconds
    DataOutputStream(f.outputStream().buffered()).use { o ->
        fun le32(v: Int) = o.writeInt(Integer.reverseBytes(v))
        fun le16(v: Int) = o.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        o.writeBytes("RIFF"); le32(36 + n); o.writeBytes("WAVEfmt ")
        le32(16); le16(1); le16(1); le32(rate); le32(rate); le16(1); le16(8)
        o.writeBytes("data"); le32(n)
        repeat(n) { o.write(128 + (it % 8) * 4) }
    }
}

/** Starts the app as Android would, picks [dir] in the folder picker and waits for its scan. */
fun openApp(compose: ComposeTestRule, dir: File): ActivityScenario<MainActivity> {
    Host.bindPlayerService()
    val tree = Host.serve(dir)
    // What the device's decoders read of each WAV file's length; Robolectric has none.
    dir.walk().filter { it.name.endsWith(".wav") }.forEach {
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:books/" + it.relativeTo(dir).path)
        val ms = (it.length() - 44) / 4
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(graph.app, uri), METADATA_KEY_DURATION, ms.toString())
    }
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    compose.onNodeWithText("Choose audiobook folder").performClick()
    scenario.onActivity { Host.answerFolderPicker(it, tree) }
    waitForScan(compose)
    return scenario
}

/** Waits until the scans that the pick and the library screen start have both ended. */
fun waitForScan(compose: ComposeTestRule) {
    repeat(5) {
        compose.waitForIdle()
        idleUntil { graph.library.books.value.isNotEmpty() && !graph.library.scanning.value }
        Thread.sleep(50)
    }
}

/** Runs the main looper and the device clock on until [done], as the app's own threads move on. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

/** Waits until the player has played on steadily, past Robolectric's first bursts of buffering. */
fun idlePlaying() {
    var steps = 0
    idleUntil { if (graph.playback.player.value!!.isPlaying) steps++ else steps = 0; steps >= 5 }
}

/** A MediaController connected to PlayerService's session, as the system's controllers connect. */
fun connect(): MediaController {
    val app = graph.app
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlayerService::class.java))).buildAsync()
    idleUntil { future.isDone }
    return future.get()
}

/** audiobook.json as another device would leave it; [books] maps each key to its entry's JSON. */
fun stateFile(dir: File, current: String?, vararg books: Pair<String, String>) =
    File(dir, "audiobook.json").writeText(
        """{"version":1,"current":${current?.let { "\"$it\"" }},"books":{${books.joinToString(",") { (k, v) -> "\"$k\":$v" }}}}""",
    )

fun iso(ms: Long): String = java.time.Instant.ofEpochMilli(ms).toString()

/** Waits until [text] shows, while the app's work goes on. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = idleUntil {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}
