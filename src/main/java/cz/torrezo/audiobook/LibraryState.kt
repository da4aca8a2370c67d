package cz.torrezo.audiobook

/** The current book plus each known book's state. */
data class LibraryState(
    val current: String? = null,
    val books: Map<String, BookState> = emptyMap(),
) {
    /**
     * Unknown keys get a default BookState instead of null.
     */
    fun of(key: String) = books[key] ?: BookState()
}
