/*
 * Shared Compose building blocks for the app's screens and sheets: buttons, pills, rows, switches,
 * a bottom-sheet scaffold, a swipe-back modifier, date and duration formatters, and a seek bar.
 * Each composable reads its palette from LocalAppColors at composition time and its text styles
 * from appText, so they all follow the current theme. Larger pieces are built from smaller ones:
 * TopBar places an AppIconButton before its title, and SheetButtons pairs an outlined PillButton
 * with a filled one. AppSheet turns off the sheet's own window insets and pads its content column
 * itself. The formatters read the device calendar and format month and weekday names in English.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// ── shared building blocks ──────────────────────────────────────────────────────────────────────

@Composable
fun AppIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    tint: Color = LocalAppColors.current.text,
    enabled: Boolean = true
) {
    // The caller's size applies to the touch target, default 48dp, while the glyph stays 24dp;
    // because the tint is passed explicitly, a disabled button fades it to 40% alpha.
    IconButton(onClick = onClick, modifier = modifier.size(size), enabled = enabled) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(24.dp),
            tint = if (enabled) tint else tint.copy(alpha = 0.4f))
    }
}

@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    danger: Boolean = false,
    active: Boolean = true,
    loading: Boolean = false
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(26.dp)
    // Danger only changes the foreground of filled buttons; an outlined button with danger = true
    // still uses c.text.
    val fgBase = when {
        !filled -> c.text
        danger -> c.dangerFg
        else -> c.onAccent
    }
    val fgColor = fgBase.copy(alpha = if (active) 1f else 0.4f)
    // Outlined buttons get a transparent background and a 1dp outline border instead; when
    // inactive, the fill, the border and the foreground all fade to 0.4 alpha.
    val bgColor = (when {
        filled && danger -> c.dangerBg
        filled -> c.accent
        else -> Color.Transparent
    }).copy(alpha = if (active) 1f else 0.4f)

    // Clicks are turned off while loading as well as while inactive, so taps on the spinner never
    // reach onClick.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(shape)
            .then(if (filled) Modifier.background(bgColor) else Modifier.border(1.dp, c.outline.copy(alpha = if (active) 1f else 0.4f), shape))
            .clickable(enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner uses the same foreground color as the label, and the height stays fixed at
        // 52dp.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), fgColor, strokeWidth = 2.dp)
        } else Text(text, style = appText(15.sp, FontWeight.SemiBold, fgColor))
    }
}

@Composable
fun ChipPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(22.dp)
    // An active chip gets an accentTint fill with accent content; an inactive one gets an outline
    // border with text-colored content.
    val fg = if (active) c.accent else c.text
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .then(if (active) Modifier.background(c.accentTint) else Modifier.border(1.dp, c.outline, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = fg)
        Text(label, style = appText(14.sp, FontWeight.Medium, fg, tabular = true), maxLines = 1)
    }
}

@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = appText(12.sp, color = LocalAppColors.current.muted))

@Composable
fun SheetTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = appText(24.sp, FontWeight.SemiBold, LocalAppColors.current.text, letterSpacing = (-0.02).em),
        maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * The title takes weight 1f, so the actions slot is pushed to the right edge and a long title
 * ellipsizes instead of crowding the back button.
 */
@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    val c = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().height(48.dp).padding(start = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIconButton(AppIcons.Back, "Back", onBack)
        Text(
            title,
            Modifier.weight(1f).padding(start = 8.dp, end = 8.dp),
            style = appText(16.sp, FontWeight.SemiBold, c.text, letterSpacing = (-0.01).em),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // Actions run in RowScope, so callers can add AppIconButtons after the title.
        actions()
    }
}

