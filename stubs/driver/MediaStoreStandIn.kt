// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
// have: a small ContentProvider registered through Robolectric, whose rows live in memory and whose
// bytes live in files of a temporary folder on this machine. It serves what VideoPublisher uses:
// insert into a video collection, query by row URI or by "column = ?" terms joined with AND,
// update, delete, and openFile on a row for writing or reading. ContentResolver.openOutputStream
// on a row is handed a stream on the row's file directly (Robolectric's output stream supplier),
// since closing a ParcelFileDescriptor under Robolectric needs java.io opened to reflection. _size is the length of the row's
// file, owner_package_name is this app, and like the real provider a collection query leaves out
// rows that are still pending. The start-command driver calls MediaStoreStandIn.register().
package driver

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import org.robolectric.Robolectric
import org.robolectric.Shadows

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.function.Supplier

object MediaStoreStandIn {
    /**
     * Registers a fresh provider for authority "media" with Robolectric's content resolver; it
     * starts with no rows.
     */
    fun register() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}

class MediaStoreProvider : ContentProvider() {
    /** Rows by id; every access holds the map's monitor. */
    val rows = LinkedHashMap<Long, ContentValues>()
    var nextId = 1L
    lateinit var folder: File

    override fun onCreate(): Boolean {
        folder = Files.createTempDirectory("mediastore-").toFile()
        folder.deleteOnExit()
        return true
    }

    /** The id of a row URI such as content://media/external_primary/video/media/7, or null. */
    fun rowId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    fun fileOf(row: ContentValues): File = File(row.getAsString(MediaStore.MediaColumns.DATA))

    override fun getType(uri: Uri): String? = synchronized(rows) {
        val id = rowId(uri) ?: return "vnd.android.cursor.dir/video"
        rows[id]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(rows) {
        // Rows are inserted into a collection, never onto a row URI.
        if (rowId(uri) != null) return null
        val id = nextId++
        val row = ContentValues(values ?: ContentValues())
        val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "media-$id"
        val file = File(folder, "$id-$name")
        file.createNewFile()
        file.deleteOnExit()
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context!!.packageName)
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L)
        if (!row.containsKey(MediaStore.MediaColumns.IS_PENDING)) row.put(MediaStore.MediaColumns.IS_PENDING, 0)
        rows[id] = row
        val rowUri = ContentUris.withAppendedId(uri, id)
        // Once the row is deleted the supplier gives null, and the resolver falls back to
        // openFile, which refuses the URI.
        Shadows.shadowOf(context!!.contentResolver).registerOutputStreamSupplier(rowUri, Supplier {
            synchronized(rows) { rows[id]?.let { FileOutputStream(fileOf(it)) } }
        })
        rowUri
    }

    /**
     * The value a query sees in column: _size is read from the file, everything else is the
     * stored value.
     */
    fun valueOf(row: ContentValues, column: String): Any? = when (column) {
        MediaStore.MediaColumns.SIZE -> fileOf(row).length()
        else -> row.get(column)
    }

    /**
     * Rows that uri and selection pick: a row URI picks its own row (pending or not), a collection
     * every row that is no longer pending; each "column = ?" or "column = value" term, joined with
     * AND, must then match as text.
     */
    fun select(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<ContentValues> {
        val id = rowId(uri)
        val candidates = if (id != null) {
            listOfNotNull(rows[id])
        } else {
            rows.values.filter { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) != 1 }
        }
        if (selection.isNullOrBlank()) return candidates
        var argument = 0
        val terms = selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { term ->
            val match = Regex("^\\s*(\\w+)\\s*=\\s*(\\S+)\\s*$").find(term)
                ?: throw IllegalArgumentException("Unsupported selection: $selection")
            val column = match.groupValues[1]
            val expected = if (match.groupValues[2] == "?") {
                selectionArgs?.getOrNull(argument++) ?: throw IllegalArgumentException("Missing argument in: $selection")
            } else {
                match.groupValues[2].trim('\'')
            }
            column to expected
        }
        return candidates.filter { row -> terms.all { (column, expected) -> valueOf(row, column)?.toString() == expected } }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = synchronized(rows) {
        val picked = select(uri, selection, selectionArgs)
        val columns = projection ?: picked.flatMap { it.keySet() }.distinct().toTypedArray()
        val cursor = MatrixCursor(columns)
        for (row in picked) {
            cursor.addRow(columns.map { valueOf(row, it) })
        }
        cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(rows) {
            val picked = select(uri, selection, selectionArgs)
            for (row in picked) {
                if (values != null) row.putAll(values)
            }
            picked.size
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val picked = select(uri, selection, selectionArgs)
        for (row in picked) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID))
            fileOf(row).delete()
        }
        picked.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = synchronized(rows) {
            val row = rowId(uri)?.let { rows[it] } ?: throw FileNotFoundException("No row for $uri")
            fileOf(row)
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
