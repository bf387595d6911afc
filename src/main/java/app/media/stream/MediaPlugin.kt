/*
 * Bridges Dart to the media helpers beside it over com.sevenmotion.zuno/media. publishMedia takes a
 * list of files (source path, file name, timestamp, remember flag) and publishes each into
 * Movies/NOVATUBE through VideoPublisher on the IO executor, answering with one outcome per file in
 * the order given; an MPEG-TS source is first remuxed into a temporary MP4 with the platform's
 * extractor and muxer. isPublished answers, per name, whether VideoPublisher finds it published.
 * Before Android Q, publishing needs the storage permission: the call is parked in pendingRequest
 * and request 55021 is made, which MainActivity.onRequestPermissionsResult resumes or refuses.
 * Replies go back on the main thread and only while the plugin is active.
 */
package app.media.stream

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaPlugin(
    messenger: BinaryMessenger,
    val context: Context,
    val activity: Activity
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "com.sevenmotion.zuno/media")
    /**
     * Cleared by cleanUpFlutterEngine; replies that arrive after that are dropped.
     */
    var active = true
    /**
     * The arguments and result of a publishMedia call waiting for the storage permission; at most
     * one call is parked at a time.
     */
    var pendingRequest: Pair<Map<*, *>, MethodChannel.Result>? = null
    val publisher = VideoPublisher(context)
    val mainHandler = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "publishMedia" -> {
                val args = call.arguments as? Map<*, *> ?: run {
                    result.error("INVALID_ARGUMENT", "Liste de médias attendue", null)
                    return
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
                    // Before M the permission is granted at install or not at all, so there is
                    // nothing to ask.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        result.error("PERMISSION_DENIED", "Accès au dossier Movies refusé", null)
                        return
                    }
                    // A second call while one waits is refused, so the parked result is never
                    // overwritten without an answer.
                    if (pendingRequest != null) {
                        result.error("PERMISSION_PENDING", "Une demande d'accès est déjà en cours", null)
                        return
                    }
                    pendingRequest = args to result
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_REQUEST_CODE)
                    return
                }
                ioExecutor.execute { processMediaListOnIo(args, result) }
            }
            "isPublished" -> {
                val names = call.argument<List<*>>("names") ?: run {
                    result.error("INVALID_ARGUMENT", "Liste de noms attendue", null)
                    return
                }
                ioExecutor.execute { checkPublishedOnIo(names, result) }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Publishes every entry of args["files"] in order and answers with a list of maps holding the
     * name and a status: published, alreadyPublished (remember set and VideoPublisher already
     * finds it), or error with a code and message. One failing file does not stop the others.
     */
    fun processMediaListOnIo(args: Map<*, *>, result: MethodChannel.Result) {
        val files = args["files"] as? List<*>
        if (files == null) {
            reply { result.error("INVALID_ARGUMENT", "Liste de médias attendue", null) }
            return
        }
        val outcomes = files.map { entry -> publishEntry(entry as? Map<*, *>) }
        reply { result.success(outcomes) }
    }

    fun publishEntry(entry: Map<*, *>?): Map<String, Any?> {
        val name = entry?.get("name") as? String ?: ""
        return try {
            if (entry == null) throw IllegalArgumentException("Entrée de média invalide")
            val path = entry["path"] as? String ?: throw IllegalArgumentException("Chemin source manquant")
            // A missing timestamp stands for now.
            val timestamp = (entry["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
            val remember = entry["remember"] == true
            // Checked before any remux, so a bad name costs no conversion.
            VideoPublisher.requireSafeFileName(name)
            if (remember && publisher.isPublished(name)) {
                mapOf("name" to name, "status" to "alreadyPublished")
            } else {
                val source = File(path)
                val mp4 = toMp4(source)
                try {
                    publisher.publish(mp4, name, timestamp, remember)
                } finally {
                    // Only a remuxed temporary copy is removed, never the caller's file.
                    if (mp4 !== source) mp4.delete()
                }
                mapOf("name" to name, "status" to "published")
            }
        } catch (error: IllegalArgumentException) {
            mapOf("name" to name, "status" to "error", "code" to "INVALID_ARGUMENT", "message" to error.message)
        } catch (error: Exception) {
            mapOf("name" to name, "status" to "error", "code" to "PUBLISH_FAILED", "message" to (error.message ?: error.toString()))
        }
    }

    fun checkPublishedOnIo(names: List<*>, result: MethodChannel.Result) {
        try {
            val published = LinkedHashMap<String, Boolean>()
            for (name in names) {
                val text = name as? String ?: throw IllegalArgumentException("Nom invalide")
                published[text] = publisher.isPublished(text)
            }
            reply { result.success(published) }
        } catch (error: IllegalArgumentException) {
            reply { result.error("INVALID_ARGUMENT", error.message, null) }
        } catch (error: Exception) {
            reply { result.error("CHECK_FAILED", error.message ?: error.toString(), null) }
        }
    }

    /**
     * Returns source itself when it starts with an ftyp box, or a temporary MP4 remuxed from it
     * when it is a transport stream whose tables read as valid.
     */
    fun toMp4(source: File): File {
        require(source.isFile && source.length() > 0L)
        val head = readHead(source)
        if (TransportStreamUtil.hasFtypBox(head)) return source
        if (TransportStreamUtil.findSyncOffset(head) == null) throw IOException("Format vidéo non reconnu")
        // true: the PMT announces audio, false: video only, null: the tables cannot be trusted.
        val hasAudio = TransportStreamUtil.detectAudio(head) ?: throw IOException("Flux MPEG-TS invalide")
        return remuxTransportStream(source, hasAudio)
    }

    fun readHead(source: File): ByteArray {
        val buffer = ByteArray(minOf(source.length(), HEAD_BYTES.toLong()).toInt())
        var read = 0
        source.inputStream().use { input ->
            while (read < buffer.size) {
                val count = input.read(buffer, read, buffer.size - read)
                if (count < 0) break
                read += count
            }
        }
        return if (read == buffer.size) buffer else buffer.copyOf(read)
    }

    fun findTracks(extractor: MediaExtractor, withAudio: Boolean): SourceTracks? {
        var videoTrack = -1
        var videoFormat: MediaFormat? = null
        var audioTrack = -1
        var audioFormat: MediaFormat? = null
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (videoFormat == null && mime.startsWith("video/")) {
                videoTrack = index
                videoFormat = format
            } else if (withAudio && audioFormat == null && mime.startsWith("audio/")) {
                audioTrack = index
                audioFormat = format
            }
        }
        return SourceTracks(videoTrack, videoFormat ?: return null, audioTrack, audioFormat)
    }

    /**
     * Copies the first video track and, when the stream announces audio, the first audio track
     * into a new MP4 in the cache folder. Audio samples that still hold ADTS frames are written
     * frame by frame without their headers.
     */
    fun remuxTransportStream(source: File, hasAudio: Boolean): File {
        val target = File.createTempFile("novatube-", ".mp4", context.cacheDir)
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source.absolutePath)
            val tracks = findTracks(extractor, hasAudio) ?: throw IOException("Piste vidéo introuvable")
            if (hasAudio && tracks.audioFormat == null) throw IOException("Piste audio introuvable")
            val muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val videoOut = muxer.addTrack(tracks.videoFormat)
                val audioOut = tracks.audioFormat?.let { muxer.addTrack(it) } ?: -1
                extractor.selectTrack(tracks.videoTrack)
                if (audioOut >= 0) extractor.selectTrack(tracks.audioTrack)
                muxer.start()
                val buffer = ByteBuffer.allocateDirect(sampleBufferSize(tracks))
                val info = MediaCodec.BufferInfo()
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val time = extractor.sampleTime
                    val keyFlag = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else {
                        0
                    }
                    val audio = extractor.sampleTrackIndex == tracks.audioTrack
                    val frames = if (audio) TransportStreamUtil.parseAdtsFrames(buffer, size) else null
                    if (frames != null) {
                        // Every AAC frame is a sync sample, placed at the sample's time plus
                        // its own offset.
                        for (frame in frames) {
                            info.set(frame.payloadOffset, frame.size, time + frame.pts, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                            muxer.writeSampleData(audioOut, buffer, info)
                        }
                    } else {
                        info.set(0, size, time, keyFlag)
                        muxer.writeSampleData(if (audio) audioOut else videoOut, buffer, info)
                    }
                    extractor.advance()
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        } catch (error: Exception) {
            target.delete()
            throw error
        } finally {
            extractor.release()
        }
        return target
    }

    fun sampleBufferSize(tracks: SourceTracks): Int {
        var size = SAMPLE_BUFFER_BYTES
        for (format in listOfNotNull(tracks.videoFormat, tracks.audioFormat)) {
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                size = maxOf(size, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
            }
        }
        return size
    }

    fun hasStoragePermission(): Boolean =
        context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Runs the answer on the main thread, where Flutter expects replies, unless cleanup has
     * deactivated the plugin meanwhile.
     */
    fun reply(answer: () -> Unit) {
        mainHandler.post {
            if (active) answer()
        }
    }

    companion object {
        /**
         * Request code of the storage permission; MainActivity.onRequestPermissionsResult matches
         * it.
         */
        const val STORAGE_REQUEST_CODE = 55021

        /**
         * Enough of the start of a file to tell MP4 from MPEG-TS and to read its PAT and PMT.
         */
        const val HEAD_BYTES = 1 shl 20

        const val SAMPLE_BUFFER_BYTES = 1 shl 20

        /**
         * One thread for every instance, so publications run one after another off the main
         * thread; it is a daemon so it never keeps the process alive.
         */
        val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "media-io").apply { isDaemon = true }
        }
    }
}
