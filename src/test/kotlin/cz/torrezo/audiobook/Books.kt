package cz.torrezo.audiobook

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import java.io.File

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

fun waitForScan(compose: ComposeTestRule) {
    compose.waitUntil(10_000) { graph.library.books.value.isNotEmpty() && !graph.library.scanning.value }
    compose.waitForIdle()
}
