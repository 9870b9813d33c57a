/*
 * Stand-in for Flutter's MessageCodec: the type a PlatformViewFactory takes. It encodes nothing.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
