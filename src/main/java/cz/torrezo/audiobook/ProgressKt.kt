@file:JvmName("ProgressKt")

package cz.torrezo.audiobook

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
