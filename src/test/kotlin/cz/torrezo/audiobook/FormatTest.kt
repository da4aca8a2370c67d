/*
 * Pins the text formats by example: a speed label keeps at least one decimal, and hms prints a
 * leading minus and adds an hour field from 3 600 000 ms on. prose drops seconds from a minute up.
 */
package cz.torrezo.audiobook

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun speedLabel() = assertEquals(
        listOf("1.0×", "1.5×", "1.25×", "2.0×", "0.8×"),
        listOf(1f, 1.5f, 1.25f, 2f, 0.8f).map(::speedLabel),
    )

    @Test
    fun hms() = assertEquals(
        listOf("0:01", "−1:02", "59:59", "1:00:00"),
        listOf(1_499L, -61_500L, 3_599_000L, 3_600_000L).map(::hms),
    )

    @Test
    fun prose() = assertEquals(
        listOf("5 s", "1 min", "1 h 01 min"),
        listOf(5_000L, 59_500L, 3_690_000L).map(::prose),
    )
}
