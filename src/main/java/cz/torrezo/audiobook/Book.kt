package cz.torrezo.audiobook

/** A book and its ordered audio files. */
data class Book(
    val key: String,
    val title: String,
    val parent: String,
    val files: List<AudioFile>,
) {
    val displayParent: String get() = parent.replace("/", " / ")

    /**
     * Returns -1 for a null or unknown name; the first match wins.
     */
    fun indexOfFile(name: String?): Int =
        if (name == null) -1 else files.indexOfFirst { it.name == name }
}
