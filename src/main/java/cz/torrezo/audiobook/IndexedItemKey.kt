package cz.torrezo.audiobook

/**
 * Turns an (index, file) key into an index-only key lookup.
 */
private class IndexedItemKey(private val key: (Int, AudioFile) -> Any, private val items: List<AudioFile>) : (Int) -> Any {

    override fun invoke(p1: Int): Any = key(p1, items[p1])

}
