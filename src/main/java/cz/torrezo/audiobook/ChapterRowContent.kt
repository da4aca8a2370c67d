/*
 * Draws one row of a chapter list from the shared items list and the current index. The row shows
 * a 1-based number, the file title and a formatted duration. It highlights itself when its index
 * equals current, and reports its index through onPick when tapped. Colours come from colors, and
 * durations.of supplies the optional length.
 */
package cz.torrezo.audiobook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChapterRowContent(
    private val items: List<AudioFile>,
    private val current: Int,
    private val colors: AppColors,
    private val onPick: (Int) -> Unit,
    private val durations: Durations
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val file = items[i]
        // Only the row whose index equals current is highlighted; if current matches no index, no
        // row is.
        val selected = i == current
        // clip comes before background and clickable, so both the tint and the touch feedback
        // follow the 16dp rounded corners.
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .then(if (selected) Modifier.background(colors.accentTint) else Modifier)
                .clickable { onPick(i) }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the index plus one, so index 0 shows "1".
            Text(
                "${i + 1}",
                Modifier.width(28.dp),
                style = appText(12.sp, color = if (selected) colors.accent else colors.muted, italic = true)
            )
            // weight(1f) gives the title all width left over by the number column and duration,
            // cut to one line with an ellipsis.
            Text(
                file.title,
                Modifier.weight(1f),
                style = appText(15.sp, color = if (selected) colors.accent else colors.text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A null duration shows an empty string, but its 12dp start padding still takes space.
            val du = durations.of(file)
            Text(
                du?.let { hms(it) } ?: "",
                Modifier.padding(start = 12.dp),
                style = appText(13.sp, color = colors.muted, italic = true)
            )
        }
    }

}
