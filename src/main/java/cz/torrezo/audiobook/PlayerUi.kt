/*
 * Holds one immutable snapshot of playback state; the current file is taken from the book's file
 * list at index.
 */
package cz.torrezo.audiobook

data class PlayerUi(
    val book: Book? = null,
    val index: Int = 0,
    val position: Long = 0L,
    val duration: Long = 0L,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val ended: Boolean = false,
    val speed: Float = 1f,
    val sleep: Sleep? = null,
    val sleepRemaining: Long = 0L,
    val undo: Jump? = null,
    val error: String? = null,
) {
    /**
     * Null when there is no book or when index falls outside its files.
     */
    val file: AudioFile? get() = book?.files?.getOrNull(index)
}
