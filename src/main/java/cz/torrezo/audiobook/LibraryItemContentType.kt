/*
 * Gives the content type of the book at a list index.
 */
package cz.torrezo.audiobook

private class LibraryItemContentType(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
