/*
 * Stand-in for Flutter's StandardMessageCodec: creation params reach a factory as they are.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
