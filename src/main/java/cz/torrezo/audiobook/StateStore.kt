/*
 * Keeps the library's playback state in memory as a StateFlow and mirrors it to a JSON file in the
 * library root through the ContentResolver. open points the store at a library and force-reloads,
 * starting blank when there is no file; later reload calls re-read the file only when its
 * modification time changed and no local edit is pending. update and updateBook change the flow at
 * once, mark it dirty and restart a 1.5 s delayed flush on the given scope. One mutex runs reload
 * and flush one at a time, and flush records the written file's modification time so the next
 * reload skips re-reading its own write.
 */
package cz.torrezo.audiobook

import android.content.ContentResolver
import android.os.Build
import android.util.Log
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * `audiobook.json` at the root of the user's library directory (SAF Uri).
 *
 * Holds the global "current" book, per-book: active file, position,
 * speed, status, and playback history.
 *
 * Changes are saved debounced, 1.5 s after the last change. Writes go through SAF;
 * the file is looked up (or created) again on each write.
 */
class StateStore(
    private val resolver: ContentResolver,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the live state; update changes it at once, before any file write.
     */
    private val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state

    /**
     * Makes reload and flush wait for each other, so a read never sees a half-written file and
     * dirty and seenMtime change together.
     */
    private val io = Mutex()

    /** Device name written into the playback history segments. */
    val device: String = Build.MODEL ?: "phone"

    private val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * Set by update; cleared by a successful parse, or by a write whose snapshot still equals the
     * current state. While it is set, an unforced reload does nothing.
     */
    @Volatile private var dirty = false
    @Volatile private var library: Library? = null

    /** Modified time of the last audiobook.json seen by us; an unchanged file is not re-read. */
    @Volatile private var seenMtime = 0L
    /**
     * Only the most recent pending save is kept, because update cancels the previous job before
     * launching a new one.
     */
    private var writeJob: Job? = null

    /** Open a new library. We load the state if it exists, otherwise start blank. */
    suspend fun open(lib: Library) {
        // Must be set before reload, since reload and flush return early while library is null.
        library = lib
        reload(force = true)
    }

    /** Re-read audiobook.json if its modification time changed (or always when forced). */
    suspend fun reload(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val lib = library ?: return@withContext
        io.withLock {
            // force skips this guard, so open replaces pending edits with what is on disk.
            if (dirty && !force) return@withLock // live local state wins
            // A folder whose access was lost reads as one without the file; the rescan forgets it.
            val hit = runCatching { lib.findInRoot(FILE_NAME) }.getOrNull()
            if (hit == null) {
                if (force) {
                    _state.value = LibraryState()
                    seenMtime = 0L
                }
                return@withLock
            }
            val (uri, mtime) = hit
            // Re-reading is skipped when the stored mtime matches, including right after our own
            // flush.
            if (!force && mtime == seenMtime) return@withLock
            // A null stream or a read error leaves both the state and seenMtime untouched.
            val text = runCatching {
                resolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull() ?: return@withLock
            // On a parse failure seenMtime is not updated, so the next reload tries the same file
            // again.
            runCatching { parse(text) }
                .onSuccess {
                    seenMtime = mtime
                    _state.value = it
                    dirty = false
                }
                .onFailure { Log.w(TAG, "state file unreadable", it) }
        }
    }

    /** Mutate state; schedules a debounced save. */
    fun update(block: (LibraryState) -> LibraryState) {
        _state.update(block)
        dirty = true
        // Debounce example: updates at 0 ms and 1000 ms cancel the first job, so a single flush
        // runs at about 2500 ms.
        writeJob?.cancel()
        writeJob = scope.launch(Dispatchers.IO) {
            delay(1500)
            flush()
        }
    }

    /**
     * The block receives it.of(key), and its result is stored under key, replacing that entry or
     * adding it.
     */
    fun updateBook(key: String, block: (BookState) -> BookState) =
        update { it.copy(books = it.books + (key to block(it.of(key)))) }

    suspend fun flush(): Unit = withContext(Dispatchers.IO) {
        val lib = library ?: return@withContext
        io.withLock {
            if (!dirty) return@withLock
            // Snapshot taken under the lock; the later comparison with this value decides whether
            // dirty may be cleared.
            val state = _state.value
            val text = serialize(state)
            val target = lib.findInRoot(FILE_NAME)?.first
                ?: lib.createInRoot(FILE_NAME, "application/json")
            if (target == null) {
                Log.w(TAG, "cannot create $FILE_NAME")
                return@withLock
            }
            runCatching {
                // Mode "wt" truncates, so shorter JSON leaves no tail of the old content.
                resolver.openOutputStream(target, "wt")?.use { it.write(text.toByteArray()) }
            }
                .onSuccess {
                    // A change made during the write keeps dirty set, so its own save writes it.
                    if (_state.value == state) dirty = false
                    // Falls back to 0 when the lookup fails, so the next unforced reload sees a
                    // different mtime and reads the file.
                    seenMtime = lib.findInRoot(FILE_NAME)?.second ?: 0L
                }
                .onFailure { Log.w(TAG, "write failed", it) }
        }
    }

    // --- Serialization ---

    private fun time(ms: Long): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(iso)

    /**
     * Turns null or unparseable text into 0, the same value serialize writes as null for updated.
     */
    private fun ms(s: String?): Long =
        s?.let { runCatching { OffsetDateTime.parse(it, iso).toInstant().toEpochMilli() }.getOrNull() }
            ?: 0L

    private fun serialize(s: LibraryState): String {
        val books = JSONObject()
        // Sorting the keys keeps the file's book order stable between saves.
        for ((key, b) in s.books.toSortedMap()) {
            val history = JSONArray()
            for (h in b.history) {
                history.put(
                    JSONObject()
                        .put("start", time(h.start))
                        .put("startFile", h.startFile)
                        .put("startPos", h.startPos)
                        .put("end", time(h.end))
                        .put("endFile", h.endFile)
                        .put("endPos", h.endPos)
                        .put("device", h.device),
                )
            }
            books.put(
                key,
                JSONObject()
                    .put("file", b.file ?: JSONObject.NULL)
                    .put("position", b.position)
                    .put("speed", b.speed)
                    .put("status", b.status.name.lowercase())
                    .put("updated", if (b.updated > 0) time(b.updated) else JSONObject.NULL)
                    .put("history", history),
            )
        }
        // Output is pretty-printed with an indent of 2 and ends in a newline.
        val root = JSONObject()
            .put("version", 1)
            .put("current", s.current ?: JSONObject.NULL)
            .put("books", books)
        // Indent of 2 and a trailing newline.
        return root.toString(2) + "\n"
    }

    private fun parse(text: String): LibraryState {
        val root = JSONObject(text)
        val books = LinkedHashMap<String, BookState>()
        // A missing or non-object books entry yields no books.
        val obj = root.optJSONObject("books") ?: JSONObject()
        for (key in obj.keys()) {
            // A book value that is not an object throws here, failing the whole parse.
            val b = obj.getJSONObject(key)
            val history = b.optJSONArray("history") ?: JSONArray()
            val items = ArrayList<Segment>(history.length())
            for (i in 0 until history.length()) {
                val h = history.getJSONObject(i)
                items.add(
                    Segment(
                        start = ms(h.optString("start")),
                        startFile = h.optString("startFile"),
                        startPos = h.optLong("startPos"),
                        end = ms(h.optString("end")),
                        endFile = h.optString("endFile"),
                        endPos = h.optLong("endPos"),
                        device = h.optString("device"),
                    ),
                )
            }
            books[key] = BookState(
                file = b.optString("file").takeIf { it.isNotEmpty() && !b.isNull("file") },
                position = b.optLong("position"),
                speed = b.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 3.0f),
                status = runCatching { Status.valueOf(b.optString("status", "new").uppercase()) }
                    .getOrDefault(Status.NEW),
                updated = ms(b.optString("updated").takeIf { !b.isNull("updated") }),
                history = items,
            )
        }
        return LibraryState(
            current = root.optString("current").takeIf { it.isNotEmpty() && !root.isNull("current") },
            books = books,
        )
    }

    companion object {
        const val FILE_NAME = "audiobook.json"
        const val MAX_HISTORY = 500
        private const val TAG = "StateStore"
    }
}
