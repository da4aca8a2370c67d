package cz.torrezo.audiobook

import android.net.Uri

/** One audio file of a book. */
data class AudioFile(
    val uri: Uri,
    val name: String,        // display name with extension
    val relPath: String,
    val size: Long,
    val lastModified: Long,
) {
    /**
     * Drops only the last extension; a name without a dot stays whole.
     */
    val title: String get() = name.substringBeforeLast('.')
}
