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

/**
 * Where the listener is overall in the book. [index]/[position] default to the spot stored in
 * [st], but can be overridden with other values.
 */
fun progressOf(
    book: Book,
    st: BookState,
    durations: Durations,
    index: Int = book.indexOfFile(st.file).coerceAtLeast(0),
    position: Long = st.position,
): Progress {
    val durs = durations.of(book)
    // Total is known only when every file has a duration; one unknown makes the whole progress
    // unknown.
    val total = if (durs.none { it == null }) durs.filterNotNull().sum() else null
    // Sums earlier files plus position, e.g. 600 + 900 before index 2, then 120, gives 1620.
    val elapsed = total?.let { durs.take(index).filterNotNull().sum() + position }
    return Progress(index, book.files.size, elapsed, total)
}

/** A short chapter label for a stored file: "Ch 3" if it's part of the book, else the name without its extension. */
fun chapterLabel(book: Book, file: String): String =
    book.indexOfFile(file).let { if (it >= 0) "Ch ${it + 1}" else file.substringBeforeLast('.') }
