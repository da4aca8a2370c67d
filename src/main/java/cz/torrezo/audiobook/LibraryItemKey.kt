package cz.torrezo.audiobook

// Maps a list index to the key of the book at that index.
private class LibraryItemKey(
    private val key: (Book) -> Any,
    private val items: List<Book>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and each key must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