/**
 * By default the sheet skips the partially expanded state and opens fully; callers can pass their
 * own SheetState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 20.dp,
    bottomPadding: Dp = 28.dp,
    state: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    content: @Composable ColumnScope.() -> Unit
) {
    val c = LocalAppColors.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = c.sheet,
        contentColor = c.text,
        tonalElevation = 0.dp,
        scrimColor = c.scrim,
        dragHandle = {
            Box(
                Modifier.fillMaxWidth().drawBehind { drawLine(c.sheetBorder, Offset(0f, 0.5.dp.toPx()), Offset(size.width, 0.5.dp.toPx()), 1.dp.toPx()) },
                contentAlignment = Alignment.TopCenter
            ) {
                // The drag handle is a 36×4dp rounded pill drawn below a 1dp hairline along the
                // sheet's top edge.
                Box(Modifier.padding(top = 10.dp, bottom = 18.dp).size(36.dp, 4.dp).background(c.handle, RoundedCornerShape(2.dp)))
            }
        },
        // insets are applied by the content column itself
        contentWindowInsets = appSheetContentInsets
    ) {
        // Because contentWindowInsets is zero, navigationBarsPadding here keeps the content above
        // the navigation bar; the bottom gap is bottomPadding plus the bar inset, for example 28dp
        // plus the bar height.
        Column(Modifier.padding(horizontal = horizontalPadding).padding(bottom = bottomPadding).navigationBarsPadding(), content = content)
    }
}

// Window insets for the app sheet's content: none.
internal val appSheetContentInsets: @Composable () -> WindowInsets = { WindowInsets(0, 0, 0, 0) }

@Composable
fun SheetRow(icon: ImageVector, label: String, onClick: () -> Unit, detail: String? = null, selected: Boolean = false, enabled: Boolean = true, danger: Boolean = false) {
    val c = LocalAppColors.current
    // Selected takes priority over danger, so a selected danger row is drawn in accent; disabled
    // rows fade to 0.4 alpha.
    val base = (if (selected) c.accent else if (danger) c.dangerFg else c.text).copy(alpha = if (enabled) 1f else 0.4f)
    Row(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = base)
        Text(label, Modifier.weight(1f).padding(start = 14.dp), style = appText(15.sp, color = base),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The trailing detail appears only when it is non-null; an empty string still adds a Text
        // element.
        if (detail != null) Text(detail, style = appText(13.sp, color = c.muted, tabular = true))
    }
}

@Composable
fun SheetButtons(confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit, active: Boolean = true, danger: Boolean = false) {
    // Both buttons get weight 1f and share the width equally; active affects only the confirm
    // button, so Cancel stays usable.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        PillButton("Cancel", onCancel, Modifier.weight(1f), filled = false)
        PillButton(confirm, onConfirm, Modifier.weight(1f), danger = danger, active = active)
    }
}

@Composable
fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = appText(15.sp, color = c.text))
        // Checked uses the accent track with an onAccent thumb; unchecked uses the tile track with
        // a muted thumb and an outline border.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = c.onAccent,
                checkedTrackColor = c.accent,
                uncheckedThumbColor = c.muted,
                uncheckedTrackColor = c.tile,
                uncheckedBorderColor = c.outline
            )
        )
    }
}

/**
 * As a RowScope extension, each Choice takes weight(1f), so sibling choices split the row evenly.
 */
@Composable
fun RowScope.Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(22.dp)
    Box(
        Modifier.weight(1f).height(44.dp)
            .clip(shape)
            .then(if (selected) Modifier.background(c.accentTint) else Modifier.border(1.dp, c.outline, shape))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, style = appText(14.sp, FontWeight.Medium, if (selected) c.accent else c.text, tabular = true))
    }
}

/**
 * The pointerInput is keyed on onBack, so a new lambda restarts the detector with it. Drag deltas
 * are summed with their sign, so moving back left subtracts; onBack fires only when a drag ends
 * more than 96dp to the right. For example, +120dp then −30dp gives 90dp and does nothing.
 */
fun Modifier.swipeRightToGoBack(onBack: () -> Unit): Modifier =
    this.then(Modifier.pointerInput(onBack) {
        // The threshold is converted with the pointer scope's density each time the detector
        // starts.
        val thresholdPx = 96.dp.toPx()
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = { if (total > thresholdPx) onBack() },
            onDragCancel = { total = 0f },
            onHorizontalDrag = { _, dragAmount -> total += dragAmount }
        )
    })

// ── formatting ──────────────────────────────────────────────────────────────────────────────────

fun shortDate(ms: Long): String {
    // Both calendars use the default time zone. A time from today shows as HH:mm, one from earlier
    // this year as d MMM, and anything else gets the year.
    val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = ms }
    val sameYear = now[Calendar.YEAR] == then[Calendar.YEAR]
    val pattern = when {
        // DAY_OF_YEAR is compared only together with sameYear, since the same day number repeats
        // every year.
        sameYear && now[Calendar.DAY_OF_YEAR] == then[Calendar.DAY_OF_YEAR] -> "HH:mm"
        sameYear -> "d MMM"
        else -> "d MMM yyyy"
    }
    return SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(ms))
}

fun dayLabel(ms: Long): String {
    val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = ms }
    val sameYear = now[Calendar.YEAR] == then[Calendar.YEAR]
    // d is a day-of-year difference that only makes sense within one year; a time later today
    // gives d = 0, and a future day gives a negative d.
    val d = now[Calendar.DAY_OF_YEAR] - then[Calendar.DAY_OF_YEAR]
    return when {
        sameYear && d == 0 -> "Today"
        sameYear && d == 1 -> "Yesterday"
        // Future days this year and days two or more back in this year both land here; days in
        // another year, including the day before 1 January, use the dated form with the year.
        sameYear -> SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(Date(ms))
        else -> SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(ms))
    }
}

