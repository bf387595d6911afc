// Stand-in for the Dart side of the app (the Flutter UI's Dart code, not part of this project), and
// the start command: under Robolectric it builds MainActivity through the activity controller
// (create, start, resume, visible, then window focus as a device gives it), so the Flutter
// stand-in configures the engine and registers the plugins, lets the first Flutter frame show,
// then plays a script of Dart-side steps and prints what comes back:
//
//   call <channel> <method> [json arguments]   Dart calls native; prints the reply:
//                                              success <json> | error <code> <message> | notImplemented
//   view <viewType> <viewId> [json arguments]  Flutter creates a platform view through its factory
//   key <KEYCODE_NAME>                         a key press (down and up) through dispatchKeyEvent
//   lifecycle pause|resume|stop|start|userleave|focus-on|focus-off|pip-on|pip-off|destroy
//   permission <requestCode> granted|denied    answers the pending permission request
//   wait <ms>                                  runs the main looper and lets background work run
//
// Blank lines and lines starting with # are skipped. Each step is echoed as "> step". Every call
// the native side sends to Dart prints as "dart <- <channel> <method> <json arguments>".
// Arguments cross in both directions through StandardMessageCodec, so native code
// sees the same types as under Flutter. A reply that comes after its step has ended is printed
// with the step it answers; calls still unanswered at the end are listed. Errors thrown by the
// app's code, on the main thread or any other, print with their stack trace (down to the driver's
// own frame), as do errors the app logs; the script then goes on. SurfaceViews get a surface
// once they are shown in the window (HostSurfaceView below), and MPEG-TS files are demuxed and MP4
// files written (HostMediaExtractor, HostMediaMuxer), as on a device.
//
// Runs on the test class path (Robolectric, JUnit): main() plays the file named by the system
// property driver.script (or its first argument) through JUnitCore, as the README's start command
// does (mvn -B -q test-compile exec:exec -Dscript=FILE).
package driver

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver

import com.example.tv_king.MainActivity

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [HostSurfaceView::class, HostMediaExtractor::class, HostMediaMuxer::class])
class DartDriver {
    @Test
    fun play() {
        val path = System.getProperty("driver.script")
            ?: throw IllegalArgumentException("Give the script file with -Ddriver.script=FILE")
        ScriptPlayer(System.out).play(File(path).readLines())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("driver.script", args[0])
            val result = JUnitCore.runClasses(DartDriver::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

private enum class Stage { RESUMED, PAUSED, STOPPED, DESTROYED }

private class PendingCall(val step: Int, val label: String)

private class ScriptPlayer(private val out: PrintStream) {
    private val methodCodec = StandardMethodCodec.INSTANCE
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var engine: FlutterEngine
    private var stage = Stage.RESUMED
    /** Line number of the step being played; 0 while starting. */
    private var step = 0
    private var nextCall = 0
    private val unanswered = LinkedHashMap<Int, PendingCall>()
    private var logsSeen = 0

    fun play(lines: List<String>) {
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            synchronized(out) {
                out.println("app error on thread ${thread.name}:")
                printTrace(error)
            }
        }
        MediaStoreStandIn.register()
        HostCodecs.register()
        if (!guarded { start() }) return
        lines.forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            step = index + 1
            out.println("> $line")
            guarded { playStep(line) }
            guarded { idleMain() }
            printLoggedErrors()
        }
        step = lines.size + 1
        guarded { idleMain() }
        printLoggedErrors()
        unanswered.values.forEach { out.println("no reply: line ${it.step} ${it.label}") }
        out.flush()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.create()
        activity = controller.get()
        // A device that offers picture-in-picture.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        engine = activity.requireViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID).attachedFlutterEngine
        // Messages the app sent to Dart while being created are handed over now, in order.
        engine.dartExecutor.setDartSide { channel, message, _ -> onMessageToDart(channel, message) }
        controller.start().postCreate(null).resume().postResume().visible()
        controller.windowFocusChanged(true)
        stage = Stage.RESUMED
        idleMain()
        printLoggedErrors()
    }

    private fun onMessageToDart(channel: String, message: ByteBuffer) {
        val call = methodCodec.decodeMethodCall(message)
        out.println("dart <- $channel ${call.method} ${render(call.arguments)}")
    }

    private fun playStep(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 2)
        val rest = parts.getOrElse(1) { "" }
        when (parts[0]) {
            "call" -> {
                val words = rest.split(Regex("\\s+"), limit = 3)
                require(words.size >= 2) { "call needs a channel and a method" }
                call(words[0], words[1], parseJson(words.getOrElse(2) { "" }))
            }
            "view" -> {
                val words = rest.split(Regex("\\s+"), limit = 3)
                require(words.size >= 2) { "view needs a view type and a view id" }
                createView(words[0], words[1].toInt(), parseJson(words.getOrElse(2) { "" }))
            }
            "key" -> key(rest.trim())
            "lifecycle" -> lifecycle(rest.trim())
            "permission" -> {
                val words = rest.split(Regex("\\s+"))
                require(words.size == 2 && (words[1] == "granted" || words[1] == "denied")) {
                    "permission needs a request code and granted or denied"
                }
                permission(words[0].toInt(), words[1] == "granted")
            }
            "wait" -> waitFor(rest.trim().toLong())
            else -> throw IllegalArgumentException("Unknown step: ${parts[0]}")
        }
    }

