package cz.torrezo.audiobook

/**
 * These defaults match the fallbacks SettingsStore.load uses for missing keys.
 */
data class Settings(
    val theme: Theme = Theme.SYSTEM,
    val skipBackS: Int = 10,     // rewind step, in seconds
    val skipForwardS: Int = 30,  // fast-forward step, in seconds
    val autoRewind: Boolean = true,
    val recentSpeeds: List<Float> = listOf(1.0f, 1.2f, 1.5f),
)
