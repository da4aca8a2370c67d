/*
 * Sleep timer modes: stop at a stored end time, or at chapter end.
 */
package cz.torrezo.audiobook

sealed class Sleep {
    data class Minutes(val endAt: Long, val minutes: Int) : Sleep()
    data object EndOfChapter : Sleep()
}
