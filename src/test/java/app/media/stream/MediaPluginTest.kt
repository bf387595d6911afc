/*
 * MediaPlugin as Dart calls it over com.sevenmotion.zuno/media, with the MediaStore stand-in that
 * DartSide.start() registers: publishing, remembering, a refused name, MPEG-TS sources remuxed into
 * MP4, and the storage permission request parked before Android Q; then VideoPublisher's rules
 * (safe names, pending rows, failures before Android Q).
 */
package app.media.stream

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.Video.Media
import driver.HostMediaExtractor
import driver.HostMediaMuxer
import driver.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testing.DartSide
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MediaPluginTest {
    @get:Rule val tmp = TemporaryFolder()
    private val media = "com.sevenmotion.zuno/media"

    /** An MP4 as far as the plugin looks: "ftyp" at offset 4. */
    private fun mp4(name: String) = tmp.newFile(name).apply {
        writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(4000) { it.toByte() })
    }

    private fun files(vararg entries: Pair<File, String>) = mapOf("files" to entries.map {
        mapOf("path" to it.first.path, "name" to it.second, "timestamp" to 1_700_000_000_000L, "remember" to true)
    })

    private fun DartSide.answer(method: String, args: Any?): DartSide.Reply {
        val holder = send(media, method, args)
        assertTrue(waitUntil(10_000) { holder[0] != null })
        return holder[0]!!
    }

    @Test fun publishesRemembersAndRefusesABadName() {
        val dart = DartSide().start()
        val a = mp4("a.mp4")
        val both = files(a to "a.mp4", mp4("b.mp4") to "b.mp4")
        fun outcome(status: String) = listOf("a.mp4", "b.mp4").map { mapOf("name" to it, "status" to status) }
        assertEquals(outcome("published"), dart.answer("publishMedia", both).value)
        assertEquals(outcome("alreadyPublished"), dart.answer("publishMedia", both).value)
        assertEquals(mapOf("a.mp4" to true, "b.mp4" to true, "c.mp4" to false),
            dart.answer("isPublished", mapOf("names" to listOf("a.mp4", "b.mp4", "c.mp4"))).value)
        assertEquals(listOf(mapOf("name" to "", "status" to "error", "code" to "INVALID_ARGUMENT", "message" to "Failed requirement.")),
            dart.answer("publishMedia", files(a to "")).value)
        assertTrue(a.isFile)                                         // the caller's file stays
    }

    /** A test resource as a file, since the plugin takes paths. */
    private fun resource(name: String) = tmp.newFile(name).apply { writeBytes(ClassLoader.getSystemResource("app/media/stream/$name").readBytes()) }

    /** The top-level box types of an MP4, and each track's sample entry type with its stsz sample count. */
    private fun boxes(mp4: ByteArray): Pair<List<String>, List<Pair<String, Int>>> {
        val data = ByteBuffer.wrap(mp4)
        val top = ArrayList<String>()
        var at = 0
        while (at < mp4.size) {
            top += String(mp4, at + 4, 4, Charsets.US_ASCII)
            at += if (data.getInt(at) == 1) data.getLong(at + 8).toInt() else data.getInt(at)
        }
        val moov = String(mp4, Charsets.ISO_8859_1).let { it.substring(it.lastIndexOf("moov")) }
        val offset = mp4.size - moov.length
        val entries = Regex("avc1|mp4a").findAll(moov).map { it.value }.toList()
        val counts = Regex("stsz").findAll(moov).map { data.getInt(offset + it.range.first + 12) }.toList()
        return top to entries.zip(counts)
    }

    /**
     * MPEG-TS sources, remuxed through the device's extractor and muxer (stand-ins): av.ts (FFmpeg:
     * 5 H.264 PES with IDR slices in the first and fourth, 2 AAC PES holding 13 ADTS frames) becomes
     * an MP4 with every access unit and every ADTS frame, video.ts one with the video track alone,
     * and a copy whose PMTs fail their CRC is refused before any remux.
     */
    @Test @Config(shadows = [HostMediaExtractor::class, HostMediaMuxer::class])
    fun transportStreamsAreRemuxedOrRefused() {
        val dart = DartSide().start()
        val source = resource("av.ts")
        val broken = source.readBytes()
        for (at in broken.indices step 188) {
            // A byte inside each PMT section (PID 0x1000), so that its CRC fails.
            if ((broken[at + 1].toInt() and 0x1F) == 0x10 && broken[at + 2].toInt() == 0) broken[at + 15] = (broken[at + 15].toInt() xor 0xFF).toByte()
        }
        val outcome = dart.answer("publishMedia", files(source to "av.mp4", resource("video.ts") to "video.mp4",
            tmp.newFile("broken.ts").apply { writeBytes(broken) } to "broken.mp4")).value
        assertEquals(listOf(mapOf("name" to "av.mp4", "status" to "published"), mapOf("name" to "video.mp4", "status" to "published"),
            mapOf("name" to "broken.mp4", "status" to "error", "code" to "PUBLISH_FAILED", "message" to "Flux MPEG-TS invalide")), outcome)
        fun published(name: String) = dart.activity.contentResolver.query(Media.getContentUri("external_primary"),
            arrayOf(Media.DATA), "${Media.DISPLAY_NAME} = ?", arrayOf(name), null)!!.use { it.moveToFirst(); File(it.getString(0)).readBytes() }
        val av = published("av.mp4")
        assertEquals(listOf("ftyp", "mdat", "moov") to listOf("avc1" to 5, "mp4a" to 13), boxes(av))
        assertEquals(listOf("avc1" to 5), boxes(published("video.mp4")).second)
    }

    /**
     * Android Q and later never park the call, and only sdk 35's android-all is available offline,
     * so Build.VERSION.SDK_INT reads 28 while Dart's calls arrive: the plugin's own pre-Q branch
     * parks them. The answers (none, then a grant) come at sdk 35 again.
     */
    @Test fun parkedPermissionRequestIsRefusedOrResumed() {
        val dart = DartSide().start()
        val activity = dart.activity
        val args = files(mp4("c.mp4") to "c.mp4")
        val sdk = Build.VERSION.SDK_INT
        fun parked(): Pair<Array<DartSide.Reply?>, DartSide.Reply?> {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
            try {
                return dart.send(media, "publishMedia", args) to dart.call(media, "publishMedia", args)
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            }
        }
        val (first, second) = parked()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(55021, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertEquals("PERMISSION_PENDING", second!!.code)
        // Answers go the system's way, through Activity.dispatchRequestPermissionsResult.
        fun answer(code: Int, results: IntArray?) = ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity,
            "dispatchRequestPermissionsResult", ClassParameter.from(Int::class.javaPrimitiveType, code),
            ClassParameter.from(Intent::class.java, results?.let {
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, it)
            }))
        answer(55020, intArrayOf(PackageManager.PERMISSION_DENIED))
        dart.idle()
        assertNull(first[0])                                         // another code: still parked
        answer(55021, null)
        dart.idle()
        assertEquals("PERMISSION_DENIED", first[0]!!.code)           // no grant result counts as denial
        assertNull(activity.plugin!!.pendingRequest)
        val (again, _) = parked()
        answer(55021, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(dart.waitUntil(10_000) { again[0] != null })
        assertEquals(listOf(mapOf("name" to "c.mp4", "status" to "published")), again[0]!!.value)
    }

    @Test fun publisherSafeNamesAndPendingRows() {
        for (name in listOf("", " ", ".", "..", "../clip.mp4", "a\\b.mp4", "a\tb.mp4")) {
            assertThrows(IllegalArgumentException::class.java) { VideoPublisher.requireSafeFileName(name) }
        }
        VideoPublisher.requireSafeFileName("clip.mp4")
        assertEquals(File(Environment.getExternalStoragePublicDirectory("Movies"), "NOVATUBE/a.mp4"),
            VideoPublisher.resolvePublicFile("a.mp4", "Movies/NOVATUBE/"))

        MediaStoreStandIn.register()
        val app = RuntimeEnvironment.getApplication()
        val publisher = VideoPublisher(app)
        val resolver = app.contentResolver
        val videos = Media.getContentUri("external_primary")
        fun rows(name: String) = resolver.query(videos, null, "${Media.DISPLAY_NAME} = ?", arrayOf(name), null)!!.count
        // A remembered row left pending by an interrupted publish is deleted and forgotten.
        val pending = resolver.insert(videos, ContentValues().apply {
            put(Media.DISPLAY_NAME, "p.mp4"); put(Media.RELATIVE_PATH, publisher.folder); put(Media.IS_PENDING, 1)
        })!!
        publisher.prefs.edit().putString("p.mp4", pending.toString()).commit()
        assertFalse(publisher.isPublished("p.mp4"))
        assertEquals(0, resolver.query(pending, null, null, null, null)!!.count)
        assertFalse(publisher.prefs.contains("p.mp4"))
        // With remember a complete publication is not repeated; without it a row is always added.
        val source = mp4("c.mp4")
        publisher.publish(source, "c.mp4", 1L, true)
        assertTrue(publisher.isPublished("c.mp4"))
        publisher.publish(source, "c.mp4", 1L, true)
        assertEquals(1, rows("c.mp4"))
        publisher.publish(source, "c.mp4", 1L, false)
        assertEquals(2, rows("c.mp4"))
        // From R a forgotten name is still found in the catalogue by name, folder and owner.
        publisher.prefs.edit().clear().commit()
        assertTrue(publisher.isPublished("c.mp4"))
    }

    /** Before Q, a publish that copies nothing fails instead of returning as if done. */
    @Test fun publisherBeforeQFailsWhenNothingIsCopied() {
        val publisher = VideoPublisher(RuntimeEnvironment.getApplication())
        val target = VideoPublisher.resolvePublicFile("c.mp4", publisher.folder)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // Another file under the name stays as it is.
            target.parentFile!!.mkdirs()
            target.writeText("other")
            assertThrows(IOException::class.java) { publisher.publish(mp4("c.mp4"), "c.mp4", 1L, false) }
            assertEquals("other", target.readText())
            // A plain file stands where the folder should be.
            target.parentFile!!.deleteRecursively()
            target.parentFile!!.writeText("x")
            assertThrows(IOException::class.java) { publisher.publish(mp4("d.mp4"), "d.mp4", 1L, false) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