/**
 * The result is a 24-hour time in the default time zone.
 */
fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(ms))

/** m:ss or h:mm:ss */
fun hms(ms: Long): String {
    // Rounds the absolute value half-up to whole seconds and adds the sign back afterwards. 1499
    // ms gives 0:01, 1500 ms gives 0:02, and −61 500 ms gives −1:02 with a typographic minus sign.
    val total = (abs(ms) + 500) / 1000
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    // Hours appear only when nonzero: 3 725 000 ms gives 3725 s, so h = 1, m = 2 and s = 5, shown
    // as 1:02:05. Locale.ROOT keeps the digits ASCII.
    val pos = if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s) else "%d:%02d".format(Locale.ROOT, m, s)
    return if (ms < 0) "−$pos" else pos
}

fun prose(ms: Long): String {
    // Rounds to the nearest second without abs. 5 430 000 ms gives 1 h 30 min, 90 000 ms gives 1
    // min because seconds are dropped once there is a minute, and 59 400 ms gives 59 s.
    val total = (ms + 500) / 1000
    val h = total / 3600; val m = (total % 3600) / 60
    return when {
        h > 0 -> "%d h %02d min".format(Locale.ROOT, h, m)
        m > 0 -> "$m min"
        else -> "$total s"
    }
}

/**
 * An s is added unless n is exactly 1, so 0 gives "0 items" and 1 gives "1 item".
 */
fun countOf(n: Int, noun: String) = "$n $noun${if (n == 1) "" else "s"}"

/**
 * Converts using the composition's current density, so it can only be called from composable code.
 */
@Composable
fun px(dp: Dp) = with(LocalDensity.current) { dp.toPx() }

/**
 * calc runs again only when key changes by equality; otherwise the stored result is returned.
 */
@Composable
fun <T> rememberKeyed(key: Any?, calc: () -> T): T = androidx.compose.runtime.remember(key) { calc() }

@Composable
fun SeekBar(
    fraction: Float,
    modifier: Modifier = Modifier,
    onDragging: (Float?) -> Unit,
    onSeek: (Float) -> Unit
) {
    // The bar shows fraction unless a drag is in progress. A drag reports live positions through
    // onDragging and reports null when it ends. A tap, or the release of a drag, commits a
    // position through onSeek.
    val c = LocalAppColors.current
    // The gesture handlers below start once, so they call the latest callbacks through these.
    val seek by rememberUpdatedState(onSeek)
    val dragging by rememberUpdatedState(onDragging)
    // position while the thumb is being dragged, null otherwise
    var drag by remember { mutableStateOf<Float?>(null) }
    var widthPx by remember { mutableFloatStateOf(1f) }
    // The shown position is clamped to 0..1, so an out-of-range fraction still draws inside the
    // track.
    val shown = (drag ?: fraction).coerceIn(0f, 1f)
    Canvas(
        modifier.fillMaxWidth().height(32.dp)
            .pointerInput(Unit) {
                // A tap maps x over the canvas width: at 100px on a 400px bar, it seeks to 0.25.
                detectTapGestures(onTap = { offset -> seek((offset.x / size.width).coerceIn(0f, 1f)) })
            }
            .pointerInput(Unit) {
                // Drag start and each move update drag and report it. End commits the last drag
                // value through seek, then clears it. Cancel clears it without seeking.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        drag = (offset.x / size.width).coerceIn(0f, 1f)
                        dragging(drag)
                    },
                    onDragEnd = {
                        drag?.let { seek(it) }
                        drag = null
                        dragging(null)
                    },
                    onDragCancel = {
                        drag = null
                        dragging(null)
                    },
                    onHorizontalDrag = { change, _ ->
                        drag = (change.position.x / size.width).coerceIn(0f, 1f)
                        dragging(drag)
                    }
                )
            }
    ) {
        widthPx = size.width
        val track = 4.dp.toPx()
        val cy = size.height / 2
        // The thumb radius grows from 7dp to 9dp while dragging.
        val thumb = (if (drag != null) 9 else 7).dp.toPx()
        drawRoundRect(c.tile, Offset(0f, cy - track / 2), Size(size.width, track), CornerRadius(track / 2))
        // The filled portion, width × shown, is drawn over the full tile-colored track.
        drawRoundRect(c.accent, Offset(0f, cy - track / 2), Size(size.width * shown, track), CornerRadius(track / 2))
        // The thumb's center is clamped between its radius and width minus radius, so the circle
        // stays inside the canvas. With a 300px width and a 21px radius, a fraction of 0 puts the
        // center at x = 21.
        drawCircle(c.accent, thumb, Offset((size.width * shown).coerceIn(thumb, size.width - thumb), cy))
    }
}
