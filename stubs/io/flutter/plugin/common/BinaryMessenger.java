/*
 * Stand-in for Flutter's BinaryMessenger: it carries a method call on a channel, unencoded.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String method, Object arguments);
}