    private fun call(channel: String, method: String, arguments: Any?) {
        val id = ++nextCall
        val pending = PendingCall(step, "call $channel $method")
        unanswered[id] = pending
        val message = methodCodec.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.handleMessageFromDart(channel, message) { reply ->
            unanswered.remove(id)
            val text = describeReply(reply)
            if (pending.step == step) {
                out.println(text)
            } else {
                out.println("(reply to line ${pending.step} ${pending.label}) $text")
            }
        }
    }

    private fun describeReply(reply: ByteBuffer?): String {
        if (reply == null) return "notImplemented"
        return try {
            "success ${render(methodCodec.decodeEnvelope(reply))}"
        } catch (e: FlutterException) {
            // A stack trace sent as details (a handler that threw) is logged in full as well, so
            // only its first line is shown here.
            when (val details = e.details) {
                null -> "error ${e.code} ${e.message}"
                is String -> "error ${e.code} ${e.message}\n  details: " +
                    details.lineSequence().first() + if (details.contains('\n')) " ..." else ""
                else -> "error ${e.code} ${e.message}\n  details: ${render(details)}"
            }
        }
    }

    private fun createView(viewType: String, viewId: Int, arguments: Any?) {
        // Dart encodes the creation arguments with the codec that the factory decodes them with.
        val params = if (arguments == null) null else StandardMessageCodec.INSTANCE.encodeMessage(arguments)
        val view = engine.platformViewsController.createPlatformView(activity, viewType, viewId, params)
        out.println("created ${view.javaClass.simpleName}")
    }

    private fun key(name: String) {
        val fieldName = if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name"
        val keyCode = KeyEvent::class.java.getField(fieldName).getInt(null)
        val down = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        idleMain()
        val up = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        out.println("handled down=$down up=$up")
    }

    private fun lifecycle(event: String) {
        when (event) {
            "pause" -> if (stage == Stage.RESUMED) { controller.pause(); stage = Stage.PAUSED }
            "stop" -> {
                if (stage == Stage.RESUMED) { controller.pause(); stage = Stage.PAUSED }
                if (stage == Stage.PAUSED) { controller.stop(); stage = Stage.STOPPED }
            }
            "start" -> if (stage == Stage.STOPPED) { controller.restart(); stage = Stage.PAUSED }
            "resume" -> {
                if (stage == Stage.STOPPED) { controller.restart(); stage = Stage.PAUSED }
                if (stage == Stage.PAUSED) { controller.resume().postResume(); stage = Stage.RESUMED }
            }
            "userleave" -> controller.userLeaving()
            "focus-on" -> controller.windowFocusChanged(true)
            "focus-off" -> controller.windowFocusChanged(false)
            "pip-on", "pip-off" -> {
                val inPip = event == "pip-on"
                ReflectionHelpers.setField(shadowOf(activity as Activity), "isInPictureInPictureMode", inPip)
                activity.onPictureInPictureModeChanged(inPip, activity.resources.configuration)
            }
            "destroy" -> {
                if (stage == Stage.RESUMED) { controller.pause(); stage = Stage.PAUSED }
                if (stage == Stage.PAUSED) { controller.stop(); stage = Stage.STOPPED }
                if (stage == Stage.STOPPED) { controller.destroy(); stage = Stage.DESTROYED }
            }
            else -> throw IllegalArgumentException("Unknown lifecycle event: $event")
        }
    }

