package cz.torrezo.audiobook

/**
 * One period in the listening history: when it started and ended, the file and position at
 * each end, and the device it was played on.
 */
data class Segment(
    val start: Long, val startFile: String, val startPos: Long,
    val end: Long, val endFile: String, val endPos: Long,
    val device: String,
)
