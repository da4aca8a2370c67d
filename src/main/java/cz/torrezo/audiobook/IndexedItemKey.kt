/*
 * Turns a key function of index and item into one taking only the index.
 */
package cz.torrezo.audiobook

private class IndexedItemKey(private val key: (Int, AudioFile) -> Any, private val items: List<AudioFile>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])

}
