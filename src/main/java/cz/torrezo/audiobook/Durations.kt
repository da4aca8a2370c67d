/*
 * Reads and caches the playing length of audio files in milliseconds, keyed by relative path and
 * kept valid only while the file's size and modification time still match. The cache is loaded
 * from a JSON file at construction. It is then filled either by learn, with a duration from the
 * caller, or by ensure, which reads unknown files on the IO dispatcher. save writes it back when
 * the dirty flag is set, and each new entry bumps version so observers can query of and total
 * again.
 */
package cz.torrezo.audiobook

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Book lengths without playing a book. Durations are read with
 * MediaMetadataRetriever, cached by (path, size, mtime) and reused until the
 * file changes.
 */
class Durations(private val context: Context, private val cacheFile: File, private val scope: CoroutineScope) {
    private val known = ConcurrentHashMap<String, Known>()
    private var job: Job? = null
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    private val gate = Semaphore(2)

    init { load() }

    fun of(f: AudioFile): Long? {
        val k = known[f.relPath] ?: return null
        // A size or mtime mismatch means the file changed, so the entry is ignored and the file
        // counts as unknown until it is read again.
        return if (k.size == f.size && k.mtime == f.lastModified) k.ms else null
    }

    fun of(book: Book): List<Long?> = book.files.map(::of)

    fun total(book: Book): Long? {
        var sum = 0L
        // The return inside the lambda leaves total itself, so one unknown file makes the whole
        // result null: [1000, null, 500] gives null, [1000, 500] gives 1500, and a book with no
        // files gives 0.
        of(book).forEach { ms -> sum += ms ?: return null }
        return sum
    }

    /** Set when [known] changed since the last save. */
    @Volatile private var dirty = false

    fun learn(f: AudioFile, ms: Long) {
        // Non-positive lengths and values already cached for this exact file are dropped, so they
        // cause no version bump and no save.
        if (ms <= 0 || of(f) == ms) return
        known[f.relPath] = Known(f.size, f.lastModified, ms)
        dirty = true
        _version.value = _version.value + 1
        scope.launch(Dispatchers.IO) { save() }
    }

    /** Read durations for every file still unknown, one file at a time,
     *  starting with the books in [first]. */
    fun ensure(books: List<Book>, first: List<Book> = emptyList()) {
        // Putting first ahead of books lets distinctBy keep those books in front, so their files
        // are read first.
        val todo = (first + books)
            .distinctBy { it.key }
            .flatMap { it.files }
            .filter { of(it) == null }
        if (todo.isEmpty()) return

        // Only one walk runs at a time: a new call cancels the old one, and files it had not
        // reached are read only if the new lists contain them.
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            for (f in todo) {
                if (of(f) != null) continue
                gate.acquire()
                try {
                    read(f)?.let { ms ->
                        known[f.relPath] = Known(f.size, f.lastModified, ms)
                        dirty = true
                        _version.value = _version.value + 1
                    }
                } finally { gate.release() }
            }
            save()
        }
    }

    private fun read(f: AudioFile): Long? {
        val mmr = MediaMetadataRetriever()
        return try {
            // Any failure yields null, so the file stays unknown and a later ensure tries it
            // again.
            mmr.setDataSource(context, f.uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (_: Exception) {
            null
        } finally {
            mmr.release()
        }
    }

    private fun load() {
        runCatching {
            // A missing or malformed cache file is swallowed, and known keeps whatever entries
            // were read before the error.
            val json = JSONObject(cacheFile.readText())
            json.keys().forEach { path ->
                val o = json.getJSONObject(path)
                known[path] = Known(o.getLong("size"), o.getLong("mtime"), o.getLong("ms"))
            }
        }
    }

    // One save at a time, since every save writes the same temporary file.
    @Synchronized private fun save() {
        if (!dirty) return
        // The flag is cleared before serializing, so a change made during the write sets it again
        // and leads to another save.
        dirty = false
        val json = JSONObject()
        known.forEach { (path, k) ->
            json.put(path, JSONObject().put("size", k.size).put("mtime", k.mtime).put("ms", k.ms))
        }
        runCatching {
            val tmp = File(cacheFile.path + ".tmp")
            // Writing a temporary file and renaming it over the cache replaces the whole file in
            // one step.
            tmp.writeText(json.toString())
            tmp.renameTo(cacheFile)
        }
    }

    private class Known(val size: Long, val mtime: Long, val ms: Long)
}
