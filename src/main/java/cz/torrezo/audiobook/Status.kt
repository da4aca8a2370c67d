/*
 * Defines a three-value status enum; declaration order fixes each ordinal.
 */
package cz.torrezo.audiobook

enum class Status { NEW, STARTED, FINISHED }
