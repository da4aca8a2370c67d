package cz.torrezo.audiobook

import androidx.compose.ui.graphics.Color

/**
 * Semantic color palette for one theme.
 */
data class AppColors(
    val dark: Boolean,
    // ── Surfaces ──
    val bg: Color,
    val tile: Color,
    val dock: Color,
    val dockBorder: Color,
    val dockShadow: Color,
    val dockField: Color,
    val sheet: Color,
    val sheetBorder: Color,
    val sheetButton: Color,
    val handle: Color,
    val outline: Color,
    // ── Content hierarchy ──
    val textStrong: Color,
    val text: Color,
    val textPreview: Color,
    val iconSoft: Color,
    val muted: Color,
    // ── Accent family ──
    val accent: Color,
    val onAccent: Color,
    val accentTint: Color,
    // ── State & danger ──
    val dangerBg: Color,
    val dangerFg: Color,
    val error: Color,
    val scrim: Color,
)
