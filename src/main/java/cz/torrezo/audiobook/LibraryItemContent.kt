/*
 * Renders one row of a lazy library list by index. The invoke operator looks up the book, reads
 * its progress from the library state, and passes the live player UI only when that book is the
 * loaded one. Its two handlers both clear focus first: a click opens the book, and a long press
 * puts it into the shared actions state.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

private class LibraryItemContent(
    private val items: List<Book>,
    private val graph: Graph,
    private val focus: FocusManager,
    private val onOpenBook: (Book) -> Unit,
    private val stateDelegate: State<LibraryState>,
    private val uiDelegate: State<PlayerUi>,
    private val actionsDelegate: MutableState<Book?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match this list.
        val book = items[index]
        val progress = stateDelegate.value.of(book.key)
        val durations = graph.durations
        // Live player state only for the book that is currently loaded.
        val live = uiDelegate.value.takeIf { it.book?.key == book.key }
        // remember reuses the handler until focus, callback or book changes.
        val onClick = remember(focus, onOpenBook, book) { bookClickAction(focus, onOpenBook, book) }
        val onActions = remember(focus, book) { bookActionsAction(focus, book, actionsDelegate) }
        BookRow(
            book = book,
            state = progress,
            durations = durations,
            ui = live,
            onClick = onClick,
            onLongClick = onActions,
        )
    }
}

private fun bookClickAction(focus: FocusManager, onOpenBook: (Book) -> Unit, book: Book): () -> Unit =
    { focus.clearFocus(); onOpenBook(book) }

private fun bookActionsAction(focus: FocusManager, book: Book, actions: MutableState<Book?>): () -> Unit =
    { focus.clearFocus(); actions.value = book }
