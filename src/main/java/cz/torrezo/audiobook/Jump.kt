/*
 * Bundles an index, a file name and two Long values into one value-compared record.
 */
package cz.torrezo.audiobook

data class Jump(val fromIndex: Int, val fromFile: String, val fromPos: Long, val at: Long)