    private fun permission(requestCode: Int, granted: Boolean) {
        val request = shadowOf(activity as Activity).lastRequestedPermission?.takeIf { it.requestCode == requestCode }
        if (request == null) out.println("(no pending permission request $requestCode)")
        val permissions = request?.requestedPermissions ?: emptyArray()
        val application = shadowOf(activity.application)
        if (granted) application.grantPermissions(*permissions) else application.denyPermissions(*permissions)
        val results = IntArray(permissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // As the system answers: through Activity.dispatchRequestPermissionsResult, which also ends
        // the activity's request in progress so that a later request is not cancelled.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, requestCode),
            ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, android.content.Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)))
    }

    private fun waitFor(millis: Long) {
        // Real time passes for background threads, and the main looper's clock moves with it.
        var left = millis
        while (left > 0) {
            val slice = minOf(left, 10L)
            Thread.sleep(slice)
            guarded { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice)) }
            left -= slice
        }
    }

    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs block; an error from it is printed with its stack trace. Returns whether it finished. */
    private fun guarded(block: () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (error: Throwable) {
            synchronized(out) {
                out.println("app error:")
                printTrace(error)
            }
            false
        }
    }

    /** Prints the errors, and any entries with an exception, that were logged since last time. */
    private fun printLoggedErrors() {
        val logs = ShadowLog.getLogs()
        if (logs.size < logsSeen) logsSeen = 0
        for (item in logs.subList(logsSeen, logs.size)) {
            if (item.type >= Log.ERROR || item.throwable != null) {
                out.println("log ${levelName(item.type)}/${item.tag}: ${item.msg}")
                item.throwable?.let { printTrace(it) }
            }
        }
        logsSeen = logs.size
    }

    /**
     * Prints a stack trace down to the first frame of this driver; the frames of the runner below
     * it are left out.
     */
    private fun printTrace(error: Throwable) {
        var skipping = false
        for (line in error.stackTraceToString().lineSequence()) {
            val text = line.trimStart()
            if (text.startsWith("Caused by:") || text.startsWith("Suppressed:")) skipping = false
            if (skipping || line.isEmpty()) continue
            out.println(line)
            if (text.startsWith("at driver.")) {
                skipping = true
                out.println(line.substring(0, line.length - text.length) + "...")
            }
        }
    }

    private fun levelName(type: Int) = when (type) {
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> "A"
    }

    /** Dart's value for a JSON text: objects become maps, arrays lists; an empty text is null. */
    private fun parseJson(text: String): Any? {
        if (text.isBlank()) return null
        return fromJson(JSONTokener(text).nextValue())
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> LinkedHashMap<String, Any?>().also { map ->
            value.keys().forEach { key -> map[key] = fromJson(value.get(key)) }
        }
        is JSONArray -> ArrayList<Any?>().also { list ->
            for (i in 0 until value.length()) list.add(fromJson(value.get(i)))
        }
        else -> value
    }

    /** JSON text of a value as Dart receives it; non-finite doubles print as NaN or Infinity. */
    private fun render(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) ->
            JSONObject.quote(k.toString()) + ":" + render(v)
        }
        is List<*> -> value.joinToString(",", "[", "]") { render(it) }
        else -> value.toString()
    }
}

