/*
 * Plays the Dart side in the tests, as the start command's driver does: starts MainActivity under
 * Robolectric with the Flutter stand-in (so configureFlutterEngine registers the plugins and
 * channels), calls channels with Flutter's codec, and keeps every call that native code makes to
 * Dart.
 */
package testing

import android.os.Looper
import com.example.tv_king.MainActivity
import com.renrelix.native_video_player.NativeVideoView
import driver.HostCodecs
import driver.MediaStoreStandIn
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class DartSide {
    /** A reply: "success" with its value, "error" with code and message, or "notImplemented". */
    class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
    lateinit var activity: MainActivity
    lateinit var engine: FlutterEngine
    /** Calls native code made to Dart: channel to the call. */
    val received = CopyOnWriteArrayList<Pair<String, MethodCall>>()
    private val codec = StandardMethodCodec.INSTANCE

    fun start(): DartSide {
        MediaStoreStandIn.register()
        HostCodecs.register()
        controller.create()
        activity = controller.get()
        engine = activity.requireViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID).attachedFlutterEngine
        engine.dartExecutor.setDartSide { channel, message, reply ->
            received += channel to codec.decodeMethodCall(message)
            reply?.reply(null)
        }
        controller.start().postCreate(null).resume().postResume().visible()
        controller.windowFocusChanged(true)
        idle()
        return this
    }

    /** Sends a call and returns a holder that the reply fills, maybe later. */
    fun send(channel: String, method: String, arguments: Any? = null): Array<Reply?> {
        val holder = arrayOfNulls<Reply>(1)
        engine.dartExecutor.handleMessageFromDart(channel, codec.encodeMethodCall(MethodCall(method, arguments))) {
            holder[0] = decode(it)
        }
        return holder
    }

    /** Sends a call, runs the main looper, and returns the reply (null when none came yet). */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        val holder = send(channel, method, arguments)
        idle()
        return holder[0]
    }

    fun view(viewId: Int, arguments: Map<String, Any?>? = emptyMap()): NativeVideoView {
        val params = arguments?.let { StandardMessageCodec.INSTANCE.encodeMessage(it) }
        return engine.platformViewsController.createPlatformView(activity, "native_video_player", viewId, params) as NativeVideoView
    }

    /** The arguments of each call of this method on this channel, oldest first. */
    fun events(channel: String, method: String): List<Any?> =
        received.filter { it.first == channel && it.second.method == method }.map { it.second.arguments }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets real time pass for background threads while the main looper's clock moves with it. */
    fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val slice = minOf(left, 10L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
    }

    /** Waits up to millis until check holds. */
    fun waitUntil(millis: Long, check: () -> Boolean): Boolean {
        var left = millis
        while (left > 0 && !check()) { pass(20); left -= 20 }
        return check()
    }

    private fun decode(reply: java.nio.ByteBuffer?): Reply {
        if (reply == null) return Reply("notImplemented", null)
        return try {
            Reply("success", codec.decodeEnvelope(reply))
        } catch (e: FlutterException) {
            Reply("error", e.details, e.code, e.message)
        }
    }
}
