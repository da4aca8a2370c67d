/*
 * Keeps Settings in memory as a StateFlow and mirrors them to SharedPreferences. They are loaded
 * once at construction, and each update writes to both.
 */
package cz.torrezo.audiobook

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsStore(private val prefs: SharedPreferences) {
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<Settings> = _settings

    /**
     * A missing theme becomes an empty name, which valueOf rejects, so a missing or unknown theme
     * falls back to SYSTEM.
     */
    private fun load(): Settings = Settings(
        theme = runCatching { Theme.valueOf(prefs.getString("theme", null).orEmpty()) }
            .getOrDefault(Theme.SYSTEM),
        skipBackS = prefs.getInt("skipBack", 10),
        skipForwardS = prefs.getInt("skipForward", 30),
        autoRewind = prefs.getBoolean("autoRewind", true),
    )

    fun update(s: Settings) {
        // The flow is set before apply() queues the disk write, so observers see the new settings
        // at once.
        _settings.value = s
        prefs.edit()
            .putString("theme", s.theme.name)
            .putInt("skipBack", s.skipBackS)
            .putInt("skipForward", s.skipForwardS)
            .putBoolean("autoRewind", s.autoRewind)
            .apply()
    }
}
