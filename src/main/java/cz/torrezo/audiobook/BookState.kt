/*
 * Immutable record of one book's saved playback: last file, position, speed, status, update time,
 * history.
 */
package cz.torrezo.audiobook

/**
 * With defaults, file is null, so Book.indexOfFile returns -1 for it.
 */
data class BookState(
    val file: String? = null,        // current/last file name
    val position: Long = 0L,
    val speed: Float = 1.0f,
    val status: Status = Status.NEW,
    val updated: Long = 0L,
    val history: List<Segment> = emptyList(),
)
