package cz.torrezo.audiobook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The player: book and chapter info, a seek bar, transport controls, and
 * sheets for chapters, speed and the sleep timer. History opens via a
 * callback; a right swipe goes back.
 */
@Composable
fun PlayerScreen(onClose: () -> Unit, onOpenHistory: (Book) -> Unit) {
    val C = LocalAppColors.current
    val graph = LocalContext.current.graph
    val ui by graph.playback.ui.collectAsState()
    val lib by graph.stateStore.state.collectAsState()
    val settings by graph.settings.settings.collectAsState()
    graph.durations.version.collectAsState().value // duration reads recompute on reload

    val book = ui.book
    var showChapters by remember { mutableStateOf(false) }
    var showSpeed by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .swipeRightToGoBack(onClose),
    ) {
        TopBar(
            title = book?.title.orEmpty(),
            onBack = onClose,
            actions = {
                if (book != null) {
                    // History and Chapters actions appear only while a book is loaded.
                    AppIconButton(AppIcons.History, "History", { onOpenHistory(book) })
                    AppIconButton(AppIcons.List, "Chapters", { showChapters = true })
                }
            },
        )

        if (book == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing loaded", style = appText(14.sp, color = C.muted))
            }
            return@Column
        }
        val dur = graph.durations
        val position = ui.position
        // This prefers the player's duration when it is positive. Otherwise it uses the cached
        // duration of the current file, or of the first file when no file is set. 0 means unknown,
        // and every use below checks duration > 0 before dividing or showing a remaining time.
        val duration = ui.duration.takeIf { it > 0 } ?: dur.of(ui.file ?: book.files[0]) ?: 0L
        var seekFraction by remember { mutableStateOf<Float?>(null) }
        // While the seek bar is being dragged, the time labels follow the preview fraction instead
        // of the playing position. For example, 0.5 of 600_000 ms shows 300_000 ms.
        val shownPosition = seekFraction?.let { (it * duration).toLong() } ?: position
        val progress = progressOf(book, lib.of(book.key), dur, ui.index, position)

        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.padding(top = 24.dp)) {
                // The parent line is shown only when the book has a parent.
                if (book.parent.isNotEmpty()) {
                    Text(book.displayParent, style = appText(13.sp, color = C.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    text = book.title,
                    style = appText(24.sp, FontWeight.SemiBold, C.textStrong, lineHeight = 30.sp, letterSpacing = (-0.02).em),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(18.dp))
                // ui.index is zero-based, so the first chapter reads "Chapter 1".
                Text(
                    text = "Chapter ${ui.index + 1} of ${book.files.size}",
                    style = appText(12.sp, color = C.muted, italic = true),
                )
                Text(
                    text = ui.file?.title.orEmpty(),
                    style = appText(16.sp, FontWeight.Medium, C.text, lineHeight = 22.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Playback errors are shown inline under the chapter title rather than replacing
                // the screen.
                ui.error?.let { e ->
                    Text("Playback error: $e", style = appText(12.sp, color = C.error), modifier = Modifier.padding(top = 8.dp))
                }
            }

            Column {
                // Banner offering to undo the last jump.
                ui.undo?.let { u ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .background(C.accentTint, RoundedCornerShape(16.dp))
                            .padding(start = 14.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(AppIcons.Undo, null, tint = C.accent, modifier = Modifier.size(18.dp))
                        // This shows where playback was before the jump. Tapping Undo returns
                        // there.
                        Text(
                            "Jumped from ${chapterLabel(book, u.fromFile)} · ${hms(u.fromPos)}",
                            style = appText(13.sp, color = C.text, italic = true),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f).padding(start = 10.dp),
                        )
                        Box(
                            Modifier.height(36.dp).clip(RoundedCornerShape(18.dp))
                                .clickable { graph.playback.undo() }.padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("Undo", style = appText(13.sp, FontWeight.SemiBold, C.accent)) }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                SeekBar(
                    fraction = if (duration > 0) position.toFloat() / duration else 0f,
                    onDragging = { seekFraction = it },
                    onSeek = { graph.playback.seekTo((it * duration).toLong()) },
                )
                Row(Modifier.fillMaxWidth()) {
                    Text(hms(shownPosition), style = appText(12.sp, color = C.muted, italic = true))
                    Spacer(Modifier.weight(1f))
                    Text(
                        if (duration > 0) hms(shownPosition - duration) else "–:––",
                        style = appText(12.sp, color = C.muted, italic = true),
                    )
                }
                Spacer(Modifier.height(18.dp))

                // Book-level progress; falls back to chapter count while
                // durations are unknown.
                val bookFrac = progress.fraction ?: (ui.index.toFloat() / book.files.size.coerceAtLeast(1))
                Box(
                    Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(C.tile),
                ) { Box(Modifier.fillMaxWidth(bookFrac).fillMaxHeight().background(C.accent)) }
                val pline = if (progress.total != null) {
                    "${prose(progress.elapsed ?: 0L)} of ${prose(progress.total)} · ${progress.percent} %" +
                        (progress.left?.let { " · ${prose((it / ui.speed).toLong())} left" } ?: "")
                } else {
                    "Book progress by chapter · durations loading…"
                }
                Text(pline, style = appText(12.sp, color = C.muted, italic = true), modifier = Modifier.padding(top = 8.dp))
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Settings hold the skip in seconds and skip takes milliseconds. Going back
                    // passes a negative amount, for example -15 s becomes -15_000.
                    SkipButton(true, settings.skipBackS, { graph.playback.skip(-settings.skipBackS * 1000L) })
                    AppIconButton(AppIcons.SkipBack, "Previous chapter", { graph.playback.previousChapter() }, size = 56.dp)
                    Box(
                        Modifier.size(76.dp).clip(CircleShape).background(C.accent)
                            .clickable { graph.playback.toggle() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner replaces the play icon while buffering. The button stays
                        // clickable.
                        if (ui.buffering) {
                            CircularProgressIndicator(Modifier.size(26.dp), color = C.onAccent, strokeWidth = 2.5.dp)
                        } else {
                            Icon(
                                if (ui.playing) AppIcons.Pause else AppIcons.Play,
                                if (ui.playing) "Pause" else "Play",
                                modifier = Modifier.size(34.dp),
                                tint = C.onAccent,
                            )
                        }
                    }
                    // Next chapter is disabled on the last file. Previous chapter has no such
                    // limit here.
                    AppIconButton(
                        AppIcons.SkipForward, "Next chapter", { graph.playback.nextChapter() },
                        size = 56.dp, enabled = ui.index < book.files.size - 1,
                    )
                    SkipButton(false, settings.skipForwardS, { graph.playback.skip(settings.skipForwardS * 1000L) })
                }
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The chip is highlighted whenever the speed differs from normal 1×.
                    ChipPill(
                        AppIcons.Gauge, speedLabel(ui.speed), { showSpeed = true },
                        modifier = Modifier.weight(1f), active = ui.speed != 1f,
                    )
                    val sleep = ui.sleep
                    // The chip shows the countdown for a minute timer, a fixed label for end of
                    // chapter, and "Sleep" when no timer is set.
                    ChipPill(
                        AppIcons.Moon,
                        when (sleep) {
                            null -> "Sleep"
                            is Sleep.Minutes -> hms(ui.sleepRemaining)
                            Sleep.EndOfChapter -> "Chapter end"
                        },
                        { showSleep = true },
                        modifier = Modifier.weight(1f), active = sleep != null,
                    )
                }
            }
        }
    }

    // The early return above leaves only the Column lambda, so this code still runs when nothing
    // is loaded. The book check keeps the chapter sheet from opening without a book. The speed and
    // sleep sheets do not need a book.
    if (showChapters && book != null) {
        // Picking a chapter closes the sheet and starts that chapter at position 0.
        ChaptersSheet(
            book, ui.index, graph.durations, { showChapters = false },
            { i -> showChapters = false; graph.playback.seekTo(i, 0L) },
        )
    }
    if (showSpeed) {
        AppSheet({ showSpeed = false }) {
            Column(Modifier.padding(20.dp)) {
                Text("Speed", style = appText(17.sp, FontWeight.SemiBold, C.textStrong))
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    settings.recentSpeeds.forEach { r ->
                        ChipPill(AppIcons.Gauge, speedLabel(r), { graph.playback.setSpeed(r) }, Modifier, r == ui.speed)
                    }
                }
            }
        }
    }
    if (showSleep) {
        AppSheet({ showSleep = false }, Modifier, 12.dp, 20.dp) {
            Column(Modifier.padding(horizontal = 8.dp)) {
                SheetTitle("Sleep timer")
                Text(
                    when (ui.sleep) {
                        is Sleep.Minutes -> "Stops in ${hms(ui.sleepRemaining)}, fading out over the last 30 s. Shake the phone, or turn it face down, to start the timer over — also within two minutes after it stopped."
                        Sleep.EndOfChapter -> "Stops at the end of this chapter."
                        null -> "Fades out over the last 30 s. Once running, a shake or turning the phone face down starts it over (a quiet bell confirms)."
                    },
                    style = appText(13.sp, color = C.muted, lineHeight = 18.sp),
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // Every preset end time is measured from this timestamp. It is taken when the sheet
            // content composes, not when a row is tapped.
            val now = System.currentTimeMillis()
            val current = ui.sleep
            if (current is Sleep.Minutes) {
                SheetRow(
                    AppIcons.Moon, "Add 10 minutes",
                    {
                        // This extends from the running timer's own end rather than from now. With
                        // 4 minutes left, the timer then stops 14 minutes from now. The label's
                        // minute count also grows by 10.
                        graph.playback.setSleep(Sleep.Minutes(current.endAt + 600_000L, current.minutes + 10))
                        showSleep = false
                    },
                    selected = true,
                )
            }
            listOf(10, 20, 30, 45, 60, 90).forEach { m ->
                SheetRow(AppIcons.Moon, "$m minutes", {
                    // The Int minutes are multiplied by a Long, so the product is a Long. For
                    // example, 45 gives 2_700_000 ms past now.
                    graph.playback.setSleep(Sleep.Minutes(now + m * 60_000L, m))
                    showSleep = false
                })
            }
            SheetRow(AppIcons.SkipForward, "End of this chapter", { graph.playback.setSleep(Sleep.EndOfChapter); showSleep = false })
            // Off is offered only while some timer is set.
            if (ui.sleep != null) {
                SheetRow(AppIcons.Close, "Off", { graph.playback.setSleep(null); showSleep = false })
            }
        }
    }
}

fun speedLabel(s: Float): String {
    // Whole-number speeds get one decimal, so 2f reads "2.0×" rather than "2×".
    val fmt = if (s == s.roundToInt().toFloat()) "%.1f×" else "%.2f×".trimEnd('0')
    val out = String.format(Locale.ROOT, fmt, s)
    // Locale.ROOT keeps the decimal point as '.', which the contains('.') check relies on. For
    // example, 1.5f formats as "1.50×" and becomes "1.5×". 1f gives "1.0×", which is kept because
    // its length is only 4. 1.25f stays "1.25×".
    return if (out.endsWith("0×") && out.contains('.') && out.length > 4) out.replace("0×", "×") else out
}

@Composable
private fun SkipButton(back: Boolean, seconds: Int, onClick: () -> Unit) {
    val C = LocalAppColors.current
    Box(
        Modifier.size(56.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (back) AppIcons.RewindRing else AppIcons.ForwardRing,
            (if (back) "Back " else "Forward ") + seconds + " seconds",
            modifier = Modifier.size(30.dp),
            tint = C.text,
        )
        Text(
            seconds.toString(),
            style = appText(9.sp, FontWeight.SemiBold, C.text, italic = true),
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun ChaptersSheet(
    book: Book,
    current: Int,
    durations: Durations,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    val C = LocalAppColors.current
    // The list is capped at 76% of the screen height, so the header stays visible. For example,
    // 800 dp gives 608 dp.
    val maxH = (LocalConfiguration.current.screenHeightDp * 0.76f).dp
    // The effect below keys on Unit, so it scrolls once each time the sheet enters composition.
    // For example, current 7 starts the list at item 5, and current 0 or 1 clamps to item 0.
    val listState = rememberLazyListState()
    // Opens with the current chapter near the top.
    LaunchedEffect(Unit) { listState.scrollToItem((current - 2).coerceAtLeast(0)) }

    AppSheet(onDismiss, Modifier, 12.dp, 20.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SheetTitle("Chapters", Modifier.weight(1f))
            Text(countOf(book.files.size, "file"), style = appText(12.sp, color = C.muted, italic = true))
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.heightIn(max = maxH), state = listState) {
            val row = ChapterRowContent(book.files, current, C, onPick, durations)
            items(book.files.size) { i -> row(this, i) }
        }
    }
}
