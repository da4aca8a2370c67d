/*
 * Lays out the Library sheet as a header row followed by action rows, all driven by the caller's
 * callbacks and the shared menuOpen flag. The two rows tied to the current book appear only when
 * current is non-null. Rescan is launched in the passed coroutine scope rather than run inside the
 * click.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The body of the Library action sheet: the folder name, the jump to the current book and
// its history when one is known, rescan and settings. Every action closes the sheet first.
@Composable
internal fun ColumnScope.LibrarySheetContent(
    graph: Graph,
    current: Book?,
    onOpenBook: (Book) -> Unit,
    onOpenHistory: (Book) -> Unit,
    onOpenSettings: () -> Unit,
    menuOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    colors: AppColors,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title the width left over after the folder name, which pushes the
        // name to the row's end.
        SheetTitle("Library", Modifier.weight(1f))
        Text(
            graph.library.rootName,
            style = appText(12.sp, color = colors.muted),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    Spacer(Modifier.height(8.dp))
    if (current != null) {
        // Both lambdas capture the current parameter checked for null above, so the smart cast to
        // Book holds inside them.
        SheetRow(AppIcons.Headphones, "Now: ${current.title}",
            onClick = { menuOpen.value = false; onOpenBook(current) }, selected = true)
        SheetRow(AppIcons.History, "History of ${current.title}",
            onClick = { menuOpen.value = false; onOpenHistory(current) })
    }
    // launch returns at once, so the sheet is already closed before the rescan starts or finishes.
    SheetRow(AppIcons.Refresh, "Rescan folder",
        onClick = { menuOpen.value = false; scope.launch { graph.library.rescan() } })
    SheetRow(AppIcons.Settings, "Settings",
        onClick = { menuOpen.value = false; onOpenSettings() })
}
