/*
 * Shows the audiobook library as a searchable list grouped into sections, with a floating dock at
 * the bottom for the menu, the search field and play/pause, plus two bottom sheets. LibraryScreen
 * collects the book list, the scan flag, the saved per-book state and the player UI from the graph
 * as Compose state. It filters the books by the query, groups them by status, and passes each book
 * to BookRow with the live player UI only when that book is the one loaded. Tapping a row opens
 * the book; a long press sets actionBook, which opens a sheet of per-book actions. When there are
 * no books and no scan is running, EmptyLibrary offers a rescan, which reloads state first and
 * then rescans, the same order used on first composition.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LibraryScreen(
    onOpenBook: (Book) -> Unit,
    onOpenHistory: (Book) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = LocalAppColors.current
    val graph = LocalContext.current.graph
    val books by graph.library.books.collectAsState()
    val scanning by graph.library.scanning.collectAsState()
    val state by graph.stateStore.state.collectAsState()
    val ui by graph.playback.ui.collectAsState()
    // Reading the version makes this screen recompose when measured durations change.
    graph.durations.version.collectAsState().value
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    var query by remember { mutableStateOf("") }
    // The MutableState object is kept whole, not only delegated, because it is passed to
    // LibrarySheetContent, so that code shares the same flag that menuOpen reads and writes.
    val menuState = remember { mutableStateOf(false) }
    var menuOpen by menuState
    // A non-null value shows the action sheet for that book; dismissing the sheet and every action
    // in it set this back to null.
    var actionBook by remember { mutableStateOf<Book?>(null) }

    // Reload the saved state, then rescan the library.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on every
        // recomposition; both calls run in order in one coroutine, so the rescan starts only after
        // the reload returns.
        graph.stateStore.reload()
        graph.library.rescan()
    }

    // Recomputed only when books or query change. A blank query (empty or only spaces) keeps the
    // full list; otherwise the trimmed query is matched case-insensitively against title or
    // parent, so " tolk " matches a parent containing "Tolkien".
    val filtered = remember(books, query) {
        if (query.isBlank()) books
        else books.filter {
            it.title.contains(query.trim(), ignoreCase = true) ||
                it.parent.contains(query.trim(), ignoreCase = true)
        }
    }
    // The when in BookRow covers STARTED, NEW and FINISHED with no else, so each filtered book
    // lands in exactly one section. Listening and Finished are sorted by most recent `updated`
    // first, while New keeps library order. Empty sections are dropped, so only non-empty sections
    // get a header.
    val sections = remember(filtered, state) {
        val listening = filtered.filter { state.of(it.key).status == Status.STARTED }
            .sortedByDescending { state.of(it.key).updated }
        val new = filtered.filter { state.of(it.key).status == Status.NEW }
        val finished = filtered.filter { state.of(it.key).status == Status.FINISHED }
            .sortedByDescending { state.of(it.key).updated }
        listOf(
            "Listening" to listening,
            "New" to new,
            "Finished" to finished,
        ).filter { it.second.isNotEmpty() }
    }

    // Dock play picks back up whatever is current (the open book, else the one you last played).
    val currentBook = ui.book ?: graph.library.byKey(state.current)

    Box(Modifier.fillMaxSize().background(colors.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Title row with the book count.
            Row(
                Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Audiobooks",
                    style = appText(16.sp, FontWeight.SemiBold, colors.text, letterSpacing = (-0.01).em),
                    modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The count is of filtered books, not all books. During a scan with no books yet
                // only "scanning…" shows; otherwise, for example, 3 matches mid-scan give
                // countOf(3, "book") followed by " · scanning…".
                Text(
                    when {
                        scanning && books.isEmpty() -> "scanning…"
                        else -> countOf(filtered.size, "book") + if (scanning) " · scanning…" else ""
                    },
                    style = appText(12.sp, null, colors.muted, italic = true),
                )
            }

            // The empty screen appears only after scanning ends with no books; during the first
            // scan the empty list shows instead, with "scanning…" in the header.
            if (books.isEmpty() && !scanning) {
                // Uses the remembered scope so the retry coroutine is not tied to this branch, and
                // keeps the reload-then-rescan order of the initial effect.
                EmptyLibrary(graph.library.rootName) { scope.launch { graph.stateStore.reload(); graph.library.rescan() } }
            } else {
                // The bottom padding totals 124dp, more than the 64dp dock plus its 20dp vertical
                // padding, so the last rows can scroll above the dock that overlays the list.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        top = 4.dp,
                        bottom = 64.dp + 20.dp + 16.dp + 24.dp,
                    ),
                ) {
                    for ((title, sectionBooks) in sections) {
                        // Keys must be unique across the whole LazyColumn; the "h:" prefix keeps
                        // header keys apart from book keys, and each section title occurs at most
                        // once.
                        item(key = "h:$title") {
                            Text(
                                title,
                                style = appText(15.sp, null, colors.textStrong),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                            )
                        }
                        // Only the row whose book equals ui.book gets the player UI, so only that
                        // row uses live progress and an accent title. Both handlers clear focus
                        // first so the search field loses focus before navigation or the sheet.
                        items(sectionBooks, key = { it.key }) { book ->
                            BookRow(
                                book = book,
                                state = state.of(book.key),
                                durations = graph.durations,
                                ui = ui.takeIf { it.book == book },
                                onClick = { focus.clearFocus(); onOpenBook(book) },
                                onLongClick = { focus.clearFocus(); actionBook = book },
                            )
                        }
                    }
                }
            }
        }

        // One dock at the bottom holds the menu, the search field and play.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 20.dp)
                .fillMaxWidth()
                .height(64.dp)
                .shadow(
                    if (colors.dark) 12.dp else 8.dp,
                    RoundedCornerShape(32.dp),
                    ambientColor = colors.dockShadow,
                    spotColor = colors.dockShadow,
                )
                .background(colors.dock, RoundedCornerShape(32.dp))
                .border(1.dp, colors.dockBorder, RoundedCornerShape(32.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Clears focus from the search field before opening the menu sheet.
            AppIconButton(AppIcons.Menu, "Menu", { focus.clearFocus(); menuOpen = true })
            // Search field on its own rounded background.
            Row(
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(colors.dockField, RoundedCornerShape(22.dp))
                    .padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.Search, null, Modifier.size(18.dp), tint = colors.muted)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    textStyle = appText(15.sp, null, colors.text),
                    cursorBrush = SolidColor(colors.accent),
                    singleLine = true,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn under inner() in the same Box and shows
                            // only while the query is empty.
                            if (query.isEmpty()) Text("Search", style = appText(15.sp, null, colors.muted))
                            inner()
                        }
                    },
                )
                // The clear button appears only while there is text; setting the query to ""
                // brings back the full list through the filter.
                if (query.isNotEmpty()) {
                    AppIconButton(
                        AppIcons.Close, "Clear search", { query = "" },
                        size = 36.dp,
                        tint = colors.muted,
                    )
                }
            }
            // Play button: wired to the graph so it resumes whichever book is current.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = if (currentBook != null) 1f else .4f))
                    .clickable(enabled = currentBook != null) { graph.playback.toggle() },
                contentAlignment = Alignment.Center,
            ) {
                // When currentBook is null, the button is dimmed to 40% alpha and not clickable.
                // toggle() takes no book, so the playback object decides which book it resumes.
                // Both the icon and its description follow ui.playing.
                Icon(
                    if (ui.playing) AppIcons.Pause else AppIcons.Play,
                    if (ui.playing) "Pause" else "Play",
                    Modifier.size(22.dp),
                    tint = colors.onAccent,
                )
            }
        }
    }

    if (menuOpen) {
        // Closing the sheet by dismissal sets menuOpen to false.
        AppSheet({ menuOpen = false }, Modifier, 12.dp, 20.dp) {
            // menuState is passed whole so the sheet content can close the menu itself.
            LibrarySheetContent(graph, currentBook, onOpenBook, onOpenHistory, onOpenSettings, menuState, scope, colors)
        }
    }

    // st is read again from the latest state on each recomposition, so the rows below match the
    // book's current status.
    actionBook?.let { book ->
        val st = state.of(book.key)
        AppSheet({ actionBook = null }, Modifier, 12.dp, 20.dp) {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                SheetTitle(book.title)
                // The check is on parent, but the text shown is displayParent.
                if (book.parent.isNotEmpty())
                    Text(book.displayParent, style = appText(13.sp, null, colors.muted))
            }
            Spacer(Modifier.height(8.dp))
            SheetRow(AppIcons.Play, "Open", { actionBook = null; onOpenBook(book) }, null, true)
            // Any "entrys" in countOf's result becomes "entries"; text without it passes through
            // unchanged.
            SheetRow(
                icon = AppIcons.History,
                label = "History",
                onClick = { actionBook = null; onOpenHistory(book) },
                detail = countOf(st.history.size, "entry")
                    .replace("entrys", "entries"),
            )
            // A NEW book shows only "Mark as finished", a FINISHED book shows only "Start over",
            // and a STARTED book shows both. Each action closes the sheet before calling playback.
            if (st.status != Status.FINISHED)
                SheetRow(AppIcons.Flag, "Mark as finished", onClick = {
                    actionBook = null
                    graph.playback.markFinished(book)
                })
            if (st.status != Status.NEW)
                SheetRow(AppIcons.Restart, "Start over", onClick = {
                    actionBook = null
                    graph.playback.startOver(book)
                })
        }
    }
}

/**
 * Draws one library row: title, optional parent, a status subtitle, the last-listened date and,
 * for started books, a progress line. The opt-in is required by combinedClickable, which handles
 * tap and long press on the same row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BookRow(
    book: Book,
    state: BookState,
    durations: Durations,
    ui: PlayerUi?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // With player UI, progress uses the live chapter index and position; without it, progressOf
    // works only from the saved state and the durations.
    val progress = if (ui != null) progressOf(book, state, durations, ui.index, ui.position)
                   else progressOf(book, state, durations)
    val fraction = progress.fraction
    val remaining = progress.left

    // For example, a STARTED book at index 2 of 10 chapters with 35 percent gives "Ch 3/10 · 35 %"
    // and then the time left; the percent and time-left parts are left out when null. NEW and
    // FINISHED add the total time only when it is known.
    val subtitle = when (state.status) {
        Status.NEW -> countOf(book.files.size, "chapter") + (progress.total?.let { " · ${prose(it)}" } ?: "")
        Status.FINISHED -> "Finished" + (progress.total?.let { " · ${prose(it)}" } ?: "")
        Status.STARTED -> buildString {
            append("Ch ${progress.index + 1}/${progress.chapters}")
            progress.percent?.let { append(" · $it %") }
            remaining?.let { append(" · ${prose(it)} left") }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (book.parent.isNotEmpty()) {
                    Text(
                        book.displayParent,
                        style = appText(11.sp, null, colors.muted),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    book.title,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = appText(15.sp, FontWeight.SemiBold, if (ui != null) colors.accent else colors.textStrong),
                )
                Text(
                    subtitle,
                    style = appText(12.sp, null, colors.muted, italic = true),
                    modifier = Modifier.padding(top = 3.dp),
                )
            }

            // The last-listened date tucked at the right edge, italic like a
            // timestamp; only shown when `updated` is set.
            if (state.updated > 0L) {
                // The date and its spacer appear only when `updated` is greater than 0.
                Spacer(Modifier.width(12.dp))
                Text(
                    shortDate(state.updated),
                    style = appText(11.sp, null, colors.muted, italic = true),
                )
            }
        }
        // Progress rule: a 2dp line in the accent, only on books already started. Without a
        // known fraction it falls back to the chapter count.
        if (state.status == Status.STARTED) {
            // With no fraction, the chapter index is used instead, and chapters is coerced to at
            // least 1 so the division never uses zero. Index 3 of 12 gives 0.25; 0 chapters gives
            // 0/1 = 0.
            val frac = fraction ?: (progress.index.toFloat() / progress.chapters.coerceAtLeast(1))
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(2.dp).background(colors.tile),
            ) {
                // The accent bar fills that share of the full-width 2dp track drawn in
                // colors.tile.
                Box(Modifier.fillMaxWidth(frac).height(2.dp).background(colors.accent))
            }
        }
    }
}

/**
 * Explains that the root folder has no books yet; onRescan comes from LibraryScreen, which reloads
 * the saved state before rescanning.
 */
@Composable
private fun EmptyLibrary(rootName: String, onRescan: () -> Unit) {
    val colors = LocalAppColors.current
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            "No audiobooks in $rootName yet." +
                "\nEvery folder of audio files inside it becomes a book.",
            style = appText(14.sp, null, colors.textPreview, lineHeight = 20.sp),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
        PillButton("Rescan", onRescan, Modifier.fillMaxWidth(), false)
    }
}
