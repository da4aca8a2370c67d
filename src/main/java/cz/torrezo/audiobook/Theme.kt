/*
 * Builds the app's visual theme from two fixed AppColors palettes and Geist variable font
 * families. The palettes feed two paths: LocalAppColors for code that reads AppColors directly,
 * and material(), which maps a palette onto Material color roles. AppTheme picks a palette from a
 * dark flag and provides it both ways, so custom components and Material components share one set
 * of colors. Text styles come from AppTypography, a copy of Material's defaults with the font
 * swapped, or from appText for explicit sizes outside that scale.
 */
package cz.torrezo.audiobook

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

/**
 * AppTheme takes only a Boolean, so a choice here must first be resolved to dark or light.
 */
enum class Theme { SYSTEM, LIGHT, DARK }

/**
 * OpenType feature tag for tabular figures, applied by appText when tabular is true so every digit
 * takes the same width and changing numbers do not shift sideways.
 */
const val TNUM = "tnum"

// Arguments follow the order of the AppColors constructor.
val DarkColors = AppColors(
    true,
    Color(0xFF000000),
    Color(0xFF18181B),
    Color(0xFF1C1C1F),
    Color(0xFF2A2A2F),
    Color.Black.copy(alpha = 0.8f),
    Color(0xFF0C0C0E),
    Color(0xFF161618),
    Color(0xFF26262B),
    Color(0xFF1F1F23),
    Color(0xFF3A3A40),
    Color(0xFF34343A),
    Color(0xFFF4F4F5),
    Color(0xFFECECEE),
    Color(0xFFB4B4BA),
    Color(0xFFC9C9CF),
    Color(0xFF86868E),
    Color(0xFFF2B33D),
    Color(0xFF2A1800),
    Color(0xFFF2B33D).copy(alpha = 0.14f),
    Color(0xFF2E1917),
    Color(0xFFF5B7A8),
    Color(0xFFFF9D5C),
    Color.Black.copy(alpha = 0.7f),
)

// Arguments follow the order of the AppColors constructor.
val LightColors = AppColors(
    false,
    Color(0xFFFFFFFF),
    Color(0xFFF0F0F2),
    Color(0xFFFFFFFF),
    Color(0xFFE2E2E6),
    Color(0xFF14141E).copy(alpha = 0.14f),
    Color(0xFFF0F0F2),
    Color(0xFFFFFFFF),
    Color(0xFFE4E4E7),
    Color(0xFFF0F0F2),
    Color(0xFFD4D4D8),
    Color(0xFFD4D4D8),
    Color(0xFF0E0E10),
    Color(0xFF18181B),
    Color(0xFF52525B),
    Color(0xFF3F3F46),
    Color(0xFF6B6B73),
    Color(0xFFB45309),
    Color(0xFFFFFFFF),
    Color(0xFFB45309).copy(alpha = 0.1f),
    Color(0xFFFDECEA),
    Color(0xFFB42318),
    Color(0xFFC2410C),
    Color(0xFF0F0F14).copy(alpha = 0.4f),
)

/**
 * Any read outside an AppTheme falls back to the dark palette; being static, a change of the
 * provided value recomposes the whole provided subtree instead of tracking individual readers.
 */
val LocalAppColors = staticCompositionLocalOf { DarkColors }

// Geist + Geist Mono as variable fonts (weight axis) at Regular, Medium and SemiBold.
private fun variable(res: Int): FontFamily = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold).map { weight ->
        Font(res, weight, variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)))
    }
)

/**
 * Each family holds three Font entries on one resource with the weight axis set to 400, 500 and
 * 600, matching FontWeight.Normal, Medium and SemiBold.
 */
val Geist = variable(R.font.geist)
/**
 * Used by appText only when mono is true; AppTypography never uses it.
 */
val GeistMono = variable(R.font.geist_mono)

/**
 * Starts from Material's default Typography and replaces only fontFamily in all fifteen styles, so
 * sizes, weights, line heights and letter spacing stay Material's.
 */
private val AppTypography = Typography().let {
    Typography(
        displayLarge = it.displayLarge.copy(fontFamily = Geist),
        displayMedium = it.displayMedium.copy(fontFamily = Geist),
        displaySmall = it.displaySmall.copy(fontFamily = Geist),
        headlineLarge = it.headlineLarge.copy(fontFamily = Geist),
        headlineMedium = it.headlineMedium.copy(fontFamily = Geist),
        headlineSmall = it.headlineSmall.copy(fontFamily = Geist),
        titleLarge = it.titleLarge.copy(fontFamily = Geist),
        titleMedium = it.titleMedium.copy(fontFamily = Geist),
        titleSmall = it.titleSmall.copy(fontFamily = Geist),
        bodyLarge = it.bodyLarge.copy(fontFamily = Geist),
        bodyMedium = it.bodyMedium.copy(fontFamily = Geist),
        bodySmall = it.bodySmall.copy(fontFamily = Geist),
        labelLarge = it.labelLarge.copy(fontFamily = Geist),
        labelMedium = it.labelMedium.copy(fontFamily = Geist),
        labelSmall = it.labelSmall.copy(fontFamily = Geist),
    )
}

/** Geist text at an explicit size+weight. */
fun appText(
    size: TextUnit,
    weight: FontWeight? = FontWeight.Normal,
    color: Color = Color.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    mono: Boolean = false,
    tabular: Boolean = false,
    italic: Boolean = false,
) = TextStyle(
    fontFamily = if (mono) GeistMono else Geist,
    fontSize = size,
    fontWeight = weight,
    fontStyle = if (italic) FontStyle.Italic else null,
    color = color,
    lineHeight = lineHeight,
    letterSpacing = letterSpacing,
    fontFeatureSettings = if (tabular) TNUM else null,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
)

/**
 * Primary, secondary and tertiary all take the accent, so any Material component shows the same
 * accent whichever role it reads; the surface container roles map to the sheet colors.
 */
private fun material(c: AppColors): ColorScheme {
    // Roles not overridden below keep the Material default of the matching brightness.
    val base = if (c.dark) darkColorScheme() else lightColorScheme()
    // surfaceTint is transparent so Material 3 tonal elevation adds no accent tint to raised
    // surfaces.
    return base.copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        primaryContainer = c.accentTint,
        onPrimaryContainer = c.text,
        inversePrimary = c.accent,
        secondary = c.accent,
        onSecondary = c.onAccent,
        secondaryContainer = c.accentTint,
        onSecondaryContainer = c.text,
        tertiary = c.accent,
        onTertiary = c.onAccent,
        background = c.bg,
        onBackground = c.text,
        surface = c.bg,
        onSurface = c.text,
        surfaceVariant = c.tile,
        onSurfaceVariant = c.muted,
        surfaceTint = Color.Transparent,
        inverseSurface = c.text,
        inverseOnSurface = c.bg,
        error = c.error,
        onError = c.bg,
        errorContainer = c.dangerBg,
        onErrorContainer = c.dangerFg,
        outline = c.outline,
        outlineVariant = c.sheetBorder,
        scrim = c.scrim,
        surfaceContainer = c.sheet,
        surfaceContainerHigh = c.sheet,
        surfaceContainerHighest = c.sheetButton,
        surfaceContainerLow = c.sheet,
        surfaceContainerLowest = c.bg,
    )
}

@Composable
fun AppTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The same palette instance drives both LocalAppColors and the Material scheme.
    val colors = if (dark) DarkColors else LightColors
    // The provider wraps MaterialTheme so content sees both the palette and the Material theme.
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = material(colors), typography = AppTypography, content = content)
    }
}