/**
 * The window's compositor for SurfaceViews, which Robolectric leaves out (its holder has neither a
 * surface nor a frame). As on a device, the holder always has a Surface object and a frame; the
 * surface becomes valid once the view is in a window, shown and laid out, when callbacks hear
 * surfaceCreated and then surfaceChanged with the format and size, and again surfaceChanged when
 * the size or format changes; it is destroyed, after surfaceDestroyed, when the view leaves the
 * window or is no longer shown. A fixed size set on the holder replaces the view's size.
 */
@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var realView: SurfaceView
    private var hostHolder: HostSurfaceHolder? = null

    @Implementation
    override fun getHolder(): SurfaceHolder = hostHolder ?: HostSurfaceHolder(realView).also { hostHolder = it }

    @Implementation
    override fun onAttachedToWindow() {
        (getHolder() as HostSurfaceHolder).onAttached()
    }
}

class HostSurfaceHolder(private val view: SurfaceView) : SurfaceHolder {
    private val callbacks = CopyOnWriteArrayList<SurfaceHolder.Callback>()
    private val frame = Rect()
    /** SurfaceView's default format; OPAQUE also stands for it. */
    private var format = PixelFormat.RGB_565
    private var fixedWidth = -1
    private var fixedHeight = -1
    private var surface = Surface(SurfaceTexture(false)).apply { release() }
    private var created = false
    private var reportedFormat = 0
    private var reportedWidth = -1
    private var reportedHeight = -1
    private val preDraw = ViewTreeObserver.OnPreDrawListener { update(); true }

    init {
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> update() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDraw)
                destroy()
            }
        })
    }

    fun onAttached() {
        view.viewTreeObserver.addOnPreDrawListener(preDraw)
        update()
    }

    private fun update() {
        val width = if (fixedWidth > 0) fixedWidth else view.width
        val height = if (fixedHeight > 0) fixedHeight else view.height
        val shown = view.isAttachedToWindow && view.isShown && view.width > 0 && view.height > 0
        if (!shown) {
            destroy()
            return
        }
        frame.set(0, 0, width, height)
        if (!created) {
            surface = Surface(SurfaceTexture(false))
            created = true
            callbacks.forEach { it.surfaceCreated(this) }
        }
        if (format != reportedFormat || width != reportedWidth || height != reportedHeight) {
            reportedFormat = format
            reportedWidth = width
            reportedHeight = height
            callbacks.forEach { it.surfaceChanged(this, format, width, height) }
        }
    }

    private fun destroy() {
        if (!created) return
        created = false
        reportedWidth = -1
        reportedHeight = -1
        callbacks.forEach { it.surfaceDestroyed(this) }
        surface.release()
    }

    override fun addCallback(callback: SurfaceHolder.Callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    override fun removeCallback(callback: SurfaceHolder.Callback) {
        callbacks.remove(callback)
    }

    override fun isCreating(): Boolean = false

    @Deprecated("Ignored, as on Android")
    override fun setType(type: Int) {}

    override fun setFixedSize(width: Int, height: Int) {
        fixedWidth = width
        fixedHeight = height
        view.post { update() }
    }

    override fun setSizeFromLayout() {
        fixedWidth = -1
        fixedHeight = -1
        view.post { update() }
    }

    override fun setFormat(format: Int) {
        this.format = if (format == PixelFormat.OPAQUE) PixelFormat.RGB_565 else format
        if (created) update()
    }

    override fun setKeepScreenOn(screenOn: Boolean) {
        view.keepScreenOn = screenOn
    }

    override fun lockCanvas(): Canvas? = lockCanvas(null)

    override fun lockCanvas(dirty: Rect?): Canvas? = if (created) surface.lockCanvas(dirty) else null

    override fun unlockCanvasAndPost(canvas: Canvas) {
        surface.unlockCanvasAndPost(canvas)
    }

    override fun getSurfaceFrame(): Rect = frame

    override fun getSurface(): Surface = surface
}
