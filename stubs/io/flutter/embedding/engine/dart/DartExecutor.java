/*
 * Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: the messenger between the
 * platform side and Dart. There is no Dart VM here: whoever plays the Dart side (the start
 * command's driver, or a test) listens through setDartSide, and every message the platform sends
 * goes to it in process. Messages sent before it listens are kept and handed over in order once it
 * does, as Dart's channel buffers keep them. handleMessageFromDart routes a message from Dart by
 * channel name to the handler set on that channel; a channel without a handler, or a handler that
 * throws, gets an empty reply, which a method channel reads as not implemented. As in Flutter,
 * sending and replying must happen on the main thread, a reply may be given once, and after the
 * engine is destroyed messages to Dart are dropped.
 */
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> messageHandlers = new HashMap<>();
    private final List<PendingMessage> pendingToDart = new ArrayList<>();
    private DartSide dartSide;
    private boolean detached;

    /** Whoever plays Dart: receives each platform message; reply is null, as no sender here waits for one. */
    public interface DartSide {
        void onMessageFromPlatform(String channel, ByteBuffer message, BinaryReply reply);
    }

    private static final class PendingMessage {
        final String channel;
        final ByteBuffer message;

        PendingMessage(String channel, ByteBuffer message) {
            this.channel = channel;
            this.message = message;
        }
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
        List<PendingMessage> pending = new ArrayList<>(pendingToDart);
        pendingToDart.clear();
        for (PendingMessage message : pending) {
            deliverToDart(message.channel, message.message);
        }
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        ensureRunningOnMainThread();
        if (detached) {
            Log.w(TAG, "Tried to send a platform message to Flutter, but the engine was destroyed. "
                    + "Could not send. Channel: " + channel);
            return;
        }
        if (dartSide == null) {
            pendingToDart.add(new PendingMessage(channel, message));
        } else {
            deliverToDart(channel, message);
        }
    }

    private void deliverToDart(String channel, ByteBuffer message) {
        dartSide.onMessageFromPlatform(channel, message, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    /** A message that Dart sends on channel; reply receives the handler's answer. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        ensureRunningOnMainThread();
        Reply once = new Reply(reply);
        BinaryMessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            Log.v(TAG, "No registered handler for message. Responding to Dart with empty reply message.");
            once.reply(null);
            return;
        }
        try {
            handler.onMessage(message, once);
        } catch (Exception ex) {
            Log.e(TAG, "Uncaught exception in binary message listener", ex);
            if (!once.done.get()) {
                once.reply(null);
            }
        }
    }

    /** Called when the engine is destroyed. */
    public void onDetachedFromJNI() {
        detached = true;
        messageHandlers.clear();
    }

    private static void ensureRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. "
                    + "Current thread: " + Thread.currentThread().getName());
        }
    }

    private static final class Reply implements BinaryReply {
        private final BinaryReply target;
        final AtomicBoolean done = new AtomicBoolean(false);

        Reply(BinaryReply target) {
            this.target = target;
        }

        @Override
        public void reply(ByteBuffer reply) {
            ensureRunningOnMainThread();
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            target.reply(reply);
        }
    }
}
