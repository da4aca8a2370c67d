/*
 * Shows one book's recorded listening segments newest first under day headers, and lets the user
 * jump playback to either end of a segment. HistoryScreen collects the per-book state and the
 * library from flows on the app graph, walks the segments once to emit a header item whenever the
 * day key changes, and holds the tapped segment in local state to open a sheet. SegmentRow draws
 * one segment, point formats a file and position using a chapter label when the book is known, and
 * dayOf supplies the grouping key. A sheet action clears the selection, calls jumpTo, then
 * onJumped.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/**
 * Listening history — every listening run recorded for one book, newest first,
 * grouped by day.
 *
 * Tapping a row opens a sheet offering to jump to where that run started or to
 * where it stopped.
 */
@Composable
fun HistoryScreen(bookKey: String, onClose: () -> Unit, onJumped: () -> Unit) {
    val c = LocalAppColors.current
    val ctx = LocalContext.current
    val graph = ctx.graph
    val state by graph.stateStore.state.collectAsState()
    val books by graph.library.books.collectAsState()
    // Null when the key is missing from the library; the title then falls back to the raw key and
    // both jump actions are disabled.
    val book = books.firstOrNull { it.key == bookKey }
    // newest first
    val segments = state.of(bookKey).history.asReversed()
    // The segment whose sheet is open; null means no sheet is shown.
    var picked by remember { mutableStateOf<Segment?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            // Opaque background for the whole screen.
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .swipeRightToGoBack(onClose)
    ) {
        TopBar(title = "History · " + (book?.title ?: bookKey), onBack = onClose)

        if (segments.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing listened yet.", style = appText(size = 14.sp, color = c.muted))
            }
            // Leaves only the Column's content lambda, so the sheet code after the Column still
            // runs, though with no segments nothing can be picked.
            return@Column
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Starts at -1, which dayOf never returns for a positive year, so the first segment
            // always gets a header. Example: two segments with key 2024045 produce one header, and
            // a following 2024044 adds another.
            var lastDay = -1L
            for (seg in segments) {
                val day = dayOf(seg.start)
                if (day != lastDay) {
                    lastDay = day
                    // The "d:" prefix keeps header keys apart from segment keys, which are two
                    // numbers joined by a colon.
                    item(key = "d:" + day) {
                        Text(
                            dayLabel(seg.start),
                            modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 4.dp),
                            style = appText(size = 12.sp, weight = FontWeight.Medium, color = c.muted),
                        )
                    }
                }
                // A stopped segment is immutable, so start+end is stable.
                item(key = seg.start.toString() + ":" + seg.end) {
                    // When the segment's device matches this store's device, the row leaves the
                    // device name out.
                    val fromThisDevice = seg.device == graph.stateStore.device
                    SegmentRow(
                        seg = seg,
                        book = book,
                        fromThisDevice = fromThisDevice,
                        onClick = remember(seg) { { picked = seg } },
                    )
                }
            }
        }
    }

    // Copied into a local val so the delegated var can be smart-cast to non-null inside the sheet.
    val s = picked
    if (s != null) {
        AppSheet(onDismiss = { picked = null }, horizontalPadding = 12.dp, bottomPadding = 20.dp) {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                SheetTitle(clock(s.start) + " → " + clock(s.end))
                Text(
                    dayLabel(s.start) + " · " + prose(s.end - s.start),
                    style = appText(size = 13.sp, color = c.muted),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The book!! calls in both actions depend on this flag disabling the rows when the
            // book is null.
            val canJump = book != null
            SheetRow(
                icon = AppIcons.Restart,
                label = "Go to where it started",
                detail = point(book, s.startFile, s.startPos),
                enabled = canJump,
                onClick = {
                    picked = null
                    graph.playback.jumpTo(book!!, s.startFile, s.startPos)
                    onJumped()
                },
            )
            SheetRow(
                icon = AppIcons.Flag,
                label = "Go to where it stopped",
                detail = point(book, s.endFile, s.endPos),
                danger = true,
                enabled = canJump,
                onClick = {
                    picked = null
                    graph.playback.jumpTo(book!!, s.endFile, s.endPos)
                    onJumped()
                },
            )
        }
    }
}

@Composable
private fun SegmentRow(
    seg: Segment,
    book: Book?,
    /** true when the machine that made this row is this one — then the device is just noise. */
    fromThisDevice: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                clock(seg.start) + " → " + clock(seg.end),
                style = appText(size = 15.sp, weight = FontWeight.Medium, color = c.textStrong, tabular = true),
            )
            // The weighted spacer takes the free width and pushes the duration to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                prose(seg.end - seg.start),
                style = appText(size = 12.sp, color = c.muted, tabular = true),
            )
        }
        // The device suffix is the last operand of the concatenation, so it follows the end point;
        // the whole line is cut to one line with an ellipsis.
        Text(
            point(book, seg.startFile, seg.startPos) +
                "  →  " + point(book, seg.endFile, seg.endPos) +
                // Only worth noting another device.
                if (fromThisDevice) "" else " · ${seg.device}",
            modifier = Modifier.padding(top = 3.dp),
            style = appText(size = 13.sp, color = c.textPreview, tabular = true),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A point on the timeline: chapter label (or file) and position, e.g. "Chapter 10 · 14:32". */
private fun point(book: Book?, file: String, pos: Long): String {
    // Without a book, or when chapterLabel yields null, the raw file string is shown instead.
    val ch = book?.let { chapterLabel(it, file) } ?: file
    return ch + " · " + hms(pos)
}

// Calendar-day key (local midnight granularity).
// Used only to bucket rows under a day header — never displayed.
private fun dayOf(ms: Long): Long =
    Calendar.getInstance().also { it.timeInMillis = ms }
        .let { it[Calendar.YEAR] * 1000L + it[Calendar.DAY_OF_YEAR] }
