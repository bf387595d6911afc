/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: sends encoded messages to Dart
 * on a named channel and takes the handler for messages that Dart sends on a channel.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that no handler answered the message. */
        void reply(ByteBuffer reply);
    }
}
