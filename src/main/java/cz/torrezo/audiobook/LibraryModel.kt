package cz.torrezo.audiobook

import android.app.Application
import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Root folder and the book index under it. */
class LibraryModel(private val app: Application, private val graph: Graph) {

    private val prefs = app.getSharedPreferences("audiobook", Context.MODE_PRIVATE)
    private val resolver = app.contentResolver
    private val cacheFile = File(app.cacheDir, "library.json")
    var library: Library? = null
        private set

    private val _root = MutableStateFlow(prefs.getString(KEY_ROOT, null)?.toUri())
    val root: StateFlow<Uri?> = _root
    val rootName get() = library?.rootPath?.joinToString(" / ").orEmpty()

    private val _books = MutableStateFlow<List<Book>>(emptyList())
    val books: StateFlow<List<Book>> = _books

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    init {
        _root.value?.let(::open)
    }

    /** Called after the user picks the root folder; persists permission and opens the library. */
    fun setRoot(tree: Uri) {
        // Take the new grant before releasing the old one; when the same tree is picked again, the
        // release below is skipped so this grant is kept.
        resolver.takePersistableUriPermission(tree, FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION)
        val old = _root.value
        if (old != null && old != tree) {
            runCatching { resolver.releasePersistableUriPermission(old, FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION) }
        }
        prefs.edit { putString(KEY_ROOT, tree.toString()) }
        _root.value = tree
        // Drop the previous root's books, and its cached list, before the new library loads its own.
        _books.value = emptyList()
        if (old != tree) cacheFile.delete()
        open(tree)
    }

    private fun open(tree: Uri) {
        val lib = Library(resolver, tree, cacheFile).also { library = it }
        // Show the cached list at once; the rescan below replaces it if the folder changed.
        lib.loadCache()?.let { _books.value = it }
        graph.scope.launch {
            // The state store is opened before the rescan, so the started-book filter reads this
            // library's states.
            graph.stateStore.open(lib)
            rescan()
        }
    }

    fun byKey(key: String?): Book? = key?.let { k -> _books.value.firstOrNull { it.key == k } }

    /** Rescans the root and updates the book list and its cache. */
    suspend fun rescan() {
        val lib = library ?: return
        // A scan already in progress turns this call into a no-op.
        if (_scanning.value) return
        _scanning.value = true
        try {
            withContext(Dispatchers.IO) { runCatching { lib.scan() } }
                // A scan of a root that was replaced meanwhile neither publishes nor forgets anything.
                .takeIf { library === lib }
                ?.onSuccess { scanned ->
                    if (scanned != _books.value) {
                        _books.value = scanned
                        withContext(Dispatchers.IO) { lib.saveCache(scanned) }
                    }
                    val state = graph.stateStore.state.value
                    // Started books, most recently updated first.
                    val started = scanned
                        .filter { state.of(it.key).status == Status.STARTED }
                        .sortedByDescending { state.of(it.key).updated }
                    graph.durations.ensure(scanned, started)
                }?.onFailure {
                    // Access to the root was lost: forget it.
                    if (it is SecurityException) {
                        prefs.edit { remove(KEY_ROOT) }
                        _root.value = null
                        library = null
                    }
                }
        } finally {
            _scanning.value = false
        }
        // The new root's rescan was skipped while the replaced root's scan ran.
        if (library !== lib) rescan()
    }

    companion object {
        private const val KEY_ROOT = "root"
    }
}
