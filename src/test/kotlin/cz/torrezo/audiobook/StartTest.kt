package cz.torrezo.audiobook

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val process = AppProcess()

    @Test
    fun firstStartShowsTheFolderPicker() {
        Host.bindPlayerService()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Choose the folder with your audiobooks", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Choose audiobook folder").assertIsDisplayed()
    }
}
