package cz.torrezo.audiobook

import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** A test's folder for books, and the end of the app's process when the test ends. */
class AppProcess : TemporaryFolder() {
    override fun after() {
        Host.end()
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

/** A mono 16-bit PCM WAV file of a quiet tone. */
fun wav(f: File, seconds: Int, rate: Int = 8000) {
    val n = rate * seconds
    DataOutputStream(f.outputStream().buffered()).use { o ->
        fun le32(v: Int) = o.writeInt(Integer.reverseBytes(v))
        fun le16(v: Int) = o.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        o.writeBytes("RIFF"); le32(36 + n * 2); o.writeBytes("WAVEfmt ")
        le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        o.writeBytes("data"); le32(n * 2)
        repeat(n) { le16((Math.sin(it * 0.2) * 3000).toInt()) }
    }
}

/** Starts the app as Android would, picks [dir] in the folder picker and waits for its scan. */
fun openApp(compose: ComposeTestRule, dir: File): ActivityScenario<MainActivity> {
    Host.bindPlayerService()
    val tree = Host.serve(dir)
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

/** Runs the main looper until [done], as the app's own threads move on. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A MediaController connected to PlayerService's session, as the system's controllers connect. */
fun connect(): MediaController {
    val app = ApplicationProvider.getApplicationContext<App>()
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlayerService::class.java))).buildAsync()
    idleUntil { future.isDone }
    return future.get()
}
