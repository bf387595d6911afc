/*
 * Copies a finished MP4 into the shared video collection and checks whether an earlier copy is
 * still present. On Android Q and later, publish inserts a pending MediaStore row, writes the
 * bytes through the content resolver and then clears the pending flag; with remember set, it also
 * stores the row's URI in shared preferences under the file name. On older versions, it writes the
 * file into the public Movies folder through a temporary file and asks the media scanner to index
 * it. isPublished and existsInMediaStore read this state back, and one lock in the companion
 * object keeps the checks and writes of every instance from interleaving.
 */
package app.media.stream

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.media3.exoplayer.analytics.z_2

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

class VideoPublisher(val context: Context) {
    val resolver = context.contentResolver
    /**
     * Maps a published file name to the string form of its MediaStore URI; only publish with
     * remember set writes entries, and isPublished removes stale ones.
     */
    val prefs = context.getSharedPreferences("novatube_publications", Context.MODE_PRIVATE)
    /**
     * Ends with a slash so it matches the RELATIVE_PATH form MediaStore stores, and
     * resolvePublicFile splits it at the first slash.
     */
    val folder = "${Environment.DIRECTORY_MOVIES}/NOVATUBE/"
    val relativePathProvider = lazy { folder }

    /**
     * The whole check holds the shared lock; publish calls this while already holding it, which
     * works because JVM monitors are reentrant.
     */
    fun isPublished(name: String): Boolean = synchronized(lock) {
        requireSafeFileName(name)
        // Before Q no URI is ever remembered, so only the catalogue query decides; the second
        // query runs only when the provider path differs from folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return existsInMediaStore(name, relativePathProvider.value) ||
                (relativePathProvider.value != folder && existsInMediaStore(name, folder))
        }
        // Without a remembered URI, Q itself reports false, while R and later fall back to the
        // catalogue query by name, path and owner package.
        val uriText = prefs.getString(name, null) ?: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (
            existsInMediaStore(name, relativePathProvider.value) ||
                (relativePathProvider.value != folder && existsInMediaStore(name, folder))
        )
        val uri = Uri.parse(uriText)
        val cursor = resolver.query(
            uri,
            arrayOf(MediaStore.Video.Media.IS_PENDING, MediaStore.Video.Media.SIZE),
            null,
            null,
            null,
        ) ?: throw IOException("Catalogue vidéo Android indisponible")
        // Null when the row no longer exists; otherwise the pair of pending flag and size.
        val exists = cursor.use { if (it.moveToFirst()) it.getInt(0) to it.getLong(1) else null }
        // Only a row that is no longer pending and holds bytes counts as published.
        if (exists != null && exists.first == 0 && exists.second > 0L) return true
        // A row left pending by an interrupted publish is deleted, and in every non-true case the
        // preference entry is dropped.
        if (exists?.first == 1) resolver.delete(uri, null, null)
        prefs.edit().remove(name).commit()
        false
    }

    fun publish(source: File, name: String, timestamp: Long, remember: Boolean): Unit = synchronized(lock) {
        require(source.isFile && source.length() > 0L)
        requireSafeFileName(name)
        // With remember set, an existing complete publication makes this a no-op; without it, a
        // new row is always inserted.
        if (remember && isPublished(name)) return
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.DATE_TAKEN, timestamp)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, relativePathProvider.value)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
        } else {
            // Before Q there is no row and no URI, so the remember flag has no effect on this
            // path.
            saveToPublicFolder(source, name, timestamp)
            return
        } ?: throw IOException("Insertion MediaStore refusée")
        try {
            // The URI is stored before copying, so if the process dies mid-copy, a later
            // isPublished finds the pending row and deletes it.
            if (remember && !prefs.edit().putString(name, uri.toString()).commit()) {
                throw IOException("Publication impossible à mémoriser")
            }
            val copied = resolver.openOutputStream(uri, "w")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            }
            // copyTo returns the byte count, so a missing stream or a short write fails here, e.g.
            // 1048576 bytes expected but 524288 copied.
            if (copied == null || copied != source.length()) throw IOException("Copie MediaStore incomplète")
            if (resolver.update(uri, ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }, null, null) != 1
            ) {
                throw IOException("Publication MediaStore refusée")
            }
        } catch (error: Exception) {
            // The entry is dropped only when the row was really deleted, so a surviving pending
            // row can still be found and cleared by isPublished.
            val cleaned = runCatching { resolver.delete(uri, null, null) }.isSuccess
            if (remember && cleaned) prefs.edit().remove(name).commit()
            throw error
        }
    }

    fun saveToPublicFolder(source: File, name: String, timestamp: Long) {
        val target = resolvePublicFile(name, relativePathProvider.value)
        // Creates the folder chain when needed; if that fails, the call fails without copying.
        val parent = target.parentFile?.takeIf { it.isDirectory || it.mkdirs() }
            ?: throw IOException("Dossier Movies indisponible")
        // An existing file with this name is not overwritten; below, it is accepted only if its
        // length matches the source, else the call fails.
        if (!target.exists()) {
            // Writing into the target's own folder lets the rename stay within one directory, so
            // the target name appears only with complete content.
            val temporary = File.createTempFile(".novatube-", ".part", parent)
            try {
                temporary.outputStream().use { output ->
                    source.inputStream().use { input ->
                        val copied = input.copyTo(output)
                        if (copied == 0L || copied != source.length()) throw IOException("Copie incomplète")
                        // Forces the bytes to storage before the rename makes them visible under
                        // the final name.
                        output.fd.sync()
                    }
                }
                if (!temporary.renameTo(target)) throw IOException("Création du MP4 impossible")
            } finally {
                // After a successful rename the temporary path no longer exists, so this only
                // removes leftovers from a failed copy or rename.
                temporary.delete()
            }
        }
        if (target.length() != source.length()) throw IOException("Un fichier différent porte déjà ce nom")
        target.setLastModified(timestamp)
        // Wait for the media scanner so the file is visible in the gallery catalogue
        val ready = CountDownLatch(1)
        val scanned = Ref.ObjectRef<Uri?>()
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("video/mp4"), ScanCompletionListener(scanned, ready))
        // A timeout, a null URI or a missing catalogue row does not fail the call; the method
        // still returns normally.
        if (!ready.await(30, TimeUnit.SECONDS) || scanned.element == null || !existsInMediaStore(name, relativePathProvider.value)) {
            z_2.warn("Le MP4 attend son indexation par la galerie Android")
        }
    }

    @Suppress("DEPRECATION")
    fun existsInMediaStore(name: String, path: String): Boolean {
        // From Q a row is matched by display name, relative path, owning package and a cleared
        // pending flag; before Q, only by absolute path in the DATA column.
        val scopedPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val selection = if (scopedPath) {
            "${MediaStore.Video.Media.DISPLAY_NAME} = ? AND ${MediaStore.Video.Media.RELATIVE_PATH} = ? AND " +
                "${MediaStore.Video.Media.OWNER_PACKAGE_NAME} = ? AND ${MediaStore.Video.Media.IS_PENDING} = 0"
        } else {
            "${MediaStore.Video.Media.DATA} = ?"
        }
        val arguments = if (scopedPath) {
            arrayOf(name, path, context.packageName)
        } else {
            arrayOf(resolvePublicFile(name, path).absolutePath)
        }
        // A row counts only if its size is above zero; a null cursor yields false, whereas
        // isPublished throws on a null cursor.
        return resolver.query(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            },
            arrayOf(MediaStore.Video.Media.SIZE),
            selection,
            arguments,
            null,
        )?.use { it.moveToFirst() && it.getLong(0) > 0L } ?: run {
            z_2.warn("Catalogue vidéo Android indisponible")
            false
        }
    }

    companion object {
        /**
         * Lives in the companion so every instance synchronises on the same monitor.
         */
        val lock = Any()

        // Rejects blank, relative and path-like names as well as control characters
        fun requireSafeFileName(name: String) {
            // A rejected name throws IllegalArgumentException; e.g. "clip.mp4" passes, while
            // "../clip.mp4" and a name containing a tab fail.
            require(
                !name.isBlank() && name != "." && name != ".." && '/' !in name && '\\' !in name &&
                    name.none { it < ' ' }
            )
        }

        // The first path segment selects the public directory, the rest is the sub-folder inside it
        @Suppress("DEPRECATION")
        fun resolvePublicFile(name: String, path: String): File {
            // With folder "Movies/NOVATUBE/" and name "a.mp4", this yields the public Movies
            // directory, then NOVATUBE, then a.mp4.
            val root = File(
                Environment.getExternalStoragePublicDirectory(path.substringBefore('/')),
                path.substringAfter('/').trimEnd('/'),
            )
            return File(root, name)
        }
    }
}
