package cz.torrezo.audiobook

/**
 * AppTheme takes only a Boolean, so callers must resolve every value here, SYSTEM included, to
 * dark or light.
 */
enum class Theme { SYSTEM, LIGHT, DARK }
