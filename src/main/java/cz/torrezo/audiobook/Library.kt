package cz.torrezo.audiobook

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Library(private val resolver: ContentResolver, val tree: Uri, private val cacheFile: File?) {

    val root: Uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    private val rootId = DocumentsContract.getTreeDocumentId(tree)
    // Relative path of the tree root within the volume, e.g. "Knihy"; if it is the volume root itself,
    // falls back to the volume name (or "audiobooks").
    val rootPath: List<String> = rootId.substringAfter(':', rootId).split('/').filter { it.isNotEmpty() }
        .ifEmpty { listOf(rootId.substringBefore(':').ifEmpty { "audiobooks" }) }
    private val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE,
    )

    // Path of a document relative to the tree root. Works for both SAF tree docIds
    // ("primary:Knihy/Autor/Kniha" → "Autor/Kniha") and other docIds, which fall back to the part after ':'.
    private fun relativePath(docId: String): String =
        if (docId.startsWith(rootId)) docId.substring(rootId.length).trimStart('/')
        else docId.substringAfter(':', docId)

    class Entry(val uri: Uri, val docId: String, val name: String, val isDir: Boolean, val mtime: Long, val size: Long)

    private fun children(dir: Uri): List<Entry> {
        val url = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(dir))
        val out = ArrayList<Entry>()
        resolver.query(url, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val docId = c.getString(0)
                out.add(
                    Entry(
                        DocumentsContract.buildDocumentUriUsingTree(tree, docId),
                        docId,
                        c.getString(1),
                        c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                        c.getLong(3),
                        c.getLong(4),
                    )
                )
            }
        }
        return out
    }

    // Find a file by exact name directly inside the tree root (non-recursive) — so a stray file deeper
    // in the tree can't shadow it. Returns (uri, mtime).
    fun findInRoot(name: String): Pair<Uri, Long>? =
        children(root).firstOrNull { it.name == name && !it.isDir }?.let { it.uri to it.mtime }

    // Create a file directly inside the tree root. Returns its DocumentsContract uri, or null on failure.
    fun createInRoot(name: String, mime: String): Uri? =
        DocumentsContract.createDocument(resolver, root, mime, name)

    fun scan(): List<Book> {
        val out = ArrayList<Book>()
        scanDir(root, "", out)
        return out.sortedWith(compareBy(NATURAL) { it.key })
    }

    // Walks the tree. `relDir` is the tree-relative path of `dir` ("" for the root, else "Autor/Kniha").
    // Every book's key and display title are derived from the path (relDir), not from document ids.
    // Returns whether any book was added for `dir` or anything below it.
    private fun scanDir(dir: Uri, relDir: String, out: MutableList<Book>): Boolean {
        val kids = children(dir).filter { !it.name.startsWith(".") }
        val countAtEntry = out.size
        for (sub in kids.filter { it.isDir }.sortedWith(compareBy(NATURAL) { it.name })) {
            scanDir(sub.uri, if (relDir.isEmpty()) sub.name else "$relDir/${sub.name}", out)
        }
        val descendantsHadBooks = out.size > countAtEntry

        val audio = kids.filter { !it.isDir && isAudio(it.name) }
            .sortedWith(compareBy(NATURAL) { it.name })
        val files = audio.map { AudioFile(it.uri, it.name, if (relDir.isEmpty()) it.name else "$relDir/${it.name}", it.size, it.mtime) }
        if (files.isEmpty()) return descendantsHadBooks

        if (!descendantsHadBooks && relDir.isNotEmpty()) {
            val title = relDir.substringAfterLast('/')
            val parent = relDir.substringBeforeLast('/', "")
            out.add(Book(relDir, title, parent, files))
        } else {
            // Files directly under the tree root (relDir == ""), or loose files beside subfolder books:
            // give each file its own book keyed by its relPath.
            for (f in files) out.add(Book(f.relPath, f.title, relDir, listOf(f)))
        }
        return true
    }

    fun loadCache(): List<Book>? {
        val f = cacheFile?.takeIf { it.exists() } ?: return null
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val b = arr.getJSONObject(i)
                val fa = b.getJSONArray("files")
                val files = (0 until fa.length()).map { j ->
                    val o = fa.getJSONObject(j)
                    AudioFile(Uri.parse(o.getString("uri")), o.getString("name"), o.getString(""), o.getLong("size"), o.getLong("mtime"))
                }
                Book(b.getString("key"), b.getString("title"), b.getString("parent"), files)
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun saveCache(books: List<Book>) {
        val f = cacheFile ?: return
        val arr = JSONArray()
        for (b in books) {
            val fa = JSONArray()
            for (af in b.files) {
                fa.put(JSONObject().put("uri", af.uri.toString()).put("name", af.name).put("", af.relPath)
                    .put("size", af.size).put("mtime", af.lastModified))
            }
            arr.put(JSONObject().put("key", b.key).put("title", b.title).put("parent", b.parent).put("files", fa))
        }
        try {
            val tmp = File(f.path + ".tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(f)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private val AUDIO_EXT = setOf("mp3", "m4a", "m4b", "mp4", "aac", "ogg", "oga", "opus", "flac", "wav", "mka", "webm", "amr", "3gp")

        // Natural file-name sort: digit runs compare by length then value ("2" < "10" < "100") so
        // "Chapter 2" precedes "Chapter 10"; everything else compares case-insensitively char by char.
        val NATURAL = Comparator<String> { a, b ->
            var i = 0; var j = 0
            while (i < a.length && j < b.length) {
                val ca = a[i]; val cb = b[j]
                if (ca.isDigit() && cb.isDigit()) {
                    val si = i; while (i < a.length && a[i].isDigit()) i++
                    val sj = j; while (j < b.length && b[j].isDigit()) j++
                    val na = a.substring(si, i).trimStart('0')
                    val nb = b.substring(sj, j).trimStart('0')
                    val c = if (na.length != nb.length) na.length - nb.length else na.compareTo(nb)
                    if (c != 0) return@Comparator c
                } else {
                    val c = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                    if (c != 0) return@Comparator c
                    i++; j++
                }
            }
            (a.length - i) - (b.length - j)
        }

        fun isAudio(name: String): Boolean =
            name.substringAfterLast('.', "").lowercase() in AUDIO_EXT
    }
}
