/*
 * Builds each icon as an ImageVector property of a single object from SVG path strings. Outline
 * icons go through stroke with a name, the shared UI value and one or more paths; playback
 * controls go through filled with a name and paths. Arcs and arrowheads used by several icons sit
 * in private constants, so History, Restart and both rings share geometry.
 */
package cz.torrezo.audiobook

import androidx.compose.ui.graphics.vector.ImageVector

/** Icons built from inline SVG path data. */
object AppIcons {
    /**
     * Passed to every stroke call, so changing it changes all outline icons at once.
     */
    private const val UI = 1.75f

    // Stroke icons.
    val Menu: ImageVector = stroke("menu", UI, "M4 12h16", "M4 6h16", "M4 18h16")
    /**
     * The circle is two half-arcs of radius 8: from 19,11 across -16 to 3,11, then +16 back,
     * centred at 11,11.
     */
    val Search: ImageVector = stroke("search", UI, "M19 11a8 8 0 1 1-16 0a8 8 0 1 1 16 0", "m21 21-4.3-4.3")
    val Close: ImageVector = stroke("close", UI, "M18 6 6 18", "m6 6 12 12")
    val Check: ImageVector = stroke("check", UI, CHECK)
    val Back: ImageVector = stroke("back", UI, "m12 19-7-7 7-7", "M19 12H5")
    val Folder: ImageVector = stroke(
        "folder",
        UI,
        "M20 20a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2Z",
    )
    val Settings: ImageVector = stroke(
        "settings",
        UI,
        "M20 7h-9", "M14 17H5", "M20 17a3 3 0 1 1-6 0a3 3 0 1 1 6 0", "M10 7a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
    )
    val Refresh: ImageVector = stroke(
        "refresh",
        UI,
        "M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8", "M21 3v5h-5",
        "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16", "M8 16H3v5",
    )
    val History: ImageVector = stroke("history", UI, CCW_ARC, CCW_HEAD, "M12 7v5l4 2")
    val List: ImageVector = stroke("list", UI, "M8 6h13", "M8 12h13", "M8 18h13", "M3 6h.01", "M3 12h.01", "M3 18h.01")
    val Moon: ImageVector = stroke("moon", UI, "M12 3a6 6 0 0 0 9 9 9 9 0 1 1-9-9Z")
    val Gauge: ImageVector = stroke("gauge", UI, "m12 14 4-4", "M3.34 19a10 10 0 1 1 17.32 0")
    val Undo: ImageVector = stroke("undo", UI, "M9 14 4 9l5-5", "M4 9h10.5a5.5 5.5 0 0 1 5.5 5.5v0a5.5 5.5 0 0 1-5.5 5.5H11")
    val Flag: ImageVector = stroke("flag", UI, "M4 15s1-1 4-1 5 2 8 2 4-1 4-1V3s-1 1-4 1-5-2-8-2-4 1-4 1z", "M4 22v-7")
    val Restart: ImageVector = stroke("restart", UI, CCW_ARC, CCW_HEAD)
    val Headphones: ImageVector = stroke(
        "headphones", UI,
        "M3 14h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H3v-7a9 9 0 0 1 18 0v7h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2h3",
    )
    val ChevronRight: ImageVector = stroke("chevron-right", UI, "m9 18 6-6-6-6")
    /**
     * Same paths as Restart; ForwardRing below uses the clockwise constants instead.
     */
    val RewindRing: ImageVector = stroke("rewind-ring", UI, CCW_ARC, CCW_HEAD)
    val ForwardRing: ImageVector = stroke("forward-ring", UI, CW_ARC, CW_HEAD)

    // Filled playback controls.
    val Play: ImageVector = filled(
        "play", "M7 4.5v15a.8.8 0 0 0 1.2.7l12-7.5a.8.8 0 0 0 0-1.4l-12-7.5A.8.8 0 0 0 7 4.5z",
    )
    /**
     * Two bars 3 wide, x 7–10 and 14–17, each running from y 4.5 to 19.5.
     */
    val Pause: ImageVector = filled("pause", "M7 4.5h3v15H7z", "M14 4.5h3v15h-3z")
    val SkipBack: ImageVector = filled("skip-back", "M18 5v14a.8.8 0 0 1-1.3.6L8 13v6H5.5V5H8v6l8.7-6.6A.8.8 0 0 1 18 5z")
    /**
     * Mirrors SkipBack about x = 12: 18 becomes 6, 8 becomes 16, 5.5 becomes 18.5.
     */
    val SkipForward: ImageVector = filled("skip-forward", "M6 5v14a.8.8 0 0 0 1.3.6L16 13v6h2.5V5H16v6L7.3 4.4A.8.8 0 0 0 6 5z")

    /**
     * Being const, these are inlined at compile time, so the properties above can use them despite
     * being declared later.
     */
    private const val CHECK = "M20 6 9 17l-5-5"
    private const val CCW_HEAD = "M3 3v5h5"
    private const val CCW_ARC = "M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8"
    private const val CW_HEAD = "M21 3v5h-5"
    private const val CW_ARC = "M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8"
}
