package cz.torrezo.audiobook

import android.app.Application
import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * What stands behind the screens: one copy of everything that holds state.
 * The app scope outlives every screen on purpose.
 */
class Graph(val app: Application) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the rest. With Main.immediate,
     * work launched from the main thread starts without waiting for dispatch.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val settings = SettingsStore(app.getSharedPreferences("audiobook", Context.MODE_PRIVATE))
    val durations = Durations(app, File(app.cacheDir, "durations.json"), scope)
    val stateStore = StateStore(app.contentResolver, scope)
    /**
     * These receive the whole graph, so they are built last, after the stores.
     */
    val library = LibraryModel(app, this)
    val playback = Playback(app, this)
}
