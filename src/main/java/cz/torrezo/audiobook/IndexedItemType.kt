package cz.torrezo.audiobook

private class IndexedItemType(private val items: List<AudioFile>) : (Int) -> Any? {

    /**
     * Always null, so all rows share one type; bad indices still throw.
     */
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }

}
