/*
 * Gives every index a null type after reading items at that index.
 */
package cz.torrezo.audiobook

private class IndexedItemType(private val items: List<AudioFile>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
