/*
 * Renders the settings page from SettingsStore's current value and writes each choice back at once
 * as a copy of that value with one field changed. It collects two flows. The settings flow lets
 * the selected chip or switch show the stored value. The library root is read only so that the
 * folder name is recomposed after a new pick. Picking a folder is left to onPickFolder, and
 * leaving is left to onBack, through both the top bar and the right swipe.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings: theme, skip lengths, rewind after a pause and the audiobook folder. Every change goes
 * straight to SettingsStore; a right swipe goes back.
 */
@Composable
fun SettingsScreen(onPickFolder: () -> Unit, onBack: () -> Unit) {
    val c = LocalAppColors.current
    val graph = LocalContext.current.graph
    // Every handler below copies this collected snapshot, so each tap stores the snapshot with
    // exactly one field replaced.
    val settings by graph.settings.settings.collectAsState()
    // The value is thrown away, because reading it here is what subscribes this composition to
    // changes of the root.
    graph.library.root.collectAsState().value // the folder name follows a new pick

    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .swipeRightToGoBack(onBack)
    ) {
        TopBar(title = "Settings", onBack = onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            FieldLabel("Theme", Modifier.padding(top = 16.dp, bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A chip shows as selected when its theme equals the stored one, and only one
                // theme can match at a time.
                listOf(Theme.SYSTEM to "System", Theme.LIGHT to "Light", Theme.DARK to "Dark").forEach { (t, label) ->
                    Choice(label, settings.theme == t) { graph.settings.update(settings.copy(theme = t)) }
                }
            }
            FieldLabel("Skip back", Modifier.padding(top = 24.dp, bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The lengths are fixed lists, so a stored value outside them, such as 20, leaves
                // no chip selected until one is tapped.
                listOf(5, 10, 15, 30).forEach { s ->
                    Choice("$s s", settings.skipBackS == s) { graph.settings.update(settings.copy(skipBackS = s)) }
                }
            }
            FieldLabel("Skip forward", Modifier.padding(top = 24.dp, bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The forward list differs from the back list: 10 is offered only here, and 60
                // only forward.
                listOf(10, 15, 30, 60).forEach { s ->
                    Choice("$s s", settings.skipForwardS == s) { graph.settings.update(settings.copy(skipForwardS = s)) }
                }
            }
            SwitchRow(
                "Rewind a little after a pause", settings.autoRewind,
                { graph.settings.update(settings.copy(autoRewind = it)) },
                Modifier.padding(top = 24.dp),
            )
            FieldLabel("Folder", Modifier.padding(top = 24.dp, bottom = 8.dp))
            // The text comes from rootName, not from the collected root value above, which only
            // triggers the recomposition.
            Text(graph.library.rootName, style = appText(15.sp, color = c.text))
            PillButton("Change folder", onPickFolder, Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 24.dp), filled = false)
        }
    }
}
