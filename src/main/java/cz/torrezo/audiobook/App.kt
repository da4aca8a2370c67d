package cz.torrezo.audiobook

import android.app.Application
import android.content.Context

/** Hand-wired dependency graph, created once per process. */
class App : Application() {
    lateinit var graph: Graph private set
    override fun onCreate() {
        super.onCreate()
        graph = Graph(this)
    }
}

/**
 * Casts applicationContext, so this only works when App is the registered application class.
 */
val Context.graph: Graph get() = (applicationContext as App).graph
