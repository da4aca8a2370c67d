// Stand-in for Android starting the app, since Robolectric is its host here: the application and
// MainActivity come from the manifest, PlayerService is bound when MainActivity's MediaController
// connects, and the folder picker answers with the folder given as -Dbooks=DIR. It then prints the
// texts on the screen and saves a screenshot to target/start.png.
// Run: mvn -B test -Dtest=Start -Dbooks=DIR (without -Dbooks the folder picker screen shows).
package cz.torrezo.audiobook

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Host.bindPlayerService()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val library = ApplicationProvider.getApplicationContext<App>().graph.library
        System.getProperty("books")?.let { dir ->
            val tree = Host.serve(File(dir))
            compose.onNodeWithText("Choose audiobook folder").performClick()
            scenario.onActivity { Host.answerFolderPicker(it, tree) }
            runCatching { compose.waitUntil(60_000) { library.books.value.isNotEmpty() && !library.scanning.value } }
        }
        compose.waitForIdle()
        compose.texts().forEach(::println)
        scenario.onActivity {
            File("target/start.png").outputStream().use { out -> screen(it).compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}

/** Every text on the screen, in the order the screen holds them. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** What the activity's window shows, drawn as the screen would. */
fun screen(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
