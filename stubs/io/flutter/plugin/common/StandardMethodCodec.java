/*
 * Stand-in for Flutter's io.flutter.plugin.common.StandardMethodCodec: encodes method calls and
 * their reply envelopes with StandardMessageCodec, as Flutter lays them out: a call is the method
 * name followed by its arguments; a reply is 0 and the result, or 1 and the error's code, message
 * and details.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return StandardMessageCodec.toBuffer(stream);
    }

    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        methodCall.order(ByteOrder.nativeOrder());
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        messageCodec.writeValue(stream, result);
        return StandardMessageCodec.toBuffer(stream);
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        // This stub rejects a Throwable in errorDetails as an unsupported value, unlike Flutter,
        // which writes the throwable's stack trace string in its place.
        messageCodec.writeValue(stream, errorDetails);
        return StandardMessageCodec.toBuffer(stream);
    }

    /** Returns the result of a success envelope; an error envelope is thrown as FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        byte flag = envelope.get();
        switch (flag) {
            case 0: {
                Object result = messageCodec.readValue(envelope);
                if (!envelope.hasRemaining()) {
                    return result;
                }
                break;
            }
            case 1: {
                Object code = messageCodec.readValue(envelope);
                Object message = messageCodec.readValue(envelope);
                Object details = messageCodec.readValue(envelope);
                if (code instanceof String
                        && (message == null || message instanceof String)
                        && !envelope.hasRemaining()) {
                    throw new FlutterException((String) code, (String) message, details);
                }
                break;
            }
            default:
                break;
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
