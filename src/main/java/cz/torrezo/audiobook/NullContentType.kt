package cz.torrezo.audiobook

// Default content type of the library list items: every row is of the same kind.
private val NullContentType: (Any?) -> Any? = { null }
