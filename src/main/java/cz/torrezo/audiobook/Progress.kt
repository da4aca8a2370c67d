package cz.torrezo.audiobook

/**
 * Overall book position derived from the chapter index, the current chapter position, and the
 * file durations. Nulls mean the durations are not all known.
 * [elapsed] is time listened so far; [total] the whole book.
 */
data class Progress(val index: Int, val chapters: Int, val elapsed: Long?, val total: Long?) {
    /** Fraction listened in 0..1, or null when total is unknown/zero. */
    val fraction: Float?
        get() =
            if (elapsed != null && total != null && total > 0)
                (elapsed.toFloat() / total).coerceIn(0f, 1f)
            else null

    /** Whole-number percent (0..100), or null when unknown. */
    val percent: Int? get() = fraction?.let { (it * 100).toInt() }

    /** Time left to the end of the book, or null when unknown. */
    val left: Long? get() = if (elapsed != null && total != null) (total - elapsed).coerceAtLeast(0) else null
}
